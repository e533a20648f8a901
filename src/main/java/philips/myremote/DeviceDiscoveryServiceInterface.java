package philips.myremote;

import android.os.Handler;

/**
 * A service that discovers devices and tells its registered Handlers about them.
 */
public interface DeviceDiscoveryServiceInterface extends MessageNotifier {
	Handler getMessageHandler();

	boolean isRunning();

	void forceRescan();
}
