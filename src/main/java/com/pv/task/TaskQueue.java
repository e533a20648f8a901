package com.pv.task;

import java.util.List;
import java.util.Set;

/**
 * A set of {@link Task}s that will be performed in a serial or parallel
 * fashion.  The queue holds tasks while they are running or waiting to be
 * run.  Once a task has completed or been removed it is untracked.
 * <p>
 * All Task methods should be called from the main UI thread.  However,
 * concrete Tasks may do their work in an alternate thread.  Calls to Task
 * observers are always sent from the main UI thread.
 */
public interface TaskQueue extends List<Task> {
    /** Manages observable implementations. */
    Set<TaskQueueObserver> getObservers();

    /** Finds the first task matching the given property attributes.
     * @param propertyName name of the required property.
     * @param propertyValue value of the required property; null matches no task.
     * @return the matching task, or null if none is found.
     */
    Task findTask(String propertyName, Object propertyValue);
} // interface TaskQueue
