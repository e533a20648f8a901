package com.pv.nmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the start and stop of the native media-network library nmc-jni: starting forgets
 * what an earlier start left, reads the network of {@link NmcNetwork} from its settings and opens
 * the default contexts; stopping closes every context and forgets the devices. Context ids go on
 * counting across starts, so a context of an earlier start is never taken for a new one. While it
 * runs it watches the phone's Wi-Fi: when that goes, so do the devices of the network (lost), and
 * the scan after it finds every one again.
 */
@Implements(tm_nmc_common_j.class)
public class ShadowTmNmcCommon {
    private static Context watching;

    private static final BroadcastReceiver WIFI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState() == NetworkInfo.State.DISCONNECTED) {
                synchronized (NmcNetwork.class) {
                    NmcNetwork.gone();
                }
            }
        }
    };

    @Implementation
    protected static int nativeInit() {
        synchronized (NmcNetwork.class) {
            nativeExit();
            NmcNetwork.running = true;
            NmcNetwork.settings.put("NMCVersion", "nmc-jni stand-in");
            NmcNetwork.contexts.put(tm_dms_cp_j.DMSCP_DEFAULT_CONTEXT, new NmcNetwork.Ctx(false));
            NmcNetwork.contexts.put(tm_dmr_cp_j.DMRCP_DEFAULT_CONTEXT, new NmcNetwork.Ctx(true));
            NmcNetwork.scan();
            watching = RuntimeEnvironment.getApplication();
            watching.registerReceiver(WIFI, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int nativeExit() {
        synchronized (NmcNetwork.class) {
            NmcNetwork.running = false;
            NmcNetwork.contexts.clear();
            NmcNetwork.servers.clear();
            NmcNetwork.renderers.clear();
            NmcNetwork.settings.clear();
            NmcNetwork.made.clear();
            if (watching != null) {
                try {
                    watching.unregisterReceiver(WIFI);
                } catch (IllegalArgumentException e) {
                    // registered with the application of an earlier test, which is gone with it
                }
                watching = null;
            }
            return NmcNetwork.NO_ERROR;
        }
    }
}
