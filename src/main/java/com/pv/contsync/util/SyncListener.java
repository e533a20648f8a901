package com.pv.contsync.util;

import android.os.Bundle;

/**
 * Callbacks for sync progress and results. Every method except onStart identifies the request by
 * its alias.
 */
public interface SyncListener {
    /**
     * Synchronization started.
     */
    void onStart();

    /**
     * Synchronization of a request started.
     * 
     * @param alias
     */
    void onFileStart(String alias);

    /**
     * Synchronization of a request progress.
     * 
     * @param alias
     * @param percent
     */
    void onFileProgress(String alias, int percent);

    /**
     * Synchronization error.
     * 
     * @param alias
     * @param errorCode
     * @param errorText
     */
    void onError(String alias, int errorCode, String errorText);

    /**
     * Send partial result before the all of the synchronization finished.
     */
    void onResult(String alias, Bundle bundle);

    /**
     * Synchronization of a request completed.
     * 
     * @param alias
     * @param errorCode
     */
    void onFileDone(String alias, boolean errorCode);

    /**
     * Synchronization of a request skipped.
     * 
     * @param alias
     */
    void onFileSkipped(String alias);

    /**
     * Synchronization of a request progress.
     * 
     * @param alias
     * @param percent
     */
    void onProgress(String alias, int percent);

    /**
     * Synchronization finished.
     */
    void onFinish(String alias);
}
