/*
 * Reacts to a connectivity broadcast by starting CSService for an automatic sync once the network
 * reports connected and the Wi-Fi connection has a BSSID. It first checks ENABLE_AUTO_SYNC in the
 * private ContSync preferences, which counts as on when unset. It then holds a partial wake lock
 * through the five-second wait and the check. The BSSID and the alias AUTO_SYNC go to the service
 * as intent extras.
 */
package com.pv.contsync.util;

import net.LoggerProvider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

public class CSWifiReceiver extends BroadcastReceiver {
    /** The Constant LOGGER, for the intent receiver. */
    private static final org.slf4j.Logger LOG = new LoggerProvider(
            CSWifiReceiver.class.getPackage().toString(),
            CSWifiReceiver.class.getSimpleName()).createLogger(AppConstants.PLACEHOLDER);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LOG.debug("onReceive() CSWifiReceiver");
        SharedPreferences prefs = context.getSharedPreferences(
                "ContSync", Context.MODE_PRIVATE);
        final boolean autoSyncenabled = prefs.getBoolean("ENABLE_AUTO_SYNC",
                true);

        // ignore the intent when auto sync is disabled
        if (autoSyncenabled == false) {
            LOG.debug("Auto Sync disabled, ignoring the received intent.");
            return;
        }

        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "STATE_CHANGE");
        // Keeps the CPU awake through the sleep below. The lock is taken only after the preference
        // check, so the early return holds no lock.
        wl.acquire();

        final NetworkInfo networkInfo = (NetworkInfo) intent
                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // wait 5 secs before checking the connection
        int retries = 0;
        // The body runs at most once. Starting from 0, a not-connected state raises retries to 1
        // and ends the loop, and a connected state leaves through the break.
        while (retries <= 0) {
            LOG.debug("Trying to get the wifi network connection");
            // Blocks the thread that runs onReceive for five seconds before the state is read.
            SystemClock.sleep(5 * 1000);
            if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                LOG.warn(" No wifi connection found");
                retries++;
                continue;
            }
            LOG.debug("Wifi Connected");
            // Get the BSSID of the connected WiFi access point
            final WifiManager wifiMan = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            // The service starts only when both the connection info and its BSSID are non-null;
            // otherwise the receiver ends without a sync.
            if (wifiInf != null) {
                final String bssid = wifiInf.getBSSID();
                if (bssid != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("SYNC_ALIAS", "AUTO_SYNC");
                    bundle.putString("WIFI_BSSID", bssid);
                    Intent serviceIntent = new Intent(context, CSService.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.putExtras(bundle);
                    LOG.debug("Starting Sync service");
                    context.startService(serviceIntent);
                }
            }

            break;
        }
        // Releases the lock taken above after either loop outcome.
        wl.release();
        return;
    }
}
