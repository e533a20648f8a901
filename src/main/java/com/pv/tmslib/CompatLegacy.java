package com.pv.tmslib;

import android.app.Service;

/**
 * Before Android 1.6 every app receives the Wi-Fi multicast packets, so there is nothing to set up.
 */
final class CompatLegacy implements ServerCompat
{
	CompatLegacy(Service service)
	{
	}

	/**
	 * Nothing is acquired here, so shutdown() has nothing to release either.
	 */
	public void init()
	{
	}

	public void shutdown()
	{
	}
}
