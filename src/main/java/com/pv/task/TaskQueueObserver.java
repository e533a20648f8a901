package com.pv.task;

/** 
 * Receives notifications when queue contents have changed. These methods are
 * always invoked from the main UI thread; the calling class is responsible
 * for sending notifications to this thread.
 */
public interface TaskQueueObserver {

    /** A Task has been added to TaskQueue.
     * @param q the TaskQueue with added Task.
     * @param t the Task just added.
     */
    void onTaskAdded(TaskQueue q, Task t);
    
    /** A Task has been removed from TaskQueue.
     * @param q the TaskQueue with removed Task.
     * @param t the Task just removed.
     */
    void onTaskRemoved(TaskQueue q, Task t);
    
    /** 
     * A Task has finished, and no more Tasks are waiting to be run.
     * @param q the TaskQueue with no Tasks in it.
     */
    void onQueueEmpty(TaskQueue q);

    /** 
     * A TaskQueue has been cleared.
     * @param q the cleared TaskQueue.
     */
    void onQueueCleared(TaskQueue q);

    /** 
     * A queued Task finished with an error.  It will be automatically removed 
     * from the TaskQueue after this call.
     * @param q the TaskQueue with a Task finishing with error.
     * @param t the Task with an error.
     * @param e the error that was thrown by the Task.
     */
    void onError(TaskQueue q, Task t, Exception e);
} // interface TaskQueueObserver
