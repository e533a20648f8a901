package com.pv.task;

import java.util.Set;

/** 
 * A Task can run asynchronously to perform a single unit of work.  It
 * can send progress updates to its {@link TaskObserver}s.  Progress is
 * tracked by number of sub-tasks performed.  Tasks can be cancelled,
 * synchronous or asynchronous, depending on the implementation.
 */
public interface Task {
    /** Manage Observable implementations. */
    Set<TaskObserver> getObservers();

    /**
     * Mirrors AsyncTask's status values, one to one.
     */
    static enum TaskStatus { PENDING, RUNNING, FINISHED };
    /**
     * NOT_FINISHED stays until the task ends; ERROR and CANCELED are distinct outcomes, not both
     * cancellation.
     */
    static enum TaskCompletion { NOT_FINISHED, CANCELED, ERROR, NORMAL };

    /** 
     * Starts the Task on the background.
     * @return false if the Task was not in PENDING status.
     */
    boolean start();

    /** Cancels a Task. */
    boolean cancel();

    /** Returns whether cancel() can be called at this time. */
    boolean canCancel();

    /** Returns the current status of execution. */
    TaskStatus getTaskStatus();

    /** Returns whether this Task was canceled, had an error, or completed normally. */
    TaskCompletion getTaskCompletion();

    /** Returns the number of sub-tasks completed. */
    int getProgress();

    /** Returns the total number of sub-tasks, or -1 if unknown. */
    int getCount();

    /** 
     * Gets a property added to this task.  This can be used to keep track
     * of the context in which this Task was defined or started.
     * @param key the property name.
     * @return returns the property value or null if the property doesn't
     * exist.
     */
    Object getProperty(String key);
    
    /** 
     * Gets a property added to this task, or a default value.
     * @param key the property name.
     * @param def a default value to provide.
     * @return the property value or the default if the property doesn't exist.
     */
    Object getProperty(String key, Object def);
    
    /** 
     * Sets a property.
     * @param key the property name.
     * @param value the property value.
     */
    void setProperty(String key, Object value);

    /** 
     * Deletes a property.
     * @param key the property name.
     */
    void deleteProperty(String key);
    
    /** 
     * Determines whether a property exists.
     * @param key the property name.
     * @return true if the property exists, false otherwise.
     */
    boolean hasProperty(String key);
} // interface Task
