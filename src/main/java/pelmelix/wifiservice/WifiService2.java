/*
 * Puts the WifiStateManager singleton behind the Wifi service interface. doStart initializes the
 * singleton with the service context and subscribes to it; doStop unsubscribes and shuts it down.
 * The query and lock methods in between just delegate. Each network change the singleton reports
 * is passed on to this service's own WifiObserver set.
 */
package pelmelix.wifiservice;

import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.wifi.Wifi;
import com.pv.utils.ObserverSet;

import java.util.Set;

import pelmelix.wifimanager.WifiStateManager;

public class WifiService2 extends ServiceBase
        implements Wifi, WifiStateManager.NetworkChangeListener
{
	private ObserverSet<WifiObserver> observers = new ObserverSet<WifiObserver>(WifiObserver.class, (byte) 0);
    public WifiService2(ServiceContext ctx)
	{
		super(ctx);
	}

	@Override
	protected void doStart() throws Exception
	{
		// Initialize comes first because the singleton's isWifiEnabled throws until it has a
		// context; a second initialize while one is set does nothing.
		WifiStateManager.getInstance().initialize(getContext());
		WifiStateManager.getInstance().getObservers().add(this);
		startComplete();
	}

	@Override
	protected void doStop()
	{
		WifiStateManager.getInstance().getObservers().remove(this);
		// Shutdown clears the singleton's context, so isWifiEnabled and isWifiConnected throw
		// after this service stops, until it is started again.
		WifiStateManager.getInstance().shutdown();
		stopComplete();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pv.twonkysdk.wifi.Wifi#getNetworkSSID()
	 */
	@Override
	public String getNetworkSSID()
	{
		return WifiStateManager.getInstance().getNetworkSSID();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pv.twonkysdk.wifi.Wifi#getNetworkBSSID()
	 */
	@Override
	public String getNetworkBSSID()
	{
		return WifiStateManager.getInstance().getNetworkBSSID();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pv.twonkysdk.wifi.Wifi#isWifiEnabled()
	 */
	@Override
	public boolean isWifiEnabled()
	{
		return WifiStateManager.getInstance().isWifiEnabled();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pv.twonkysdk.wifi.Wifi#isWifiConnected()
	 */
	@Override
	public boolean isWifiConnected()
	{
		return WifiStateManager.getInstance().isWifiConnected();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pv.twonkysdk.wifi.Wifi#acquireWifiLock()
	 */
	@Override
	public void acquireWifiLock()
	{
		WifiStateManager.getInstance().acquireWifiLock();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pv.twonkysdk.wifi.Wifi#isWifiLocked()
	 */
	@Override
	public boolean isWifiLocked()
	{
		return WifiStateManager.getInstance().isWifiLocked();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pv.twonkysdk.wifi.Wifi#releaseWifiLock()
	 */
	@Override
	public void releaseWifiLock()
	{
		WifiStateManager.getInstance().releaseWifiLock();
	}

	@Override
	public Set<WifiObserver> getObservers()
	{
		// Returns the live set; observers added here are the ones onNetworkChanged2 reaches.
		return observers;
	}

    @Override
    public final void onNetworkChanged2(String ssid, String bssid)
    {
        // The ssid and bssid are passed on unchanged, so a disconnect reaches observers as an
        // empty ssid with the all-dashes bssid.
        observers.getProxy().onNetworkChanged(ssid, bssid);
    }
}
