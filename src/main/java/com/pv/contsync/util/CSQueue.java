/*
 * Holds a serializable queue of sync elements and decides which elements may join it. setFilters
 * sorts prefixed filter strings into a file-type list and a file-size list, replacing any earlier
 * filters. enqueue then admits an element only if its URL ends with one of the type extensions and
 * its size passes every size bound, and it skips an element the queue already contains. Until
 * setFilters is called, both lists are null and every element passes. findElement scans the queue
 * for the first element with a given URL.
 */
package com.pv.contsync.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class CSQueue implements Serializable {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;
    /** Local synchronization queue. */
    private LinkedList<SyncElement> mQueue = new LinkedList<SyncElement>();
    /** List of file types filter. */
    private ArrayList<String> mFileTypeFilterList;
    /** List of file size filter. */
    private ArrayList<String> mFileSizeFilterList;

    public CSQueue() {

    }

    /**
     * Returns the queue's own list, so changes a caller makes to it change this queue.
     */
    public final LinkedList<SyncElement> getQueue() {
        return mQueue;
    }

    /**
     * Add an element to the synchronization queue. Discard elements according to the filter
     * settings.
     * 
     * @param localPath
     *            - Source path
     * @param url
     *            - Destination path
     * @param syncType
     *            - Synchronization type
     * @param fileSize
     *            - Size in bytes
     * @param lastModified
     *            - Modified date
     */
    public final void enqueue(final String localPath, final String url,
            final int syncType, final Long fileSize, final Date lastModified) {
        boolean ok = true;

        // file type filter: _ftype:<extension>
        if (ok && mFileTypeFilterList != null) {
            // A match on any one extension admits the URL. With an empty list the loop never runs
            // and ok stays true; for example, "_ftype:.txt" admits a URL ending in ".txt".
            for (String ftypeFilter : mFileTypeFilterList) {
                String[] typeParams = ftypeFilter.split(":");
                ok = url.endsWith(typeParams[1]);
                if (ok == true)
                    break;
            }
        }

        // file size filter: _fsize:<bytes>:<_ge|_le>
        if (ok && mFileSizeFilterList != null) {
            final long bytes = fileSize;
            ok = true;
            // Size bounds are combined with AND, so one failing bound leaves ok false; for
            // example, "_fsize:100:_ge" rejects a 50-byte file because 50 < 100.
            for (String fsizeFilter : mFileSizeFilterList) {
                String[] sizeParams = fsizeFilter.split(":");
                final String size = sizeParams[1];
                final String condition = sizeParams[2];
                if (condition != null) {
                    final int fsize = Integer.parseInt(size);
                    if (condition.equals("_ge")) {
                        ok = (bytes < fsize) ? false : ok;
                    }
                    if (condition.equals("_le")) {
                        ok = (bytes > fsize) ? false : ok;
                    }
                }
            }
        }

        if (true == ok) {
            SyncElement element = new SyncElement(localPath, url, syncType,
                    lastModified);
            element.setFileSize(fileSize);

            // contains compares with SyncElement's equals, so an element equal to one already
            // queued is not added a second time.
            if (!mQueue.contains(element)) {
                mQueue.add(element);
            }
        }

    }

    public final void setFilters(ArrayList<String> filters) {
        Iterator<String> it = filters.iterator();

        if (mFileTypeFilterList == null) {
            mFileTypeFilterList = new ArrayList<String>();
        }
        if (mFileSizeFilterList == null) {
            mFileSizeFilterList = new ArrayList<String>();
        }

        // Clearing makes each call replace the earlier filters rather than add to them. Strings
        // with neither prefix are dropped.
        mFileTypeFilterList.clear();
        mFileSizeFilterList.clear();

        while (it.hasNext()) {
            String elem = it.next();
            if (elem.startsWith("_ftype"))
                mFileTypeFilterList.add(elem);
            else if (elem.startsWith("_fsize"))
                mFileSizeFilterList.add(elem);
        }

    }

    /**
     * Find an element in the sync queue.
     * 
     * @param url
     *            - The URL to find.
     * @return The element or null, if not found.
     */
    public final SyncElement findElement(String url) {
        // The scan follows queue order, so the first element whose URL is equal is returned.
        for (SyncElement e : mQueue) {
            if (e.getUrl().equals(url)) {
                return e;
            }
        }

        return null;
    }
}
