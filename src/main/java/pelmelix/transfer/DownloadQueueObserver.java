/*
 * Watches the download task queue during a cancelAllTransfers round and reports back to the owning
 * MediaTransferService once that queue is empty. Only the empty event does anything: it detaches
 * the observer, sets the service's downloadDone flag and asks the service to finish the cancel.
 * The other events are only logged.
 */
package pelmelix.transfer;

import com.pv.task.Task;
import com.pv.task.TaskQueue;
import com.pv.task.TaskQueueObserver;
import com.pv.utils.Log;

final class DownloadQueueObserver implements TaskQueueObserver {
    final MediaTransferService service;

    DownloadQueueObserver(MediaTransferService service) {
        this.service = service;
    }
    // ---------------------TaskQueueObserver Interface---------------------

    @Override
    public final void onError(TaskQueue queue, Task task, Exception err) {
        Log.d("MediaTransferModule", "DownloadQError");
    }

    @Override
    public final void onQueueCleared(TaskQueue queue) {
        Log.d("MediaTransferModule", "DownloadQCleared");
    }

    @Override
    public final void onQueueEmpty(TaskQueue queue) {
        Log.d("MediaTransferModule", "DownloadQEmpty");
        if (queue != null) {
            // Removes the service's download observer, so it hears this queue only during the
            // cancel round that attached it.
            queue.getObservers().remove(service.downloadObserver);
        }
        // The flag is set before finishCancelIfDone runs, so that check sees the download side as
        // done; the cancel proceeds only if uploadDone is also true.
        service.downloadDone = true;
        service.finishCancelIfDone();
    }

    @Override
    public final void onTaskAdded(TaskQueue queue, Task task) {
        Log.d("MediaTransferModule", "DownloadQTaskAdded");
    }

    @Override
    public final void onTaskRemoved(TaskQueue queue, Task task) {
        Log.d("MediaTransferModule", "DownloadQTaskRemoved");
    }

}
