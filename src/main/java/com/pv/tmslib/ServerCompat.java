package com.pv.tmslib;

/**
 * The part of the server's setup that depends on the Android release. TwonkyMobileService picks
 * CompatSdk4 or CompatLegacy in onCreate(), calls init() once and shutdown() on every release.
 */
interface ServerCompat
{
	void init();

	/**
	 * Must tolerate repeated calls, since every release of the service calls it.
	 */
	void shutdown();
}
