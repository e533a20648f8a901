/*
 * Supplies a wheel's items as strings, their count and their maximum length.
 */
package com.philips.wheel;

public interface WheelAdapter {
	int getItemsCount();
	String getItem(int index);
	int getMaximumLength();
}
