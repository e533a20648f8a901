package com.pv.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import java.util.HashMap;
import java.util.Set;

/** 
 * Extends an AsyncTask to report progress in execution and return a count 
 * of subtasks.
 */
public abstract class BackgroundTask extends AsyncTask 
implements Task
{
    private Handler handler;
    
    /** Number of subtasks.  This is set during execution. */
    private int count = -1;

    /** Number of subtasks complete.  This is set during execution. */
    private int progress = 0;

    /** Error that occurred during task execution.  This is set if an error occurs.  */
    private Exception error;
    
    /** Core notification center. */
    private ObserverSet<TaskObserver> observers = new ObserverSet<TaskObserver>(TaskObserver.class, (byte) 0);
    
    /** How execution ended; NOT_FINISHED until it has. */
    private TaskCompletion completion = TaskCompletion.NOT_FINISHED;
    
    /** Properties attached to this task. */
    private HashMap<String, Object> properties = new HashMap<String, Object>();

    /** 
     * This method will be executed in the background thread.  Use setProgress
     * to support all Task methods.
     */
    protected abstract void performWork();
    
    /**
     * Performs the execution.
     */
    @Override
    protected Object doInBackground(Object... counts) {
        // start passes an empty Integer array, so no initial count is set unless execute is called
        // with one.
        Integer[] counts2 = (Integer[])counts;
        // Zero or negative initial counts are ignored, leaving the count at -1 for unknown.
        if (counts2.length > 0 && counts2[0] > 0)
            this.setCount(counts2[0]);
        performWork();
        return (Integer)progress;
    } // doInBackground
    
    @Override
    protected void onPostExecute(Object count) {
        super.onPostExecute((Integer)count);
        completion = TaskCompletion.NORMAL;
        Log.v("BackgroundTask", "Task " + hashCode() + " finished: " + progress + " sub-tasks completed.");
        // On normal finish the count is snapped to the progress reached, so observers see progress
        // equal to count.
        this.count = progress;
        observers.getProxy().onFinished(this);
        // Observers are dropped after the final event, so a reused observer set never gets later
        // events.
        observers.clear();
    } // onPostExecute
    
    @Override
    protected void onProgressUpdate(Object... counts) {
        Integer[] counts2 = (Integer[])counts;
        super.onProgressUpdate(counts2);
        if (!this.isCancelled()) {
            super.onProgressUpdate(counts2);
            // Progress is already set on the worker thread by setProgress; this reassigns it on
            // the UI thread before notifying.
            this.progress = (Integer)counts2[0];
            observers.getProxy().onProgress(this, progress, count);
        }
    } //onProgressUpdate
    
    /** Starts the BackgroundTask if it is still pending.
     * @return true if task could be started and false otherwise. */
    public boolean start() {
        if (this.getStatus() == Status.PENDING) {
            // The handler is created on start so setCount from the worker thread can post to the
            // main thread.
            handler = new Handler(Looper.getMainLooper());
            this.execute(new Integer[0]);
            return true;
        } else
            return false;
    } // start

    public Set<TaskObserver> getObservers() {
        return observers;
    }
    
    public int getCount() {
        return count;
    }
    public int getProgress() {
        return progress;
    }
    
    public boolean cancel() {
        // Does not interrupt a running performWork; the work must check for cancellation itself.
        return cancel(false);
    } // cancel
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.v("BackgroundTask", "Task " + hashCode() + " starting.");
        observers.getProxy().onStarting(this);
    } // onPreExecute

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Errors are delivered through cancellation: setError cancels, and this turns it into
        // onError rather than onCanceled.
        if (error != null) {
            completion = TaskCompletion.ERROR;
            Log.e("BackgroundTask", "Task " + hashCode() + " error: " + error);
            observers.getProxy().onError(this, error);
        }
        else {
            completion = TaskCompletion.CANCELED;
            Log.w("BackgroundTask", "Task " + hashCode() + " canceled: " + progress + " sub-tasks completed.");
            observers.getProxy().onCanceled(this);
        }
        observers.clear();
    } // onCancelled
    
    // Control methods, which can only be used inside a subclass
    /** 
     * Sets current progress and updates observers if progress has changed.
     * @param progress the number of subtasks complete.
     */
    protected final void setProgress(int progress) {
        // Unchanged values are skipped, so repeated calls cause no extra updates.
        if (progress != this.progress) {
            this.progress = progress;
            Log.v("BackgroundTask", "Task " + hashCode() + " progress: " + this.progress + " of " + count + " sub-tasks completed.");
            publishProgress(new Integer[]{progress});
        }
    } // setProgress
    
    /** If the number of subtasks is not known at start, this can be used to
     * update the count from another thread or after starting. 
     * Observers are only notified if count has changed.
     * @param count the total number of subtasks.
     */
    protected final void setCount(final int count) {
        if (count != this.count) {
            Log.v("BackgroundTask", "Task " + hashCode() + " sub-task count changed from " + this.count + " to " + count + ".");
            this.count = count;
            Runnable countChange = new Runnable() {
                public void run() {
                    observers.getProxy().onCountChanged(BackgroundTask.this, count);
                }
            };
            // Before start the handler is null, so observers are notified on the calling thread
            // right away.
            if (handler == null || handler.getLooper() == Looper.myLooper())
                countChange.run();
            else
                handler.post(countChange);
        }
    } // setCount
    
    protected final void setError(Exception e) {
        // Only the first error is kept; it also cancels the task so onCancelled reports it.
        if (error == null) {
            error = e;
            cancel();
        } else
            // Only the first error is reported; later ones are just logged.
            Log.e("BackgroundTask", "Task " + hashCode() + " additional error: " + e);
    } // setError
    
    @Override
    public final TaskStatus getTaskStatus() {
        switch (super.getStatus()) {
            case PENDING: return TaskStatus.PENDING;
            case RUNNING: return TaskStatus.RUNNING;
            case FINISHED: return TaskStatus.FINISHED;
            default:
                throw new IllegalStateException("Unknown task status.");
        }
    } // getTaskStatus

    public TaskCompletion getTaskCompletion() {
        return completion;
    } // getTaskCompletion

    public Object getProperty(String key) {
        // Null is returned both for a missing key and for a key stored with null; use hasProperty
        // to tell them apart.
        return (properties.containsKey(key)) ? properties.get(key) : null;
    } // getProperty
    
    public Object getProperty(String key, Object def) {
        // A key stored with a null value returns null, not the default.
        return (properties.containsKey(key)) ? properties.get(key) : def;
    } // getProperty

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    } // setProperty

    public void deleteProperty(String key) {
        if (properties.containsKey(key)) properties.remove(key);
    } // deleteProperty

    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }
} // class BackgroundTask
