package pelmelix.transfer;

import com.pv.task.BackgroundTask;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import pelmelix.upnp.ListReader;

import java.util.Properties;

/**
 * Background task to initiate downloads/uploads of whole directories.
 *
 */
public final class TransferTask extends BackgroundTask {

    // ------------Constructors------------

    /**
     * Create a new task that will initiate transfers for the contents
     * of a directory.
     *
     * @param source
     *             the bookmark of the directory to transfer.
     * @param destination
     *             the files will be uploaded to this server. Can be
     *             null if the directory is to be downloaded to the local device,
     *             otherwise not-null.
     */
    public TransferTask(Enums.Bookmark source, Enums.Bookmark destination,
            MediaTransferService owner, boolean recurse) {
        // A non-null destination makes queueEntries upload files to that server instead of
        // downloading them.
        this.source = source;
        this.destination = destination;
        this.owner = owner;
        this.recurse = recurse;

    }

    public TransferTask(Enums.Bookmark source, MediaTransferService owner,
            boolean recurse) {
        this.source = source;
        this.owner = owner;
        this.recurse = recurse;
    }

    public TransferTask(Enums.Bookmark source, MediaTransferService owner,
            boolean recurse, Properties extraData) {
        this.source = source;
        this.owner = owner;
        this.recurse = recurse;
        this.extraData = extraData;
    }

    // -----------------Implemented Abstract Methods------------------

    @Override
    protected final void performWork() {
        // Errors are recorded on the task via setError instead of being thrown from the background
        // thread.
        try {
            reader = new ListReader();
            reader.goToBookmark(this.source.toString(), true);
            queueEntries();
        } catch (Exception ex) {
            this.setError(ex);
        }
    }

    /**
     * Cancellation is honoured between entries by the isCancelled check in queueEntries.
     */
    @Override
    public final boolean canCancel() {
        return true;
    }

    // ---------------------Fields---------------------

    private Enums.Bookmark source;
    private Enums.Bookmark destination;
    private boolean recurse = false;
    private MediaTransferService owner;
    private Properties extraData;
    private ListReader reader;

    // ----------------Methods----------------

    private void queueEntries() throws Exception {
        // Walks the current directory depth-first; progress counts only files queued, not
        // directories.
        for (int i = 0; i < reader.getCount()
                && !isCancelled(); i++) {
            reader.goToIndex(i);
            if (!reader.isDirectory()) {
                // item is a file, so we transfer it.
                ListItem item = new ListItemImpl(reader.collectMetadata());
                if (destination == null) {
                    owner.queueDownload(item, extraData);
                } else {
                    // Uploads ignore extraData; only downloads pass it on.
                    owner.queueUpload(item, this.destination);
                }
                this.setProgress(this.getProgress() + 1);
            } else if (recurse) {
                // item is a directory, so we recurse into it.
                reader.goToDirectory();
                queueEntries();
                reader.goToParent();
            }
        }
    }
}
