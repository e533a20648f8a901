package com.pv.tmslib;

import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Android 1.6 and later drop multicast packets on Wi-Fi unless an app holds a multicast lock, and
 * the media server is found on the network through multicast. The lock is held while the service
 * lives.
 */
final class CompatSdk4 implements ServerCompat
{
	private final WifiManager.MulticastLock multicastLock;

	CompatSdk4(Service service)
	{
		WifiManager wifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifiManager.createMulticastLock("TwonkyMobileService");
	}

	public void init()
	{
		// Called once per service: the lock counts references by default, so shutdown()'s single
		// release matches this one acquire.
		multicastLock.acquire();
	}

	public void shutdown()
	{
		// shutdown() comes with every release of the service's resources, so it may come twice.
		if (multicastLock.isHeld()) multicastLock.release();
	}
}
