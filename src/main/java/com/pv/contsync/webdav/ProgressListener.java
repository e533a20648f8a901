package com.pv.contsync.webdav;

/**
 * Listener for file transfer progress.
 */
public interface ProgressListener {

    /**
     * Called once per transferred chunk. The same TransferProgress instance is reused across
     * calls, so copy any values you need to keep.
     */
    public void onProgress(final TransferProgress progress);

}   // interface ProgressListener
