/*
 * Holds one sync target's connection settings (remote address, credentials, paths, depth, mode and
 * direction) and its live sync state, keyed by a bookmark. Starting, stopping and saving are
 * passed on to the ContentSyncService given at construction, always with the bookmark or the entry
 * itself. Outcomes come back through the public notify methods. These move syncState through
 * STARTING, PREPARING, PROGRESS and WAKE_ON_LAN and back to IDLE, keep syncProgress set only while
 * progress is being reported, and then forward each event to the registered observers.
 */
package pelmelix.contentsync;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.sync.SyncProgress;
import com.pv.twonkysdk.sync.SyncTarget;
import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;

public final class SyncTargetEntry implements SyncTarget {
	private Enums.Bookmark bookmark;
	private String remoteIP;
	private String userName;
	private String password;
	private String remotePath;
	private String localPath;
	private boolean secureConnection;
	private boolean enableAutoSync;
	/**
	 * Stored as the string form that Timestamp.valueOf accepts and parsed again on each call to
	 * getLastSyncTime; null means no sync time has been recorded.
	 */
	private String lastSyncTime;
	private int syncCounter;
	/**
	 * Non-null only between a progress update and the next completion, failure, interruption or
	 * wake-on-LAN notice; isSyncInProgress reads this rather than syncState, so STARTING and
	 * PREPARING count as not in progress.
	 */
	private SyncProgress syncProgress;
	private SyncDepth syncDepth = SyncDepth.RECURSIVE;
	private SyncMode syncMode = SyncMode.SYNC_ALL;
	private SyncDirection syncDirection = SyncDirection.PULL;
	/**
	 * Returned as is by getSyncTargetObserver, so callers register directly into this set, and
	 * every notify method reaches them through its proxy.
	 */
	private ObserverSet<SyncTargetObserver> observers = new ObserverSet<SyncTargetObserver>(SyncTargetObserver.class, (byte) 0);
	private ContentSyncService syncManager;
	private SyncState syncState;

	/**
	 * Only the bookmark and the service are supplied; every connection field starts null or false
	 * and must be set through the setters before saving or syncing, while depth, mode and
	 * direction keep their field defaults of RECURSIVE, SYNC_ALL and PULL.
	 */
	public SyncTargetEntry(Enums.Bookmark bookmark, ContentSyncService syncManager) {
		this.bookmark = bookmark;
		this.remoteIP = null;
		this.userName = null;
		this.password = null;
		this.remotePath = null;
		this.localPath = null;
		this.secureConnection = false;
		this.enableAutoSync = false;
		this.lastSyncTime = null;
		this.syncCounter = -1;
		this.syncProgress = null;
		this.syncManager = syncManager;
		this.syncState = SyncState.IDLE;

	}

	@Override
	public final Date getLastSyncTime() {
		// Timestamp.valueOf throws IllegalArgumentException if the stored string is not in JDBC
		// timestamp escape format, so setLastSyncTime must be given that format; a null field
		// gives a null Date.
		Date date = null;
		if (lastSyncTime != null) {
			Timestamp fromLastSyncTimeString = Timestamp.valueOf(lastSyncTime);
			date = new Date(fromLastSyncTimeString.getTime());
		}

		return date;
	}

	@Override
	public final String getLocalPath() {
		return localPath;
	}

	@Override
	public final String getPassword() {
		return password;
	}

	@Override
	public final String getRemoteIP() {
		return remoteIP;
	}

	@Override
	public final String getRemotePath() {
		return remotePath;
	}

	@Override
	public final SyncDepth getSyncDepth() {
		return syncDepth;
	}

	@Override
	public final SyncDirection getSyncDirection() {
		return syncDirection;
	}

	@Override
	public final SyncMode getSyncMode() {
		return syncMode;
	}

	@Override
	public final Enums.Bookmark getSyncTarget() {
		return bookmark;
	}

	@Override
	public final String getUserName() {
		return userName;
	}

	@Override
	public final boolean isEnableAutoSync() {
		return enableAutoSync;
	}

	@Override
	public final boolean isSecureConn() {
		return secureConnection;
	}

	@Override
	public final boolean isSyncInProgress() {
		return (syncProgress != null);
	}

	@Override
	public final void setEnableAutoSync(boolean autoSync) {
		enableAutoSync = autoSync;
	}

	@Override
	public final void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	@Override
	public final void setPassword(String password) {
		this.password = password;
	}

	@Override
	public final void setSecureConnection(boolean secureConnection) {
		this.secureConnection = secureConnection;
	}

	@Override
	public final void setRemoteIP(String remoteIP) {
		this.remoteIP = remoteIP;
	}

	@Override
	public final void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	@Override
	public final void setSyncDepth(SyncDepth syncDepth) {
		this.syncDepth = syncDepth;
	}

	@Override
	public final void setSyncDirection(SyncDirection syncDirection) {
		this.syncDirection = syncDirection;
	}

	@Override
	public final void setSyncMode(SyncMode syncMode) {
		this.syncMode = syncMode;
	}

	@Override
	public final void setSyncTarget(Enums.Bookmark bookmark) {
		this.bookmark = bookmark;
	}

	@Override
	public final void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public final SyncProgress getSyncProgress() {
		return syncProgress;
	}

	@Override
	public final Set<SyncTargetObserver> getSyncTargetObserver() {
		return observers;
	}
	
	@Override
	public final SyncState getSyncState() {
		return syncState;
	}

	@Override
	public final boolean startSync() {
		// The state moves to STARTING only when the service accepts the request; on refusal
		// syncState is left as it was.
		if (syncManager.startSync(bookmark)) {
			syncState = SyncState.STARTING;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean stopSync() {
		// Leaves syncState untouched; the state returns to IDLE only when an interrupted, failed
		// or completed notice arrives.
		return syncManager.stopSync2(bookmark);
	}

	@Override
	public final boolean saveSyncTarget() {
		// Observers are not told by this call; they hear onSaved only when notifySaved runs.
		return syncManager.addSyncTarget(this);
	}

	/**
	 * Package-private, so only code in this package records the sync time; the string must suit
	 * Timestamp.valueOf or getLastSyncTime will throw.
	 */
	final void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	
	public final void setSyncState(SyncState syncState) {
		this.syncState = syncState;
	}

	public final void notifySaved() {
		Log.d("SyncTarget", "onSyncTargetAdded");
		if (observers != null) {
			observers.getProxy().onSaved(this);
		}
	}

	public final void notifySyncStarted() {
		Log.d("SyncTarget", "onSyncStarted");
		// Set before the observers run, so an observer that reads getSyncState inside the callback
		// sees PREPARING.
		syncState = SyncState.PREPARING;
		if (observers != null)
			observers.getProxy().onSyncStarted(this);
	}

	public final void notifySyncFailed(int errorCode) {
		Log.d("SyncTarget", "onSyncFailed");
		// Failure, interruption and completion all clear syncProgress and return to IDLE before
		// notifying, so isSyncInProgress is already false inside the observer callbacks.
		syncProgress = null;
		syncState = SyncState.IDLE;
		if (observers != null)
			observers.getProxy().onSyncFailed(this, toSyncError(errorCode));
	}

	public final void notifySyncInterrupted(int errorCode) {
		Log.d("SyncTarget", "onSyncInterrupted");
		syncProgress = null;
		syncState = SyncState.IDLE;
		if (observers != null)
			observers.getProxy().onSyncInterrupted(this, toSyncError(errorCode));
	}

	public final void notifyAuthenticationRequired() {
		// Neither progress nor state changes here; only the observers are told.
		Log.d("SyncTarget", "onSyncAuthenticationReqd");
		if (observers != null)
			observers.getProxy().onSyncAuthenticationReqd(this);
	}

	public final void notifySyncProgressUpdate(SyncProgress syncProgress) {
		Log.d("SyncTarget", "onSyncProgressUpdate");
		// Keeps the latest snapshot so getSyncProgress and isSyncInProgress reflect it until the
		// sync ends.
		this.syncProgress = syncProgress;
		syncState = SyncState.PROGRESS;
		if (observers != null) {
			observers.getProxy().onSyncProgressUpdate(this, syncProgress);
		}
	}

	public final void notifySyncCompleted(int totalTargets) {
		Log.d("SyncTarget", "onSyncCompleted");
		syncProgress = null;
		syncState = SyncState.IDLE;
		if (observers != null) {
			observers.getProxy().onSyncCompleted(this, totalTargets);
		}
	}

	public final void notifyWakeOnLan() {
		Log.d("SyncTarget", "onSyncAttemptingWakeOnLan");
		// WAKE_ON_LAN also clears progress, so a target in that state reports no sync in progress.
		syncProgress = null;
		syncState = SyncState.WAKE_ON_LAN;
		if (observers != null) {
			observers.getProxy().onSyncAttemptingWakeOnLan(this);
		}
	}

	/**
	 * Every input yields a non-null SyncError: 0 gives ERROR_NONE, and unlisted codes such as 117
	 * to 119 or negative values fall to ERROR_UNKNOWN; for example 113 gives
	 * ERROR_HTTP_SOCKET_TIME_OUT.
	 */
	private static SyncError toSyncError(int errorCode) {
		SyncError syncError = null;
		switch (errorCode) {
		case 0:
			syncError = SyncError.ERROR_NONE;
			break;
		case 100:
			syncError = SyncError.ERROR_GENERAL;
			break;
		case 101:
			syncError = SyncError.ERROR_HTTP_HEAD_REQUEST_FAILED;
			break;
		case 102:
			syncError = SyncError.ERROR_HTTP_PROPFIND_REQUEST_FAILED;
			break;
		case 103:
			syncError = SyncError.ERROR_HTTP_PUT_REQUEST_FAILED;
			break;
		case 104:
			syncError = SyncError.ERROR_HTTP_DELETE_REQUEST_FAILED;
			break;
		case 105:
			syncError = SyncError.ERROR_HTTP_MOVE_REQUEST_FAILED;
			break;
		case 106:
			syncError = SyncError.ERROR_HTTP_COPY_REQUEST_FAILED;
			break;
		case 107:
			syncError = SyncError.ERROR_HTTP_GET_REQUEST_FAILED;
			break;
		case 108:
			syncError = SyncError.ERROR_HTTP_CREATE_REQUEST_FAILED;
			break;
		case 109:
			syncError = SyncError.ERROR_DIGEST_AUTH_NO_REALM_OR_NONCE;
			break;
		case 110:
			syncError = SyncError.ERROR_DESTINATION_NOT_ENDS_WITH_SLASH;
			break;
		case 111:
			syncError = SyncError.ERROR_REMOTE_URL_NOT_FOUND;
			break;
		case 112:
			syncError = SyncError.ERROR_HTTP_REQUEST_FAILED;
			break;
		case 113:
			syncError = SyncError.ERROR_HTTP_SOCKET_TIME_OUT;
			break;
		case 114:
			syncError = SyncError.ERROR_USER_INTERUPT;
			break;
		case 115:
			syncError = SyncError.ERROR_NO_SPACE_LEFT_ON_DEVICE;
			break;
		case 116:
			syncError = SyncError.ERROR_NOT_ENOUGH_MEMORY;
			break;
		case 120:
			syncError = SyncError.ERROR_SERVER_TIME_UNKNOWN;
			break;
		default:
			syncError = SyncError.ERROR_UNKNOWN;
			break;
		}

		return syncError;
	}
}
