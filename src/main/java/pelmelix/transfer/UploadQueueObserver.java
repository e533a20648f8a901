/*
 * Watches the upload task queue during a cancelAllTransfers round, just as DownloadQueueObserver
 * does for downloads. When the queue is empty, it detaches itself, sets the service's uploadDone
 * flag and asks the service to finish the cancel. All other queue events are only logged.
 */
package pelmelix.transfer;

import com.pv.task.Task;
import com.pv.task.TaskQueue;
import com.pv.task.TaskQueueObserver;
import com.pv.utils.Log;

final class UploadQueueObserver implements TaskQueueObserver {
    final MediaTransferService service;

    UploadQueueObserver(MediaTransferService service) {
        this.service = service;
    }
    // ---------------------TaskQueueObserver Interface---------------------

    @Override
    public final void onError(TaskQueue queue, Task task, Exception err) {
        Log.d("MediaTransferModule", "UploadQError");
    }

    @Override
    public final void onQueueCleared(TaskQueue queue) {
        Log.d("MediaTransferModule", "UploadQCleared");
    }

    @Override
    public final void onQueueEmpty(TaskQueue queue) {
        Log.d("MediaTransferModule", "UploadQEmpty");
        if (queue != null) {
            // Detaching the service's upload observer means it hears this queue only during the
            // cancel round that attached it.
            queue.getObservers().remove(service.uploadObserver);
        }
        // The flag is set before finishCancelIfDone runs, so the check sees the upload side as
        // done; the cancel proceeds only if downloadDone is also true.
        service.uploadDone = true;
        service.finishCancelIfDone();
    }

    @Override
    public final void onTaskAdded(TaskQueue queue, Task task) {
        Log.d("MediaTransferModule", "UploadQTaskAdded");
    }

    @Override
    public final void onTaskRemoved(TaskQueue queue, Task task) {
        Log.d("MediaTransferModule", "UploadQTaskRemoved");
    }

}
