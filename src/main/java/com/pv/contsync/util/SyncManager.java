/*
 * Runs one sync job between a local folder and a WebDAV folder. startSync must come first: it
 * builds the remote URL, checks both ends for the chosen mode, reads the server clock offset and
 * the last sync time, and stores the request. populateQueue then walks the trees and fills a
 * CSQueue with download (type 0) and upload (type 1) elements. Callers then call processQueue2
 * repeatedly; each call transfers the head element and removes it. Local file times are shifted by
 * the server offset before any comparison, and the last outcome lives in a static status field
 * shared by every instance.
 */
package com.pv.contsync.util;

import android.content.Context;
import android.os.Environment;

import com.pv.contsync.playlist.PlaylistSynchronizer;
import com.pv.contsync.webdav.DavUtils;
import com.pv.contsync.webdav.WebdavClient;
import com.pv.contsync.webdav.WebdavClientFactory;
import com.pv.contsync.webdav.WebdavException;
import com.pv.contsync.webdav.WebdavResource;

import net.ErrorCode;
import net.LoggerProvider;

import pelmelix.sync.SyncTargetStore;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SyncManager
{	
	private static final org.slf4j.Logger LOG = new LoggerProvider(SyncManager.class.getPackage().toString(),
            SyncManager.class.getSimpleName() ).createLogger(AppConstants.LOG_CONFIG);

	private WebdavClient webdavClient;
	private Context context;
    private SyncRequest syncConfig;
    /**
     * The shared work list: population appends elements, and processQueue2 consumes them from
     * index 0.
     */
    private CSQueue queue;
    /**
     * Set in startSync from the request's overwrite flag (overwrite off means true). When true,
     * files older than lastSync are left out while the queue is filled.
     */
    private boolean skipOlder;
    private boolean recurseSubdirs;
    private String syncTag;
    // 0 = pull, 1 = push, 2 = merge
    private int syncMode;
    /**
     * Time of the previous sync stored for this request's description, shifted into server time by
     * timeOffset. It is null when nothing is stored, and then population compares file dates only.
     */
    private Date lastSync;
    // 1 = keep both copies, 2 = ignore conflicts, other = newer copy wins
    private int conflictMode;
    private String remoteUrl;
    /**
     * Created by the first populate pass and reused for every later folder and pass.
     */
    private PlaylistSynchronizer playlist = null;
    /**
     * Milliseconds added to local file times (see getAdjustedTime) and subtracted from server
     * times written onto downloaded files, so both sides compare on one clock. It is 0 until
     * startSync succeeds.
     */
    private Long timeOffset = 0L;
    /**
     * Changed only by checkStorageMounted; read-only media still count as available.
     */
    private boolean sdcardAvailable = false;
	/**
	 * Hides server conflict copies from local listings, so they are neither uploaded nor compared.
	 */
	private FilenameFilter filter = new ServerFileFilter(this);
	/**
	 * Static, so the rename index is shared across instances; it is reset to 0 once a free name is
	 * found.
	 */
	private static int retryCount = 0;
    /**
     * The URL as the rename loop first saw it. Later indexes are applied to this value so they
     * don't stack: a.txt becomes a_2.txt, not a_1_2.txt.
     */
    private String originalPath;
    /**
     * Static: holds the most recent outcome across all instances. Failing paths store their
     * ErrorCode here before returning or throwing.
     */
    private static ErrorCode lastStatus = ErrorCode.SUCCESS;

	/**
	 * Defaults are: skip older files, recurse into subfolders, and mode unset (-1).
	 * sdcardAvailable reflects the mount state at construction unless checkStorageMounted is
	 * called again.
	 */
	public SyncManager(WebdavClient webdavClient, Context context) {
		this.webdavClient = webdavClient;
		this.context = context;
        this.queue = new CSQueue();
        this.skipOlder = true;
        this.recurseSubdirs = true;
        this.syncTag = "";
        this.syncMode = -1;
        this.lastSync = null;
        this.conflictMode = CSService.getConflictResolution(context);
		checkStorageMounted();
	}
	
	/**
	 * Returns true only when the URL builds and verifyPeers2 reports SUCCESS; after a false result
	 * the reason is in lastStatus. It must succeed before populateQueue, which reads the
	 * remoteUrl, syncConfig and syncMode set here.
	 */
	public final boolean startSync(SyncRequest syncConfig, String syncTag) {
		boolean status = false;
		if (!sdcardAvailable) {
			lastStatus = new ErrorCode(121, "Sdcard Unavailable", "");
		} else {
            try {
                remoteUrl = NetworkUtils.buildRemoteUrl(syncConfig);
            }
            catch (WebdavException we) {
                lastStatus = we.getErrorCode();
                return status;
            }
            // syncMode has to be assigned before verifyPeers2, because that method branches on it.
            syncMode = syncConfig.getPriority();

            // The call result is stored in lastStatus and compared by reference with the
            // ErrorCode.SUCCESS constant.
            if ((lastStatus = verifyPeers2(remoteUrl, syncConfig.getSsid())) == ErrorCode.SUCCESS) {
                // Fetched before lastSync is computed, because the stored time is shifted by this
                // offset.
                timeOffset = webdavClient.getServerTimeOffset(remoteUrl);
                this.syncConfig = syncConfig;
                queue.setFilters(this.syncConfig.getFileList());
                this.skipOlder = (syncConfig.isOverwrite() ? false : true);
                this.recurseSubdirs = syncConfig.isRecursive();
                this.syncTag = syncTag;

                // The last sync time is keyed by the request description and read as a JDBC
                // timestamp string, which Timestamp.valueOf parses.
                SyncTargetStore store = new SyncTargetStore(context);
                store.open();
                String lastSyncTime = store.getLastSyncTime(syncConfig.getDescription());
                store.close();
                if (lastSyncTime != null) {
                    Timestamp ts = Timestamp.valueOf(lastSyncTime);
                    long lastSync = ts.getTime();
                    // For example, a stored time of t ms with an offset of 5000 gives lastSync = t
                    // + 5000, on the server's clock.
                    this.lastSync = new Date(lastSync + timeOffset);
                }
                status = true;
            }
		}
		return status;
	}

	public final int queueSize() {
		return queue.getQueue().size();
	}
	
	/**
	 * Returns the text after the last slash of the head element's URL. An empty queue gives "",
	 * and so does a URL that ends in a slash.
	 */
	public final String nextFileName() {
		String fileName = "";
		if (queue.getQueue().size() <= 0) return fileName;
		String url = ((SyncElement)queue.getQueue().get(0)).getUrl();
		fileName = url.substring(url.lastIndexOf("/") + 1);
		return fileName;
	}
	
	/**
	 * Size of the head element, or 0 when the queue is empty. processQueue2 checks it against free
	 * storage before a download.
	 */
	public final Long nextFileSize() {
		if (queue.getQueue().size() <= 0) return Long.valueOf(0L);
		return ((SyncElement)queue.getQueue().get(0)).getFileSize();
	}
	
	/**
	 * Sum of every queued element's size; an empty queue gives 0.
	 */
	public final Long totalQueueSize() {
		LinkedList<SyncElement> temp = queue.getQueue();
		long size = 0;
		for (int i = 0; i < temp.size(); i++)
			size += temp.get(i).getFileSize();
		
		return size;
	}
	
	public final int getSyncMode() {
		return syncMode;
	}

    /**
     * localPath is the request's getSsid value, used as the local folder. A remote probe error is
     * returned as it is. Otherwise mode 2 reports only the remote failure when both ends fail, and
     * any mode other than 0, 1 or 2 passes.
     */
    private ErrorCode verifyPeers2(String remoteURL, String localPath) {
        LOG.debug("verifyPeers() URL: {} Local Dir: {}", remoteURL, localPath);

        File localdir = new File(localPath);
        boolean exists;
        ErrorCode status = ErrorCode.SUCCESS;

        try {
            exists = webdavClient.exists(remoteURL);
        }
        catch (WebdavException e) {
            return e.getErrorCode();
        }

        // pull and merge need the remote folder, push and merge need a readable local folder
        if ((syncMode == 0 || syncMode == 2)
                && !exists) {
            status = ErrorCode.REMOTE_URL_NOT_FOUND;
        }
        else if ((syncMode == 1 || syncMode == 2)
                && (!localdir.exists() || !localdir.isDirectory()|| !localdir.canRead())) {
            LOG.error("Unable to read local directory: {}", localPath);
            status = ErrorCode.LOCAL_DIR_NOT_FOUND;
        }
        return status;
    }

    /**
     * Merge runs the pull pass first, so that the push pass (through queueFileSync) can find the
     * download already queued for the same URL. It can then turn that pair into an upload, a
     * download or a conflict.
     */
    public final void populateQueue() throws WebdavException {

        String remoteURL = this.remoteUrl;
        String localDir = this.syncConfig.getSsid();
        switch (this.syncMode) {

            case 0 : // pull
                pullPopulateQueue(remoteURL, localDir, false);
                break;

            case 1 : // push
                pushPopulateQueue(remoteURL, localDir, false);
                break;

            case 2 : // merge
                pullPopulateQueue(remoteURL, localDir, true);
                pushPopulateQueue(remoteURL, localDir, true);
                break;

            default :
                // With an unset mode the method only logs: nothing is queued and no exception is
                // raised.
                LOG.error("Unknown sync mode. Call setSyncMode to before populate Queue");

        }
    }

    /**
     * Handles only the head element on each call. On success the element is removed; on failure an
     * exception is thrown and the element stays queued, so a retry picks up the same element. Both
     * directions transfer to a temporary .cselem name first and move it into place only after
     * success.
     */
    public final void processQueue2() throws CSException, WebdavException {
        ErrorCode status;

        if (queue == null)
            return;

        LinkedList<SyncElement> elements = queue.getQueue();
        if (elements.size() > 0) {
            SyncElement element = elements.get(0);
            LOG.debug("URL : {}", element.getUrl());

            // Relies on the cached flag, which only checkStorageMounted refreshes.
            if (!sdcardAvailable) {
                lastStatus = ErrorCode.SDCARD_UNMOUNTED;
                throw new CSException("Sdcard Unmounted.\n", element.getUrl());
            }

            // sync type 0 = download, 1 = upload
            if (element.getSyncType() == 0) {
                LOG.debug("processQueue() Mode : Download");

                // The head element is this element, so nextFileSize is its size.
                if (NetworkUtils.getFreeSdcardBytes() < nextFileSize()) {
                    lastStatus = ErrorCode.OUT_OF_MEMORY;
                    throw new CSException("Not Enough Memory Available.\n", element.getUrl());
                }

                status = webdavClient.downloadFile(element.getUrl(),
                        element.getLocalPath() + ".cselem");
                if (ErrorCode.SUCCESS != status) {
                    // The partial temporary file is deleted first. If its parent folder is then
                    // missing, that is reported as unmounted storage rather than as a download
                    // error.
                    File cselemfile = new File(element.getLocalPath()+".cselem");
                    try {
                        cselemfile.delete();
                    }
                    catch (Exception e) {
                        LOG.error("processQueue() Exception Occured : ", e);
                    }

                    File parentFile = cselemfile.getParentFile();
                    if (!sdcardAvailable || (parentFile == null) ||
                            (parentFile != null && !parentFile.exists())) {
                        lastStatus = ErrorCode.SDCARD_UNMOUNTED;
                        throw new CSException("Sdcard Unmounted.", element.getUrl());
                    }
                    else {
                        lastStatus = status;
                        throw new CSException("Unable to download url.\n" + status.getMessage() +
                                status.getDetail(), element.getUrl());
                    }
                }

                File cselemfile = new File(element.getLocalPath() + ".cselem");
                // Subtracts the offset from the server time, so that a later getAdjustedTime on
                // this file gives back the exact server value and the file isn't seen as changed.
                cselemfile.setLastModified(element.getLastModified().getTime() - timeOffset);
                cselemfile.renameTo(new File(element.getLocalPath()));
            }
            else if (1 == element.getSyncType()) {
                LOG.debug("processQueue() Mode : Upload");
                try {
                    // The upload runs on a separate client built from the main one and shut down
                    // afterwards; the move and the later calls use the main client.
                    WebdavClient altClient = WebdavClientFactory.createFrom(webdavClient);
                    altClient.uploadFile(element.getUrl() + ".cselem", element.getLocalPath());
                    altClient.shutdown();
                    webdavClient.moveResource(element.getUrl() + ".cselem", element.getUrl());
                }
                catch (WebdavException e) {
                    // Removes the temporary remote file. An error from this delete is ignored, so
                    // the original exception is the one rethrown.
                    try {
                        webdavClient.deleteResource(element.getUrl() + ".cselem");
                    }catch (WebdavException ee) {}
                    throw e;
                }
                try {
                    // The remote date is set from the adjusted local time. A failure here is only
                    // logged, and the element is still removed.
                    webdavClient.setDateProperty(element.getUrl(),
                            Long.valueOf(getAdjustedTime(new File(element.getLocalPath()))));
                }
                catch (Exception e) {
                    LOG.error("processQueue() Failed to set modification time for remote file. Exception ", e);
                }

            }
            elements.remove(0);
            LOG.debug("Queue length: {} Index Number: {} Element: {} Size: {}",
                new Object[]{elements.size(), 0, element.getLocalPath(), element.getFileSize()});
        }
    }

    public final void clearQueue() {
		if (queue != null)
			queue.getQueue().clear();
	}

    /**
     * Maps each visible entry's name to its adjusted modification time. A null or unreadable
     * folder, or a failed listing, gives an empty table.
     */
    private Hashtable<String, Date> localFileDates(File dir) {
        if (dir != null && dir.canRead()) {
            File[] fileArray = dir.listFiles(filter);
            if (fileArray != null) {
                Hashtable<String, Date> localFiles = new Hashtable<String, Date>(fileArray.length);
                for (File file : fileArray) {
                    localFiles.put(file.getName(), new Date(getAdjustedTime(file)));
                }

                return localFiles;
            }
        }
        return new Hashtable<String, Date>(0);
    }

    /**
     * Same as localFileDates but keyed by File, because the push pass needs each entry's path and
     * its isDirectory result.
     */
    private Hashtable<File, Date> localFileTimes(File dir) {
        if (dir != null && dir.canRead()) {
            File[] fileArray = dir.listFiles(filter);
            if (fileArray != null) {
                Hashtable<File, Date> localFiles = new Hashtable<File, Date>(fileArray.length);

                for (File file : fileArray) {
                    localFiles.put(file, new Date(getAdjustedTime(file)));
                }

                return localFiles;
            }
        }

        return new Hashtable<File, Date>(0);
    }
	
	/**
	 * Local modification time shifted onto the server clock; see timeOffset.
	 */
	private long getAdjustedTime(File file) {
        return timeOffset + file.lastModified();
	}

    /**
     * Rejects names that don't stay inside the target folder: "." and "..", and any name
     * containing a forward slash or the platform separator.
     */
    private static boolean isLocalEntryName(String name) {
        return !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }
	
	/**
	 * Inserts _count before the last extension, or appends it when there is no dot or the last dot
	 * sits in a folder part. For example, ("d/a.txt", 2) gives "d/a_2.txt" and ("d.x/a", 1) gives
	 * "d.x/a_1".
	 */
	private static String appendIndex(String path, int count) {
        int lastIndexDot = path.lastIndexOf('.');
        int lastIndexSlash = path.lastIndexOf('/');
		String rPath=null;
		
		if ((lastIndexDot == -1) || (lastIndexDot < lastIndexSlash))
			rPath = path + "_" + count;
		else {
			String ext = path.substring(lastIndexDot,path.length());
			rPath = path.replace(ext, "_" + count + ext);
		}
		return rPath;
	}

    /**
     * Queues downloads for remote files that are missing locally or newer than the local copy, and
     * recurses into remote folders when recurseSubdirs is set. Playlist files go through
     * PlaylistSynchronizer instead of straight into the queue. When the local folder is absent it
     * is created and every remote file is queued without date checks.
     */
    private void pullPopulateQueue(String remoteURL, String localDir, boolean merge)
            throws WebdavException {
        List<WebdavResource> urls;
        File localdir = new File(localDir);
        boolean checkDate;

        try {
            urls = webdavClient.listDirectory(remoteURL);
        }
        catch (WebdavException e) {
            LOG.error("pullSyncPopulateQueue() Unable to get response from the URL.[{}]." +
                    "\nPlease check the URL and try again.", remoteURL);
            LOG.error("WebdavException Occured: ", e);
            // The listing error is recorded as the status before being wrapped and rethrown, so
            // populateQueue stops at the first unreadable remote folder.
            lastStatus = e.getErrorCode();
            throw new WebdavException(e);
        }

        if (playlist == null) {
            playlist = new PlaylistSynchronizer();
        }

        if (localdir.exists() && localdir.isDirectory()) {
            Hashtable<String, Date> localFiles = localFileDates(localdir);

            for (WebdavResource url : urls) {
                //Skip conflict files
                if (url.getName().endsWith("_tw_twonkymobile"))
                    continue;
                checkDate=false;

                // With lastSync set, merge forces a download for resources changed after lastSync
                // or missing locally, and skips other files. For example, with lastSync t, a
                // remote file modified at t + 1000 is queued even if the local copy is newer.
                if ((lastSync != null)) {
                    if (merge) {
                        if (lastSync.before(url.getLastModified())) {
                            checkDate=true;
                        }
                        else {
                            String currentpath = localDir + "/" + url.getName();
                            File file = new File(currentpath);
                            if (!file.exists()) {
                                checkDate=true;
                            }
                        }
                        if (!checkDate && !url.isCollection()) {
                            continue;
                        }
                    }
                    else {
                        // Outside merge, files older than the last sync are skipped only when
                        // overwrite is off; folders are always entered.
                        if (skipOlder && !url.isCollection() && lastSync.after(url.getLastModified())) {
                            LOG.debug("last Sync: {} Resource Date: {} - {}",
                                    new Object[]{lastSync.toGMTString(), url.getName(),
                                    url.getLastModified().toGMTString()});
                            continue;
                        }
                    }
                }

                // Empty names, dot entries and names with path separators are dropped before any
                // local path is built from them.
                if (url.getName().equals("") || !isLocalEntryName(url.getName()))
                    continue;

                if (!url.isCollection()) {
                    // Queued when no local entry has that name, when merge forced it, or when the
                    // local adjusted time is earlier than the remote one. For example, local 1000
                    // and remote 2000 is queued; equal times are not.
                    if (!localFiles.containsKey(url.getName()) || checkDate || localFiles.get(url.getName())
                            .before(url.getLastModified())) {
                        if (PlaylistSynchronizer.isPlaylistFile(url.getName())) {
                            playlist.sync(0, webdavClient, remoteURL + url.getName(),
                                    localDir + "/" + url.getName(), queue);
                        }
                        else {
                            // The element's URL comes from the resource's prefix and suffix, not
                            // from remoteURL plus the name; queueFileSync later looks up elements
                            // by URL during merge.
                            queue.enqueue(localDir + "/" + url.getName(),
                                    url.getUrlPrefix() +
                                            url.getUrlSuffix(),
                                    0, url.getContentLength(),
                                    url.getLastModified());

                        }
                    }
                }
                else if ((url.isCollection() && recurseSubdirs)) {
                    // The child URL and the child path both gain the name, and the URL keeps its
                    // trailing slash so names can be appended in the next level.
                    pullPopulateQueue(remoteURL + url.getName() + "/", localDir
                            + "/" + url.getName(), merge);
                }
            }
        }
        else {
            // For a fresh target folder, neither lastSync nor the overwrite setting is consulted
            // below.
            localdir.mkdirs();

            Iterator<WebdavResource> it = urls.iterator();
            while (it.hasNext()) {
                WebdavResource url = it.next();

                //Skip conflict files
                if (url.getName().endsWith("_tw_twonkymobile"))
                    continue;

                if (url.getName().equals("") || !isLocalEntryName(url.getName()))
                    continue;

                if (!url.isCollection()) {
                    if (PlaylistSynchronizer.isPlaylistFile(url.getName())) {
                        playlist.sync(0, webdavClient, remoteURL + url.getName(), localDir + "/" +
                                url.getName(), queue);
                    }
                    else {
                        queue.enqueue(localDir + "/" + url.getName(),
                                url.getUrlPrefix() +
                                        url.getUrlSuffix(),
                                0,
                                url.getContentLength(),
                                url.getLastModified());
                    }
                }
                else if (url.isCollection() && recurseSubdirs)
                    pullPopulateQueue(remoteURL + url.getName() + "/", localDir + "/" + url.getName(), merge);
            }

        }
    }

    /**
     * Queues uploads for local entries and creates remote folders as needed; in every case files
     * go through queueFileSync or the playlist handler. A 404 while listing leaves urls null and
     * is taken as a missing remote folder; other errors are stored and rethrown.
     */
    private void pushPopulateQueue(String url, String localDir, boolean merge)
            throws WebdavException {
        List<WebdavResource> urls=null;
        String currentPath;
        try {
            urls = webdavClient.listDirectory(url);
        }
        catch (WebdavException e) {
            if (e.getStatusCode() != 404) {
                lastStatus = e.getErrorCode();
                throw new WebdavException(e);
            }
        }

        File dir = new File(localDir);
        Hashtable<File, Date> files = localFileTimes(dir);

        // An empty or unreadable local folder queues nothing. The remote folder is created only
        // when the local folder is readable and the listing was a 404.
        if (files.size() == 0) {
            if (dir.canRead() && urls == null)
                webdavClient.createDirectory(url);
            return;
        }

        Enumeration<File> enumVal = files.keys();

        if (playlist == null) {
            playlist = new PlaylistSynchronizer();
        }

        if (null != urls) {
            // The branch depends on whether the listing's first entry is a collection. When it
            // isn't, the remote folder is created and every local entry is queued without date
            // comparison.
            if (urls.get(0).isCollection()) {
                while (enumVal.hasMoreElements()) {
                    boolean found = false;
                    File element = enumVal.nextElement();
                    String fileName = element.getName();

                    // Local files older than the last sync are skipped only when overwrite is off;
                    // folders are always entered.
                    if (skipOlder && !element.isDirectory() && lastSync != null && lastSync.after(files.get(element))) {
                        LOG.debug("last Sync: {} Resource Date: {} - {}",
                                new Object[]{lastSync.toGMTString(), fileName,
                                files.get(element).toGMTString()});
                        continue;
                    }

                    if (element.isDirectory()) {
                        if (recurseSubdirs)
                            pushPopulateQueue(url + element.getName() + "/", element.getPath(), merge);
                    }
                    else {
                        // Remote entries are matched by exact name, and only the first match is
                        // used.
                        for (WebdavResource resource : urls) {
                            if (resource.getName().equals(fileName)) {
                                found = true;
                                boolean overwrite;
                                // In merge with lastSync set, a file is uploaded when it changed
                                // after lastSync; otherwise the local time must be later than the
                                // remote time. For example, remote 2000 with local 3000 uploads,
                                // while remote 3000 with local 2000 does not.
                                if (merge) {
                                    if (lastSync != null)
                                        overwrite = lastSync.before(files.get(element)) ? true : false;
                                    else
                                        overwrite = resource.getLastModified().before(files.get(element)) ? true : false;
                                }
                                else
                                    overwrite = resource.getLastModified().before(files.get(element)) ? true : false;

                                if (overwrite) {
                                    currentPath = element.getPath();
                                    if (PlaylistSynchronizer.isPlaylistFile(fileName)) {
                                        playlist.sync(1, webdavClient, url + fileName, currentPath, queue);
                                    }
                                    else {
                                        queueFileSync(queue, element.getPath(), url + fileName, merge);
                                    }
                                }
                                break;
                            }
                        }
                        // A local file with no remote entry of the same name is always queued,
                        // even when merge is off.
                        if (!found) {
                            if (PlaylistSynchronizer.isPlaylistFile(fileName)) {
                                playlist.sync(1, webdavClient, url + fileName,
                                        element.getPath(), queue);
                            } else {
                                queueFileSync(queue, element.getPath(), url + element.getName(), merge);
                            }
                        }
                    }
                }
            }
            else {
                webdavClient.createDirectory(url);
                File element;
                while (enumVal.hasMoreElements()) {
                    element = enumVal.nextElement();
                    if (element.isDirectory()) {
                        if (recurseSubdirs)
                            pushPopulateQueue(url + element.getName() + "/", element.getPath(), merge);
                    }
                    else {
                        if (PlaylistSynchronizer.isPlaylistFile(element.getName())) {
                            playlist.sync(1, webdavClient, url + element.getName(), element.getPath(), queue);
                        }
                        else {
                            queueFileSync(queue, element.getPath(), url + element.getName(), merge);
                        }
                    }
                }
            }
        }
        else {
            // urls is null here only after a 404. The folder is created, with any failure stored
            // and rethrown, and then every local entry is queued.
            try {
                webdavClient.createDirectory(url);
            }
            catch (WebdavException e) {
                LOG.error("Unable to create remote directory. {}\nPlease check the URL and Try again." ,
                        url);
                lastStatus = e.getErrorCode();
                throw new WebdavException(e);
            }
            File element;

            while (enumVal.hasMoreElements()) {
                element = enumVal.nextElement();
                if (element.isDirectory()) {
                    if (recurseSubdirs)
                        pushPopulateQueue(url + element.getName() + "/", element.getPath(), merge);
                }
                else {
                    if (PlaylistSynchronizer.isPlaylistFile(element.getName())) {
                        playlist.sync(1, webdavClient, url + element.getName(), element.getPath(), queue);
                    }
                    else {
                        queueFileSync(queue, element.getPath(), url + element.getName(), merge);
                    }

                }
            }
        }
    }

    /**
     * Decides one local/remote pair. Outside merge, an existing local file goes straight to
     * queueWithConflictRename. In merge it looks for the download the pull pass queued for this
     * URL: with no local file it keeps that download, with no queued download it uploads, and with
     * both it uses lastSync to see which side changed and otherwise falls back to conflictMode.
     */
    private void queueFileSync(CSQueue queue, String path, String url, boolean merge)
            throws WebdavException {
        File localFile;
        Date localFileModified=null;
        Date remoteFileModified=null;
        boolean conflict = false;

        localFile = new File(path);
        if (localFile.exists()) {
            localFileModified = new Date(getAdjustedTime(localFile));
            if (!merge) {
                queueWithConflictRename(this.queue, localFile.getPath(), url, false);
                return;
            }
        }
        // The URL is normalised through DavUtils before the lookup.
        SyncElement element = queue.findElement(DavUtils.normalizeUrl(url));
        if (element != null) {
            remoteFileModified = element.getLastModified();
        }
        if ((null == localFileModified) && (null != element)) {
            this.queue.enqueue(path,
                    element.getUrl(),
                    0,
                    element.getFileSize(), element.getLastModified());
        }
        else if (null == element) {
            this.queue.enqueue(path, url,
                    1,
                    localFile.length(), localFileModified);
        }
        else {
            // For example, with lastSync 5000: local 6000 and remote 4000 uploads; remote 6000 and
            // local 4000 downloads. Any other combination, including a time equal to lastSync, is
            // a conflict.
            if (lastSync != null) {
                if (localFileModified.after(lastSync) && remoteFileModified.before(lastSync)) {
                    this.queue.enqueue(path, url,
                            1,
                            element.getFileSize(), element.getLastModified());
                }
                else if (remoteFileModified.after(lastSync) && localFileModified.before(lastSync)) {
                    this.queue.enqueue(path,
                            element.getUrl(),
                            0,
                            element.getFileSize(), element.getLastModified());
                }
                else
                    conflict=true;
            }
            else
                conflict = true;

            // The download queued by the pull pass is removed here, so the pair is replaced by the
            // outcome chosen in this method.
            this.queue.getQueue().remove(element);
            if (conflict && (null!=element)) {
                switch (conflictMode) {

                    // keep both: upload the local copy under a conflict name, download the server copy beside it
                    case 1:
                        queueWithConflictRename(queue, path, url + "_tw_twonkymobile", true);
                        this.queue.enqueue(path + "_tw_twonkyserver",
                                element.getUrl(),
                                0,
                                element.getFileSize(), element.getLastModified());
                        break;

                    // ignore conflicts
                    case 2:
                        break;

                    // the newer copy wins
                    default:
                        // When the times are equal the server copy is downloaded.
                        if (localFileModified.after(remoteFileModified)) {
                            queueWithConflictRename(queue, path, url, true);
                        }
                        else {
                            this.queue.enqueue(path,
                                    element.getUrl(),
                                    0,
                                    element.getFileSize(), element.getLastModified());
                        }
                        break;

                }
            }

        }


    }

    /**
     * With check false, probes the server and appends _1, _2 and so on until the URL is free, then
     * queues the upload there; for example, if a.txt and a_1.txt exist, the upload goes to
     * a_2.txt. Mode 2 gives up on the first clash, and mode 0 uploads to the given URL without
     * probing. With check true the loop is skipped and url is used as given.
     */
    private void queueWithConflictRename(CSQueue queue, String path, String url, boolean check)
            throws WebdavException {
        String tempUrl=url;
        File localFile;

        // append an index to the remote name until it is free on the server
        while(!check) {
            if ((conflictMode == 0)) {
                break;
            }
            if (!webdavClient.exists(tempUrl)) {
                retryCount=0;
                localFile = new File(path);
                queue.enqueue(path, tempUrl,
                        1,
                        localFile.length(), new Date(localFile.lastModified()));
                return;
            }
            else {
                if (2 == conflictMode) {
                    return;
                }
                retryCount++;
                if (retryCount > 1) {
                    LOG.debug("******* Entering function after first time [{}] {}", originalPath, retryCount);
                    tempUrl=appendIndex(originalPath, retryCount);
                } else {
                    LOG.debug("******* Entering function first time [{}] {}", tempUrl, retryCount);
                    originalPath = tempUrl;
                    tempUrl = appendIndex(tempUrl, retryCount);
                }
            }
        }

        localFile = new File(path);
        queue.enqueue(path, tempUrl,
                1,
                localFile.length(), new Date(getAdjustedTime(localFile)));
    }

	/**
	 * Static pass-through that stops whichever WebdavClient operation is running; it doesn't touch
	 * the queue.
	 */
	public static void interruptSync()
	{
		WebdavClient.interruptCurrentOperation();
	}

    /**
     * Returns the last outcome recorded by any instance. It is SUCCESS until a failure is stored,
     * and again after resetStatus.
     */
    public static ErrorCode getStatus() {
		return lastStatus;
	}

	public static void resetStatus() {
		lastStatus = ErrorCode.SUCCESS;
	}

	public static void setStatus(ErrorCode status) {
		lastStatus = status;
	}

	/**
	 * Mounted or read-only storage counts as available. Any other state marks storage unavailable
	 * and interrupts the current WebDAV operation, so a running transfer stops when the storage
	 * goes away.
	 */
	public final void checkStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			sdcardAvailable = true;
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			sdcardAvailable = true;
		else {
			sdcardAvailable = false;
			WebdavClient.interruptCurrentOperation();
		}
	}
}
