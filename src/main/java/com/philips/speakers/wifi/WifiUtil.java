package com.philips.speakers.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The phone's current Wi-Fi connection: its address, its DHCP gateway and its network name.
 */
public class WifiUtil {

	private WifiManager mWifiManager;

	public WifiUtil(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The phone's IPv4 address as WifiInfo gives it, 0 while it has none.
	 */
	public int getIP() {
		return mWifiManager.getConnectionInfo().getIpAddress();
	}

	/**
	 * The DHCP gateway in dotted form.
	 */
	public String getGateWayIP() {
		int ip = mWifiManager.getDhcpInfo().gateway;
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
	}

	public String getSSID() {
		// The platform puts the name in double quotes when it decodes as UTF-8.
		return mWifiManager.getConnectionInfo().getSSID();
	}
}
