package com.pv.contsync.webdav;

/**
 * Class containing information about WebDAV file transfer.
 */
public final class TransferProgress {

    /**
     * Byte count of the latest chunk only, not a running total.
     */
    public long bytesRead;

    /**
     * Milliseconds measured for that chunk alone.
     */
    public long elapsedMillis;

}   // class TransferProgress
