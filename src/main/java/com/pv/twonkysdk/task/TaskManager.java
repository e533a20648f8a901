/*
 * Declares a service contract for adding tasks under a category, removing one task, cancelling all
 * tasks or one category, and finding the task queue for a category or for a given task.
 */
package com.pv.twonkysdk.task;

import com.pv.service.ServiceInterface;
import com.pv.task.Task;
import com.pv.task.TaskQueue;

@ServiceInterface(sessionDataType = Object.class, defaultSessionDataType = Void.class)
public interface TaskManager
{
    public enum TaskType
    {
        QUEUE_ALL,
        DOWNLOAD_ALL,
        UPLOAD_ALL,
        SERVER_SCAN,
        DOWNLOAD,
        UPLOAD,
    }

    boolean addTask(Task task, TaskType type);
    boolean removeTask(Task task);
    void cancelAll();
    void cancelAll(TaskType type);
    TaskQueue getTaskQueue(TaskType type);
    TaskQueue findTaskQueue(Task task);
}
