/*
 * Callbacks for when a list item is found, updated or lost, or an error occurs, each with an
 * isTwonkyServer flag.
 */
package com.philips.twonky.listenter;

import com.pv.twonkysdk.list.ListItem;

public interface DevicesListener {
	void onDeviceFound(ListItem listItem, boolean isTwonkyServer);
	void onDeviceUpdated(ListItem listItem, boolean isTwonkyServer);
	void onDeviceLost(ListItem listItem, boolean isTwonkyServer);
	void onError(Throwable err, boolean isTwonkyServer);
}
