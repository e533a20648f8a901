/*
 * Returns one shared instance whose WifiManager is refetched from each getInstance context;
 * isWifiConnecting reports only whether Wi-Fi is enabled.
 */
package com.philips.simplyshare.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiUtil {
	private static Context mContext;
	private static WifiManager wm;
	private static WifiUtil wu = new WifiUtil();
	private WifiUtil(){}
	public static WifiUtil getInstance(Context context){
		mContext = context;
		wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		return wu;
	}
	public boolean isWifiConnecting(){
		return wm.isWifiEnabled();
	}
}
