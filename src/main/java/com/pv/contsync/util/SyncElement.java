package com.pv.contsync.util;

import java.io.Serializable;
import java.util.Date;

/**
 * Local synchronization queue element.
 * 
 */
class SyncElement implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Path to the source. */
    private String mLocalPath;
    /** URL to the destination. */
    private String mUrl;
    /** Type of the synchronization. */
    private int mSyncType;
    /** File size of the element. */
    private Long mFileSize;
    /** Last modified elemnt. */
    private Date mLastModified;

    /**
     * The file size is not set here; it stays null until setFileSize.
     */
    public SyncElement(String localPath, String url, int syncType,
            Date lastModified) {
        this.mLocalPath = localPath;
        this.mUrl = url;
        this.mSyncType = syncType;
        this.mLastModified = lastModified;
    }

    /** Getters and setters. */
    public final String getLocalPath() {
        return mLocalPath;
    }

    public final String getUrl() {
        return mUrl;
    }

    public final int getSyncType() {
        return mSyncType;
    }

    public final Long getFileSize() {
        return mFileSize;
    }

    public final void setFileSize(Long fileSize) {
        this.mFileSize = fileSize;
    }

    /** Default equals capability. */
    @Override
    public boolean equals(final Object o1) {
        // Only another SyncElement may be passed; equality uses local path, sync type and URL,
        // ignoring size and date.
        SyncElement se = (SyncElement) o1;
        boolean result = mLocalPath.equals(se.mLocalPath)
                && (mSyncType == se.mSyncType) && mUrl.equals(se.mUrl);
        return result;
    }

    public final Date getLastModified() {
        return mLastModified;
    }

}
