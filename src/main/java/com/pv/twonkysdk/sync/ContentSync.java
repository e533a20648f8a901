package com.pv.twonkysdk.sync;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;

import java.util.Collection;
import java.util.Set;

/**
 * The default session data type is Void, so no session data is expected unless one is supplied as
 * an Object.
 */
@ServiceInterface(defaultSessionDataType = Void.class, 
sessionDataType = Object.class)

public interface ContentSync {
	/**
	 * Determine the current resolution strategy when a
	 * conflict to content synchronization occurs.
	 */
	public enum ConflictResolutionStrategy {

		/**
		 * The integer codes match the ordinals here, but toInt() is the value to pass across any
		 * boundary.
		 */
		CONFLICT_RESOLUTION_KEEP_LATEST(0),
		CONFLICT_RESOLUTION_KEEP_ALL(1),
		CONFLICT_RESOLUTION_SKIP(2);

		private int mValue;

		ConflictResolutionStrategy(int value) {
			mValue = value;
		}

		public final int toInt() {
			return mValue;
		}
	};

	public interface ContentSyncObserver {
		
		/**
		 * Called when content sync is complete. Sync client should
		 * wait for this event.
		 */
		void onSyncQueueEmpty();
		
		/**
		 * This is called when a target is deleted from the client. It
		 * can be useful in synchronizing the client list of targets
		 * and the server tule for a given target.
		 * 
		 * @param targetID the premade target associated with
		 * the deletion.
		 */
		void onSyncTargetDeleted(Enums.Bookmark targetID);
	}
	
	/**
	 * Decides how conflicts are resolved in later syncs; whether a sync already running is
	 * affected is not stated here.
	 */
	void setConflictResolutionStrategy(ConflictResolutionStrategy strategy);
	
	ConflictResolutionStrategy getConflictResolutionStrategy();

	/**
	 * If the premade {@link #getSyncTargets().size()} is greater than
	 * 0, this will start to sync media content for each of the 
	 * {@link SyncTarget}s in the list.
	 * 
	 * @return whether the syncs have begun.
	 */
	boolean startAutoSync();
	
	/**
	 * All premade {@link #getSyncTarget()}s.
	 * 
	 * @return the list of premade targets, if present.
	 */
	Collection<SyncTarget> getSyncTargets();

	/**
	 * Bookmarks identify targets, so one bookmark maps to at most one target in this lookup.
	 */
	SyncTarget getSyncTarget(Enums.Bookmark bookmark);

	boolean deleteSyncTarget(Enums.Bookmark bookmark);

	boolean stopSyncOperation();
	
	/* Related to managed sync targets (persistence) */
	
	SyncTarget createSyncTarget(Enums.Bookmark bookmark);
	
	/**
	 * The caller receives the set itself; registering an observer means adding it to this set.
	 */
	Set<ContentSyncObserver> getContentSyncObservers();

	/**
	 * Reports availability of the content sync service. Not always available
	 * in the context of the SDK controller. At the minimum, device
	 * has to be in WiFi mode (possibly cellular as well), with Aggregation 
	 * server mode active (localhost is another server on the network).
	 * 
	 * @param bookmarkId the id of the premade target.
	 * @return whether content sync is available
	 */
	boolean isAvailable(Enums.Bookmark bookmarkId);
	
}
