/*
 * Receives ScanDeviceManager's notices when a device joins or leaves its list.
 */
package com.philips.myremote;

import philips.myremote.Device;

public interface ScanDeviceListener {

	public void onDeviceDiscovered(Device device);
	
	public void onDeviceLost(Device device);
}
