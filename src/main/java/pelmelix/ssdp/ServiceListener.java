/*
 * Callback pair receiving a DeviceInfo when a service appears or disappears.
 */
package pelmelix.ssdp;

public interface ServiceListener {
	public void onServiceAdded(DeviceInfo deviceInfo);
	public void onServiceRemoved(DeviceInfo deviceInfo);
}
