/*
 * Implements the MediaTransfer service, forwarding most calls to the instance from
 * media.MediaTransferService.getInstance(). doStart sets that instance's music, photo and video
 * download paths from the session's StartupData and clears its temporary files. Single items are
 * queued directly on that instance. Whole directories become TransferTask jobs in the
 * TaskManager's DOWNLOAD_ALL or UPLOAD_ALL queue. cancelAllTransfers cancels both task queues and,
 * through the two queue observers, cancels that instance's transfers only after both queues are
 * empty.
 */
package pelmelix.transfer;

import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.task.Task;
import com.pv.task.TaskQueue;
import com.pv.task.TaskQueueObserver;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.mediatransfer.MediaItem;
import com.pv.twonkysdk.mediatransfer.MediaTransfer;
import com.pv.twonkysdk.mediatransfer.MediaTransferListener;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.utils.Log;

import app.localserver.TmsServerInfo;

import java.util.List;
import java.util.Properties;

/**
 * Implementation of MediaTransferModule.
 *
 */
public class MediaTransferService extends ServiceBase implements MediaTransfer {

    /**
     * Optional member; when it is absent, uploads are queued with a null monitor.
     */
    @ServiceMember (required=false)
    public LocalServer localServer;

    /**
     * Required member holding the DOWNLOAD_ALL and UPLOAD_ALL queues used for directory transfers
     * and for cancelling.
     */
    @ServiceMember
    public TaskManager taskMgr;

    /**
     * Create a new MediaTransferService context in the given context.
     *
     * @param context
     *            the service context
     */
    public MediaTransferService(ServiceContext context) {
        super(context);
    }

    /**
     * {@inheritDoc}}
     */
    @Override
    protected void doStart() throws Exception {
        StartupData data = null;
        try {
            if (getServiceInfo() != null) {
                data = (StartupData) getServiceInfo().sessionData;
            }
            // Missing data is thrown inside the try, so it ends in startFailed like any other
            // failure.
            if (data == null) {
                throw new NullPointerException(
                        "MediaTransfer startup data can not be null!");
            }

            media.MediaTransferService module = media.MediaTransferService
                    .getInstance();
            // When getInstance() returns null, the paths are skipped and the start still
            // completes.
            if (null != module) {
                module.setPath(data.getMusicDownloadPath(), MediaItem.FileType.MUSIC);
                module.setPath(data.getPhotosDownloadPath(), MediaItem.FileType.PHOTO);
                module.setPath(data.getVideosDownloadPath(), MediaItem.FileType.VIDEO);
                module.clearTemporaryFiles();
            }
            startComplete();
        } catch (Throwable t) {
            startFailed(t);
        }
    }

    /**
     * {@inheritDoc}}
     */
    @Override
    protected void doStop() {
        super.doStop();
    }

    @Override
    public Result cancelAllTransfers() {
        // Always returns SUCCESS; the cancel of the media transfers themselves may happen later,
        // from a queue observer.
        Result result = Result.SUCCESS;
        Log.d("MediaTransferModule", "cancelQueueOperation");
        TaskQueue downloadQ = taskMgr.getTaskQueue(TaskManager.TaskType.DOWNLOAD_ALL);
        if (!downloadQ.isEmpty()) {
            Log.d("MediaTransferModule",
                    "cancelQueueOperation DownloadQ not empty");
            // For a non-empty queue, the observer is attached before cancelAll so it is in place
            // for the queue's empty notification; its onQueueEmpty then sets downloadDone.
            downloadQ.getObservers().add(downloadObserver);
            taskMgr.cancelAll(TaskManager.TaskType.DOWNLOAD_ALL);
        } else {
            Log.d("MediaTransferModule", "cancelQueueOperation DownloadQ empty");
            // An empty queue counts as done at once. Example: the download queue is empty and the
            // upload queue holds two tasks, so downloadDone becomes true here, but
            // finishCancelIfDone does nothing until the upload observer sets uploadDone.
            downloadDone = true;
            finishCancelIfDone();
        }
        TaskQueue uploadQ = taskMgr.getTaskQueue(TaskManager.TaskType.UPLOAD_ALL);
        if (!uploadQ.isEmpty()) {
            Log.d("MediaTransferModule",
                    "cancelQueueOperation UploadQ not empty");
            uploadQ.getObservers().add(uploadObserver);
            taskMgr.cancelAll(TaskManager.TaskType.UPLOAD_ALL);
        } else {
            Log.d("MediaTransferModule", "cancelQueueOperation UploadQ empty");
            uploadDone = true;
            finishCancelIfDone();
        }
        return result;
    }

    /**
     * Both observers are created once, bound to this service, and reused across cancel rounds;
     * each removes itself from its queue when that queue empties.
     */
    TaskQueueObserver downloadObserver = new DownloadQueueObserver(
            this), uploadObserver = new UploadQueueObserver(this);
    /**
     * Completion flags for the current cancel round. cancelAllTransfers sets them for empty
     * queues, the observers set them otherwise, and finishCancelIfDone clears both together.
     */
    boolean downloadDone = false;
    protected boolean uploadDone = false;

    /**
     * Called after each flag is set. Only the call that finds both flags true cancels the media
     * transfers; it then clears both flags so the next cancelAllTransfers starts a fresh round.
     */
    final void finishCancelIfDone() {
        Log.d("MediaTransferModule", "Cancel the transfer tasks start");
        if (downloadDone && uploadDone) {
            Log.d("MediaTransferModule", "Cancel the transfer tasks execute");
            // both queues are drained, cancel the remaining transfers
            media.MediaTransferService.getInstance().cancelAllTransfers();
            downloadDone = uploadDone = false;
        }
    }

    @Override
    public List<MediaItem> getTransferQueue() {
        return media.MediaTransferService.getInstance().getQueue();
    }

    @Override
    public Result getLastQueueError() {
        return media.MediaTransferService.getInstance().getLastResult();
    }

    @Override
    public void queueDownload(ListItem item) {
        // Single-file download: the bookmark is passed as a string, the object type is mapped by
        // toFileType, and no extra data is given.
        media.MediaTransferService.getInstance().queueDownload(
                item.getMetadata(), item.getBookmark().toString(),
                toFileType(item.getType()), null);
    }

    @Override
    public void queueDownload(ListItem item, Properties extraData) {
        media.MediaTransferService.getInstance().queueDownload(
                item.getMetadata(), item.getBookmark().toString(),
                toFileType(item.getType()), extraData);
    }

    @Override
    public Task queueDownload(ListItem item, boolean recurseSubDirectories) {
        // Only directories are accepted. The TransferTask reads the directory in the background
        // and queues each file through this service, entering subdirectories only when
        // recurseSubDirectories is true.
        if (null == item) {
            throw new NullPointerException("List item can't be null.");
        } else if (!item.isDirectory()) {
            throw new IllegalArgumentException(
                    "List item must be a directory.");
        }
        final TransferTask task = new TransferTask(item.getBookmark(), this,
                recurseSubDirectories);
        // The task is returned to the caller; it allows cancelling and advances its progress by
        // one for each file it queues.
        taskMgr.addTask(task, TaskManager.TaskType.DOWNLOAD_ALL);
        return task;
    }

    @Override
    public Task queueDownload(ListItem item, boolean recurseSubDirectories,
            Properties extraData) {
        if (null == item) {
            throw new NullPointerException("List item can't be null.");
        } else if (!item.isDirectory()) {
            throw new IllegalArgumentException(
                    "List item must be a directory.");
        }
        final TransferTask task = new TransferTask(item.getBookmark(), this,
                recurseSubDirectories, extraData);
        taskMgr.addTask(task, TaskManager.TaskType.DOWNLOAD_ALL);
        return task;
    }

    @Override
    public void queueUpload(ListItem item, Enums.Bookmark destServer) {
        media.MediaTransferService module = media.MediaTransferService
                .getInstance();
        // The local server is cast to TmsServerInfo to get its monitor; with no local server the
        // monitor is set to null.
        module.setMonitor(localServer == null ? null : ((TmsServerInfo) localServer).getMonitor());
        item.getType();
        module.queueUpload(item.getMetadata(), item.getBookmark().toString(),
                 destServer.toString(), null);

    }

    @Override
    public void queueUpload(ListItem item, Enums.Bookmark destServer,
            Properties extraData) {
        media.MediaTransferService module = media.MediaTransferService
                .getInstance();
        module.setMonitor(localServer == null ? null : ((TmsServerInfo) localServer).getMonitor());
        item.getType();
        module.queueUpload(item.getMetadata(), item.getBookmark().toString(),
                destServer.toString(), extraData);

    }

    @Override
    public Task queueUpload(ListItem item, Enums.Bookmark destServer,
            boolean recurseSubDirectories) {
        // Unlike the single-item uploads, this overload checks the item, requires a directory and
        // rejects a null destination before creating the task.
        if (null == item) {
            throw new NullPointerException("List item can't be null.");
        } else if (!item.isDirectory()) {
            throw new IllegalArgumentException(
                    "List item must be a directory.");
        } else if (null == destServer) {
            throw new NullPointerException("Destination server can't be null.");
        }
        // Because a destination is given, the TransferTask calls queueUpload for each file instead
        // of queueDownload.
        final TransferTask task = new TransferTask(item.getBookmark(),
                destServer, this, recurseSubDirectories);
        taskMgr.addTask(task, TaskManager.TaskType.UPLOAD_ALL);
        return task;
    }

    @Override
    public boolean registerListener(MediaTransferListener transferListener) {
        media.MediaTransferService.getInstance().addListener2(
                transferListener);
        // Always returns true.
        return true;
    }

    @Override
    public void unregisterListener(MediaTransferListener transferListener) {
        media.MediaTransferService.getInstance().removeListener2(
                transferListener);
    }

    /**
     * @param type
     *            MediaType
     * @return MediaItem.FileType
     */
    private static MediaItem.FileType toFileType(Enums.ObjectType type) {
        // Maps AUDIO to MUSIC, VIDEO to VIDEO and IMAGE to PHOTO; any other type, including null,
        // becomes UNKNOWN.
        MediaItem.FileType fileType = MediaItem.FileType.UNKNOWN;
        if (type == Enums.ObjectType.AUDIO) {
            fileType = MediaItem.FileType.MUSIC;
        } else if (type == Enums.ObjectType.VIDEO) {
            fileType = MediaItem.FileType.VIDEO;
        } else if (type == Enums.ObjectType.IMAGE) {
            fileType = MediaItem.FileType.PHOTO;
        }
        return fileType;
    }

    @Override
    public String getDownloadPath(Enums.ObjectType type) {
        String path = null;
        media.MediaTransferService module = media.MediaTransferService
                .getInstance();
        // Returns null when there is no media transfer instance.
        if (null != module) {
            path = module.getPathForType(toFileType(type));
        }

        return path;
    }

    @Override
    public boolean setDownloadPath(String path, Enums.ObjectType type) {
        boolean result = false;
        media.MediaTransferService module = media.MediaTransferService
                .getInstance();
        // Returns false when there is no instance, otherwise whatever setPath reports.
        if (null != module) {
            result = module.setPath(path, toFileType(type));
        }

        return result;
    }

}
