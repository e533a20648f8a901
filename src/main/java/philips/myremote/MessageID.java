package philips.myremote;

/**
 * Constant order is the wire contract: getID maps an int back by ordinal, so reordering or
 * inserting constants changes what every sender's numbers mean. Add new IDs at the end, and keep
 * sender and receiver on the same build of this enum.
 */
public enum MessageID {
	/**
	 * Response that generates reconnection failure
	 * 
	 */
	VC_RECONNECT_FAILED,

	/**
	 * Request to local server to start loading current screen
	 * 
	 */
	VC_SHOW_REFRESH,

	/**
	 * Ack about service started
	 * 
	 */
	TS_SERVICE_STARTED,

	/**
	 * Ack about service stopped
	 * 
	 */
	TS_SERVICE_STOPPED,

	/**
	 * Ack about error during stopping service
	 * 
	 */
	TS_SERVICE_STOP_FAILED,

	/**
	 * Ack about error during starting service
	 * 
	 */
	TS_SERVICE_START_FAILED,

	/**
	 * Passes a new local server name
	 * 
	 */
	TS_CHANGE_LOCAL_SERVER_NAME,

	/**
	 * Starts local server
	 * 
	 */
	TS_START_LOCAL_SERVER,

	/**
	 * Stops local server
	 * 
	 */
	TS_STOP_LOCAL_SERVER,

	/**
	 * Restarts local server
	 * 
	 */
	TS_RESTART_LOCAL_SERVER,

	/**
	 * Checks if local server is running, it will send back reply via
	 * timerService[LOCAL_SERVER_STARTED/LOCAL_SERVER_STOPPED]
	 * 
	 */
	TS_IS_LOCAL_SERVER_RUNNING,

	/**
	 * Ack about error found on server
	 * 
	 */
	TS_LOCAL_SERVER_ERROR,

	/**
	 * Ack about server already started
	 * 
	 */
	LOCAL_SERVER_STARTED,

	/**
	 * Ack about server already stopped
	 * 
	 */
	LOCAL_SERVER_STOPPED,

	/**
	 * Ack about local server scanning started
	 * 
	 */
	TS_LOCAL_SERVER_SCANNING_STARTED,

	/**
	 * Ack about local server scanning completed
	 * 
	 */
	TS_LOCAL_SERVER_SCANNING_COMPLETED,

	/**
	 * Ack about server unable to start
	 * 
	 */
	LOCAL_SERVER_ERR_START_FAILED,

	/**
	 * Ack about server unable to access sdCard
	 * 
	 */
	LOCAL_SERVER_ERR_SD_CARD_ERROR,

	/**
	 * Ack about error on local server unknown error
	 * 
	 */
	LOCAL_SERVER_ERR_UNKNOWN,

	/**
	 * Ack about server unable to access device Wi-Fi settings
	 * 
	 */
	LOCAL_SERVER_ERR_WIFI_ERROR,

	/**
	 * Ack that app cancelled local server's startup
	 * 
	 */
	LOCAL_SERVER_ERR_START_CANCELED,

	/**
	 * Sends to timerService to inform it waiting is over
	 * 
	 */
	LOCAL_SERVER_START_FAILED,

	/**
	 * Sends to timerService to inform it waiting is over
	 * 
	 */
	LOCAL_SERVER_SD_CARD_ERROR,

	/**
	 * Sends to timerService to inform it waiting is over
	 * 
	 */
	LOCAL_SERVER_UNKNOWN,

	/**
	 * Sends to timerService to inform it waiting is over
	 * 
	 */
	LOCAL_SERVER_WIFI_ERROR,

	/**
	 * Sends to timerService to inform it waiting is over
	 * 
	 */
	LOCAL_SERVER_START_CANCELED,

	/**
	 * Ack about device being discovered
	 * 
	 */
	DEVICE_DISCOVERED,

	/**
	 * Ack about device being lost
	 * 
	 */
	DEVICE_LOST,

	/**
	 * Generic Error message
	 * 
	 */
	ERROR,

	/**
	 * Ack about being the service stopped
	 * 
	 */
	JSS_SERVICE_STOPPED,

	/**
	 * Ack about being the service started
	 * 
	 */
	JSS_SERVICE_STARTED,

	/**
	 * Ack about being the service not started
	 * 
	 */
	JSS_SERVICE_START_FAILED,

	// DEVICE MANAGER MESSAGES--------------------------------
	/**
	 * Ack about device being added discovered
	 * 
	 */
	DM_DEVICE_ADDED,

	/**
	 * Ack about device being lost
	 * 
	 */
	DM_DEVICE_LOST,

	/**
	 * Ack about device being removed
	 * 
	 */
	DM_DEVICE_REMOVED,

	// PowerManager MESSAGES--------------------------------
	/**
	 * Ack about being the screen power off
	 * 
	 */
	PM_SCREEN_OFF,

	/**
	 * Ack about being the screen power on
	 * 
	 */
	PM_SCREEN_ON,

	// BackgroundManager MESSAGES--------------------------------
	/**
	 * Ack about being the application in foreground
	 * 
	 */
	BM_FOREGROUND,

	/**
	 * Ack about being the application in background
	 * 
	 */
	BM_BACKGROUND,

	// NetworkManager MESSAGES--------------------------------
	/**
	 * NetworkManager communicates about Wi-Fi connected
	 * 
	 */
	NM_WIFI_ENABLED,

	/**
	 * NetworkManager communicates about network change
	 * 
	 */
	NM_NETWORK_CHANGED,

	/**
	 * NetworkManager communicates about Wi-Fi disconnected
	 * 
	 */
	NM_WIFI_DISABLED,

	// HomeManager MESSAGES--------------------------------
	/**
	 * Ack about being the user alerted about SMS
	 * 
	 */
	HM_SMS,

	/**
	 * Ack about being the user alerted about Call
	 * 
	 */
	HM_CALL,

	// CPS COMMAND MESSAGES--------------------------------
	/**
	 * Ack about being the multimedia item clicked
	 * 
	 */
	CPS_MULTIMEDIA_ITEM_CLICKED,

	/**
	 * Ack about being the unsupported item clicked
	 * 
	 */
	CPS_UNSUPPORTED_ITEM_CLICKED,

	/**
	 * Ack about being the directory clicked
	 * 
	 */
	CPS_DIRECTORY_CLICKED,

	/**
	 * Ack about being the item clicked
	 * 
	 */
	CPS_ITEM_CLICKED,

	/**
	 * Ack about list created
	 * 
	 */
	CPS_LIST_CREATED,

	/**
	 * Ack about error during command processing
	 * 
	 */
	CPS_ERROR,
	
	/**
	 * Ack about receiving empty list
	 * 
	 */
	CPS_EMPTY_LIST,

	// SERVICE MANAGER MESSAGES-----------------------------
	/**
	 * Request to start the services
	 * 
	 */
	SM_START_SERVICES,

	/**
	 * Request to stop the services
	 * 
	 */
	SM_STOP_SERVICES,

	/**
	 * Ack about being the services started
	 * 
	 */
	SM_SERVICES_STARTED,

	/**
	 * Ack about being the services stopped
	 * 
	 */
	SM_SERVICES_STOPPED,

	/**
	 * Request to disable UPnP devices
	 * 
	 */
	SM_SERVICE_DISABLE_UPNP_DEVICES,

	/**
	 * NetworkInteractor ack about being server handshake completed
	 * 
	 */
	NID_COMMAND_FOR_LONG_TASK_DONE,

	/**
	 * NetworkInteractor ack about sending server command for longTask
	 * 
	 */
	NID_COMMAND_FOR_LONG_TASK_SENT,

	// RENDERER MESSAGES--------------------------------
	/**
	 * Communicates about Error in Renderer
	 * 
	 */
	PCS_RENDERER_ERROR,

	/**
	 * Communicates about new set of MetaData
	 * 
	 */
	PCS_META_DATA_CHANGED,

	/**
	 * Communicates about play time position changed
	 * 
	 */
	PCS_PLAY_POSITION_CHANGED,

	/**
	 * Communicates about changed play state
	 * 
	 */
	PCS_ON_PLAY_STATE_CHANGED,

	/**
	 * Communicates about changed track
	 * 
	 */
	PCS_TRACK_CHANGED,

	/**
	 * Communicates actual volume
	 * 
	 */
	PCS_VOLUME_CHANGED,

	/**
	 * Communicates state of Queue - empty/full
	 * 
	 */
	PCS_QUEUING_STATE_CHANGED,

	/**
	 * Communicates finishing queuing process
	 * 
	 */
	PCS_QUEUING_FINISHED,

	/**
	 * Communicates a command being issued
	 * 
	 */
	PCS_COMMAND_ISSUED,

	/**
	 * Notifies that song has been paused
	 * 
	 */
	AT_PAUSED,

	/**
	 * Notifies that song has NOT been paused
	 * 
	 */
	AT_PAUSE_ERROR,

	/**
	 * Notifies that song has been changed
	 * 
	 */
	AT_NEXT_PLAYED,

	/**
	 * Notifies that song has NOT been changed
	 * 
	 */
	AT_NEXT_PLAY_ERROR,

	/**
	 * Notifies that song has been changed
	 * 
	 */
	AT_PREVIOUS_PLAYED,

	/**
	 * Notifies that song has NOT been changed
	 * 
	 */
	AT_PREVIOUS_PLAY_ERROR,

	/**
	 * Notifies that song has been played
	 * 
	 */
	AT_PLAYED,

	/**
	 * Notifies that song has NOT been played
	 * 
	 */
	AT_PLAY_ERROR,

	/**
	 * Notifies that song has been resumed
	 * 
	 */
	AT_RESUMED,

	/**
	 * Notifies that song has NOT been resumed
	 * 
	 */
	AT_RESUME_ERROR,

	/**
	 * Notifies that new bitamp can be available
	 * 
	 */
	AT_BITMAP_AVAILABLE,

	/**
	 * Notifies that new default bitmap must be shown
	 * 
	 */
	AT_NO_BITMAP,

	/**
	* Notifies about change in directory content
	*/
	LCM_CONTENT_UPDATED,

	/**
	 * Notify about thumbnail fetched and ready to be displayed
	 */
	LCM_THUMBNAIL_FETCHED;

	/**
	 * Inverse of ordinal(): getID(0) returns VC_RECONNECT_FAILED. An ord below zero or at least
	 * values().length throws ArrayIndexOutOfBoundsException; no range check is made here. values()
	 * copies the array on every call, so avoid calling this in a tight loop.
	 */
	public static MessageID getID(int ord) {
		return MessageID.values()[ord];
	}
}
