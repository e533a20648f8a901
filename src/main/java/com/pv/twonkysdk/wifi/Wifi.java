/*
 * Declares a service contract for Wi-Fi state: enabled and connected checks, the current SSID and
 * BSSID, a Wi-Fi lock with acquire, release and query, and observers of network changes.
 */
package com.pv.twonkysdk.wifi;

import com.pv.service.ServiceInterface;

import java.util.Set;

@ServiceInterface(sessionDataType = Object.class, defaultSessionDataType = Void.class)
public interface Wifi
{
    interface WifiObserver
    {
        void onNetworkChanged(String ssid, String bssid);
    }

    String NO_NETWORK_BSSID = "--.--.--.--.--.--";

    boolean isWifiEnabled();
    boolean isWifiConnected();
    String getNetworkBSSID();
    String getNetworkSSID();
    void acquireWifiLock();
    void releaseWifiLock();
    boolean isWifiLocked();
    Set<WifiObserver> getObservers();
}
