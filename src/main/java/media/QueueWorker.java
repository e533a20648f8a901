/*
 * Scans the owning service's queue on a new thread, holding the queue's lock, and starts the first
 * upload or download item it finds, or reports that the queue is empty. Items of other kinds are
 * skipped. The scan stops after one start attempt. A failed start removes that item and reports
 * the failure through the owner.
 */
package media;

import com.pv.twonkysdk.mediatransfer.MediaItem;

import java.util.Iterator;

/**
 * Starts the first queued transfer on a new thread, or reports an empty queue.
 */
final class QueueWorker implements Runnable {

    /**
     * Service whose queue is scanned and which gets the removal and failure callbacks.
     */
    final MediaTransferService owner;

    QueueWorker(final MediaTransferService service) {
        owner = service;
    }

    @Override
    public final void run() {
        // run itself returns as soon as the thread starts, so the caller never waits for the queue
        // lock.
        new Thread() {
            @Override
            public final void run() {
                // Code that synchronizes on the same queue cannot change it between the start
                // attempt and the removal below.
                synchronized (owner.queue) {
                    if (!owner.queue.isEmpty()) {
                        MediaItem mediaItem = null;
                        final Iterator<MediaItem> iterator = owner.queue.iterator();
                        while (iterator.hasNext()) {
                            mediaItem = iterator.next();
                            if (mediaItem instanceof MediaTransferService.UploadTransfer) {
                                final MediaTransferService.UploadTransfer uploadItem = (MediaTransferService.UploadTransfer) mediaItem;
                                // The flag is set before start is tried and stays set even when
                                // start fails.
                                uploadItem.wasFirst = true;
                                if (uploadItem.start()) {
                                    break;
                                }
                                // The break right after means the iterator is not advanced past
                                // the removal. For example, with a queue of [other, upload that
                                // fails, download], the upload is removed and the download waits
                                // for a later run.
                                owner.removeFromQueue(mediaItem);
                                owner.onUploadStartFailed();
                                break;
                            }
                            else {
                                // Items that are neither uploads nor downloads are passed over
                                // without being touched.
                                if (!(mediaItem instanceof MediaTransferService.DownloadTransfer)) {
                                    continue;
                                }
                                final MediaTransferService.DownloadTransfer downloadItem = (MediaTransferService.DownloadTransfer) mediaItem;
                                downloadItem.wasFirst = true;
                                if (downloadItem.start()) {
                                    break;
                                }
                                owner.removeFromQueue(mediaItem);
                                owner.onDownloadStartFailed();
                                break;
                            }
                        }
                    }
                    else {
                        // An empty queue is reported through the singleton from getInstance, not
                        // through owner.
                        MediaTransferService.getInstance().notifyQueueEmpty();
                    }
                }
            }
        }.start();
    }
}
