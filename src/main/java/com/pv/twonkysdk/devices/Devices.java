package com.pv.twonkysdk.devices;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;

import java.util.Set;

/**
 * This interface presents methods that will exist across all device types.
 */
@ServiceInterface(sessionDataType = Void.class)
public interface Devices {
    
    /**
     * This interface is used to observe device changes.
     */
    public static interface DeviceObserver {
        /**
         * This callback is fired when a Device Definition is added.
         * 
         * @param device - The device that has been added.
         */
        public void onDeviceFound(ListItem device);

        /**
         * This callback is fired when a Device Definition is removed.
         * 
         * @param device - The device that has been removed.
         */
        public void onDeviceLost(ListItem device);

        /**
         * This callback is fired when a Device Definition is updated.
         * 
         * @param device - The device that has been updated.
         */
        public void onDeviceUpdated(ListItem device);

        /**
         * This callback is fired when an error occurs when searching for devices.
         * 
         * @param e - The error that occured.
         */
        public void onError(Throwable e);
    }
    
    /**
     * Returns the set of device observers that are currently in use by the SDK.
     * @return get set of device observers.
     */
    public Set<DeviceObserver> getDeviceObservers();

    /**
     * Creates a ListFilter for Servers and Renderers.
     * 
     * @return an empty ListFilter.
     */
    public ListFilter createListFilter();
}
