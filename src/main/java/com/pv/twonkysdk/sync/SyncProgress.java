package com.pv.twonkysdk.sync;

import com.pv.twonkysdk.Enums;

/**
 * The file counts and byte counts are reported separately. Remaining bytes also subtract resolved
 * conflicts, so they need not equal total bytes minus transferred bytes.
 */
public interface SyncProgress {
	/**
	 * The target being synced.
	 * 
	 * @return the sync target.
	 */
	Enums.Bookmark getSyncTarget();

	/**
	 * Returns the number of completed files in a sync operation.
	 * 
	 * @return the number of completed files.
	 */
	int getCompletedFiles();

	/**
	 * Returns the number of remaining files in a sync operation.
	 * 
	 * @return the number of remaining files.
	 */
	int getRemainingFiles();
	
	/**
	 * Returns total number of files in a sync operation.
	 * 
	 * @return total number of files.
	 */
	int getTotalFiles();

	/**
	 * Returns the number of bytes remaining for a sync operation.
	 * 
	 * @return the number of uncompleted bytes , as well as subtract
	 * resolved conflict.  
	 */
	long getRemainingBytes();

	/**
	 * Returns total byte count for a sync operation.
	 * 
	 * @return the total byte count for a sync operation;
	 */
	long getTotalByteCount();

	/**
	 * Name of the file that is being transferred, if appropriate.
	 * 
	 * @return the file name.
	 */
	String getFileName();
	
	/**
	 * The size of the file that is currently being transferred.
	 * 
	 * @return the size of the file.
	 */
	long getFileSize();

	/**
	 * The SyncDirection.
	 * 
	 * @return the SyncDirection
	 */
	SyncTarget.SyncDirection getSyncDirection();
}
