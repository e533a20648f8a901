package com.pv.twonkysdk.server;

import android.content.Intent;
import android.os.Bundle;

import com.pv.service.ServiceInterface;

import java.util.Collection;
import java.util.Set;

/**
 * The same StartupData type serves as both the default and the per-session data, so a session that
 * supplies nothing still gets a StartupData with its field defaults: a null Bundle, resource id 0
 * and a null privacy flag.
 */
@ServiceInterface(defaultSessionDataType = LocalServer.StartupData.class, 
sessionDataType = LocalServer.StartupData.class)

public interface LocalServer {
	/**
	 * Kind of devices or clients that are supported by a server.
	 */
	public interface SupportedDevice {

		/**
		 * Get the device id
		 * 
		 * @return the device id
		 */
		String getId();
		
		/**
		 * Get the device name
		 * 
		 * @return the device name
		 */
		String getName();
		
	}
	
	/**
	 * Metadata about a discovered device. This is a client or server device that is
	 * discovered in advance of any play session. Useful property information can 
	 * be gathered for these devices while viewing a device list, and, this list would
	 * be used to create the actual devices that are involved in a play session. 
	 * We do not extend from {@link com.pv.twonkysdk.Device} because this will get
	 * referenced and used while browsing the network, and we will need to be 
	 * extracting this information from the "raw" data included in device
	 * discovery packets. i.e. We will not have the actual device in hand.
	 */
	public interface DiscoveredDevice {
		
		/**
		 * Name of the device that has been selected by the server user. An 
		 * example would be a user name. (e.g. "John's iphone")
		 * 
		 * @return the friendly display name of the device.
		 */
		String getFriendlyName();

		/**
		 * MAC address of the device. 
		 * 
		 * @return the MAC address.
		 */
		String getMAC();
		
		/**
		 * IP address of the device. This is the actual ip of the device
		 * during the time of data collection. It is not a persistent id
		 * similar to BlueTooth name or MAC address. This will likely 
		 * change when the device is reconnected.
		 * 
		 * @return The IP address of the device.
		 */
		String getIp();
		
		/**
		 * The type of device discovered. Names must match 
		 * names returned via our supported devices API.
		 * 
		 * @return the discovered device type.
		 */
		String getDeviceType();
		
		/**
		 * An optional id associated with an alternate 
		 * scheme for identifying devices.
		 * 
		 * @return optional id.
		 */
		String getId();
		
		/**
		 * Get the name of a view that is currently active
		 * on the device. Only used when host server is 
		 * managing different views on the device. This
		 * is left null for non-MV server types.
		 * 
		 * @return name of current active view.
		 */
		String getViewName();
		
		/**
		 * Determines if the device has a default view.
		 * 
		 * @return whether the device has a default view.
		 */
		boolean hasDefaultView();
		
		/**
		 * Retrieve the 32-bit PNG image of the client device.
		 * 
		 * @return PNG image of the device
		 */
		String getIcon();
		
		/**
		 * Retrieve the URI mime type of the client device icon.
		 * 
		 * @return
		 */
		String getIconMimeType();
		
		/**
		 * If server this will determine whether it is an aggregation 
		 * server or a classic/dedicated server. By default, this 
		 * value is set to false.
		 * 
		 * @return true for aggregation server, false for dedicated
		 */
		boolean isAggregationServer();
		
		/**
		 * Determines if the device is enabled on the network, for access.
		 * 
		 * @return whether a client device is enabled on the network to play.
		 */
		boolean isEnabled();
		
	}
	
	/* Blocking device access by a device identifier type */
	enum DeviceIdentifierType {
		/**
		 * The order of these constants fixes their ordinal values, so inserting or reordering them
		 * changes any ordinal-based mapping.
		 */
		IP,
		MAC,
		FRIENDLY_NAME
	}

	/**
	 * Metadata describing the current network that the device
	 * is being used on. This data should describe a current
	 * connection.
	 */
	public interface NetworkInfo {
		
		/**
		 * Get the friendly name for the current network.
		 * 
		 * @return
		 */
		String getNetworkName();
		
		/**
		 * Get the id for the current network.
		 * 
		 * @return
		 */
		String getNetworkID();
		
		/**
		 * Determines if the device is currently running in 
		 * airplane mode.
		 * 
		 * @return true if device is in airplane mode.
		 */
		boolean isAirplaneModeEnabled();
		
	}
	
	/**
	 * Startup data provided to server on startup.
	 */
	public class StartupData {
		
		/**
		 * This stays null unless the Bundle constructor was used, so callers of getServerData must
		 * handle null.
		 */
		private Bundle serverData;
		/**
		 * This is 0 when it is not supplied, and also when the Bundle lacks "LanguagesResIdProp",
		 * because Bundle.getInt falls back to 0.
		 */
		private int supportedLangStringResId;
		/**
		 * This is null when it is not supplied or when the Bundle lacks "PrivacyPolicyProp".
		 */
		private String privacyPolicyFlag;
		
		/**
		 * Leaves every field at its default: a null Bundle, resource id 0 and a null flag.
		 */
		public StartupData() {
		}

		public StartupData(int supportedLangStringResId) {
			this.supportedLangStringResId = supportedLangStringResId;
		}

		public StartupData(int supportedLangStringResId, String privacyPolicyFlag) {
			this.supportedLangStringResId = supportedLangStringResId;
			this.privacyPolicyFlag = privacyPolicyFlag;
		}
		
		/**
		 * The Bundle must not be null, because its keys are read at once. The two values are
		 * copied out when the object is built, so a later change to the Bundle does not change
		 * them, although getServerData still returns that same Bundle.
		 */
		public StartupData(Bundle serverData) {
			this.serverData = serverData;
			// The key spelling must match whatever wrote the Bundle; a mismatch silently yields 0.
			this.supportedLangStringResId = serverData.getInt("LanguagesResIdProp");
			this.privacyPolicyFlag = serverData.getString("PrivacyPolicyProp");
		}
		
		public int getSupportedLangStringResId() {
			return this.supportedLangStringResId;
		}
		
		public Bundle getServerData() {
			return this.serverData;
		}
		
		public String getPrivacyPolicyFlag() {
			return this.privacyPolicyFlag;
		}
		
	}
	
	/**
	 * Local server error exception.
	 */
	public class ServerException extends Exception {
		/**
		 * Keep this value fixed so serialized instances stay compatible.
		 */
		private static final long serialVersionUID = 1008561023257785738L;
		
		/**
		 * This is internal to the LocalServer and 
		 * should not be reached outside of the server related 
		 * classes. This is used to signal true error conditions. 
		 */
		public enum ErrorCode{
			/**
			 * The numeric values are independent of the ordinals; for example, UNKNOWN is ordinal
			 * 0 but has value -1. Anything that crosses a boundary should use value(), not
			 * ordinal().
			 */
			LOCAL_SERVER_ERR_UNKNOWN(-1),
			LOCAL_SERVER_ERR_NONE(0),						  
			LOCAL_SERVER_ERR(1),
			LOCAL_SERVER_ERR_RESTART_FAILED(2),
			LOCAL_SERVER_ERR_START_FAILED(3),
			LOCAL_SERVER_ERR_SD_CARD_ERROR(4),
			LOCAL_SERVER_ERR_WIFI_ERROR(5),
			LOCAL_SERVER_ERR_SHARE_SETTINGS(6),
			LOCAL_SERVER_ERR_START_CANCELED(7);
			
			/**
			 * Set once by the constructor and not reassigned after that.
			 */
			int mValue;
			
			ErrorCode(int code) {
				mValue = code;
			}
			
			public final int value(){
				return mValue;
			}
		};
		
		private ErrorCode mErrorCode;
		
		/**
		 * The message s is dropped here because super is not called, so getMessage() returns null
		 * for exceptions built this way.
		 */
		public ServerException(String s) {
			mErrorCode = ErrorCode.LOCAL_SERVER_ERR_UNKNOWN;
		}

		/**
		 * No message or cause is set; only the code is carried.
		 */
		public ServerException(ErrorCode code) {
			mErrorCode = code;
		}

		public ServerException(String s, ErrorCode code){
			super(s);
			mErrorCode = code;
		}

		/**
		 * Only the cause is passed on, and s is dropped. getMessage() therefore comes from
		 * Throwable(cause), which is the cause's toString(), or null when t is null.
		 */
		public ServerException(String s, Throwable t) {
			super(t);
			mErrorCode = ErrorCode.LOCAL_SERVER_ERR_UNKNOWN;
		}
		
		public ServerException(ErrorCode code, Throwable t) {
			super(t);
			mErrorCode = code;
		}

		public ServerException(String s, ErrorCode code, Throwable t) {
			super(s, t);
			mErrorCode = code;
		}
		
		/**
		 * Never null unless a null code was passed to a constructor that takes a code.
		 */
		public ErrorCode getServerError() {
			return mErrorCode;
		}

	}
	
	/**
	 * Receive server status updates.
	 */
	public interface ServerObserver {
		
		/**
		 * Called when the server is started with local path of running server.
		 */
		void onStarted(LocalServer server, Intent intent);
		
		/**
		 * Called when the server is stopped.
		 */
		void onStopped(LocalServer server, Intent intent);
		
		/**
		 * Called when the server is restarted with local path of the restarted server.
		 */
		void onRestart(LocalServer server, Intent intent);

		/**
		 * Called when server error occurs 
		 * on startup, restart or exit
		 */
		void onError(LocalServer server, ServerException e);
		
		/**
		 * Called when the server scan starts.
		 */
		void onScanStarted(LocalServer server, Intent intent);

		/**
		 * Called when the server scan completed.
		 */
		void onScanCompleted(LocalServer server, Intent intent);
		
		/**
		 * Called when the host wants to show share settings for the current network.
		 */
		void onShareSettingsRequired(LocalServer server, ShareSettings shares);
		
		/**
		 * Called when the sharing settings are changed (for the current network)
		 */
		void onShareChange(LocalServer server, ShareSettings shares);
		
		/**
		 * Called when the share settings UI is canceled
		 */
		void onShareSettingsCanceled(LocalServer server);
		
	}
	
	/**
	 * Initialize server with start up data.
	 */
	void setServerData(Bundle serverData);

	/**
	 * Starts a server.
	 * @return true if the request to start server has been successfully handled
	 *   and returns promptly without waiting for server to start.
	 */
	boolean startServer();
	
	/**
	 * Restarts the server if runnig using the current server configuration (such as sharing options)
	 * @return true if the request to restart server has been successfully handled
	 *   and returns promptly without waiting for server to restart.
	 */
	boolean restartServer();

	/**
	 * Stops the server if running.
	 * @return true if the request to stop server was successfully handled
	 *   and returns promptly without waiting for server to stop.
	 */
	boolean stopServer();
	
	/**
	 * Execute full rescan on server if running.
	 * @return true if the request to rescan server has been successfully handled
	 *   and returns promptly without waiting for the rescan to finish.
	 */
	boolean rescanServer();
	
	/**
	 * API for adding a block on an input device (based on supplied
	 * IP, MAC, or friendly name).
	 * 
	 * @return whether the block is successful
	 */
	boolean blockDeviceAccess(
			DeviceIdentifierType deviceID, String ID, boolean block);
	
	/**
	 * API for adding a block on an input device from a 
	 * discovered device service.
	 * 
	 * @param discoveredDevice
	 * @return whether the block is successful
	 */
	boolean blockDeviceAccess(DiscoveredDevice discoveredDevice, boolean block);
	
	/**
	 * Returns true if the server is currently running.
	 * @return
	 */
	boolean isRunning();
	
	/**
	 * Returns true if the server is restarting.
	 * @return
	 */
	boolean isRestarting();
	
	/**
	 * Sets a unique friendly name for this server to identify host 
	 * server in different places.
	 * @return true if the request to set server name has been successfully handled
	 *   and returns promptly without waiting for server configuration updates.
	 */
	boolean setServerName(String serverName);
	
	/**
	 * Get the current name of the server.
	 * 
	 * @return the name of the server.
	 */
	String getServerName();
	
	/**
	 * Adds a 3rd party provided privacy policy flag
	 * allowing for opt-in/opt-out of external sharing
	 * of server data. Flag is set to true by default,
	 * implying user consent.
	 * 
	 * @return whether the flag was successfully set.
	 */
	boolean setServerPrivacyFlag(String flag);
	
	/**
	 * Whether the local server is in the 
	 * scanning state.
	 * 
	 * @return whether server is currently scanning.
	 */
	boolean isScanning();
	
	/**
	 * Determines a given local file is shared by server.
	 * When it is shared, returns HTTP path for the file.
	 * If not shared, share it and  returns its HTTP path.
	 * @return local HTTP path of the file if the file has been shared.
	 * @return null, if the file is not shared
	 */
	String getLocalFileUrl(String filePath);

	/**
	 * Determines a given local file is shared by server.
	 * When it is shared, returns the local file's Object Id.
	 * If not shared, share it and returns its Object Id
	 * 
	 * @return Object Id of the file on the server, if the file has been shared.
	 * @return null, if the file is not shared
	 */
	String getLocalFileObjectID(String filePath);
	
	/**
	 * Returns content directory used by server
	 * @return content directory used by server
	 */
	String getContentDirectory();
	
	/**
	 * Changes server content directory
	 * @return true if the server is not running and content directory is set
	 *         false if the server is started or there is an error while setting the content directory
	 */
	boolean setContentDirectory(String path, NetworkInfo network, boolean rememberNetwork);
	
	/**
	 * Manages all of the sharing settings for a given network, identified
	 * as being unique by the network name and/or ID.
	 * 
	 */
	public interface ShareSettings {
		/**
		 * Enables sharing for photos
		 *
		 */
		void sharePhotos(boolean shared);
	
		/**
		 * Returns true if server is sharing photos
		 */
		boolean arePhotosShared();
		
		/**
		 * Enables sharing for videos
		 * 
		 */
		void shareVideos(boolean shared);
		
		/**
		 * Returns true if server is sharing videos
		 */
		boolean areVideosShared();
		
		/**
		 * Enables sharing for music
		 * 
		 */
		void shareMusic(boolean shared);
		
		/**
		 * Returns true if server is sharing music
		 */
		boolean isMusicShared();
		
		/** Sets whether to remember network settings 
		 * 
		 */
		void rememberNetwork(boolean shared);
		
		/**
		 * Returns true if server is rememering Network settings 
		 */		
		boolean isNetworkRemembered();
	}
	
	/**
	 * Creates new instance of ShareSettings object with the  provided options
	 * @return new instance of ShareSettings object.
	 */
	ShareSettings createShareSettings(boolean sharePhotos, boolean shareVideos, boolean shareMusic, boolean rememberNetwork);
	
	/**
	 * Gets the current server share settings, including network info.
	 * the purpose of this function is for host app to get share settings 
	 * outside the context of share change callback. will return null
	 * if no settings are present. 
	 * 
	 * @return current server network settings and share options, will be null if none active
	 */
	LocalShareSettings getCurrentShareSettings();
	
	/**
	 * Gets the default server share settings
	 * the purpose of this function is for host app to get default share settings when prompting the user
	 * outside the context of share change callback. will return null
	 * if no settings are present. 
	 * 
	 * @return default settings
	 */
	LocalShareSettings getDefaultShareSettings();
	

	
	/**
	 * Update current share settings and enables/disables scan
	 * @param startScan if true scan will be enabled automatically
	 */
	boolean saveShareSettings(NetworkInfo info, ShareSettings shares, boolean startScan);
	
	/**
	 * Update current share settings and enables/disables scan
	 * @param shares hold all settings that should be changed
	 */
	boolean saveShareSettings(LocalShareSettings shares);

	/**
	 * Returns whether pictures are set to be shared
	 * @return true if pictures will be shared
	 */
	boolean isSharingPhotos();

	/**
	 * Returns whether videos are set to be shared
	 * @return true if videos will be shared
	 */
	boolean isSharingVideos();
	
	/**
	 * Returns whether music is set to be shared
	 * @return true if music will be shared
	 */
	boolean isSharingMusic();
	
	/**
	 * Returns the current number of shared pictures
	 * @return the number of shared pictures
	 */
	int getPhotoShareCount();

	/**
	 * Returns the current number of shared videos
	 * @return the number of shared videos
	 */
	int getVideoShareCount();

	/**
	 * Returns the current number of shared music assets
	 * @return the number of shared music assets
	 */
	int getMusicShareCount();
	
	/**
	 * Get all of the possible devices that a given server type
	 * can communicate with.
	 * 
	 * @return the set of supported devices.
	 */
	Collection<SupportedDevice> getSupportedDevices();
	
	/**
	 * Get all of the discovered devices on the
	 * scanning network.
	 * 
	 * @return a list of discovered devices.
	 */
	Collection<DiscoveredDevice> getDiscoveredDevices();

	/**
	 * Opens up the share settings, or notifies the 
	 * associated host user interface that it needs 
	 * to do so.
	 * 
	 * @return whether the share is successful.
	 */
	boolean showShareSettings();
	
	/**
	 * Get the server-specific network information.
	 * 
	 * @return the current network information.
	 */
	NetworkInfo getNetworkInfo();
	
	/**
	 * Set of all observers to the server that can be
	 * notified of important events.
	 * 
	 * @return the observers.
	 */
	Set<ServerObserver> getServerObservers();

}
