/*
 * Runs as an Android service that keeps a queue of sync-target aliases and syncs them one at a
 * time against WebDAV servers. Clients send numbered requests through a Messenger or a start
 * intent to add, edit, delete, queue or stop targets. startSync appends aliases, and initSyncTask2
 * checks the queue head against its stored record and the current Wi-Fi BSSID, builds a
 * WebdavClient and SyncManager, and runs a SyncTask in the background. The task reports through
 * reportListeners, whose results 204 to 207 pop the head, record the outcome in SyncTargetStore
 * and start the next target, or shut the service down when none can start. The queue, listener
 * list and flags are static, so static accessors read them and they outlive one service instance;
 * while a sync runs, the queue head is its alias.
 */
package com.pv.contsync.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;

import com.pv.contsync.webdav.ProgressListener;
import com.pv.contsync.webdav.TransferProgress;
import com.pv.contsync.webdav.WebdavClient;
import com.pv.contsync.webdav.WebdavClientFactory;
import com.pv.contsync.webdav.WebdavException;

import org.slf4j.Logger;

import net.ErrorCode;
import net.LoggerProvider;
import pelmelix.sync.SyncTargetStore;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implements ProgressListener so that each target's WebdavClient reports transfer progress to
 * onProgress.
 */
public class CSService extends Service implements ProgressListener {

	final static Logger log = new LoggerProvider(CSService.class.getPackage().toString(), CSService.class.getSimpleName()).createLogger(AppConstants.LOG_CONFIG);
	
	/**
	 * Engine for the current target. initSyncTask2 replaces it for each target and shutdownService
	 * sets it to null, which is why callers check it before interrupting.
	 */
	SyncManager syncEngine;
	private SyncTask syncTask;

    /**
     * Set true only once initSyncTask2 has launched a task. shutdownService, onDestroy and request
     * 104 clear it. startSync uses it to decide between queueing only and launching.
     */
    private static boolean syncInProgress = false;
    /**
     * Created in onCreate, so every method that touches it needs onCreate to have run. Index 0 is
     * the alias being synced or about to start; results remove it.
     */
    private static Vector<String> syncQueue = null;
    /**
     * Created lazily by addListener. Every iteration over it is done while holding its monitor.
     */
    private static ArrayList<SyncListener> listeners = null;
	/**
	 * Set when an AUTO_SYNC request leaves at least one alias queued. Request 104 and onDestroy
	 * clear it.
	 */
	private static boolean autoSyncActive = false;
	/**
	 * Wall-clock start of the current target in milliseconds. Result 205 subtracts it to log the
	 * time taken.
	 */
	private static long syncStartTime = 0;	
	/**
	 * Requests 104 and 109 and onDestroy set this flag. onCreate clears it, and so does each
	 * initSyncTask2 call that finds a non-empty queue. While it is set, 206 records
	 * USER_INTERRUPTED and handleContSyncUpdate2 drops progress updates.
	 */
	private static boolean userInterrupted = false;
	/**
	 * With this false, SyncTask tries a target once and wakeRemoteServer sends no packets and
	 * returns false.
	 */
	private static boolean wakeOnLanEnabled = true;
	
	private Context appContext = this;
	/**
	 * A partial wake lock, acquired at the start of SyncTask.doInBackground. It is released
	 * through releaseWakeLock, whose isHeld check makes a repeated release do nothing.
	 */
	PowerManager.WakeLock wakeLock;
	/**
	 * A fresh instance per target, filled with the current file, totals and bandwidth. It is
	 * serialized into 203 result bundles.
	 */
	private CSProgessInfo progressInfo;
	/**
	 * Number of files SyncTask populated for the current target, or -1 before any. Result 205 logs
	 * it as the count of files synced.
	 */
	private int queueSize = -1;

	/**
	 * Stored record of the head alias that initSyncTask2 accepted. SyncTask reads its paths and
	 * settings.
	 */
	private SyncRequest currentTarget = null;
	
	/**
	 * Read from each start intent and true by default. SyncTask checks free space only while it is
	 * set.
	 */
	private boolean checkFreeMemory = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy. It forwards media mount and removal
	 * events to the running engine.
	 */
	BroadcastReceiver sdcardReceiver;
	/**
	 * One client per target. initSyncTask2 shuts the previous one down before creating the next,
	 * and shutdownService shuts down the last.
	 */
	private WebdavClient webdavClient = null;


	// Messenger through which clients send requests to this service.
	Messenger messenger = new Messenger(new MessageHandler());
	/**
	 * Bound to the main looper. reportListeners posts results here so that only the main thread
	 * pops the queue and starts the next target.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Built during service construction on the main thread, so client requests are handled there,
	 * one at a time.
	 */
	final class MessageHandler extends Handler
	{
		@Override
		public final void handleMessage(Message msg)
		{
			log.debug("Msg Recvd from Activity : {}" , msg.what);
			// Looper recycles the incoming Message once this method returns, so a copy is kept.
			// Result 206 later inspects it to tell a stop-all request apart.
			pendingMessage = Message.obtain();
			pendingMessage.copyFrom(msg);
			Bundle msgBundle = msg.getData();
			switch (msg.what)
			{
			// The add or edit runs on the thread pool, so listeners receive its onFileDone
			// callback on a pool thread.
			case 105:
				// Adding a target probes its server over the network, which the main thread may not do.
				new AsyncTask<Bundle, Void, Void>() {
					@Override
					protected Void doInBackground(Bundle... bundles) {
						addTargetToDatabase(bundles[0]);
						return null;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgBundle);
				break;	
				
			// Deletes one alias or all targets, and drops them from the queue as deleteTarget
			// describes.
			case 106:
				deleteTarget(msgBundle);
				break;
				
			case 108:
				String alias = msgBundle.getString("SYNC_ALIAS");
				loadTargets(alias);
				if (hasListeners())
				{
					synchronized (listeners) {
						for (SyncListener slistener : listeners) {
						}
					}
				}
				break;
				
			// Re-sends the bundle as a start intent, so onStart reads its extras and the service
			// keeps running after clients unbind.
			case 101:
				Intent intent = new Intent(appContext, CSService.class);
				startService(intent.putExtras(msgBundle));
				break;
			
			// Passes delayed as true, so the alias is only queued and starts when earlier targets
			// finish. If the alias is AUTO_SYNC, internet servers are included.
			case 102:
				String syncAlias = msg.getData().getString("SYNC_ALIAS");
				String wifiBssid = msg.getData().getString("WIFI_BSSID");
				startSync(syncAlias, wifiBssid, true, true);
				break;

			// A running alias is interrupted and cancelled; an alias that is only waiting is
			// removed from the queue.
			case 103:
				String targetStr = msg.getData().getString("SYNC_ALIAS");
				stopSyncAlias(targetStr);
				break;
				
			case 107:
				updateTargetCredentials(msgBundle);
				break;
				
			// Stops everything. The engine queue is cleared, the engine interrupted and the task
			// cancelled before the service queue is emptied. A 206 that the cancelled task reports
			// afterwards finds no head to pop.
			case 104:
				if (syncEngine != null) {
					syncEngine.clearQueue();
					SyncManager.interruptSync();
				}
				if (syncTask != null) {
					syncTask.cancel(true);
				}
				// This local shadows the static field; setUserInterrupted writes the static one.
				boolean userInterrupted = msgBundle.getBoolean("USER_INTERRUPTED_SYNC");
				if (userInterrupted) {
					setUserInterrupted(userInterrupted);
					stopSync();
				} else {
					// Without a user interrupt, each target's private file named after its
					// description is deleted if it exists.
					SyncTargetStore db = new SyncTargetStore(CSService.this);
					db.open();
					ArrayList<SyncRequest> syncTargets = db.getAllTargets();
					for (SyncRequest target : syncTargets) {
						String syncAliasStr = target.getDescription();
						String fileNameStr = syncAliasStr;
						File historyFile = CSService.this.getFileStreamPath(fileNameStr);
						if (historyFile.exists()) {
							appContext.deleteFile(fileNameStr);
						}
					}
					db.close();
				}
				autoSyncActive = false;
				syncInProgress = false;
				syncQueue.clear();			
				break;

			// With no alias, the running sync is stopped. Result 206 then sees this request as
			// pendingMessage, so it empties the queue and shuts down instead of starting the next
			// target.
			case 109:
				String stopAlias = msgBundle.getString("SYNC_ALIAS");
				setUserInterrupted(true);
				if (stopAlias == null) {
					stopSync();
					break;
				}
				stopSyncAlias(stopAlias);
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Copy of the most recent client request, or null once 206 has acted on a stop-all request.
	 */
	private Message pendingMessage = null;

	/**
	 * Runs on a pool thread. Mode 102 adds the target only if its alias is not yet stored. Any
	 * other mode edits the record stored under SYNC_ALIAS, probing the server again only when the
	 * remote path changed. Listeners get onFileDone with the target's description and the outcome.
	 */
	private void addTargetToDatabase(Bundle bundle)
	{
		log.debug("addTargetToDatabase()");
		SyncRequest target = bundle.getParcelable("SYNC_TARGET_INFO");
		if(target == null) {
			log.warn("Target not received in the bundle");
			return;
		}
		int requestType = bundle.getInt("SYNC_TARGET_MODE");
		SyncTargetStore db = new SyncTargetStore(this);
		db.open();

		boolean result;
		if (102 == requestType) {
			checkAndUpdateLocalNetworkServer(target);
			// Short-circuits, so addTarget is not called for an existing alias; a return of -1
			// counts as failure.
			result = (null == db.getTargetForAlias(target.getDescription())) && (-1 != db.addTarget(target));
		} else {
			String alias = bundle.getString("SYNC_ALIAS");
			SyncRequest editTarget = db.getTargetForAlias(alias);
			if (!target.getRemotePath().equals(editTarget.getRemotePath())) {
				checkAndUpdateLocalNetworkServer(target);
			}
			result = db.updateTargetForAlias(alias, target);
		}
		
		if (CSService.hasListeners())
		{
			synchronized (listeners) {
				for (SyncListener slistener : listeners) {
					slistener.onFileDone(target.getDescription(), result);
				}
			}
		}
		
		db.close();
	}

	/**
	 * Called from SyncTask's background thread. It always ends with 207, which reportListeners
	 * moves to the main thread to pop the head and start the next target.
	 */
	private void reportSyncFailure(ErrorCode error) {
		log.error("reportSyncFailure()", error);
		if (error != null) {
			// The failing target is taken to be the queue head. The 401 broadcast carries its
			// stored record so the UI can ask for new credentials; it is addressed to this app alone.
			if (syncQueue.size() > 0) {
				log.debug("broadCastError() : {}", error.getMessage());
				SyncTargetStore db = new SyncTargetStore(this);
				db.open();
				SyncRequest target = db.getTargetForAlias(syncQueue.get(0));
				db.close();
				Intent intent = new Intent("AUTHENTICATION_REQUIRED").setPackage(getPackageName());
				Bundle bundle = new Bundle();
				bundle.putParcelable("SYNC_TARGET_INFO", target);
				intent.putExtras(bundle);
				// The intent is built for every error, but it is broadcast only when the error
				// code is 401.
				if (401 == error.getCode()) {
					sendBroadcast(intent);
				}
			}
		}
		reportListeners(207);
	}
		
	/**
	 * Sends five Wake-on-LAN packets one second apart, then sleeps 60 seconds, so a successful
	 * call blocks for about 65 seconds. Only SyncTask calls it, in the background. It returns
	 * false when the feature is off, the MAC is null or any send fails. It reports 209 first, so
	 * listeners learn which head alias is being woken.
	 */
	private boolean wakeRemoteServer(String macAddress) {
		boolean retVal = false;
		reportListeners(209);
		if (wakeOnLanEnabled) {
			if (null != macAddress) {
				int n = 0;
				while (n < 5) {  
					boolean result = NetworkUtils.sendWakeOnLan(macAddress);
					if (!result) {
						log.error("Attempt for Wake-On-LAN to server failed.");
						return false;
					}
					SystemClock.sleep(1000);
					n++;
				}
				SystemClock.sleep(60000);  // give the server time to wake up
				retVal = true;
			}
		}
		return retVal;
	}
	
	/**
	 * With an alias, the list holds exactly one element, which is null when no record has that
	 * alias.
	 */
	private ArrayList<SyncRequest> loadTargets(String alias)
	{
		SyncTargetStore db = new SyncTargetStore(this);
		db.open();
		ArrayList<SyncRequest> targets;
		if (alias == null) {
			targets = db.getAllTargets();
		} else {
			targets = new ArrayList<SyncRequest>();
			SyncRequest target = db.getTargetForAlias(alias);
			targets.add(target);
		}
		db.close();
		return targets;
	}

	/**
	 * A missing single alias only logs and returns, and listeners are not notified. Otherwise the
	 * store is updated first and the queue second.
	 */
	private void deleteTarget(Bundle bundle)
	{
		String syncAlias = bundle.getString("SYNC_ALIAS");
		boolean deleteAll = bundle.getBoolean("DELETE_ALL_TARGETS");
		SyncTargetStore db = new SyncTargetStore(this);
		db.open();

		int result = 0;
		if (!deleteAll) {
			SyncRequest target = db.getTargetForAlias(syncAlias);
			if (target == null) {
					log.error("**** No such sync alias found ***** : {}", syncAlias);
					db.close();
					return;
			} else {
				result = db.deleteTargetForAlias(syncAlias);
			}
		} else {
			log.debug("*** DELETE ALL TARGETS *** ");
			// Set to null so listeners receive onFileSkipped(null) after a delete-all.
			syncAlias = null;			
			result = db.deleteAllTargets();
		}
		
		if (!syncQueue.isEmpty()) {
			// An alias being synced is stopped and stays at the head, for its task's result to remove.
			if (!deleteAll) {
				// A queued alias that is not running is removed in every position it appears in,
				// unlike removeFromQueue, which removes only the first.
				if (syncInProgress && syncAlias.equals(getCurrentAlias())) {
					stopSyncAlias(syncAlias);
				} else {
					Iterator<String> iterator = syncQueue.iterator();
					while(iterator.hasNext()){
						String str = iterator.next();
						if(str.equals(syncAlias)){
							iterator.remove();
						}
					}
				}
			} else {
				if (syncInProgress) {
					stopSyncAlias(getCurrentAlias());
				}
				// Keeps the running head. For example, a queue of A, B and C with A running clears
				// indices 1 to 3 and leaves only A.
				syncQueue.subList(syncInProgress ? 1 : 0, syncQueue.size()).clear();
			}
		}
		db.close();
		String delResult = (result > 0) ? "Success" : "Failed";
		log.debug("deleteTargetFromDB() {}", delResult);

		// Notify listeners
		if (hasListeners()) {
			synchronized (listeners) {
				for (SyncListener slistener : listeners) {
					slistener.onFileSkipped(syncAlias);
				}
			}
		}

	}

	/**
	 * Credentials are written only when a record exists for the alias; otherwise the call only
	 * logs.
	 */
	private void updateTargetCredentials(Bundle bundle)
	{
		String syncAlias = bundle.getString("SYNC_ALIAS");
		String userName = bundle.getString("USER_NAME");
		String password = bundle.getString("PASSWORD");
		SyncTargetStore db = new SyncTargetStore(this);
		db.open();

		SyncRequest target = db.getTargetForAlias(syncAlias);
		if (target != null) {
			db.updateCredentialsForAlias2(syncAlias, userName, password);
		}
		db.close();
		log.debug("updateTargetCredentialsToDB() {}", syncAlias);
	}
	
	/**
	 * The alias counts as running only if it is the queue head while syncInProgress is set. An
	 * alias at the head with no sync running is just dropped from the queue.
	 */
	private void stopSyncAlias(String alias) {
		log.debug("stopSyncAlias(): {}" , alias);
		if (syncInProgress && alias.equals(getCurrentAlias())) {
			if (syncEngine != null) {
				SyncManager.interruptSync();
			}
			if (syncTask != null && (AsyncTask.Status.FINISHED != syncTask.getStatus())) {
				syncTask.cancel(true);
			}
		} else {
			removeFromQueue(alias);
		}
	}
	
	/**
	 * If the host name does not resolve or the probe throws, the target is left unchanged. After
	 * the short probe the ARP cache is read. A MAC found there is stored as the local path and the
	 * current BSSID as the dest path; SyncTask uses the former for Wake-on-LAN and initSyncTask2
	 * compares the latter. Without a MAC, both are cleared.
	 */
	private void checkAndUpdateLocalNetworkServer(SyncRequest target) {
		log.debug("checkAndUpdateLocalNetworkServer(): {}", target.getDescription());
		try {
			InetAddress address = InetAddress.getByName(target.getRemotePath());
			address.isReachable(50);
		} catch (IOException e) {
			return;
		}
		String remoteMacAddress = NetworkUtils.getMacFromArpCache2(target.getRemotePath());
		if (remoteMacAddress != null) {
			log.debug("MAC address found from ARP cache: {}", remoteMacAddress);
			target.setLocalPath(remoteMacAddress);
			target.setDestPath(getWifiBssid2());
		} else {
			target.setLocalPath(null);
			target.setDestPath(null);
		}
	}

	/**
	 * BSSID of the current Wi-Fi connection. It is stored in new targets and compared with each
	 * target's dest path before syncing.
	 */
	private String getWifiBssid2() {
		WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String bssidStr = wifiInfo.getBSSID();
        log.debug("getWifiBssid() bssid: {}", bssidStr);
        return bssidStr;
	}
	
	/**
	 * When binding to the service, we return an interface to our messenger for
	 * sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		log.debug("onBind()");
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		log.debug("onCreate()");
		userInterrupted = false;
		syncQueue = new Vector<String>();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "STATE_CHANGE");
		
		sdcardReceiver = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				log.debug("startWatchingSdcardState(): action = {}", action);
				// The engine is null when no sync is running, and media events are then ignored.
				if (syncEngine != null) {
					syncEngine.checkStorageMounted();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);

		registerReceiver(sdcardReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		log.debug("onDestroy()");
		userInterrupted = true;
		stopSync();
		autoSyncActive = false;
		syncInProgress = false;
		unregisterReceiver(sdcardReceiver);
		sdcardReceiver = null;		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		log.debug("onStart()");
		// onStart receives a null intent when the system restarts the service; it is read as one
		// with no extras.
		if (intent == null) {
			intent = new Intent();
		}
		// Absent extras default to checking free memory and to including internet servers. delayed
		// is false, so an idle service launches at once.
		checkFreeMemory = intent.getBooleanExtra("CHECK_FREE_MEMORY", true);
		String alias = intent.getStringExtra("SYNC_ALIAS");
		String wifiBssid = intent.getStringExtra("WIFI_BSSID");
		boolean freeInternet = intent.getBooleanExtra("INCLUDE_INTERNET_SERVERS", true);
		startSync(alias, wifiBssid, freeInternet, false);	
	}

	/**
	 * AUTO_SYNC expands to the aliases the store enables for the given BSSID and internet setting;
	 * any other alias is queued as it stands. Duplicates are skipped, so a queue holding A that
	 * gets AUTO_SYNC for A and B becomes A then B. With a null alias nothing is queued and the
	 * running check is skipped, so initSyncTask2 runs on whatever is queued.
	 */
	private void startSync(String syncAlias, String wifiBssid, boolean freeInternet, boolean delayed)
	{
		log.debug("startSync() SyncAlias {}", syncAlias);
		if (syncAlias != null) {
			if (syncAlias.equals("AUTO_SYNC")) {
				SyncTargetStore db = new SyncTargetStore(this);
				db.open();
				ArrayList<String> enabledTargets = db.getAutoSyncAliases(wifiBssid, freeInternet);
				if (enabledTargets != null) {
					int numberOfApps = enabledTargets.size();
					for (int n = 0; n < numberOfApps; n++) {
						String enabledApp = enabledTargets.get(n);
						log.debug("startSync() AutoSync Target[{}] Alias: {}", n, enabledApp);
						if (!isQueued(enabledApp)) {
							syncQueue.add(enabledApp);
						}
					}
					// Counts the whole queue, so AUTO_SYNC that adds nothing still proceeds when
					// earlier aliases are waiting.
					if (syncQueue.size() <= 0) {
						log.warn("startSync() No target enabled for autosync : {}", syncAlias);
						db.close();
						shutdownService();
						return;
					} else {
						autoSyncActive = true;
					}
				}
				db.close();
			} else {
				if (!isQueued(syncAlias)) {
					syncQueue.add(syncAlias);
					log.debug("startSync() Queued Sync task for alias : {}", syncAlias);
				}
			}
			// While a sync runs, or for a delayed request, the alias only waits; the next result
			// starts it.
			if (syncInProgress || delayed) {
				return;
			}
		}
		// False means the queue was empty or no head could start, so the service stops.
		boolean result = initSyncTask2();
		if (!result) {
			log.info("startSync() no tasks present in task queue");
			shutdownService();
		}
	}

	/**
	 * Leaves the queue as it is; the 206 that the cancelled task reports removes the head.
	 */
	private void stopSync() {
		log.debug("stopSync");
		if (syncEngine != null) {
			SyncManager.interruptSync();
		}
		if (syncTask != null) {
			if (AsyncTask.Status.FINISHED != syncTask.getStatus()) {
				boolean result = syncTask.cancel(true);
				log.debug("AsyncTask Cancel : {}", result);
			}
		}
		releaseWakeLock();
	}

	/**
	 * Removes only the first matching entry and returns.
	 */
	private static void removeFromQueue(String targetStr) {
		if (syncQueue.size() > 0) {
			Iterator<String> iterator = syncQueue.iterator();
			while(iterator.hasNext()){
				String str = iterator.next();
				if(str.equals(targetStr)){
					iterator.remove();
					return;
				}
			}
		}
	}
	
	/**
	 * Checks queue heads in turn. A head with no record, a priority outside 0 to 2, or a dest path
	 * set to a BSSID other than the current one gets an error status. It is then handled by 207,
	 * which pops it and calls this method again; this call returns the flag that nested call left.
	 * The first valid head becomes currentTarget and gets a fresh client, engine, progress info
	 * and SyncTask.
	 */
	private boolean initSyncTask2()
	{
		log.debug("initSyncTask()");
		if (AppConstants.DEBUG_MODE) {
			WebdavClient.clearRequestLog();
		} 
		if (syncQueue.size() > 0) {
			// Each new run clears any earlier user interrupt, so results of this run report
			// normally.
			userInterrupted = false;
			int index = 0;
			for (String task : syncQueue) {
				log.info("*** initSyncTask() Task in Q[{}] {}", index, task);
				index++;
			}
			currentTarget = null;
			SyncTargetStore db = new SyncTargetStore(this);
			db.open();

			String bssidStr = getWifiBssid2();
			while (syncQueue.size() > 0) {
				String syncAlias = syncQueue.get(0);
				ErrorCode status = null;
				SyncRequest target = db.getTargetForAlias(syncAlias);
				if (target != null) {
					String sharePath = target.getDestPath();
					if (target.getPriority() < 0 || target.getPriority() > 2) {
						log.debug("initSyncTask() Invalid Sync Mode for Alias:{}", syncAlias);
						status = ErrorCode.SYNC_MODE_INVALID;
					} else if (sharePath != null && !sharePath.equals(bssidStr)) {
							log.debug("initSyncTask() Invalid network: {}", syncAlias);
							status = ErrorCode.WIFI_NOT_CONNECTED;
					} else {
						log.debug("initSyncTask() Starting Task {}", syncAlias);
						currentTarget = target;
						break;
					}
				} else {
					log.warn("initSyncTask() No such sync target : {}", syncAlias);
					status = ErrorCode.SYNC_ALIAS_INVALID;
				}

				if (status != null) {
					SyncManager.setStatus(status);
					// reportListeners(207) removes this head and calls initSyncTask2 again, which
					// starts the next valid target or shuts the service down, so this call ends here.
					reportListeners(207);
					db.close();
					return syncInProgress;
				}
			}
			if(currentTarget==null){
				log.error("initSyncTask() No target to be sync'd");
				db.close();
				return false;
			}
			db.close();
			log.debug("initSyncTask() starting Sync for : {}", currentTarget.getDescription());
			syncInProgress = true;

			log.debug(	"Url: {} \n\tShare Path: {} \n\tUser: {} \n\tLocalPath: {} \n\tSync Mode: {} \n\tSyncAllMods: {} \n\tSyncRecursive: {}",
									currentTarget.getRemotePath(),
									currentTarget.getBssid(),
									currentTarget.getFileName(),
									currentTarget.getSsid(),
									currentTarget.getPriority(),
									currentTarget.isOverwrite(),
									currentTarget.isRecursive());
			long startMillis = Calendar.getInstance().getTimeInMillis();
			log.debug("setSyncStartTime() {}", startMillis );
			// Store the sync start time
			syncStartTime = startMillis;

			try { 
				// A client left from the previous target is shut down before the new one is
				// created.
				if(webdavClient != null) {
					webdavClient.shutdown();
					webdavClient = null;
				}
					
				webdavClient = WebdavClientFactory.create(currentTarget.getFileName(), currentTarget.getFileType(), currentTarget.isWifiOnly());
				
				syncEngine = new SyncManager(webdavClient, this);
				progressInfo = new CSProgessInfo();
				// Set before the task starts, so transfer progress reaches onProgress from the
				// first request.
				webdavClient.setListener(this);
				syncTask = new SyncTask();
				syncTask.execute();
			} catch (WebdavException e) {
				e.printStackTrace();
				// Without a client the target fails as 207, which starts the next one or shuts down.
				SyncManager.setStatus(e.getErrorCode());
				reportListeners(207);
				return syncInProgress;
			}
		} else {
			log.info("initSyncTask() no more tasks present in task queue");
			return false;
		}
		return true;
	}

	public static boolean isSyncInProgress() {
		return syncInProgress;
	}
	
	/**
	 * Reports the given message to the registered listeners.
	 * Returns whether listeners are registered for a known message.
	 */
	public final boolean reportListeners(final int msgId) {
		log.debug("reportListeners() What: {}", msgId);
		// The results that pop the head and start the next target (204 to 207) run on the main
		// thread, which owns the queue, so a sync task reporting one hands it over.
		if (msgId >= 204 && msgId <= 207 && Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					reportListeners(msgId);
				}
			});
			// After a hand-off, the return value only says whether listeners exist, since the case
			// has not run yet.
			return hasListeners();
		}
		Bundle bundle = new Bundle();
		bundle.putInt("WHAT", msgId);
		// True for known results when listeners exist; the default case turns it false.
		boolean notifyUI = hasListeners();

		switch (msgId) {
		case 202:
			if (hasListeners()) {
				synchronized (listeners) {
					if (syncQueue.size() > 0) {
						for (SyncListener slistener : listeners) {
							slistener.onFileStart(syncQueue.get(0));
						}
					}
				}
			}
			break;
			
		// Needs syncEngine and progressInfo, both set by initSyncTask2. The bundle carries the
		// engine's next file name, size and sync mode.
		case 203:
			progressInfo.setFileName(syncEngine.nextFileName());
			progressInfo.setSyncMode(syncEngine.getSyncMode());
			progressInfo.setFileSize(syncEngine.nextFileSize());
			bundle.putSerializable("PROGRESS_INFO", progressInfo);
			if (hasListeners() && syncQueue.size() > 0) {
				synchronized (listeners) {
					for (SyncListener slistener : listeners) {
						slistener.onResult(syncQueue.get(0), bundle);
					}
				}
			}
			break;

		case 207:
			// With an error status the text becomes "Sync Failed. " plus its message, followed by
			// its detail when present.
			String msg = "Sync Failed. ";
			ErrorCode errorCode = SyncManager.getStatus();
			if (errorCode != null) {
				msg = "Sync Failed. " + errorCode.getMessage();
				String details = errorCode.getDetail();
				if (details != null) {
					msg += " " + details;
				}
			}
			String calias = "";
			if (syncQueue.size() > 0) {
				calias = syncQueue.remove(0);
			}
			// The final number is the stored result: 1 for 204 and 205, 2 for this failure and 3
			// for 206.
			logSyncResult(msg, calias, 0, 2);
			
			// Notify listeners
			if (hasListeners() && errorCode != null) {
				synchronized (listeners) {
					for (SyncListener slistener : listeners) {
						slistener.onProgress(calias, errorCode.getCode());
					}
				}
			}
			if (!initSyncTask2()) {
				shutdownService();
			}
			break;

		// A user interrupt overrides the engine status with USER_INTERRUPTED, so listeners get its
		// code even when no status was set.
		case 206:
			msg = "Sync Interrupted. ";
			if (userInterrupted) {
				msg = "User Interrupted Sync Operation";
				errorCode = ErrorCode.USER_INTERRUPTED;
			} else {
				errorCode = SyncManager.getStatus();
				if (errorCode != null) {
					msg = "Sync Interrupted. " + errorCode.getMessage() + " " + errorCode.getDetail();
				}
			}
			calias = "";
			if (syncQueue.size() > 0) {
				calias = syncQueue.remove(0);
			}
			logSyncResult(msg, calias, 0, 3);

			// Notify listeners
			if (CSService.hasListeners() && errorCode != null) {
				synchronized (listeners) {
					for (SyncListener slistener : listeners) {
						slistener.onFileProgress(calias, errorCode.getCode());
					}
				}
			}
			boolean deletePendingMsg = false;
			if (userInterrupted && pendingMessage != null && pendingMessage.what == 109
					&& pendingMessage.getData().getString("SYNC_ALIAS") == null) {
				pendingMessage = null;
				deletePendingMsg = true;
			}
			// Either a stop-all request or no startable head ends the run: the queue is emptied
			// and the service stops.
			if (!deletePendingMsg && initSyncTask2()) {
				break;
			}
			syncQueue.clear();
			shutdownService();
			break;
			
		// The empty-queue path of SyncTask returns without releasing the wake lock, so this case
		// releases it.
		case 204:
			SyncManager.resetStatus();
			calias = "";
			if (syncQueue.size() > 0) {
				calias = syncQueue.remove(0);
			}
			logSyncResult("Nothing to Sync", calias, 0, 1);

			// Notify listeners
			if (hasListeners()) {
				SyncTargetStore db = new SyncTargetStore(appContext);
				db.open();
				String lastSync = db.getLastSyncTime(calias);
				db.close();
				synchronized (listeners) {
					for (SyncListener slistener : listeners) {
						slistener.onError(calias, 0, lastSync);
					}
				}
			}
			if (AppConstants.DEBUG_MODE) {
				List<String> requestLog = WebdavClient.getRequestLog();
				log.debug("Number of Http Calls: {}", requestLog.size());
				for (String urlStr : requestLog) {
					log.debug("Http Call - URL: {}", urlStr);
				}
			} 
			if (!initSyncTask2()) {
				shutdownService();
			}
			releaseWakeLock();
			break;
			
		// Unlike 204, this case does not start the next target; handleContSyncUpdate2 does that
		// after reporting it.
		case 205:
			SyncManager.resetStatus();
			calias = "";
			if (syncQueue.size() > 0) {
				calias = syncQueue.remove(0);
			}
			logSyncResult("Sync Complete", calias, queueSize, 1);

			// Notify listeners
			if (hasListeners()) {
				SyncTargetStore db = new SyncTargetStore(appContext);
				db.open();
				String lastUpdated = db.getLastSyncTime(calias);
				db.close();
				synchronized (listeners) {
					for (SyncListener slistener : listeners) {
						slistener.onError(calias, queueSize, lastUpdated);
					}
				}
			}
			String msgStr = "";
			long endMillis = Calendar.getInstance().getTimeInMillis();
			msgStr += "-------------------" + calias + "----------------------------------\n";
			msgStr += "Alias: " + calias + "\n";
			msgStr += "Bytes Synced: " + progressInfo.getTotalBytes() + " Bytes \n";
			msgStr += "Files Synced: " + progressInfo.getTotalFiles() + " Files\n";
			// Integer division truncates the time, so 2500 ms is logged as 2 seconds.
			msgStr += "Time Taken: " + (endMillis - syncStartTime) / 1000
					+ "Seconds\n";
			msgStr += "-----------------------------------------------------\n";
			log.info("Performance Data :\n {} ", msgStr);
			if (AppConstants.DEBUG_MODE) {
				List<String> requestLog = WebdavClient.getRequestLog();
				log.debug("Number of Http Calls: {}", requestLog.size());
				for (String urlStr : requestLog) {
					log.debug("Http Call - URL: {}", urlStr);
				}
			} 
			break;

		// Reported by wakeRemoteServer; listeners get onFinish with the head alias, or an empty
		// string for an empty queue.
		case 209:
			String aliasStr = "";
			if (syncQueue.size() > 0) {
				aliasStr = syncQueue.get(0);
			}
			if (hasListeners()) {
				synchronized (listeners) {
					for (SyncListener slistener : listeners) {
						slistener.onFinish(aliasStr);
					}
				}
			}
			break;
			
		// Reported by shutdownService on each shutdown.
		case 208:
			if (hasListeners()) {
				synchronized (listeners) {
					for (SyncListener slistener : listeners) {
						slistener.onStart();
					}
				}
			}
			break;

		default:
			notifyUI = false;
			break;
		}
		return notifyUI;
	}

	/**
	 * The file count is appended only when positive. For example, "Sync Complete" with 12 files is
	 * stored as "Sync Complete. Files Sync'd:12".
	 */
	private void logSyncResult(String msg, String calias, int queueSize, int result) {
		if (queueSize > 0) {
			msg += ". Files Sync'd:" + queueSize;
		}
		SyncTargetStore db = new SyncTargetStore(this);
		db.open();
		db.updateSyncStatusForAlias(calias, msg, result);
		db.close();
	}

	/**
	 * Runs the sync of the current target in the background.
	 */
	private final class SyncTask extends AsyncTask<String, Long, Long>
	{
		@Override
		protected Long doInBackground(String... args) {
		
			log.debug("doInBackground() ContSyncAsyncTask");
			wakeLock.acquire();
			// Reads the shared static queue from the background thread; initSyncTask2 has just
			// made its head currentTarget.
			String calias = syncQueue.get(0);
			progressInfo.setAlias(calias);
			int n = -1;
			// The loop runs from n = 0 up to maxCount. With 2, a target gets up to three startSync
			// attempts with two wake-ups between them; with 0, one attempt.
			int maxCount = 2;
			if (!wakeOnLanEnabled) {
				maxCount = 0;
			}
			String macAddress = currentTarget.getLocalPath();
			String testUrl = Build.MODEL;
			
			while (n < maxCount) {
				n++;
				boolean result = syncEngine.startSync(currentTarget, testUrl);
				if (!result) {
					ErrorCode error = SyncManager.getStatus();
					int severity = error.getSeverity();
					// Only a failure with severity 106 or 107 and tries left leads to a wake-up
					// and a retry; any other failure ends the target as 207.
					if ((106 != severity && 107 != severity) || n >= maxCount) {
						reportSyncFailure(error);
						releaseWakeLock();
						return (long) 0;
					}
					log.debug("Attempting to wake up the remote server. Attempt: {}/{}", n + 1, maxCount);
					if (!wakeRemoteServer(macAddress)) {
						reportSyncFailure(error);
						releaseWakeLock();
						return (long) 0;
					}
				} else {
					break;
				}
			}
			
			handleSyncStarted2();

			try {
				// A listing failure ends the target as 206, which pops it and moves on.
				syncEngine.populateQueue();
			} catch (WebdavException e) {
				reportListeners(206);
				releaseWakeLock();
				return (long) 0;
			}
			queueSize = syncEngine.queueSize();
			log.debug("Populated Queue with size : {}", queueSize);
			// A target with no files ends as 204.
			if (queueSize <= 0) {
				reportListeners(204);
				return (long) 0;
			}
			
			// Checked only when getPendingCount is 0 and checkFreeMemory is set. If free bytes are
			// below the remaining bytes, it stops and broadcasts NOT_ENOUGH_MEMORY with the alias.
			if (getPendingCount() == 0 && checkFreeMemory) {
				long memory = NetworkUtils.getFreeSdcardBytes();
				if (memory < progressInfo.getRemainingBytes()) {
					// Send out of memory
					SyncManager.setStatus(ErrorCode.OUT_OF_MEMORY);
					shutdownService();
					Intent intent = new Intent("NOT_ENOUGH_MEMORY");
					intent.putExtra("SYNC_ALIAS", calias);
					sendBroadcast(intent);
					releaseWakeLock();
					return (long) 0;
				}
			}

			progressInfo.setTotalFiles(queueSize);
			progressInfo.setTotalBytes(syncEngine.totalQueueSize());

			// Cancellation is checked before each file. A cancel issued during processQueue2 takes
			// effect on the next iteration, which reports 206.
			for(int i=0; i<queueSize; i++) {
				
				log.debug("AsyncTask In process {}/{}", i, queueSize);

				if(isCancelled()){
					log.debug("AsyncTask Cancelled");
					reportListeners(206);
					break;
				}

				String filePath = syncEngine.nextFileName();
				log.debug("Processing File : {}", filePath);
				
				// onProgressUpdate runs handleContSyncUpdate2 on the main thread; once the engine
				// queue is empty, that reports 203, then 205, and starts the next target.
				publishProgress(0L);

				long startTimeInMillis = System.nanoTime();
				try {
					syncEngine.processQueue2();
				} catch (Exception e) {
					log.error("Exception Occured {}", e);
					e.printStackTrace();
					if (e instanceof WebdavException) {
						ErrorCode error = ((WebdavException)e).getErrorCode();
						if (error != null) {
							SyncManager.setStatus(error);
						}
					}
					boolean result = syncTask.cancel(true);
					log.debug("AsyncTask Cancel : {}", result);
					reportListeners(206);
					releaseWakeLock();
					return (long) 0;
				}
				long endTimeInMillis = System.nanoTime();
				// nanoTime differences are divided by 1,000,000 to give milliseconds;
				// 2,500,000,000 ns records 2500.
				progressInfo.recordFileTransfer((endTimeInMillis - startTimeInMillis)/1000000);
				publishProgress(0L);
			}
			// Completion is not reported here; the progress update after the last file reports
			// 205.
			releaseWakeLock();
			return (long) 0;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected final void onPostExecute(Long result) {
		}

		@Override
		protected final void onProgressUpdate(Long... values) {
			// Updates reach the main thread later; once this task's sync has ended they are stale.
			if (syncTask == this) {
				handleContSyncUpdate2();
			}
		}
	}

	/**
	 * Notifies the listeners that the sync has started.
	 */
	public final void handleSyncStarted2()
	{
		log.debug("handleSyncStarted()");
		reportListeners(202);
	}

	/**
	 * This is called for progress update of file transfer. 
	 */
	public final void handleContSyncUpdate2()
	{
		log.debug("handleContSyncUpdate()");
		if (userInterrupted) {
			log.debug("User interrupted sync, return without sending update.");
			return;
		}
		boolean notifyUI = false;
		if (syncEngine.queueSize() <= 0) {
			notifyUI = true;
			reportListeners(203);
			reportListeners(205);
		} else {
			reportListeners(203);
		}

		// Needs syncTask to be set. After 205 has popped the head, the next target starts unless
		// this task was cancelled; if none can start, the service shuts down.
		if (notifyUI && !syncTask.isCancelled() && !initSyncTask2()) {
			shutdownService();
		}
	}
	
	/**
	 * Returns the engine's getSyncMode value; SyncTask runs its free-space check only when this is
	 * 0.
	 */
	public final int getPendingCount()
	{
		return syncEngine.getSyncMode();
	}
	
	/**
	 * Returns null for an empty queue. It throws if onCreate has not yet created the queue.
	 */
	public static String getCurrentAlias()
	{
		return (syncQueue.size() > 0) ? syncQueue.get(0) : null;
	}
	
	/**
	 * Returns false before onCreate has created the queue.
	 */
	private static boolean isQueued(String alias) {
		return (syncQueue != null) ? syncQueue.contains(alias) : false;
	}

	/**
	 * Duplicates are detected with equals and a null listener is ignored. The check and the add
	 * take the lock separately.
	 */
	public static void addListener(SyncListener listener)
	{
		if (listeners == null) {
			listeners = new ArrayList<SyncListener>();
		}
		if (listener != null) {
			log.debug("setServiceListener() listener = {}", listener.getClass().getName());
			boolean alreadyAdded = false;
			synchronized (listeners) {
				for (SyncListener slistener : listeners) {
					if(slistener.equals(listener)){
						alreadyAdded = true;
						break;
					}
				}
			}
			if(!alreadyAdded) {
				synchronized (listeners) {
					listeners.add(listener);
				}
			}else{
				log.debug("setServiceListener() listener already added {}", listener.getClass().getName());
			}
		} else {
			log.debug("setServiceListener() listener = null");
		}
	}

	public static void removeListener(SyncListener listener)
	{
		if (listeners != null) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}
	}

	@Override
	public final void onProgress(TransferProgress progress) {
		boolean updateUI = progressInfo.updateBandwidthStats2(progress.bytesRead, progress.elapsedMillis);
		if (updateUI) {
			handleContSyncUpdate2();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	/**
	 * Drops the engine and task, shuts down the client, clears syncInProgress, reports 208 and
	 * stops the service. The queue itself is left untouched.
	 */
	private void shutdownService() {
		log.debug("stopService() called");
		syncEngine = null;
		syncTask = null;
		if (webdavClient != null) {
			webdavClient.shutdown();
		}
		webdavClient = null;
		syncInProgress = false;
		reportListeners(208);
		stopSelf();
	}
	
	private static boolean hasListeners() {
		return (listeners != null && !listeners.isEmpty()) ;
	}
	
	/**
	 * Returns 0 when the context is null or no strategy has been stored.
	 */
	public static int getConflictResolution(Context context) {
    	int result = 0;
    	if (context != null) {
	        SharedPreferences preferences = context.getSharedPreferences("ContSync", Context.MODE_PRIVATE);
	    	result = preferences.getInt("CONFLICT_RESOLUTION_STRATEGY", 0);
    	}
    	return result;
	}
	
	/**
	 * Returns true without writing when the mode is unchanged, and false for a null context or a
	 * mode outside 0 to 2. Stored last-sync dates are reset when leaving mode 2 or moving from 1
	 * to 0; for example, 2 to 0 resets them and 0 to 1 does not.
	 */
	public static boolean setConflictResolution(Context context, int mode) {
		boolean retVal = false;
		if (context != null) {
			int currentMode = getConflictResolution(context);
			if (currentMode == mode) {
				retVal = true;
			} else {
				SharedPreferences preferences = context.getSharedPreferences("ContSync", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				if (mode >= 0 && mode <= 2) {
					editor.putInt("CONFLICT_RESOLUTION_STRATEGY", mode);
					retVal = editor.commit();
			    	if (currentMode == 2
			    			|| (currentMode == 1 && mode == 0)) {
						SyncTargetStore db = new SyncTargetStore(context);
						db.open();
						db.resetLastSyncDate();
						db.close();
			    	}
				}
			}
		}
		return retVal;
	}
	
	public static void setUserInterrupted(boolean interrupted) {
		userInterrupted = interrupted;
	}

}
