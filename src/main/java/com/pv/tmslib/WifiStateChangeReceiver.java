package com.pv.tmslib;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.pv.tmsutil.ServiceActions;

/**
 * Turns the system's Wi-Fi connection changes into the service's WIFI_CHANGE action while the
 * server runs on a network.
 */
final class WifiStateChangeReceiver extends ServiceActionReceiver
{
	@Override
	final IntentFilter getFilter()
	{
		// This broadcast carries no data, so unlike the storage filter no scheme is added.
		return new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	}

	@Override
	final String getServiceAction(Context context)
	{
		return ServiceActions.getWifiChangeAction(context);
	}
}
