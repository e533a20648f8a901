package com.pv.contsync.util;

import net.LoggerProvider;

import java.io.Serializable;

/**
 * Sync progress information.
 * 
 */
public class CSProgessInfo implements Serializable {

	/** The logger. */
	private static final org.slf4j.Logger LOG = new LoggerProvider(
			CSProgessInfo.class.getPackage().toString(),
			CSProgessInfo.class.getSimpleName()).createLogger(AppConstants.PLACEHOLDER);

	private static final long serialVersionUID = 1L;

	private String mFileName;

	private long mFileSize;

	private int mSyncMode;

	// bytes before updating bandwidth since last calculation
	private long mPercentProgBytes = 0;

	// total bytes transferred since last bandwidth calculation
	private long mTotalBytesTransfer = 0;

	// total time since last bandwidth calculation
	private long mTotalBytesTransferTime = 0;

	// total time for file transfer
	private long mFileTransferTime = 0;

	// remaining bytes to be transferred
	private long mRemainingBytes = 0;

	// remaining number of files to transfer
	private int mRemainingFiles = 0;

	// total number of files to transfer
	private int mTotalFiles = 0;

	private long mTotalBytes = 0;

	private long mAverageOverheadRate = 0;

	private String mAlias = "";

	public CSProgessInfo() {
	}

	/**
	 * Sets the total number of bytes to transfer.
	 * 
	 * @param totalBytes  - the total size in bytes.
	 */
	public final void setTotalBytes(long totalBytes) {
		// Remaining bytes restart from the new total. The progress step is 10% of it, e.g. 5000
		// bytes gives 500.
		mTotalBytes = totalBytes;
		mRemainingBytes = totalBytes;
		// update 10% of file size or 5 secs, whichever first
		mPercentProgBytes = (10 * mTotalBytes) / 100;
	}

	public final long getTotalBytes() {
		return mTotalBytes;
	}

	public final long getRemainingBytes() {
		return mRemainingBytes;
	}

	/** Number of files to transfer */
	public final void setTotalFiles(int totalFiles) {
		// The remaining count is only seeded when it is zero, so a repeated call during a sync
		// does not reset it.
		if (mRemainingFiles == 0) {
			mRemainingFiles = totalFiles;
		}
		mTotalFiles = totalFiles;

	}

	public final int getRemainingFiles() {
		return mRemainingFiles;
	}

	public final int getTotalFiles() {
		return mTotalFiles;
	}

	/**
	 * Progress since the last BW measurement.
	 * 
	 * @param inc     - length of bytes transferred.
	 * @param timeInc - Time elapsed in meliseconds.
	 * @return true when 10% progress or 5 seconds have been reached.
	 */
	public final boolean updateBandwidthStats2(long inc, long timeInc) {
		// Every call adds to both the per-file time and the time since the last report, and counts
		// the bytes down from the total.
		mTotalBytesTransfer += inc;
		mFileTransferTime += timeInc;
		mTotalBytesTransferTime += timeInc;
		mRemainingBytes -= inc;

		// Reports when the 10% byte step or 5000 ms has passed since the last report.
		if ((mTotalBytesTransfer >= mPercentProgBytes)
				|| (mTotalBytesTransferTime >= 5000)) {
			LOG.debug("updateBandwidthStats() Bytes Transfered: {} in {} msecs",
					mTotalBytesTransfer, mTotalBytesTransferTime);
			mTotalBytesTransfer = 0;
			mTotalBytesTransferTime = 0;
			if (mTotalBytesTransferTime >= 5000) {
				mPercentProgBytes = mTotalBytesTransfer;
			}
			return true;
		}

		return false;
	}

	/** update the average overhead time on how long a file takes to be transfered */
	public final void recordFileTransfer(long totalTime) {
		// reduce the number of files left
		mRemainingFiles--;

		// calculate the overhead rate
		long overhead = totalTime - mFileTransferTime;
		// Number of files finished so far, counting this one.
		int fileIndex = mTotalFiles - mRemainingFiles;
		// Guards the division. The running mean keeps the earlier average weighted by file count,
		// e.g. an average of 100 over 2 files plus an overhead of 400 gives (400 + 200) / 3 = 200.
		if (fileIndex != 0) {
			mAverageOverheadRate = (overhead + (mAverageOverheadRate * (fileIndex - 1)))
					/ fileIndex;
		}

		// reset for the next file transfer
		mFileTransferTime = 0;
	}

	public final float getTransferRate() {
		// Bytes per millisecond. Returns 0 when no time has been recorded, to avoid dividing by
		// zero.
		return ((0 != mTotalBytesTransferTime) ? ((float) mTotalBytesTransfer / (float) mTotalBytesTransferTime)
				: 0);
	}

	public final long getEstimatedRemainingTime() {
		// Truncated to a whole number, so rates under 1 byte/ms give 0 and skip the byte-based
		// estimate.
		long transferRate = (long) getTransferRate();
		long remainingTime = ((0 != transferRate) ? (mRemainingBytes / transferRate)
				: 0);
		// Adds the average per-file overhead for each file still left.
		remainingTime += (mAverageOverheadRate * mRemainingFiles);

		return remainingTime;
	}

	public final void setFileName(String fileName) {
		mFileName = fileName;
	}

	public final String getFileName() {
		return mFileName;
	}

	public final void setSyncMode(int syncMode) {
		mSyncMode = syncMode;
	}

	public final int getSyncMode() {
		return mSyncMode;
	}

	public final void setFileSize(Long fileSize) {
		// Unboxing a null fileSize throws NullPointerException.
		mFileSize = fileSize;
	}

	public final long getFileSize() {
		return mFileSize;
	}

	public final void setAlias(String alias) {
		mAlias = alias;
	}

	public final String getAlias() {
		return mAlias;
	}
}
