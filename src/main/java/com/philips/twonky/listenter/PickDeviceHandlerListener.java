package com.philips.twonky.listenter;

import android.view.ContextMenu;

import com.philips.twonky.pick.PickDeviceHandler;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.list.ManagedList;

/**
 * The interface definition for a callback to be invoked when a  {@link com.philips.twonky.pick.PickDeviceHandler} event is raised.
 */
public interface PickDeviceHandlerListener
{
    /**
     * Called when a device is clicked. Handle the device selection, perhaps using an intent with some payload.
     * @param pickDeviceHandler the device handler that raised the call
     * @param managedList the list that was clicked
     * @param dataListItem the selected device
     */
    public void onItemClicked(PickDeviceHandler pickDeviceHandler, ManagedList managedList, DataListItem dataListItem);

    /**
     * Allow for editing the contents of a long-press menu.
     * @param pickDeviceHandler the device handler that raised the call
     * @param managedList the list that was clicked
     * @param menu the context menu
     * @param dataListItem the device to play to
     */
    public void onItemLongClicked(PickDeviceHandler pickDeviceHandler, ManagedList managedList, ContextMenu menu, DataListItem dataListItem);

    /**
     * Handle any device error.
     * @param pickDeviceHandler the device handler that raised the call
     * @param managedList the list that was clicked
     * @param err error
     */
    public void onError(PickDeviceHandler pickDeviceHandler, ManagedList managedList, Throwable err);
}
