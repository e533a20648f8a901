/*
 * Runs an Android service that installs, starts, restarts and stops a native media server, and
 * keeps it in step with the current Wi-Fi network, share settings, storage and locale. onStart
 * turns each incoming intent into a Runnable posted to the single looper thread in ServiceThread,
 * so the handlers that read and write `state` all run there in turn. Each handler returns the next
 * ServerState, and most tasks then call shutdownIfIdle, which releases resources and sends a
 * shutdown intent once the state is back to IDLE. Share settings that are not saved for a network
 * are requested by broadcast, and the reply arrives as an intent run through IntentTask. A
 * separate scan-monitor thread polls the server's RPC status page, and every result reaches
 * clients as a broadcast.
 */
package com.pv.tmslib;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pv.tmsutil.RpcClient;
import com.pv.tmsutil.ServiceActions;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.tmsutil.ShareSettingsHelper.NetworkId;
import com.pv.tmsutil.ShareSettingsHelper.ShareSettings;
import com.pv.utils.DebugFlags;
import com.pv.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

public class TwonkyMobileService extends Service 
{
	private static final String LOG_TAG = "TMS_SERV";

	/**
	 * Relative RPC path that sendRpcRequest appends to the server's RPC URL to start a rescan.
	 */
	private static String rescanPath = "rescan/";
	/**
	 * Relative RPC path whose reply parseScanStatus reads for the scan flag and media counts.
	 */
	private static String infoStatusPath = "info_status/";
 
	/**
	 * STARTING and RESTARTING wait for a share-settings reply. STOPPING means resources are
	 * released and a shutdown intent has been sent. RUNNING is the only state in which the native
	 * server is expected to be up.
	 */
	enum ServerState { IDLE, RUNNING, STARTING, RESTARTING, STOPPING };

	/**
	 * Looper thread that runs every posted handler task. It is created in onCreate and set to null
	 * in onDestroy after its looper is quit.
	 */
	ServiceThread 			serviceThread;

	/**
	 * Set when the shutdown action arrives. After that, onStart answers any other action with a
	 * reply broadcast and stopSelf instead of queuing work.
	 */
	private boolean			shutdownRequested = false;

	/**
	 * Created in onCreate from the app data path. releaseResources releases it and sets it to
	 * null.
	 */
	NativeServer			nativeServer = null;
		
	/**
	 * The app's private data directory, which holds the server files and the tmsversion.txt
	 * install marker.
	 */
	private String 			appPath = null;

	/**
	 * Language last passed to nativeServer.start. handleConfigChanged compares against it to
	 * decide whether a restart is needed.
	 */
	private String			language = null;
	
	private static int		rpcTimeoutMs = 5000;
	private static int 		scanRetryIntervalMs = 1000;
	/**
	 * With a 1000 ms retry interval this is 2000 + 500 = 2500 ms, the time limit for confirming
	 * that a requested scan has begun.
	 */
	private static int	 	scanMonitorTimeoutMs = scanRetryIntervalMs * 2 + scanRetryIntervalMs / 2;
	/**
	 * 1000 / 5 = 200 ms between polls during confirmation. Up to 2500 ms this allows at most 13
	 * polls, since elapsed time is checked before it is raised to 2600.
	 */
	private static int		scanPollStepMs = scanRetryIntervalMs / 5;

	/**
	 * Chosen by SDK level in onCreate, initialised there, and shut down in releaseResources.
	 */
	ServerCompat			compat = null;
	
	/**
	 * Only read and written on serviceThread.
	 */
	ServerState				state = ServerState.IDLE;

	/**
	 * Set whenever the server is stopped or a restart is abandoned. When set, releaseResources
	 * broadcasts status 9 in the primary app, unless wifiLost takes precedence, and then clears
	 * it.
	 */
	boolean					restartPending = false;
	/**
	 * Set only by handleWifiTimeout. It makes releaseResources broadcast status 8 instead of
	 * status 9.
	 */
	boolean					wifiLost = false;
	/**
	 * BSSID the running server's settings belong to. handleWifiChange compares the current BSSID
	 * with it to tell a restored connection from a move to a new network.
	 */
	String					connectedBssid = null;

	/**
	 * Share settings in use, either loaded from the per-BSSID save file or taken from a
	 * share-settings reply.
	 */
	private ShareSettings	contentDir;

	/**
	 * Grace period of 60 s after Wi-Fi loss before a running server is stopped.
	 */
	private final int		wifiTimeoutMs = 60000;

	/**
	 * Pending delayed Wi-Fi timeout task. isWifiTimerRunning treats any non-null value as a
	 * running timer.
	 */
	private Runnable		wifiTimer;

	/**
	 * Code sent by the last broadcastStatus or broadcastError call. broadcastStatus(0) repeats it.
	 */
	private int 			lastStatusMsg = 0;

	/**
	 * Code sent in the cancel broadcast from handleShareSettingsCanceled.
	 */
	private int 			canceledMsg = 0;

	/**
	 * Created once in onCreate, registered by handleStartTms only when Wi-Fi is present, and
	 * unregistered and cleared in releaseResources.
	 */
	private WifiStateChangeReceiver wifiReceiver = null;

	/**
	 * Registered by handleStartTms once external storage is writable, and unregistered and cleared
	 * in releaseResources.
	 */
	private MediaMountReceiver mediaReceiver = null;

	/**
	 * A Thread cannot be started twice, so startScanMonitor replaces this with a fresh thread from
	 * createScanMonitor before each start.
	 */
	private Thread 			scanMonitor = null;

	/**
	 * When true, the monitor broadcasts the scanning action the first time it sees a scan in
	 * progress, then clears the flag so the action is sent once per request.
	 */
	private boolean			scanPending = false;

	/**
	 * When true, the monitor thread skips its final scan-status broadcast when it ends by failure
	 * or interrupt.
	 */
	private boolean			scanStopRequested = false;

	/**
	 * When true, the monitor first waits for the server to report a scan in progress before
	 * polling for its end.
	 */
	private boolean			confirmScanStart = false;

	/**
	 * Whether the current share settings are kept for this network. It is saved with them and sent
	 * in the started and share broadcasts.
	 */
	private boolean			remember = false;

	/**
	 * String resource holding a comma-separated list of supported languages, taken from the start
	 * intent. Zero means no list, so detectLanguage always falls back to English.
	 */
	private int 			languagesResId = 0;

	/**
	 * Passed unchanged to every nativeServer.start call. The start intent's extras replace the
	 * default.
	 */
	private String 			privacyPolicyFlag = "1";

	
    /**
     * All setup happens in onCreate, where the service context is available.
     */
    public TwonkyMobileService()
	{
	}

    /**
     * Runs the three share-settings reply actions on the service thread, so they change `state` in
     * order with the other handlers.
     */
    public final class IntentTask implements Runnable
    {
    	private TwonkyMobileService service;
    	private Intent intent;
    	private Bundle extras;
    	
    	public IntentTask(TwonkyMobileService service, Intent intent)
    	{
    		this.service = service;
    		this.intent = intent;
    		// The extras are captured when the task is built, so the handlers read exactly the
    		// values the reply intent carried.
    		this.extras = intent.getExtras();
    	}

    	public final void run()
    	{
			String action =  intent.getAction();
			// Action names come from ServiceActions and are built per context, so they are
			// compared by string equality rather than as constants.
			if (action.equals(ServiceActions.getShareSettingsAvailableAction(service))) 
			{
				Log.d(LOG_TAG, "ACTION_SHARE_SETTINGS_AVAILABLE");
    			service.state = handleShareSettingsAvailable(extras);
			}
			else if (action.equals(ServiceActions.getShareSettingsCanceledAction(service))) 
			{
				Log.d(LOG_TAG, "ACTION_SHARE_SETTINGS_CANCELED");
    			service.state = handleShareSettingsCanceled();
			}
			else if (action.equals(ServiceActions.getShareSettingsErrorAction(service))) 
			{
				Log.d(LOG_TAG, "ACTION_SHARE_SETTINGS_ERROR");
    			service.state = handleShareSettingsError(extras);
			}
			else
			{
				Log.d(LOG_TAG, "Unknown intent received: " + action);
			}
			// A cancel or error reply returns IDLE, and this call then releases resources and
			// requests shutdown.
			service.state = shutdownIfIdle();
    	}
    }

    /**
     * In RUNNING, the reply is an edit of live settings: it saves them, and if still on the same
     * BSSID it pushes them to the server and rescans when they differ. In STARTING or RESTARTING,
     * the reply carries the first settings for this network: it saves them and then starts the
     * server if storage is writable and the BSSID is unchanged. In any other state the reply is
     * ignored.
     */
    private ServerState handleShareSettingsAvailable(Bundle extras)
    {
		ServerState newState = state;
		if (state == ServerState.RUNNING)
		{
			String bssid = extras.getString("bssid");
			contentDir = new ShareSettings(extras.getString("contentdir"));
			remember = extras.getBoolean("remember");

			// this is called to save latest settings under current SSID
			ShareSettingsHelper.saveSettings(this, bssid, contentDir, remember);

			NetworkId id = ShareSettingsHelper.getNetworkId(this);
			// Settings are always saved under the BSSID they were requested for, but they are
			// applied only if the device is still on that network.
			if (id.bssid == null || !id.bssid.equals(bssid))
			{
				Log.d(LOG_TAG, "share settings ignored");
			}
			else
			{
				// is RPC available
				String rpcUrl = nativeServer.getRpcUrl();
				if (rpcUrl == null)
				{
					newState = stopWithError();
				}
				else
				{
					// if contentdir is different from settings on Server, then force it to be written to Server.
					ShareSettings serverSettings = ShareSettingsHelper.fetchSettingsFromServer(rpcUrl);
					// A failed fetch counts as empty settings, so matchesAll fails and the new
					// settings are pushed.
					if (serverSettings == null)
						serverSettings = new ShareSettings();
	
					// Pushing and rescanning happen only when the server's settings differ, so an
					// unchanged edit costs no rescan.
					if (serverSettings.matchesAll(contentDir) == false)
					{
						// push settings to server
						String result = ShareSettingsHelper.pushSettingsToServer(rpcUrl, contentDir);
						if (result == null)
						{
							newState = stopWithError();
						}
						else
						{
							broadcastShareSettings();	// TODO: do we need this?
							// rescan asks the server to re-index and starts a monitor that first
							// confirms the scan began.
							rescan();
						}
					}
				}
			}
		}
		else if (state == ServerState.STARTING || state == ServerState.RESTARTING)
		{
			// Tells clients whether this start came from a first start or a network-change
			// restart.
			String startState = (state == ServerState.STARTING) ? "started" : "restarted";
			
			String bssid = extras.getString("bssid");
			contentDir = new ShareSettings(extras.getString("contentdir"));
			remember = extras.getBoolean("remember");
	
			ShareSettingsHelper.saveSettings(this, bssid, contentDir, remember);

			// Without writable external storage there is nothing to share, so the start is
			// abandoned with status 2 and the service goes IDLE.
			if (Environment.getExternalStorageDirectory().canWrite() == false)
			{
				broadcastStatus(2);
				newState = ServerState.IDLE;
			}
			else
			{
				NetworkId id = ShareSettingsHelper.getNetworkId(this);
				// The Wi-Fi network changed while the user was choosing settings. Status 6 is sent
				// and the service goes IDLE instead of starting on the wrong network.
				if (id.bssid == null || !id.bssid.equals(bssid))
				{
					// Wi-Fi network changed since the settings were requested
					Log.e(LOG_TAG, "network changed from " + bssid + " to " + id.bssid);

					broadcastStatus(6);
					newState = ServerState.IDLE;
				}
				else
				{
					language = detectLanguage();
					// On success, the BSSID is recorded so later Wi-Fi events can be compared
					// against it, and a monitor without start confirmation tracks the initial
					// scan.
					if (nativeServer.start(contentDir.toString(), language, privacyPolicyFlag))
					{
						// the NativeServer is now in effect presumed to be running
						broadcastServerStarted(startState, contentDir.toString(), remember);
						startScanMonitor(false);
						connectedBssid = bssid;
						newState = ServerState.RUNNING;
					}
					else
					{
						broadcastStatus(4);
						newState = ServerState.IDLE;
					}
				}
			}
		}
		else
		{
			Log.d(LOG_TAG, "share settings ignored");
		}
		return newState;
    }

    /**
     * Only a pending start or restart can fail this way. The reply's message code is forwarded
     * unchanged. A failed restart sets restartPending, so the shutdown that follows from IDLE
     * sends the restart-pending broadcast.
     */
    private ServerState handleShareSettingsError(Bundle extras)
    {
		ServerState newState;
		if (state == ServerState.STARTING || state == ServerState.RESTARTING)
		{
			// TODO: do we start the media receiver also?
			broadcastStatus(extras.getInt("msg"));
			if (state == ServerState.RESTARTING) restartPending = true;
			newState = ServerState.IDLE;
		}
		else
		{
			Log.d(LOG_TAG, "share settings error ignored");
			newState = state;
		}
		return newState;
    }

    /**
     * Cancel works like the error reply but sends its own broadcast with an isCanceled extra
     * rather than going through broadcastStatus, so lastStatusMsg is left unchanged.
     */
    private ServerState handleShareSettingsCanceled()
    {
		ServerState newState;
		if (state == ServerState.STARTING || state == ServerState.RESTARTING)
		{
			// TODO: do we start the media receiver also?
			canceledMsg = 7;
			Intent intent = new Intent(ServiceActions.getServerErrorAction(this));
			intent.putExtra("msg", canceledMsg);
			intent.putExtra("isCanceled", true);
			Log.d(LOG_TAG, ServiceActions.getServerErrorAction(this) + " (canceled)");
			sendBroadcast(intent);
			
			if (state == ServerState.RESTARTING) restartPending = true;
			newState = ServerState.IDLE;
		}
		else
		{
			Log.d(LOG_TAG, "share settings cancel ignored");
			newState = state;
		}
		return newState;
    }

    @Override
    public IBinder onBind(Intent arg0) 
    {
    	// No binder is offered. Clients drive the service only through startService intents and
    	// listen for broadcasts.
    	Log.d(LOG_TAG, "onBind");
        return null;
    }

    @Override
    public void onRebind(Intent intent)
    {
		Log.d(LOG_TAG, "onRebind");
		super.onRebind(intent);
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
		Log.d(LOG_TAG, "onUnbind");
		return (super.onUnbind(intent));
    }
	
    @Override
    public void onCreate() 
    {
    	Log.d(LOG_TAG, "onCreate");
    	super.onCreate();

    	
    	// Reset on each creation, because a new instance may follow an earlier shutdown.
    	shutdownRequested = false;

    	// TODO: where to put the version-specific native server stuff? 
    	if (Integer.parseInt(Build.VERSION.SDK) >= 4)   // 4 means Android 1.6
		{
    		compat = new CompatSdk4(this);
		}
		else
		{
			compat = new CompatLegacy(this);
		}
		if (compat != null) compat.init();

    	if (wifiReceiver == null) wifiReceiver = new WifiStateChangeReceiver();
    	if (mediaReceiver == null) mediaReceiver = new MediaMountReceiver();
    	
		// The server files live in the app's private data directory.
		appPath = getApplicationInfo().dataDir;
		Log.d(LOG_TAG, "application path is " + appPath);
		
		// Constructed here only; installation happens later in writeInstalledVersion.
		nativeServer = new NativeServer(this, appPath);
		
		serviceThread = new ServiceThread();
		serviceThread.start();
		try
		{
			// onCreate blocks until the looper thread has created its Handler, so onStart, which
			// runs next on the main thread, never posts to a null handler.
			serviceThread.readyLatch.await();
		}
		catch (InterruptedException e)
		{
			Log.e(LOG_TAG, "Service startup interrupted");
			e.printStackTrace();
		}
    }

    /**
     * Tears down in a fixed order: native server, compat layer, receivers, then the final status
     * broadcast, and finally an optional shutdown intent. Both flags are cleared so a later
     * instance starts clean. With sendShutdown true, the service ends through onStart's shutdown
     * branch.
     */
    private void releaseResources(boolean sendShutdown)
    {
    	Log.d(LOG_TAG, "called destroy " + Boolean.toString(sendShutdown));

    	if (nativeServer != null)
		{
    		nativeServer.release();
    		nativeServer = null;
		}
		if (compat != null) compat.shutdown();

    	if (wifiReceiver != null)
    	{
    		wifiReceiver.unregister(this);
    		wifiReceiver = null;
    	}
    	if (mediaReceiver != null)
    	{
    		mediaReceiver.unregister(this);
    		mediaReceiver = null;
    	}

    	// only the primary app gets these events
    	if (isPrimaryApp())
    	{
    		// A Wi-Fi timeout takes precedence over a pending restart. Only one of the two
    		// statuses is sent.
    		if (wifiLost) 
    		{
    			broadcastStatus(8);
    		}
    		else if (restartPending)
    		{
    			broadcastStatus(9);
    		}
    	}
    	wifiLost = false;
		restartPending = false;

		if (sendShutdown)
		{
			// can't call stopSelf() since onDestroy won't get called yet.  So,
			// we have to let onStart() process the action.
    		sendShutdownRequest();
		}
    }

    @Override
    public void onDestroy()
    {
    	// Quitting the looper first stops queued tasks from running against resources released
    	// just below.
    	Log.d(LOG_TAG, "onDestroy");
    	
    	if (serviceThread != null && serviceThread.handler != null)
    	{
    		serviceThread.handler.getLooper().quit();
    		serviceThread = null;
    	}

    	// No shutdown intent is sent here, because the service is already being destroyed.
    	releaseResources(false);

    	super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
    	Log.d(LOG_TAG, "onLowMemory");
    	Runnable task = new Runnable() { public final void run() { state = stopServer(); }};
    	// Posted to the front so the stop runs before any queued start or restart.
    	serviceThread.handler.postAtFrontOfQueue(task);
    	super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// The base implementation forwards to onStart, where all actions are handled.
    	super.onStartCommand(intent, flags, startId);
    	// called as of SDK 5
    	return Service.START_STICKY;   // 1 means: service stays running until it was explicitly stopped.
    }

  	//Note: this method is marked as deprecated but still used on Android 2.1 and below (at least)
    @SuppressWarnings("deprecation")
	@Override
    public void onStart(final Intent intent, int startId)
    {
    	// START_STICKY lets the system restart the service with a null intent after its process
    	// was killed. Clients are told it is ready again.
    	if (intent == null)
    	{
   			Log.w(LOG_TAG, "onStart: intent is null. Restarted after crash.");
			Log.d(LOG_TAG, ServiceActions.getServiceReadyAction(this));
			sendBroadcast(new Intent(ServiceActions.getServiceReadyAction(this)));
    	}
    	else if (intent != null)
    	{
    		if (intent.getAction().equals(ServiceActions.getStartTmsAction(this)))
    		{
   				if (intent.getExtras() != null)
   				{
   					// The logging flag is set before the log line below, so that line is already
   					// governed by the caller's choice.
   					DebugFlags.loggingEnabled = intent.getExtras().getBoolean("logging", false);
   				}
    		}
   			
    		Log.i(LOG_TAG, "onStart: action=" + intent.getAction() + ", startId=" + startId + ".");
    		super.onStart(intent, startId);

    		// This is the action that sendShutdownRequest sends. stopSelf leads to onDestroy,
    		// which quits the looper and releases anything left.
    		if (intent.getAction().equals(ServiceActions.getShutdownAction(this)))
    		{
        		shutdownRequested = true;
        		
        		stopSelf();

        		// if this was an internal shutdown request, then the primary always exists.
        		// if it wasn't internal, the service must have been started externally. So,
        		// the primary process must be killed
        		if (!isPrimaryApp()) System.exit(0);
    		}
    		else if (shutdownRequested)
    		{
    			// the shutdown was requested, but the service wasn't destroyed yet. That means
    			// another intent must have arrived after the request. So, send back a
    			// message for the handled actions so the caller knows it's shutting down
    			// and not to wait.

    			if (intent.getAction().equals(ServiceActions.getStartTmsAction(this)))
    				broadcastStatus(0);
    			else if (intent.getAction().equals(ServiceActions.getRestartTmsAction(this)))
    				broadcastMessage(0);
    			else if (intent.getAction().equals(ServiceActions.getScanStatusAction(this)))
    				broadcastScanStatus();
    			else if (intent.getAction().equals(ServiceActions.getStopTmsAction(this)))
    				broadcastStateChanged(false);
    			else if (intent.getAction().equals(ServiceActions.getWifiChangeAction(this)))
    				; //do nothing; its dispatched by system and not initiated by outside callers.
    			else if (intent.getAction().equals(ServiceActions.getMediaChangeAction(this)))
    				; //do nothing; its dispatched by system and not initiated by outside callers.
    			else if (intent.getAction().equals(ServiceActions.getEditSettingsAction(this)))
    				broadcastMessage(0);
    			else if (intent.getAction().equals(ServiceActions.getShareSettingsAvailableAction(this)))
    				; //do nothing
    			else if (intent.getAction().equals(ServiceActions.getShareSettingsErrorAction(this)))
    				; //do nothing; it can't be acted upon anyway
    			else if (intent.getAction().equals(ServiceActions.getShareSettingsCanceledAction(this)))
    				; //do nothing; this is its workflow
    			else if (intent.getAction().equals(ServiceActions.getNativeErrorAction(this))) 
    				; //do nothing; its dispatched by system and not initiated by outside callers.
    			else
    				Log.d(LOG_TAG, "Unexpected service action in rejectIntent: " + intent.getAction());
    			
        		// stopSelf is called again so this stray start does not keep the service alive.
        		stopSelf();
    		}
    		else if (intent.getAction().equals(ServiceActions.getStartTmsAction(this)))
    		{
    			Log.d(LOG_TAG, "ACTION_START_TMS");

    			// Extras are read on the main thread before posting, and the task reads these
    			// fields on the service thread.
    			Bundle extras = intent.getExtras();
    			if (extras != null)
    			{
    				languagesResId = extras.getInt("languagesSupported");
    				privacyPolicyFlag = extras.getString("privacyPolicyFlag");
    			}

    			Runnable task = new Runnable() { public final void run() { 
    				state = handleStartTms();
    				state = shutdownIfIdle();
    			}};
    			serviceThread.handler.post(task);
    		}
    		else if (intent.getAction().equals(ServiceActions.getRestartTmsAction(this)))
    		{
    			Log.d(LOG_TAG, "ACTION_RESTART_TMS");

    			Runnable task = new Runnable() { public final void run() { 
    				state = handleRestartTms();
    				state = shutdownIfIdle();
    			}};
    			serviceThread.handler.post(task);
    		}
    		else if (intent.getAction().equals(ServiceActions.getScanStatusAction(this)))
    		{
    			// A scan-status request with rescan set asks the server to re-index. Without it,
    			// the request only starts or nudges the scan monitor.
    			boolean rescanFlag = false;
    			Bundle extras = intent.getExtras();
    			if (extras != null)
    			{
    				rescanFlag = extras.getBoolean("rescan", false);
    			}

    			Log.d(LOG_TAG, "ACTION_SCAN_STATUS rescan " + rescanFlag);

    			if (rescanFlag == true)
    			{
    				Runnable task = new Runnable() { public final void run() { 
    					rescan();
    					state = shutdownIfIdle();
    				}};
    				serviceThread.handler.post(task);
    			}
    			else
    			{
    				Runnable task = new Runnable() { public final void run() { 
    					startScanMonitor(false);
    					state = shutdownIfIdle();
    				}};
    				serviceThread.handler.post(task);
    			}
    		}
    		else if (intent.getAction().equals(ServiceActions.getStopTmsAction(this)))
    		{
	    		Log.d(LOG_TAG, "ACTION_STOP_TMS");

	    		// No shutdownIfIdle here: stopServer always returns STOPPING and has already
	    		// released resources, unless the state was already STOPPING.
	    		Runnable task = new Runnable() { public final void run() { state = stopServer(); }};
	    		serviceThread.handler.post(task);
    		}
    		else if (intent.getAction().equals(ServiceActions.getWifiChangeAction(this)))
    		{
	    		Log.d(LOG_TAG, "ACTION_WIFI_CHANGE");

    			Runnable task = new Runnable() { public final void run() { 
    				state = handleWifiChange();
    				state = shutdownIfIdle();
    			}};
	    		serviceThread.handler.post(task);
    		}
    		else if (intent.getAction().equals(ServiceActions.getMediaChangeAction(this)))
    		{
	    		Log.d(LOG_TAG, "ACTION_MEDIA_CHANGE");

    			Runnable task = new Runnable() { public final void run() { 
    				state = handleMediaChange();
    				state = shutdownIfIdle();
    			}};
	    		serviceThread.handler.post(task);
    		}
    		else if (intent.getAction().equals(ServiceActions.getEditSettingsAction(this)))
    		{
	    		Log.d(LOG_TAG, "ACTION_EDIT_SETTINGS");

    			Runnable task = new Runnable() { public final void run() { 
    				state = handleEditSettings();
    				state = shutdownIfIdle();
    			}};
	    		serviceThread.handler.post(task);
    		}
    		else if (intent.getAction().equals(ServiceActions.getShareSettingsAvailableAction(this)) ||
    					intent.getAction().equals(ServiceActions.getShareSettingsErrorAction(this)) ||
    					intent.getAction().equals(ServiceActions.getShareSettingsCanceledAction(this)))
    		{
    			// the IntentTask object will handle these
    			serviceThread.handler.post(new IntentTask(this, intent));
    		}
    		else if (intent.getAction().equals(ServiceActions.getNativeErrorAction(this))) 
    		{
    			// Read here and kept final so the posted task can capture it.
    			final String error = intent.getStringExtra("error");
    			
    			Runnable task = new Runnable() { public final void run() { 
        		ServerState newState;
        		// Errors during or after shutdown are dropped. Otherwise the error is broadcast,
        		// restartPending is set, and the service releases and requests shutdown, ending in
        		// STOPPING.
        		if (state == ServerState.STOPPING || state == ServerState.IDLE)
        		{
        			Log.d(LOG_TAG, "native error ignored ");
        			newState = state;
        		}
        		else
        		{
	        		restartPending = true;
	        		broadcastError(error);
	    			releaseResources(true);
	        		newState = ServerState.STOPPING;
        		}
    			state = newState;
    			state = shutdownIfIdle();
    			}};
    			serviceThread.handler.post(task);
    		}
    		else
    		{
    			Log.d(LOG_TAG, "Unknown service action: " + intent.getAction());
    			Runnable task = new Runnable() { public final void run() { state = shutdownIfIdle(); }};
    			serviceThread.handler.post(task);
    		}
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// Once shutdown is requested, no more work is posted.
    	if (!shutdownRequested)
    	{
        	Log.d(LOG_TAG, "onConfigurationChanged lang is " + newConfig.locale.getLanguage());

			Runnable task = new Runnable() { public final void run() { 
				state = handleConfigChanged();
				state = shutdownIfIdle();
			}};
			serviceThread.handler.post(task);
    	}
    }
    
    /**
     * Splits the resource string at commas and compares each entry with `lang`, ignoring case but
     * not trimming. For example, with "en,de,ja" and "JA" it returns true. It returns false when
     * there is no list or `lang` is null.
     */
    private boolean isValidLanguage(String lang) 
    {
    	if (lang != null && languagesResId != 0)
    	{
			String[] languages = getString(languagesResId).split(",");
			for (String language:languages) 
        	{
				if (language != null && lang != null && language.equalsIgnoreCase(lang))
				{
					return true;
				}
			}
		}
    	return false;
    }

    /**
     * Example: a supported "ja" locale becomes "jp" for the native server. An unsupported "xx" is
     * logged and becomes "en".
     */
    private String detectLanguage() 
    {
    	String lang = null;
    	lang = getResources().getConfiguration().locale.getLanguage();
    	
    	if (lang != null && isValidLanguage(lang)) 
    	{
			if (lang.equals("ja")) lang = "jp";
		}
    	else
    	{
    		Log.w(LOG_TAG, "Unsupported language " + lang + " defaulting to English");
    		lang = "en";
    	}
    		
    	return lang;
    }
    
    private void rescan()
    {
        Log.d(LOG_TAG, "actionRescan"); 

		// Up to 3 retries. On success a confirming monitor is started because the scan may not
		// have begun yet. On failure only the scan error broadcast is sent.
		String result = sendRpcRequest(rescanPath, rpcTimeoutMs, 3);
		if (result != null)
			startScanMonitor(true);
		else
			broadcastScanStatus();
    }

    /**
     * Counts stay as the text the server returned. Defaults of "0" and not scanning are used when
     * a poll fails before any reply.
     */
    public final class ScanStatus
    {
    	boolean scanning = false;
        String musicTracks = "0";
        String pictures = "0";
    	String videos = "0";
    }
    
    /**
     * Takes the text between consecutive labels. For example,
     * "dbupdate|...musictracks|12pictures|3videos|0licensestatus" gives music "12", pictures "3"
     * and videos "0", and scanning is true because the dbupdate text contains "...".
     */
    private ScanStatus parseScanStatus(String result)
    {
    	int index1, index2;
    	ScanStatus status = new ScanStatus();
    	String dbupdate;

    	index1 = result.indexOf("dbupdate|");
    	index2 = result.indexOf("musictracks|");
        dbupdate = result.substring(index1 + "dbupdate|".length(), index2);

        index1 = result.indexOf("musictracks|");
        index2 = result.indexOf("pictures|");
        status.musicTracks = result.substring(index1 + "musictracks|".length(), index2);

        index1 = result.indexOf("pictures|");
        index2 = result.indexOf("videos|");
        status.pictures = result.substring(index1 + "pictures|".length(), index2);
        
        index1 = result.indexOf("videos|");
        index2 = result.indexOf("licensestatus");
        status.videos = result.substring(index1 + "videos|".length(), index2);
        
        if (dbupdate.contains("..."))
        {
        	status.scanning = true;
        }
        else 
        {
        	status.scanning = false;
        }

    	return status;
    }

    /**
     * Builds the thread but does not start it. startScanMonitor sets the shared flags first, so
     * the thread reads them once it runs.
     */
    private void createScanMonitor()
    {
    	scanMonitor = new Thread() 
        {
    		public final void run()
    		{
    			int retryCount = 0;
    			int elapsedMs = 0;
    			
    			try 
    			{
    				Log.d(LOG_TAG, "Scan Monitor thread");

    				ScanStatus status;
    				if (confirmScanStart)
    				{
    					status = new ScanStatus();
    					status.scanning = false;

	    				// Polls every 200 ms until a scan is seen, 2500 ms pass, or 3 RPCs fail.
	    				// Failures count toward the same 3-failure limit used by the polling loop
	    				// below.
	    				while (retryCount < 3 && elapsedMs < scanMonitorTimeoutMs && status.scanning == false)
	            		{
	            			elapsedMs += scanPollStepMs;
	                    	Thread.sleep(scanPollStepMs);
	
	    					String result = sendRpcRequest(infoStatusPath, rpcTimeoutMs, 1);
	    					if (result == null)
	    					{
	    	                	retryCount++;
	    						continue;
	    					}
	    					status = parseScanStatus(result);
	            		}

	    				if (status.scanning == false)
	            		{
	                		Log.w(LOG_TAG, "Scan Monitor could not confirm scan start after " + elapsedMs);
	                	}
	                	else
	                	{
	                		Log.d(LOG_TAG, "Scan Monitor confirmed scan start after " + elapsedMs);
	                	}
    				}
    				else
    				{
    					elapsedMs = 0;
    				}

    				// poll until the scan completes or the RPC fails too often
    				while (retryCount < 3)
    				{
    					String result = sendRpcRequest(infoStatusPath, rpcTimeoutMs, 1);
    					if (result == null)
    					{
	                		retryCount++;
    					}
    					else
    					{
	                		status = parseScanStatus(result);
	                		if (status.scanning == false)
	                		{
								Log.d(LOG_TAG, "Scan Monitor scan complete after " + elapsedMs);
								broadcastScanComplete(status);
								return;
	                		}
	                		else if (scanPending)
	            			{
	                    		scanPending = false;
	                    		broadcastScanning();
	            			}
    					}

	                	Thread.sleep(scanRetryIntervalMs);
	                	elapsedMs += scanRetryIntervalMs;
    				}
            	}
    			catch (InterruptedException e)
    			{
    				Log.d(LOG_TAG, "Scan Monitor Interruped!");
    			}
            	
    			// Reached after repeated RPC failures or an interrupt, but not after a completed
    			// scan, which returns earlier. A stop with interrupt set suppresses this
    			// broadcast.
    			if (!scanStopRequested) 
    			{
    				broadcastScanStatus();
    			}
    		}
        };
    }
    
    /**
     * If a monitor is already running and no confirmation is needed, setting scanPending lets that
     * thread announce the scan. A confirming request replaces it: the old thread is interrupted
     * silently, a new one is started, and this waits up to 30 × 100 ms for it to become alive.
     */
    private void startScanMonitor(boolean needsConfirm)
    {
    	int tries = 0;
    	
    	if (scanMonitor == null) createScanMonitor();

    	if (scanMonitor.isAlive())
    	{
    		if (!needsConfirm) 
    		{
    			scanPending = true;
    			return;
    		}
    		else
    		{
    			stopScanMonitor(true);
    		}
    	}

    	Log.d(LOG_TAG, "startScanMonitor " + needsConfirm);

    	createScanMonitor();
    	scanPending = true;
    	confirmScanStart = needsConfirm;
    	scanStopRequested = false;
		scanMonitor.start();

		while (!scanMonitor.isAlive() && tries < 30)
		{
			tries++;
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}
    }
    
    /**
     * With interrupt true, the ending thread sends no scan-status broadcast. With false, it does.
     * This waits up to 30 × 100 ms for the thread to finish.
     */
    private void stopScanMonitor(boolean interrupt)
    {
    	int tries = 0;
    	
    	Log.d(LOG_TAG, "stopScanMonitor");

    	if (scanMonitor != null && scanMonitor.isAlive())
    	{
    		scanPending = false;
    		scanStopRequested = interrupt;
    		scanMonitor.interrupt();
    		
    		while (scanMonitor.isAlive() && tries < 30)
    		{
    			tries++;
    			try { Thread.sleep(100); } catch (InterruptedException e) { }
    		}
    	}
    }

    /**
     * From RUNNING it stops the native server, reports a real state change and marks a restart as
     * pending. Other states report no change. Resources are released once, skipping an already
     * STOPPING service, and the result is STOPPING in every case.
     */
    final ServerState stopServer()
    {
		ServerState newState;

		if (state == ServerState.RUNNING)
		{
			stopServerNow(false);
			broadcastStateChanged(true);
			restartPending = true;
		}
		else
		{
			broadcastStateChanged(false);
		}
		if (state != ServerState.STOPPING)
		{
    		releaseResources(true);
		}
		newState = ServerState.STOPPING;

		return newState;
    }
    
    final ServerState shutdownIfIdle()
    {
    	ServerState newState;
    	
    	// Only IDLE leads to shutdown. Every other state is returned as it is.
    	if (state == ServerState.IDLE)
		{
    		// can't call stopSelf() since onDestroy won't get called yet.  So,
    		// we have to let onStart() process the action.
    		releaseResources(true);
			newState = ServerState.STOPPING;
		}
    	else
		{
			newState = state;
		}
    	
    	return newState;
    }
    
    private int getAppVersionCode()
    {
    	// Stays -1 if the package cannot be found, which never matches a valid installed version.
    	int installedVersion = -1;

    	PackageManager packageManager = getPackageManager();

    	try 
    	{
    		PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			installedVersion = packageInfo.versionCode;
		} 
    	catch (PackageManager.NameNotFoundException e) 
    	{
		}

    	return installedVersion;
    }

    /**
     * Returns the number on the first line of tmsversion.txt, or -1 if the file is missing, empty
     * or unreadable.
     */
    private int readInstalledVersion()
    {
    	int installedVersion = -1;

    	// this is the discriminator for whether the server is installed or not
    	String path = appPath + "/tmsversion.txt";
    	if (new File(path).exists())
    	{
    		FileInputStream fstream = null;
			BufferedReader vcodeReader = null;
			try
			{
				fstream = new FileInputStream(path);
				vcodeReader = new BufferedReader(new InputStreamReader(fstream), 128);
	
				String versionCode = vcodeReader.readLine();
				if (versionCode != null)
				{
					installedVersion = Integer.parseInt(versionCode);
				}
			}
			catch (FileNotFoundException e)
			{
    		}
			catch (IOException e)
			{
    		}
			finally
			{
				if (vcodeReader != null)
				{
					try { vcodeReader.close(); } catch (IOException e) { }
				}
				if (fstream != null)
				{
					try { fstream.close(); } catch (IOException e) { }
				}
			}
    	}
    	
    	return installedVersion;
    }

    /**
     * Installs or initialises the native server files. Once the server reports ready, the app's
     * version code is written as the install marker and the result is true. Errors while writing
     * the file are ignored. An exception from initialize is broadcast as an error and gives false.
     */
    private boolean writeInstalledVersion()
    {
    	boolean success = false;

		try
		{
    		nativeServer.initialize();

    		if (nativeServer.isReady())
    		{
    			int currentVersion = getAppVersionCode();
		    	try
				{
		    		BufferedWriter out = new BufferedWriter(new FileWriter(appPath + "/tmsversion.txt"));
					out.write(Integer.toString(currentVersion));
					out.close();
					Log.d(LOG_TAG, "setInstalledVersion " + currentVersion);
				}
				catch (Exception e)
				{
				}
				success = true;
    		}
		}
		catch (Exception e)
		{
			broadcastError(e.toString());
		}

		return success;
    }
    
    /**
     * Used when the server's RPC is unreachable or rejects settings. It stops the server, marks a
     * restart as pending and sends status 6. Returning IDLE makes the caller's shutdownIfIdle shut
     * the service down.
     */
    private ServerState stopWithError()
    {
		nativeServer.stop();
		restartPending = true;
		broadcastStatus(6);
		return ServerState.IDLE;
    }

    //------------------------------------------------------------------
    // These state handler methods are lengthy, and unlike the other ones
    // (intent rooted or callback) they're not well-encapsulated.
    //------------------------------------------------------------------
    
    private ServerState handleStartTms()
    {
    	// From IDLE, this installs the server if needed, checks storage and Wi-Fi, and then either
    	// starts with saved settings or asks the user and moves to STARTING. In STOPPING it
    	// answers with status 4 and repeats the shutdown request. In RUNNING it re-sends the
    	// started broadcast.
    	Log.d(LOG_TAG, "actionStartTms");
		ServerState newState;
		
		if (state == ServerState.IDLE)
		{
			Log.d(LOG_TAG, "actionStartTms-IDLE");

			// the version file in the app path tells whether the server is installed or not
			int appVersion = getAppVersionCode();
			int installedVersion = readInstalledVersion();

			Log.d(LOG_TAG, "thisVersion " + appVersion + " installedVersion " + installedVersion);

			boolean versionsMatch = false;
			// A missing marker gives -1 and forces an install. For example, app version 12 with a
			// marker of 11 also reinstalls.
			if (installedVersion > 0 && installedVersion == appVersion)
			{
				versionsMatch = true;
			}
    		if (!versionsMatch)
    		{
    			Log.d(LOG_TAG, ServiceActions.getInstallationStartedAction(this));
    			sendBroadcast(new Intent(ServiceActions.getInstallationStartedAction(this)));
    			
    			if (writeInstalledVersion() == false)
    			{
    				// installation failed
    				return state;
    			}
    			
    			Log.d(LOG_TAG, ServiceActions.getInstallationCompletedAction(this));
    			sendBroadcast(new Intent(ServiceActions.getInstallationCompletedAction(this)));
    		}
    			
			ShareSettingsHelper.ensureDefaultSettings(this);
			if (Environment.getExternalStorageDirectory().canWrite() == false)
			{
				Log.e(LOG_TAG, "No SD card, server won't be started");
				// don't register media receiver since there is no media to receive intents for
				broadcastStatus(2);
				newState = state;
			}
			else
			{
				// Registered before the Wi-Fi check, so storage events are watched even when
				// startup stops for lack of Wi-Fi.
				mediaReceiver.register(this);
				
				// do we have a Wifi network
				NetworkId id = ShareSettingsHelper.getNetworkId(this);
				if (id.bssid == null)
				{
					Log.e(LOG_TAG, "No Wifi, server won't be started");
	
					// don't register Wifi receiver since there is no Wifi change to report
					broadcastStatus(3);
					newState = state;
				}
				else
				{
					wifiReceiver.register(this);
					
					// try to load settings for this SSID from savefile
					contentDir = ShareSettingsHelper.loadSettings(this, id.bssid);
	
					// Saved settings mean the user chose to remember them for this BSSID, so
					// startup goes ahead without asking.
					if (contentDir != null)
					{
						// recall settings, don't ask for them on startup
						remember = true;
	
						language = detectLanguage();
						if (nativeServer.start(contentDir.toString(), language, privacyPolicyFlag))
						{
							broadcastServerStarted("started", contentDir.toString(), true);
							startScanMonitor(false);
							connectedBssid = id.bssid;
							newState = ServerState.RUNNING;
						}
						else
						{
							broadcastStatus(4);
							newState = state;
						}
					}
					else
					{
						// ask for user's choice on share settings (contentdir, remember)
						// activity will call ACTION_SHARE_SETTINGS_AVAILABLE with these settings or ACTION_SHARE_SETTINGS_ERROR or ACTION_SHARE_SETTINGS_CANCELED
						broadcastEditShare(false);
						// The user's reply arrives later as a share-settings intent and is handled
						// in handleShareSettingsAvailable from STARTING.
						newState = ServerState.STARTING;
					}
				}
			}
		}
		else if (state == ServerState.STOPPING)
		{
			Log.d(LOG_TAG, "actionStartTms-STOPPING");

			broadcastStatus(4);
			// Repeats the shutdown intent in case the service is still waiting on it.
			sendShutdownRequest();
			newState = state;
		}
		else if (state == ServerState.RUNNING)
		{
			Log.d(LOG_TAG, "actionStartTms-Running");

			// the server is already running. So, just broadcast as if
			// the server had just been started now.
			broadcastServerStarted("running", contentDir.toString(), remember);
			newState = state;
		}
		else if (state == ServerState.STARTING || state == ServerState.RESTARTING)
		{
			Log.d(LOG_TAG, "actionStartTms-Starting or Restarting");

			// already in progress; ignore this request
			newState = state;
		}
		else	// programming error!
		{
			Log.w(LOG_TAG, "Unhandled state");

			newState = state;
		}
		
		return newState;
    }

    private ServerState handleRestartTms()
    {
		ServerState newState;

		// The friendly name is taken before the stop because the RPC service goes away with the
		// server. The monitor is interrupted silently, and the server is started again with null
		// in place of the content directory.
		if (state == ServerState.RUNNING)
		{
			// fetch the friendly name from the server before it is stopped
			String url = nativeServer.getRpcUrl();  // could be null if RPC unavailable
			String fname = null;
			if (url != null) fname = ShareSettingsHelper.getFriendlyName(url);
			broadcastFriendlyName(fname, null);

			stopServerNow(true);

			language = detectLanguage();
			if (nativeServer.start(null, language, privacyPolicyFlag))
			{
				broadcastServerStarted("restarted", contentDir.toString(), remember);
				startScanMonitor(false);
				// Stays RUNNING, since the state was RUNNING on entry.
				newState = state;
			}
			else
			{
				broadcastStatus(4);
				newState = ServerState.IDLE;
			}
		}
		else	// should have started server first!
		{
			// Message 5 goes to callers that asked for a restart without a running server.
			broadcastMessage(5);
			newState = state;
		}

		return newState;
    }

    /**
     * Only a RUNNING server reacts. Losing Wi-Fi arms a 60 s timer. Coming back to the same BSSID
     * cancels it. A new BSSID cancels it, then either applies the saved settings for that network
     * or stops the server and asks the user, moving to RESTARTING.
     */
    private ServerState handleWifiChange()
    {
		ServerState newState = state;

		if (state == ServerState.RUNNING)
		{
			// a Wifi state change event can mean a connect, a network change
			// or a disconnect
			NetworkId id = ShareSettingsHelper.getNetworkId(this);
			if (id.bssid == null)
			{
				Log.d(LOG_TAG, "Wifi connection lost");

				// start a timer and if no connection has been restored after
				// a while, then stop the server and become idle.
				if (isPrimaryApp() && !isWifiTimerRunning())
				{
					Log.d(LOG_TAG, "startWifiTimer");
					cancelWifiTimer();
					wifiTimer = new Runnable() { public final void run() { 
						Log.d(LOG_TAG, "Wifi Timeout");
						state = handleWifiTimeout();
						state = shutdownIfIdle();
					}};
					serviceThread.handler.postDelayed(wifiTimer, wifiTimeoutMs);
				}
				// just wait for an event to fill the gap
			}
			else if (id.bssid.equals(connectedBssid))
			{
				Log.d(LOG_TAG, "Wifi connection restored");
	
				if (isWifiTimerRunning())
				{
					cancelWifiTimer();
				}
			}
			else
			{
				Log.d(LOG_TAG, "Wifi connection changed from " + connectedBssid + " to " + id.bssid);
	
				if (isWifiTimerRunning())
				{
					cancelWifiTimer();
				}
				
				// we need server with our RPC services
				String url = nativeServer.getRpcUrl();
				if (url == null)
				{
					// The server must still answer RPC calls to accept new settings. Otherwise the
					// service stops with an error.
					return stopWithError();
				}
	
				// fetch settings from server
				ShareSettings serverSettings = ShareSettingsHelper.fetchSettingsFromServer(url);
				if (serverSettings == null)
					serverSettings = new ShareSettings();
	
				// try saved settings before asking user
				contentDir = ShareSettingsHelper.loadSettings(this, id.bssid);
				if (contentDir == null)
				{
					// no saved settings for this network: stop the server and
					// ask the user for the share settings
					stopServerNow(false);
					connectedBssid = null;
					broadcastEditShare(false);
					newState = ServerState.RESTARTING;
				}
				else
				{
					remember = true;

					if (serverSettings.matchesAll(contentDir) == false)
					{
						// push settings to server
						String result = ShareSettingsHelper.pushSettingsToServer(url, contentDir);
						
						if (result == null)
						{
							return stopWithError();
						}
						else
						{
							// also broadcast the settings if everything is ok
							broadcastShareSettings();
							
							// then force rescan
							rescan();
						}
					}

					// Recorded even when the settings already matched, so later events compare
					// against the new network.
					connectedBssid = id.bssid;
				}
			}
		}
		else if (state == ServerState.STARTING || state == ServerState.RESTARTING)
		{
			Log.d(LOG_TAG, "Wifi connection event ignored");
			newState = state;
		}
		else if (state == ServerState.IDLE)
		{
			Log.d(LOG_TAG, "Wifi connection event ignored");
			newState = state;
		}
		else if (state == ServerState.STOPPING)
		{
			Log.d(LOG_TAG, "Wifi connection event ignored");
			// Repeats the shutdown request while stopping.
			sendShutdownRequest();
			newState = state;
		}
		else	// programming error!
		{
			Log.w(LOG_TAG, "Unhandled state");

			Log.d(LOG_TAG, "Wifi connection event ignored");
			newState = state;
		}
		
		return newState;
    }

    /**
     * Runs 60 s after Wi-Fi loss. The server is stopped only if Wi-Fi is still down and the state
     * is still RUNNING. wifiLost makes the final broadcast report the Wi-Fi loss.
     */
    private ServerState handleWifiTimeout()
    {
		ServerState newState;

		if (state == ServerState.RUNNING)
		{
			// only stop the server if the Wifi connection is still lost
			NetworkId id = ShareSettingsHelper.getNetworkId(this);
			if (id.bssid == null)
			{
				Log.d(LOG_TAG, "Wifi connection lost");
	
				connectedBssid = null;
				wifiLost = true;	// tell releaseResources to send the right broadcast message when we finally stop
				newState = stopServer();
			}
			else
			{
				newState = state;
			}
		}
		else
		{
			Log.d(LOG_TAG, "wifi timeout ignored");

			newState = state;
		}
		
		return newState;
    }

    /**
     * A storage change matters only while running. Once external storage is no longer writable,
     * the server is stopped, status 2 is sent and the service goes IDLE. Every other case is
     * logged and ignored.
     */
    private ServerState handleMediaChange()
    {
		ServerState newState;
		
		if (state == ServerState.RUNNING)
		{
			if (Environment.getExternalStorageDirectory().canWrite() == false)
			{
				nativeServer.stop();

				restartPending = true;
				broadcastStatus(2);
				newState = ServerState.IDLE;
			}
			else
			{
				Log.d(LOG_TAG, "Media change event ignored");
				newState = state;
			}
		}
		else if (state == ServerState.STARTING || state == ServerState.RESTARTING)
		{
			Log.d(LOG_TAG, "Media change event ignored");
			newState = state;
		}
		else if (state == ServerState.IDLE)
		{
			Log.d(LOG_TAG, "Media change event ignored");
			newState = state;
		}
		else if (state == ServerState.STOPPING)
		{
			Log.d(LOG_TAG, "Media change event ignored");
			sendShutdownRequest();
			newState = state;
		}
		else	// programming error!
		{
			Log.w(LOG_TAG, "Unhandled state");
			Log.d(LOG_TAG, "Media change event ignored");
			newState = state;
		}
		
		return newState;
    }

    /**
     * The server is probed through its RPC URL before the user is asked to edit the current
     * settings. Without a running server the caller gets message 0.
     */
    private ServerState handleEditSettings()
    {
		ServerState newState;

		if (state == ServerState.RUNNING)
		{
			// test that the server is still running
			if (nativeServer.getRpcUrl() == null)
			{
				newState = stopWithError();
			}
			else
			{
				broadcastEditShare(true);
				newState = state;
			}
		}
		else
		{
			broadcastMessage(0);
			newState = state;
		}
		
		return newState;
    }

    /**
     * Restarts a running server only when the detected language differs from the one it runs with.
     * For example, moving from "en" to a supported "de" broadcasts the new language, stops the
     * server and starts it with "de".
     */
    private ServerState handleConfigChanged()
    {
		ServerState newState;

    	Log.d(LOG_TAG, "actionConfigChanged");
		if (state == ServerState.RUNNING)
		{
			String lang = detectLanguage();
			if (lang == null || lang.equals(language))
			{
				// the language didn't change
				newState = state;
			}
			else
			{
				Log.d(LOG_TAG, "Server language change from " + language + " to " + lang);

				// we have to re-post the friendly name, and then stop and
				// restart the server.

				broadcastFriendlyName(null, lang);
				stopServerNow(true);
				language = lang;
				if (nativeServer.start(null, language, privacyPolicyFlag))
				{
					broadcastServerStarted("restarted", contentDir.toString(), remember);
					startScanMonitor(false);
					newState = state;
				}
				else
				{
					broadcastStatus(4);
					newState = ServerState.IDLE;
				}
			}
		}
		else
		{
			newState = state;
		}
		
		return newState;
    }

	//----------------------------------------------------
    // Support functions
    //
    // These methods do things and mutate member variables
    // without taking any part in important state changes.
	//----------------------------------------------------
    
    private boolean isPrimaryApp()
    {
    	// Compares this package's name with one fixed package name. Only that package sends the
    	// Wi-Fi-lost and restart-pending broadcasts, starts the Wi-Fi timer, and stays alive after
    	// a shutdown.
    	return (this.getPackageName().equals("com.pv.TMS"));
    }

    private boolean isWifiTimerRunning()
    {
    	return (wifiTimer != null);
    }

    private void cancelWifiTimer()
    {
       	// removeCallbacks drops the delayed task only if it has not run yet.
       	if (wifiTimer != null)
    	{
    		Log.d(LOG_TAG, "cancelWifiTimer");
	    	serviceThread.handler.removeCallbacks(wifiTimer);
	    	wifiTimer = null;
    	}
    }

    /**
     * Returns whether the native server was running before the call. The scan monitor is stopped
     * first, and interruptScanMonitor decides whether it sends its scan-status broadcast on exit.
     */
    private boolean stopServerNow(boolean interruptScanMonitor)
    {
		boolean wasRunning = false;

		stopScanMonitor(interruptScanMonitor);
		if (nativeServer.isRunning())
		{
			wasRunning = true;
			nativeServer.stop();
		}
    	
    	return wasRunning;
    }

    // sends a request to the server's RPC service; returns null on failure
    private String sendRpcRequest(String servicePath, int timeout, int retries)
    {
		// Any exception, as well as a missing RPC URL, comes back as null, which callers treat as
		// failure.
		String httpReturn = null;
		try
		{
			String url = nativeServer.getRpcUrl();
			if (url == null)
			{
				Log.e(LOG_TAG, "Failed to send Rpc request-- server RPC URL not available");
			}
			else
			{
				httpReturn = RpcClient.sendRpcWithRetries(url + servicePath, timeout, retries);
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "critical error in sending RPC request");
		}
		
		return httpReturn;
    }

    //----------------------------------------------------------------
    // These methods broadcast a message.
    //----------------------------------------------------------------

    private void broadcastStatus(int msg)
    {
		// Passing 0 repeats the previous code. For example, broadcastStatus(4) then
		// broadcastStatus(0) sends 4 both times.
		if (msg == 0) msg = lastStatusMsg;	// use the last broadcast message if not given
    	lastStatusMsg = msg;

    	Intent intent = new Intent(ServiceActions.getServerErrorAction(this));
		intent.putExtra("msg", msg);
		Log.d(LOG_TAG, ServiceActions.getServerErrorAction(this));
		sendBroadcast(intent);
    }

    // This broadcasts an exception error message. This is just like
    // broadcastStatus(), except that it also carries an extra message.
    private void broadcastError(String extraMsg)
    {
    	// Uses code 1 and records it, so a later broadcastStatus(0) repeats 1 without the extra
    	// text.
    	lastStatusMsg = 1;

    	Intent intent = new Intent(ServiceActions.getServerErrorAction(this));
		intent.putExtra("msg", 1);
		intent.putExtra("extraMsg", extraMsg);
		Log.d(LOG_TAG, ServiceActions.getServerErrorAction(this));
		sendBroadcast(intent);
    }

    private void broadcastShareSettings()
    {
		Intent intent = new Intent(ServiceActions.getServerShareChangeAction(this));
		intent.putExtra("contentdir", contentDir.toString());
		intent.putExtra("remember", remember);
		Log.d(LOG_TAG, ServiceActions.getServerShareChangeAction(this)
				+ " contentdir= " + contentDir 
				+ ", remember=" + remember);
		sendBroadcast(intent);
    }

    private void broadcastMessage(int msg)
    {
    	Intent intent = new Intent(ServiceActions.getServerNotRunningAction(this));
		intent.putExtra("msg", msg);
		Log.d(LOG_TAG, ServiceActions.getServerNotRunningAction(this));
		sendBroadcast(intent);
    }

    private void broadcastServerStarted(String startState, String share, boolean remember)
    {
    	Intent intent = new Intent(ServiceActions.getServerStartedAction(this));
		intent.putExtra("startState", startState);
		intent.putExtra("contentdir", share);
		intent.putExtra("remember", remember);
		String rpcUrl = nativeServer.getRpcUrl();
		// The RPC URL is added only if the server has one, so clients must handle its absence.
		if (rpcUrl != null) intent.putExtra("rpcUrl", rpcUrl);
		Log.d(LOG_TAG, ServiceActions.getServerStartedAction(this)
				+ " startState " + startState 
				+ ", contentdir=" + contentDir 
				+ ", remember=" + this.remember);
		sendBroadcast(intent);
    }

    private void broadcastStateChanged(boolean stateChanged)
    {
    	Intent intent = new Intent(ServiceActions.getServerStoppedAction(this));
		intent.putExtra("stateChanged", stateChanged);
		Log.d(LOG_TAG, ServiceActions.getServerStoppedAction(this));
		sendBroadcast(intent);
    }

    private void broadcastFriendlyName(String fname, String lang)
    {
    	Intent intent = new Intent(ServiceActions.getServerRestartingAction(this));
		// Each extra is added only when present: a restart sends the friendly name and a language
		// change sends the language.
		if (fname != null) intent.putExtra("friendlyname", fname);
		if (lang != null) intent.putExtra("language", lang);
		Log.d(LOG_TAG, ServiceActions.getServerRestartingAction(this)
				+ " fname " + fname + " lang " + lang);
		sendBroadcast(intent);
    }


    private void broadcastEditShare(boolean editShare)
    {
    	Intent intent = new Intent(ServiceActions.getShareSettingsRequiredAction(this));
		intent.putExtra("isEditShare", editShare);
		// edit the settings given earlier
		if (editShare)
		{
			intent.putExtra("contentdir", contentDir.toString());
			intent.putExtra("remember", remember);
		}
		Log.d(LOG_TAG, ServiceActions.getShareSettingsRequiredAction(this));
		sendBroadcast(intent);
    }

    private void broadcastScanComplete(ScanStatus status)
    {
    	Intent intent = new Intent(ServiceActions.getServerScanCompleteAction(this));
    	intent.putExtra("music", status.musicTracks);
    	intent.putExtra("pictures", status.pictures);
    	intent.putExtra("videos", status.videos);
		Log.d(LOG_TAG, ServiceActions.getServerScanCompleteAction(this));
		sendBroadcast(intent);

    }
    
    private void broadcastScanStatus()
    {
    	// Sent when a rescan request fails or the monitor ends without seeing the scan complete.
    	Intent intent = new Intent(ServiceActions.getServerScanErrorAction(this));
		Log.d(LOG_TAG, ServiceActions.getServerScanErrorAction(this));
		sendBroadcast(intent);
    }

    private void broadcastScanning()
    {
    	Intent intent = new Intent(ServiceActions.getServerScanningAction(this));
		Log.d(LOG_TAG, ServiceActions.getServerScanningAction(this));
		sendBroadcast(intent);
    }

    //------------------------------------------------
    // API methods
    //
    // These methods are to be called from outside the
    // service only. They send an intent to this
    // service.
	//------------------------------------------------
    
    public final void reportNativeError(String error)
    {
    	// Sends the error to this service's own onStart, so it is handled in order on the service
    	// thread rather than on the reporting thread.
    	Log.d(LOG_TAG, "reportNativeError");

    	Intent intent = new Intent(this, TwonkyMobileService.class);
		intent.setAction(ServiceActions.getNativeErrorAction(this));
		intent.putExtra("error",  error);
    	ComponentName cname = startService(intent);
    	if (cname != null) Log.d(LOG_TAG, cname.flattenToString());
    }

    //------------------------------------------------
    // Private Support functions
    //
    // These methods do things on their own,
    // usually sending broadcast messages.
	//------------------------------------------------
    
    private void sendShutdownRequest()
    {
    	// Ending the service by intent lets onStart set shutdownRequested and call stopSelf, so
    	// later intents are answered instead of queued.
    	Log.d(LOG_TAG, "sendShutdownRequest");
    	
		// send a shutdown intent to this service; onStart() handles it
    	Intent intent = new Intent(this, TwonkyMobileService.class);
		intent.setAction(ServiceActions.getShutdownAction(this));
    	ComponentName cname = startService(intent);
    	if (cname != null) Log.d(LOG_TAG, cname.flattenToString());
    }

    //------------------------------
    // Objects used in this namespace
    //------------------------------
    	
    final class ServiceThread extends Thread
    {
		/**
		 * Created on this thread in run, and valid once readyLatch has been counted down.
		 */
		public Handler handler;
		/**
		 * onCreate waits on this latch until the handler exists.
		 */
		public CountDownLatch readyLatch;
    	
    	public ServiceThread()
    	{
    		readyLatch = new CountDownLatch(1);
    	}
    	
    	public final void run()
    	{
    		// The looper has to exist before the Handler is built, because the Handler binds to
    		// the current thread's looper.
    		Looper.prepare();
    		handler = new Handler();
    		
    		// recall that readyLatch was initialized to a count of 1, so
    		// the following call will release any current and future waiters.
    		readyLatch.countDown();
    		
    		// Blocks and runs posted tasks until onDestroy quits the looper.
    		Looper.loop();
    	}
    }
}
