/*
 * Tracks the device's wifi network as a process-wide singleton and tells registered listeners when
 * the network actually changes. initialize must come first: it stores the context, registers a
 * broadcast receiver and creates the wifi and multicast locks. The receiver acts only on wifi
 * connectivity broadcasts. The first one quietly seeds ssid, bssid and the stored NetworkInfo and
 * WifiInfo. Each later one is compared with the stored state to detect a switch, connect or
 * disconnect, which updates ssid and bssid and calls the listeners. shutdown unregisters the
 * receiver, releases held locks and clears the context so that initialize can run again.
 */
package pelmelix.wifimanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import java.util.Set;

public final class WifiStateManager
{
    /** Observes network changes. */
    public static interface NetworkChangeListener
    {
        /**
         * Called whenever the application switches networks.
         *
         * If wifi gets disconnected from a network, PVWifiManager passes an
         * empty ssid and "--.--.--.--.--.--" as the bssid.
         *
         * If a WifiObserver is attached _after_ a previous network change, it
         * will not be notified about the previous change. PVWifiManager
         * reports the current network if asked, though.
         */
        void onNetworkChanged2(String ssid, String bssid);
    }

    /**
     * Static instance of the wifi manager
     */
    private static WifiStateManager instance = null;

    /*
     * Lock objects for the (multicast) wifi lock.
     */
    private WifiManager.WifiLock      wifiLock = null;
    /**
     * Stays null below SDK level 4, and then every multicast method does nothing.
     */
    private WifiManager.MulticastLock multicastLock = null;

    /** Android context. */
    private Context context = null;

    /** Initial state set yet? */
    boolean initialStateSet = false;

    /** The wifi broadcasts receiver. */
    private BroadcastReceiver receiver = null;

    /*
     * The current network connection state, as determined from wifi broadcasts.
     *
     * networkInfo is constructed on-the-fly from wifi broadcasts, hence may not
     * reflect the actual wifi state.
     */
    NetworkInfo networkInfo = null;
    /**
     * Holds the last WifiInfo only while the last wifi broadcast said CONNECTED, otherwise null;
     * the switch check reads its SSID as the old network.
     */
    WifiInfo wifiInfo = null;

    /**
     * Current application state, i.e., the current network name and BSSID. Set
     * on application start and on network changes.
     */
    String ssid = "";
    /**
     * The all-dashes bssid means there is no network. It is the starting value, the value set on a
     * disconnect, and the value isWifiConnected compares against.
     */
    String bssid = "--.--.--.--.--.--";

    /** Observers. */
    ObserverSet<NetworkChangeListener> listeners = new ObserverSet<NetworkChangeListener>(NetworkChangeListener.class, (byte) 0);

    /**
     * Returns a string representation of a Wifi state. Used for extensive
     * Wifi debugging.
     */
    private static String stateName(int state)
    {
        // Any value without its own case, including UNKNOWN, falls to the default name.
        switch (state)
        {
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
                return "WIFI_STATE_UNKNOWN";
        }
    }

    /**
     * The fields are updated before listeners are called, so a listener that queries
     * getNetworkSSID or isWifiConnected sees the new network.
     */
    private void notifyNetworkChanged(String ssid, String bssid)
    {
        Log.i("PVWifiManager", "Notifying observers that network changed to \""+ssid+"\" ("+bssid+")");
        this.ssid = ssid;
        this.bssid = bssid;
        listeners.getProxy().onNetworkChanged2(ssid, bssid);
    }

    /**
     * Gets the PVWifiManager singleton.
     */
    public static WifiStateManager getInstance()
    {
        // Created lazily on the first call; the private constructor leaves all state unset until
        // initialize runs.
        if (instance == null)
            instance = new WifiStateManager();
        return instance;
    }

    /**
     * Initializes the PVWifiMangager. Must be called before any method or
     * field of PVWifiMangager is used. The application's Android context must
     * be passed.
     *
     * Does nothing if already initialized.
     */
    public final void initialize(Context context)
    {
        // The context doubles as the initialized flag. A second call while it is set does nothing,
        // and once shutdown clears it the whole setup runs again.
        if (this.context == null)
        {
            Log.d("PVWifiManager", "Initializing.");
            this.context = context;
            // Because the null was just stored, a failed call leaves the manager uninitialized,
            // and it can be retried with a real context.
            if (this.context == null)
                throw new IllegalStateException("PVWifiManager not initialized.");

            /*
             * Register to the relevant broadcasts send by Android on wifi or
             * network transitions.
             */
            if (receiver == null)
            {
                Log.d("PVWifiManager", "Setting up Wifi broadcast receiver.");
                // ssid, bssid, networkInfo and wifiInfo are changed only by this receiver's
                // broadcasts.
                receiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        try
                        {

                            // Only connectivity broadcasts change state; the other actions below
                            // are only logged.
                            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                            {
                                Log.d("PVWifiManager", "Connectivity action received: "+intent.getAction());

                                /*
                                 * Check whether the broadcast concerned the
                                 * wifi network.
                                 */
                                NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                                // Connectivity broadcasts about other network types, such as
                                // mobile data, fall to the ignore branch.
                                if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI)
                                {
                                    Log.d("PVWifiManager", "WiFi networking change: "+ni);
                                    // The WifiInfo is read from WifiManager at handling time
                                    // rather than from the intent.
                                    WifiInfo wi = getConnectionInfo();
                                    Log.d("PVWifiManager", "Current WiFi state: "+wi);

                                    /*
                                     * Initialize the wifi state at application
                                     * start.
                                     */
                                    if (!initialStateSet)
                                    {
                                        /*
                                         * On application start the intent/wifi
                                         * information ni/wi reflects the
                                         * application's wifi state.
                                         */
                                        networkInfo = ni;
                                        // The first wifi broadcast only seeds the state and
                                        // notifies no one. ssid and bssid change only if it
                                        // reports CONNECTED; otherwise they keep their empty and
                                        // all-dashes defaults.
                                        wifiInfo = ni.getState() != NetworkInfo.State.CONNECTED ? null : wi;
                                        if (wifiInfo != null)
                                        {
                                            ssid = wifiInfo.getSSID();
                                            bssid = wifiInfo.getBSSID();
                                        }
                                        Log.i("PVWifiManager", "Initial wifi state set. State="+networkInfo);
                                        initialStateSet = true;
                                    }

                                    /*
                                     * Notify observers about wifi state
                                     * transitions. The observers are notified
                                     * iff. "network transition = actual network
                                     * connection change".
                                     */
                                    else
                                    {
                                        // Switch: the old and new states are both CONNECTED with
                                        // different SSIDs. For example, a stored SSID "Home" and a
                                        // CONNECTED broadcast whose WifiInfo says "Office" notify
                                        // ("Office", its BSSID). A new BSSID with the same SSID is
                                        // not reported.
                                        if (
                                                /* Network switch. */
                                                (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) && (ni.getState() == NetworkInfo.State.CONNECTED) && wifiInfo != null && wi != null && !wifiInfo.getSSID().equals(wi.getSSID()))
                                        {
                                            Log.i("PVWifiManager", "WiFi switched from network "+wifiInfo.getSSID()+" to network "+wi.getSSID()+".");
                                            notifyNetworkChanged(wi.getSSID(), wi.getBSSID());
                                        }

                                        /* Connect transition. */
                                        else if (
                                        (networkInfo == null || networkInfo.getState() == NetworkInfo.State.DISCONNECTED) && ni != null && ni.getState() == NetworkInfo.State.CONNECTED && wi != null)
                                        {
                                            Log.i("PVWifiManager", "WiFi connected to network "+wi.getSSID()+" after having no connection.");
                                            notifyNetworkChanged(wi.getSSID(), wi.getBSSID());
                                        }

                                        /* Disconnect transition. */
                                        else if ((networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) && ni != null && ni.getState() == NetworkInfo.State.DISCONNECTED && wi != null)
                                        {
                                            Log.i("PVWifiManager", "WiFi disconnected from network "+wifiInfo.getSSID()+".");
                                            notifyNetworkChanged("", "--.--.--.--.--.--");
                                        }

                                        else
                                        {
                                            // Any other pair of states, such as a repeated
                                            // CONNECTED for the same SSID, changes nothing for
                                            // listeners.
                                            Log.d("PVWifiManager", "WiFi network transition ignored.");
                                        }

                                        /*
                                         * Update the context.
                                         */
                                        networkInfo = ni;
                                        // The stored state is replaced after every wifi broadcast,
                                        // ignored ones included, so the next broadcast is always
                                        // compared with the latest one.
                                        wifiInfo = ni.getState() == NetworkInfo.State.CONNECTED ? wi : null;
                                    }
                                }
                                else
                                {
                                    Log.d("PVWifiManager", "Connectivity action ignored.");
                                }
                            }

                            else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                            {
                                // Wifi on/off changes are only logged here; state changes come
                                // only from connectivity broadcasts.
                                int current = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                                int previous = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                                Log.i("PVWifiManager", "WiFi state changed from "+stateName(previous)+" to "+stateName(current)+".");
                                Log.d("PVWifiManager", "Current WiFi state: "+getConnectionInfo());
                            }

                            else if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
                            {
                                Log.i("PVWifiManager", "WiFi supplicant connection changed: "+intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
                                Log.d("PVWifiManager", "Current WiFi state: "+getConnectionInfo());
                            }

                            else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
                            {
                                Log.i("PVWifiManager", "WiFi supplicant state changed: "+(SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
                                Log.d("PVWifiManager", "Current WiFi state: "+getConnectionInfo());
                            }
                        }

                        catch (Throwable t)
                        {
                            // Catching Throwable keeps an error in one broadcast, such as a null
                            // action, from escaping onReceive.
                            Log.e("PVWifiManager", "Error receiving connectivity action: "+t);
                            t.printStackTrace();
                        }
                    }
                };
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            // Registration uses the given context, which is also kept for later system service
            // lookups and for unregistering in shutdown.
            context.registerReceiver(receiver, filter);

            /*
             * Check the initial wifi state. If wifi is disabled, the initial
             * state is marked as set right away.
             */
            if (!isWifiEnabled())
            {
                // With wifi disabled the seeding step is skipped. networkInfo stays null, so the
                // first CONNECTED wifi broadcast matches the connect case and notifies listeners.
                Log.w("PVWifiManager", "Wifi is disabled.");
                Log.d("PVWifiManager", "Current WiFi state: "+getConnectionInfo());
                initialStateSet = true;
            }

            /*
             * Create the wifi lock and the multicast lock.
             */
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiLock == null)
            {
                Log.d("PVWifiManager", "Creating wifi lock.");
                // The SDK level is parsed from the version string. From level 3 up the lock is
                // created in full wifi mode; below that it uses the default mode.
                if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 3)
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "PVWifiManager");
                else
                    wifiLock = wm.createWifiLock("PVWifiManager");
                // Reference counting means each acquire needs its own release. acquireWifiLock
                // only acquires when the lock is not held, so the count stays at most one through
                // this class.
                wifiLock.setReferenceCounted(true);
            }
            if (multicastLock == null && Integer.parseInt(android.os.Build.VERSION.SDK) >= 4)
            {
                Log.d("PVWifiManager", "Creating multicast lock.");
                multicastLock = wm.createMulticastLock("PVWifiManager");
                // Reference counted like the wifi lock; acquireMulticastLock likewise acquires
                // only when the lock is not held.
                multicastLock.setReferenceCounted(true);
            }
        }
    }

    /**
     * Undoes initialize but keeps the lock objects, listeners, last ssid and bssid, and
     * initialStateSet. Because of that, after a new initialize the next wifi broadcast is compared
     * with the state stored before shutdown instead of seeding it.
     */
    public final void shutdown()
    {
        if (context != null)
        {
            Log.d("PVWifiManager", "Closing.");
            if (receiver != null)
            {
                Log.d("PVWifiManager", "Closing wifi broadcast receiver.");
                context.unregisterReceiver(receiver);
                receiver = null;
            }
            // Releases until isHeld turns false, which covers a reference count above one.
            while (isWifiLocked())
                releaseWifiLock();
            while (isMulticastLocked())
                releaseMulticastLock();
            context = null;
        }
    }

    /*
     * Utils.
     */
    public final boolean isWifiEnabled()
    {
        // Throws until initialize has stored a context, and again after shutdown.
        if (context == null)
            throw new IllegalStateException("PVWifiManager not initialized.");
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    public final boolean isWifiConnected()
    {
        // Connected means wifi is enabled and the bssid differs from the all-dashes marker. The
        // bssid comes from the last broadcast, not from a fresh query.
        return isWifiEnabled() && !bssid.equals("--.--.--.--.--.--");
    }

    public final String getNetworkSSID()
    {
        return ssid;
    }

    public final String getNetworkBSSID()
    {
        return bssid;
    }

    public final Set<NetworkChangeListener> getObservers()
    {
        // Returns the live observer set, so adding or removing here changes who
        // notifyNetworkChanged calls.
        return listeners;
    }

    private WifiStateManager()
    {
        Log.d("PVWifiManager", "Singleton constructed.");
    }

    /*
     * Methods that deal with the wifi lock and the multicast lock.
     */
    public final void acquireWifiLock()
    {
        // Acquires only when the lock is not held, and does nothing before initialize has created
        // it.
        if (wifiLock != null && !wifiLock.isHeld())
        {
            Log.i("PVWifiManager", "Acquiring wifi lock.");
            wifiLock.acquire();
        }
    }

    public final boolean isWifiLocked()
    {
        // False whenever the lock was never created.
        return wifiLock != null ? wifiLock.isHeld() : false;
    }

    public final void releaseWifiLock()
    {
        if (isWifiLocked())
        {
            Log.i("PVWifiManager", "Releasing wifi lock.");
            wifiLock.release();
        }
    }

    public final void acquireMulticastLock()
    {
        if (
        /* Multi-cast not supported in this version of Android. */
        multicastLock != null &&

        /* Multi-cast lock already acquired. */
        !multicastLock.isHeld())
        {
            Log.i("PVWifiManager", "Acquiring multicast lock.");
            multicastLock.acquire();
        }
    }

    private boolean isMulticastLocked()
    {
        return multicastLock != null ? multicastLock.isHeld() : false;
    }

    public final void releaseMulticastLock()
    {
        if (isMulticastLocked())
        {
            Log.i("PVWifiManager", "Releasing multicast lock.");
            multicastLock.release();
        }
    }

    /*
     * Obtains the current wifi connection information.
     */
    final WifiInfo getConnectionInfo()
    {
        // Uses the stored context, so it depends on initialize having run.
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo2 = mWifiManager != null ? mWifiManager.getConnectionInfo() : null;
        return mWifiInfo2;
    }
}
