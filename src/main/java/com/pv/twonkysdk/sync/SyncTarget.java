package com.pv.twonkysdk.sync;

import com.pv.twonkysdk.Enums;

import java.util.Date;
import java.util.Set;

/**
 * All the enums below carry explicit int codes through toInt(); use those codes, not ordinals,
 * whenever a value is passed elsewhere.
 */
public interface SyncTarget {

	public enum SyncError
	{
		/**
		 * The codes run from 0 to 20 in ordinal order, so each code here matches its ordinal.
		 */
		ERROR_NONE(0),
		ERROR_GENERAL(1),
		ERROR_HTTP_HEAD_REQUEST_FAILED (2),
		ERROR_HTTP_PROPFIND_REQUEST_FAILED (3),
		ERROR_HTTP_PUT_REQUEST_FAILED (4),
		ERROR_HTTP_DELETE_REQUEST_FAILED (5),
		ERROR_HTTP_MOVE_REQUEST_FAILED (6),
		ERROR_HTTP_COPY_REQUEST_FAILED (7),
		ERROR_HTTP_GET_REQUEST_FAILED (8),
		ERROR_HTTP_CREATE_REQUEST_FAILED (9),
		ERROR_DIGEST_AUTH_NO_REALM_OR_NONCE (10),
		ERROR_DESTINATION_NOT_ENDS_WITH_SLASH (11),
		ERROR_REMOTE_URL_NOT_FOUND (12),
		ERROR_HTTP_REQUEST_FAILED (13),
		ERROR_HTTP_SOCKET_TIME_OUT (14),
		ERROR_USER_INTERUPT (15),
		ERROR_NO_SPACE_LEFT_ON_DEVICE (16),
		ERROR_CODE_HTTP_AUTH_REQUIRED (17),
		ERROR_NOT_ENOUGH_MEMORY (18),
		ERROR_SERVER_TIME_UNKNOWN (19),
		ERROR_UNKNOWN (20);

		private int mValue;

		SyncError(int value){
			mValue = value;
		}

		public final int toInt(){
			return mValue;
		}
	};

	/**
	 * Sync state.
	 */
	public enum  SyncState
	{
		/**
		 * STARTING and WAKE_ON_LAN share code 1, so toInt() cannot tell them apart and any reverse
		 * lookup from an int returns only one of them. Code 1 maps to ordinal 1 for STARTING and
		 * ordinal 2 for WAKE_ON_LAN.
		 */
		IDLE(0),
		STARTING(1),
		WAKE_ON_LAN(1),	
		PREPARING(2),
		PROGRESS(3);

		private int mValue;

		SyncState(int value){
			mValue = value;
		}

		public final int toInt(){
			return mValue;
		}
	};

	/**
	 * Sync mode.
	 */
	public enum  SyncMode
	{
		/**
		 * SYNC_AFTER_LAST presumably limits a sync to items after the previous one, but this
		 * depends on the implementation.
		 */
		SYNC_ALL(0),
		SYNC_AFTER_LAST(1);

		private int mValue;

		SyncMode(int value){
			mValue = value;
		}

		public final int toInt(){
			return mValue;
		}
	};

	/**
	 * Set sync direction.
	 */
	public enum  SyncDirection
	{
		/**
		 * NONE uses -1, so the codes do not match the ordinals; for example, PULL is ordinal 1 but
		 * code 0.
		 */
		NONE(-1),
		PULL(0),
		PUSH(1),
		BI_DIRECTIONAL(2);

		private int mValue;

		SyncDirection(int value){
			mValue = value;
		}

		public final int toInt(){
			return mValue;
		}
	};

	/**
	 * Set sync depth.
	 */
	public enum  SyncDepth
	{
		/**
		 * RECURSIVE is 0 and TOP_LEVEL is 1, and each matches its ordinal.
		 */
		RECURSIVE(0),
		TOP_LEVEL(1);

		private int mValue;

		SyncDepth(int value){
			mValue = value;
		}

		public final int toInt(){
			return mValue;
		}
	};

	/**
	 * These callbacks go to each observer registered in getSyncTargetObserver().
	 */
	public interface SyncTargetObserver {

		/**
		 * Called when a sync instance is started for
		 * a given target.
		 * 
		 * @param syncTarget associated with the
		 * coming sync process.
		 */
		void onSyncStarted(SyncTarget syncTarget);


		/**
		 * Called when a sync authentication is 
		 * required.
		 * 
		 * @param syncTarget associated with the
		 * coming sync process.
		 */
		void onSyncAuthenticationReqd(SyncTarget syncTarget);
		/**
		 * Called when a sync operation is interrupted 
		 * for a given target.
		 * 
		 * @param syncTarget associated with the interrupted
		 * sync process.
		 * @param syncError the error associated with the interruption.
		 */
		void onSyncInterrupted(SyncTarget syncTarget, SyncError syncError);
		 
		/**
		 * Called when WakeOnLan is currently being
		 * attempted.
		 * 
		 * @param syncTarget
		 */
		void onSyncAttemptingWakeOnLan(SyncTarget syncTarget);
		
		/**
		 * Could be used to update the current media of 
		 * a a given target.
		 * 
		 * @param syncTarget as the source of the current update progress.
		 * @param progress the specifics specific progress data for the update.
		 */
		void onSyncProgressUpdate(SyncTarget syncTarget, SyncProgress progress);

		/**
		 * Called when a sync operation is completed 
		 * for a given target.
		 * 
		 * @param syncTarget associated with the completed
		 * sync process.
		 */
		void onSyncCompleted(SyncTarget syncTarget, int result);
		 
		/**
		 * Sync operations with a given discoverable device
		 * have encountered a terminating error.
		 * 
		 * @param syncTarget associated with the sync process.
		 * @param errorCode the error associated with the sync process.
		 */
		void onSyncFailed(SyncTarget syncTarget, SyncError errorCode);

		/** If a SyncTarget is modified internally (updateSyncTarget)
		 *or triggered by the App(save "SyncTarget" from "updateSyncTarget"
		 *will trigger this callback.
		 * 
		 * @param syncTarget
		 */
		void onSaved(SyncTarget syncTarget);
	}

	/**
	 * The target server device.
	 * 
	 * @return target server device.
	 */
	Enums.Bookmark getSyncTarget();

	/**
	 * Called to set predefined sync target.
	 * 
	 * @param premadeTarget the predefined sync target.
	 */
	void setSyncTarget(Enums.Bookmark premadeTarget);

	/**
	 * Get the "local" path on the client where the
	 * files from the server will be transferred.
	 * This should be a server-specific path.
	 * 
	 * @return the path for media downloads.
	 */
	String getLocalPath();

	/**
	 * Set the "local" path on the client where the
	 * files from the server will be transferred.
	 * 
	 * @param localPath the path to the content sync source.
	 */
	void setLocalPath(String localPath);

	/**
	 * A user-provided attribute which gives an internal 
	 * server-specific name for a source of content to sync.
	 * That attribute/value pair is "sourceFolderPaths"
	 * From Camera Menu->Gallery->Folder that have been checked(selected).
	 * It defaults to the {@link #getSyncTarget()} name
	 * on the predefined target if not supplied by user.
	 * 
	 * @return content source name.
	 */
	String getRemotePath();

	/**
	 * A user-provided attribute which sets an internal 
	 * (server tule) name for a source of content to sync.
	 * That attribute/value pair is "sourceFolderPaths"
	 * From Camera Menu->Gallery->Folder that have been checked(selected).
	 * It defaults to the {@link #getSyncTarget()} name
	 * on the predefined target if not supplied by user.
	 * 
	 * @param remotePath the remote content path.
	 */
	void setRemotePath(String remotePath);

	/**
	 * Determines whether a secure connection will be used to
	 * transfer media files.
	 * 
	 * @return whether a secure connection is currently avaiable.
	 */
	boolean isSecureConn();

	/**
	 * Sets whether a secure connection will be used to
	 * transfer media files.
	 * 
	 * @param useSecure whether to use a secure connection.
	 */
	void setSecureConnection(boolean useSecure);


	/**
	 * If true, will automatically sync with a discovered target.
	 * 
	 * @return whether sync automatically occurs with a target
	 * once it is available on the network.
	 */
	boolean isEnableAutoSync();

	/**
	 * Sets whether sync automatically occurs with a target
	 * once it is available on the network.
	 * 
	 * @param enableAutoSync whether to enable automatic sync.
	 */
	void setEnableAutoSync(boolean enableAutoSync);

	/**
	 * Retrieve the sync target username.
	 * 
	 * @return sync target username
	 */
	String getUserName();

	/**
	 * Sets the sync target username. This is for basic auth on the WebDAV
	 * host.
	 * 
	 * @param username the sync target username.
	 */
	void setUserName(String username);

	/**
	 * Retrieves sync target password. This is needed for
	 * subsequent WebDAV file operations.
	 * 
	 * @return sync target password.
	 */
	String getPassword();

	/**
	 * Set password for WebDAV operations on the sync target.
	 * 
	 * @param Password the password associated with the sync target's
	 * {@link #getUserName()}
	 */
	void setPassword(String Password);

	/**
	 * Gets the current sync media direction.
	 * 
	 * @return the sync direction.
	 */
	SyncDirection getSyncDirection();

	/**
	 * Set the current sync media direction.
	 * 
	 * @param dir the sync direction.
	 */
	void setSyncDirection(SyncDirection dir);

	/**
	 * Retrieve the current sync depth.
	 * 
	 * @return depth the sync bounds (top level or recursive);
	 */
	SyncDepth getSyncDepth();

	/**
	 * Set the current sync bounds.
	 * 
	 * @param depth the sync bounds (top level or recursive);
	 */
	void setSyncDepth(SyncDepth depth);

	/**
	 * Determine the sync mode.
	 * 
	 * @return mode the current sync mode.
	 */
	SyncMode getSyncMode();

	/**
	 * Set the sync mode.
	 * 
	 * @param mode the sync mode.
	 */
	void setSyncMode(SyncMode mode);

	/**
	 * This provides progress for the sync process,
	 * if active.
	 * @return
	 */
	SyncProgress getSyncProgress();

	/**
	 * Set of observers that can be notified
	 * of sync operations.
	 * 
	 * @return the observers.
	 */
	Set<SyncTargetObserver> getSyncTargetObserver();

	/**
	 * Returns IP address of current sync target.
	 * 
	 * @return current sync target IP address.
	 */
	String getRemoteIP();

	/**
	 * Set current sync target IP address.
	 * 
	 * @param remoteIP  current sync target IP address.
	 */
	void setRemoteIP(String remoteIP);

	/**
	 * Used for checking the active sync state of this
	 * target. Note that this is only relevant when
	 * the client has an active sync target.
	 * 
	 * @return whether this target is actively syncing.
	 */
	public boolean isSyncInProgress();

	/**
	 * The state of this target's sync (IDLE when none runs).
	 *
	 * @return the sync state.
	 */
	SyncState getSyncState();

	/**
	 * Start sync operation.
	 * 
	 * @return whether sync can be started.
	 */
	boolean startSync();

	/**
	 * Stops a given sync operation for this
	 * target. Note that this is only relevant
	 * when the client has an active sync target.
	 * 
	 * @return whether the active sync was stopped.
	 */
	public boolean stopSync();

	/**
	 * Here we will sync the Info of the current "SyncTarget",
	 * with the persisted version of the same "SyncTarget",
	 * Situation where this is needed is when we updateSyncTarget()
	 * as we use a temp "SyncTarget" to update the following info:
	 * "localePath", "clientId", "remoteIp", "remotePath","isLastSync",
	 * "SyncTarget", "secureConnection".
	 *
	 * @return true on success
	 */
	boolean saveSyncTarget();
	
	/**
	 * The last update time for sync target.
	 * 
	 * @return the last target update time.
	 */
	public Date getLastSyncTime();
}
