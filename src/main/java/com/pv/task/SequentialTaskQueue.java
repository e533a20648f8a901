package com.pv.task;

import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * A SequentialTaskQueue can add tasks and notify observers as progress is made.
 * The given tasks will be run one at a time, and in-order.
 */
public class SequentialTaskQueue extends LinkedList<Task> implements TaskObserver, TaskQueue {
    /**
     * Observers are serialized along with the list; the queue's runtime state is not meant to
     * survive this.
     */
    private static final long serialVersionUID = 1L;

    /** A pre-bound interface for the notification center. */
    private ObserverSet<TaskQueueObserver> mObservers = new ObserverSet<TaskQueueObserver>(TaskQueueObserver.class, (byte) 0);
    
    /**
     * Adds a Task to the queue and starts it if it is the only Task queued.
     *
     * @param newTask the Task to add to the queue.
     * @return true if the Task was added.
     */
    public boolean add(Task newTask) {
        // A null Task is still added to the list but gets no observer, log or start.
        Task t = (Task)newTask;
        boolean result = super.add(t);
        if (t != null && result) {
            t.getObservers().add(this);
            Log.i("TaskQueue", "Task " + t.hashCode() + " added to queue " + hashCode() + ".");
            mObservers.getProxy().onTaskAdded(this, t);
            // Only the first task is started here; later ones are started in turn by finishTask.
            if (size() == 1) startNextTask();
        }
        return result;
    } // add

    public Set<TaskQueueObserver> getObservers() {
        return mObservers;
    }

    public void onCanceled(Task task) {
        Log.i("TaskQueue", "Queue " + hashCode() + " received task " + task.hashCode() + " canceled.");
        // Canceled, finished and errored tasks all leave the queue the same way, so the next one
        // starts.
        finishTask(task);
    } // onCanceled
    
    public void onFinished(Task task) {
        Log.i("TaskQueue", "Queue " + hashCode() + " received task " + task.hashCode() + " done.");
        finishTask(task);
    } // onFinished
    
    public void onError(Task task, Exception err) {
        Log.e("TaskQueue", "Queue " + hashCode() + " received task " + task.hashCode() + " error.");
        // Observers hear of the error before the task is removed, matching
        // TaskQueueObserver.onError.
        mObservers.getProxy().onError(this, task, err);
        finishTask(task);
    } // onError
    
    public void onProgress(Task task, int unit, int total) { }
    public void onCountChanged(Task task, int total) { }
    public void onStarting(Task task) { }

    public void clear() {
        for (Iterator<Task> iter = this.iterator(); iter.hasNext(); ) {
            Task t = iter.next();
            // The queue stops observing first, so a cleared task that ends later neither
            // starts another task nor reports the queue empty.
            t.getObservers().remove(this);
            t.cancel();
        }
        super.clear();
        Log.i("TaskQueue", "Queue " + hashCode() + "cleared.");
        mObservers.getProxy().onQueueCleared(this);
    } // clear

    public boolean remove(Object t) {
        boolean result = super.remove(t);
        if (result && t instanceof Task) {
            Task delTask = (Task)t;
            delTask.getObservers().remove(this);
            Log.i("TaskQueue", "Task " + delTask.hashCode() + " removed from queue " + hashCode() + ".");
            mObservers.getProxy().onTaskRemoved(this, delTask);
        }
        return result;
    } // remove

    public Task findTask(String propertyName, Object propertyValue) {
        // A null value matches nothing, so it returns null without scanning.
        if (propertyName == null) throw new NullPointerException("Key can't be null.");
        if (propertyValue == null) return null;
        for (Iterator<Task> iter = this.iterator(); iter.hasNext(); ) {
            Task task = iter.next();
            if (task.hasProperty(propertyName)) {
                Object taskPropertyValue = task.getProperty(propertyName);
                // Tasks whose property holds null never match.
                if (taskPropertyValue != null && taskPropertyValue.equals(propertyValue)) return task;                    
            }
        }
        return null;
    }

    private void finishTask(Task t) {
        // Remove finished task; it will cancel listening
        remove((Task)t);
        // onQueueEmpty is sent only when a task ends, not when the queue is cleared or emptied by
        // remove.
        if (size() == 0) 
            mObservers.getProxy().onQueueEmpty(this);
        else
            startNextTask();
    } // finishTask

    /** Starts the next task in the queue. 
     * @return true if there is a task to be started and false otherwise.
     */
    private boolean startNextTask() {
        // Skips finished tasks; while a task runs, the next one waits for it to end.
        for (Iterator<Task> iter = this.iterator(); iter.hasNext(); ) {
            Task nTask = iter.next();
            if (nTask.getTaskStatus() == Task.TaskStatus.RUNNING) return false;
            if (nTask.getTaskStatus() == Task.TaskStatus.PENDING) {
                Log.i("TaskQueue", "Queue " + hashCode() + " starting task " + nTask.hashCode() + ".");
                // Only the first pending task is started; if it refuses to start, the queue stalls
                // until another event.
                return nTask.start();
            }
        }
        return false;
    } // startNextTask
} // class SequentialTaskQueue
