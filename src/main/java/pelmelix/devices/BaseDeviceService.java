/*
 * Shared base for device services: on start it initializes the WifiStateManager singleton with the
 * service context and adds itself as a network change listener, and on stop it removes itself
 * again. Subclasses report device changes through the protected notify methods. Each one logs the
 * device's friendlyName and nmc:bookmark values, wraps the device in a new ListItemImpl and sends
 * it through the proxy of the observer set that getDeviceObservers hands out. The static
 * getDeviceNames supplies the device keys that subclasses pass to new caches.
 */
package pelmelix.devices;

import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.devices.Devices;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.impl.ListFilterImpl;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.upnp.DescriptorEvent;
import pelmelix.wifimanager.WifiStateManager;

import java.util.Collection;
import java.util.Set;

/**
 * Provides common functionality for device services: registers for network change notifications
 * and provides convenience methods for notifying device observers of changes.
 */
public abstract class BaseDeviceService extends ServiceBase implements Devices, WifiStateManager.NetworkChangeListener {

	/**
	 * Copies the current device keys from DescriptorEvent into a new String array sized to the
	 * collection, so an empty collection gives an empty array.
	 */
	public static String[] getDeviceNames() {
		final Collection nameCollection = DescriptorEvent.getDeviceKeys();
		return (String[]) nameCollection.toArray(new String[nameCollection.size()]);
	}


	@ServiceMember
	public Browse browse;

	/**
	 * Returned as is by getDeviceObservers, so callers add and remove observers directly on this
	 * set, and the notify methods reach every registered observer through its proxy.
	 */
	private ObserverSet<DeviceObserver> deviceObservers = new ObserverSet<DeviceObserver>(
			DeviceObserver.class, (byte) 0);

	public BaseDeviceService(ServiceContext context) throws Throwable {
		super(context);
	}

	@Override
	protected void doStart() throws Exception {
		// The manager is initialized before this service joins its observers, so the listener is
		// registered against an initialized manager.
		WifiStateManager.getInstance().initialize(getContext());
		WifiStateManager.getInstance().getObservers().add(this);
	}

	@Override
	protected void doStop() {
		// Undoes the registration made in doStart; RendererService calls this before it tears down
		// its own cache.
		WifiStateManager.getInstance().getObservers().remove(this);
	}

	@Override
	public Set<DeviceObserver> getDeviceObservers() {
		return deviceObservers;
	}

	@Override
	public ListFilter createListFilter() {
		return new ListFilterImpl();
	}

	/**
	 * Convenience method to send a null-checked device found notification.
	 */
	protected final void notifyDeviceFound(ImageCache2 device) {
		// A null device only logs an error and sends no notification, so observers never receive a
		// wrapper around null.
		if(device != null) {
			Log.i("Devices", "Sending onDeviceFound notification for "
					+ device.getValue("friendlyName") + " ("
					+ device.getValue("nmc:bookmark") + ").");
			deviceObservers.getProxy().onDeviceFound(new ListItemImpl(device));
		}
		else {
			Log.e("Devices", "Device found with null Metadata.");
		}
	}

	/**
	 * Convenience method to send a null-checked device lost notification.
	 */
	protected final void notifyDeviceLost(ImageCache2 device) {
		if(device != null) {
			Log.w("Devices", "Sending onDeviceLost notification for "
					+ device.getValue("friendlyName") + " ("
					+ device.getValue("nmc:bookmark") + ").");
			deviceObservers.getProxy().onDeviceLost(new ListItemImpl(device));
		}
		else {
			Log.e("Devices", "Device lost with null Metadata.");
		}
	}

	/**
	 * Convenience method to send a null-checked device updated notification.
	 */
	protected final void notifyDeviceUpdated(ImageCache2 device) {
		if(device != null) {
			Log.i("Devices", "Sending onDeviceUpdated notification for "
					+ device.getValue("friendlyName") + " ("
					+ device.getValue("nmc:bookmark") + ").");
			deviceObservers.getProxy().onDeviceUpdated(new ListItemImpl(device));
		}
		else {
			Log.e("Devices", "Device updated with null Metadata.");
		}
	}

	/**
	 * Convenience method to send an error notification.
	 */
	protected final void notifyError(Throwable t) {
		// Unlike the device notifications, no null check is made; the throwable is passed on
		// exactly as given.
		deviceObservers.getProxy().onError(t);
	}


}
