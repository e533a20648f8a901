package com.pv.task;

/** 
 * Proxy interface for receiving notifications from a {@link Task},
 * such as progress statistics.  It is always invoked from the
 * main UI thread, even if the Task implementation is not running in
 * the main UI thread.
 */
public interface TaskObserver {
    /** 
     * Monitors Task starting.
     * @param t the Task that started.
     */
    void onStarting(Task t);

    /** 
     * Monitors Task progress.
     * @param t the Task making progress.
     * @param unit the number of sub-tasks completed so far (like 2 of 4).
     * @param total the total number of sub-tasks.
     */
    void onProgress(Task t, int unit, int total);

    
    /**
     * Notifies when the number of sub-tasks changes.
     * @param t the Task that changed.
     * @param total the total number of Tasks (-1 if unknown).
     */
    void onCountChanged(Task t, int total);

    /** 
     * Monitors Task finishing.
     * @param t the Task that finished.
     */
    void onFinished(Task t);

    /** 
     * Task has been canceled.
     * @param t the Task.
     */
    void onCanceled(Task t);

    /** 
     * Task could not complete.
     * @param t the Task with an error.
     * @param e the error that was thrown by the Task.
     */
    void onError(Task t, Exception e);
} // interface TaskObserver
