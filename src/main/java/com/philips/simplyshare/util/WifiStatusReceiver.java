/*
 * Turns Wi-Fi broadcasts into one boolean callback to a listener kept in a static field.
 * Supplicant connection changes pass their connected flag on. Wi-Fi on and off states map to true
 * and false. sendWifiStatusBroastcast sends the current enabled state under the supplicant action,
 * so a registered receiver handles it like the system broadcast.
 */
package com.philips.simplyshare.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiStatusReceiver extends BroadcastReceiver {
    public final static String TAG = "WifiStatusReceiver";
    /**
     * Static, so every receiver instance shares it and each setWifiStatusListener call replaces
     * it; while null, changes are only logged or dropped.
     */
    public static WifiStatusListener wifiStatusListener;
    @Override
    public void onReceive(Context context, Intent intent) {
       Log.i(TAG,""+intent.getAction());
        if (intent.getAction().
                equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            // Defaults to false when the extra is absent, so a missing flag is reported as
            // disconnected.
            boolean isOpenWifi = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            if (wifiStatusListener != null) {
                wifiStatusListener.wifiStatusChange(isOpenWifi);
            }else{
                Log.i(TAG,"wifiStatusListener==null");
            }
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                && wifiStatusListener != null) {
            // Since API 28 Android sends no supplicant broadcast: Wi-Fi turned off or on comes as this.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Only settled states are forwarded; enabling, disabling and unknown states produce no
            // callback.
            if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_ENABLED) {
                wifiStatusListener.wifiStatusChange(state == WifiManager.WIFI_STATE_ENABLED);
            }
        }
    }

    public static void  sendWifiStatusBroastcast(Context context){
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Intent intent = new Intent();
        intent.setAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        // Reports whether Wi-Fi is switched on, not whether it is joined to a network.
        if(wm.isWifiEnabled()){
            intent.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true);
        }else{
            intent.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
        }
        context.sendBroadcast(intent);

    }
    public static void setWifiStatusListener(WifiStatusListener listener){
        wifiStatusListener = listener;
    }
    public interface WifiStatusListener{
         void wifiStatusChange(boolean isConnected);
    }
}
