/*
 * Holds one progress snapshot, filled through its setters by ContentSyncService.onResult and read
 * through the SyncProgress getters; the completed file count is derived rather than stored.
 */
package pelmelix.contentsync;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.sync.SyncProgress;
import com.pv.twonkysdk.sync.SyncTarget;

public final class SyncProgressData implements SyncProgress {

  /**
   * Counts start at zero, so getCompletedFiles returns 0 before any setter runs.
   */
  private long totalBytes = 0;

  private long remainingBytes = 0;

  private int totalFiles = 0;

  private int remainingFiles = 0;

  private float percent;

  private long timestamp;

  private String fileName;

  private Enums.Bookmark syncTarget = null;

  private SyncTarget.SyncDirection syncDirection;

  private long fileSize;

  public final void setTotalByteCount(final long totalByteCount) {
    this.totalBytes = totalByteCount;
  }

  public final void setRemainingBytes(final long remainingByteCount) {
    this.remainingBytes = remainingByteCount;
  }

  public final void setRemainingFiles(final int remainingFileCount) {
    this.remainingFiles = remainingFileCount;
  }

  public final void setTotalFiles(final int totalFileCount) {
    this.totalFiles = totalFileCount;
  }

  public final void setPercent(final float percentage) {
    this.percent = percentage;
  }

  public final void setTimestamp(final long remainingTime) {
    this.timestamp = remainingTime;
  }

  public final void setFileName(final String filename) {
    this.fileName = filename;
  }

  public final void setSyncDirection(final SyncTarget.SyncDirection syncDirection) {
    this.syncDirection = syncDirection;
  }

  /**
   * Takes a boxed Long that is unboxed into the field, so a null argument throws
   * NullPointerException.
   */
  public final void setFileSize(final Long filesize) {
    this.fileSize = filesize;
  }

  public final void setSyncTarget(final Enums.Bookmark target) {
    this.syncTarget = target;
  }

  @Override
  public final int getCompletedFiles() {
    // Derived on each call: 10 total files with 3 remaining gives 7. No clamping is done, so a
    // remaining count above the total gives a negative result.
    return totalFiles - remainingFiles;
  }

  @Override
  public final String getFileName() {
    return fileName;
  }

  @Override
  public final long getFileSize() {
    return fileSize;
  }

  @Override
  public final long getRemainingBytes() {
    return remainingBytes;
  }

  @Override
  public final int getRemainingFiles() {
    return remainingFiles;
  }

  @Override
  public final SyncTarget.SyncDirection getSyncDirection() {
    return syncDirection;
  }

  @Override
  public final Enums.Bookmark getSyncTarget() {
    return syncTarget;
  }

  @Override
  public final long getTotalByteCount() {
    return totalBytes;
  }

  @Override
  public final int getTotalFiles() {
    return totalFiles;
  }

}
