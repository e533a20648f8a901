package com.philips.twonky.listenter;

import com.pv.twonkysdk.Enums;

/**
 * Notified when the picked device changes, with the bookmark kind of the new selection.
 */
public interface PickDeviceListener
{
    /**
     * Called when the device is selected and launched.
     *
     * @param reached Indicates whether Menu can be enable or not.
     * @param status Indicates whether device is Server or Renderer or Casting.
     */
    void selectDeviceChanged(boolean reached, Enums.Bookmark status);
}
