/*
 * Keeps one SequentialTaskQueue per TaskType, built in doStart, and sends task adds, removals and
 * cancellations to the queue for a type. removeTask is given no type, so it scans the queues in
 * enum order and uses the first one that holds the task.
 */
package pelmelix.tasks;

import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.task.SequentialTaskQueue;
import com.pv.task.Task;
import com.pv.task.TaskQueue;
import com.pv.twonkysdk.task.TaskManager;

import java.util.HashMap;
import java.util.Iterator;

public class TaskService extends ServiceBase implements TaskManager
{
	private HashMap<TaskType, TaskQueue> queues = new HashMap<TaskType, TaskQueue>();

	public TaskService(ServiceContext ctx)
	{
		super(ctx);
	}

	@Override
	protected void doStart() throws Exception
	{
		// create queue for each task type
		for (TaskType t : TaskType.values())
			queues.put(t, new SequentialTaskQueue());
		startComplete();
	}

	@Override
	protected void doStop()
	{
		cancelAll();
		stopComplete();
	}

	@Override
	public void cancelAll()
	{
		// Cancels each queued task of every type; this loop does not remove the tasks from their
		// queues.
		for (TaskType t : TaskType.values())
		{
			TaskQueue q = queues.get(t);
			if (q != null)
			{
				Iterator<Task> i = q.iterator();
				while (i.hasNext())
					i.next().cancel();
			}
		}
	}

	@Override
	public void cancelAll(TaskType type)
	{
		TaskQueue q = queues.get(type);
		if (q != null)
		{
			Iterator<Task> i = q.iterator();
			while (i.hasNext())
				i.next().cancel();
		}
	}

	@Override
	public TaskQueue getTaskQueue(TaskType type)
	{
		return queues.get(type);
	}

	@Override
	public TaskQueue findTaskQueue(Task task)
	{
		for (TaskType t : TaskType.values())
		{
			TaskQueue q = queues.get(t);
			if (q.contains(task))
				return q;
		}
		return null;
	}

	@Override
	public boolean addTask(Task task, TaskType type)
	{
		TaskQueue q = queues.get(type);
		// An unknown type, or a call made before doStart built the queues, gives false; otherwise
		// the queue's own add result is returned.
		if (q != null)
			return q.add(task);
		return false;
	}

	@Override
	public boolean removeTask(Task task)
	{
		TaskQueue q = findTaskQueue(task);
		if (q != null)
			return q.remove(task);
		return false;
	}
}
