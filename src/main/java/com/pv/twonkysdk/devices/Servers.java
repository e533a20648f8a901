package com.pv.twonkysdk.devices;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;

import java.util.Collection;

/**
 * This interface represents methods associated with server devices.
 */
@ServiceInterface(sessionDataType = Void.class)
public interface Servers extends Devices {

    /**
     * Returns the local server.
     * 
     * @return ListItem of the local server.
     */
    public ListItem getLocalServer();

    /**
     * Finds a Server's ListItem.
     * 
     * @param serverBookmark
     *            to supply when searching for a server device.
     * @return a ListItem of the server, or null if the server can not be
     *         found.
     */
    public ListItem getServer(Enums.Bookmark serverBookmark);

    /**
     * Returns a ListCursor of servers.
     * 
     * @return a ListCursor.
     * @see ListCursor
     */
    public ListCursor getServerCursor();

    /**
     * Returns a ManagedList of Servers.
     * 
     * @param view
     *            to bind the list to.
     * @param cellInfo
     *            defining how each row is populated.
     * @param loading
     *            state info while loading.
     * @param loaded
     *            state info once loaded.
     * @param error
     *            state info on error.
     * @return a list of Server ListItems.
     * @throws Throwable
     *             on error
     */
    public ManagedList getServerList(AdapterView<? extends Adapter> view, long flags, CellInfo cellInfo, ListStateInfo loading,
            ListStateInfo loaded, ListStateInfo error) throws Throwable;

    /**
     * Returns a ManagedList of Servers.
     * 
     * @param view
     *            to bind the list to.
     * @param cellInfo
     *            defining how each row is populated.
     * @param loading
     *            state info while loading.
     * @param loaded
     *            state info once loaded.
     * @param error
     *            state info on error.
     * @param filter
     *            that supplies the information needed to filter the list results.
     * @return a list of Server ListItems.
     * @throws Throwable
     *             on error
     */
    public ManagedList getServerList(AdapterView<? extends Adapter> view, long flags, CellInfo cellInfo, ListStateInfo loading,
            ListStateInfo loaded, ListStateInfo error, ListFilter filter) throws Throwable;

    /**
     * Finds the media folder for the given media bookmark and fraction.
     * 
     * @param mediaBookmark
     *            Bookmark to start from.
     * @param fraction
     *            of the media.
     * @return the bookmark of the media folder.
     */
    public Enums.Bookmark findMediaFolder(Enums.Bookmark mediaBookmark, int fraction);

    /**
     * Returns a List of supported sort keys for the media bookmark.
     * 
     * @param mediaBookmark
     *            Bookmark to query for keys
     * @return the list of supported sort keys.
     */
    public Collection<Enums.Metadata> getSortKeys(Enums.Bookmark mediaBookmark);

    /**
     * Returns a List of supported search keys for the media bookmark.
     * 
     * @param mediaBookmark
     *            Bookmark to query for keys
     * @return the list of supported search keys.
     */
    public Collection<Enums.Metadata> getSearchKeys(Enums.Bookmark mediaBookmark);

    /**
     * Indicates if the server supports uploads.
     * 
     * @param server Bookmark of the server to query.
     * @param queueType to query for.
     * @return True if the server supports uploads, false otherwise.
     */
    public boolean isUploadSupported(Enums.Bookmark server, Enums.QueueType queueType);
    
    /**
     * Indicates if the server supports well known bookmarks.
     * 
     * @param server Bookmark of the server to query.
     * @return True if well known bookmarks are supported, false otherwise.
     */
    public boolean supportsWellKnownBookmarks(Enums.Bookmark server);
    
    /**
     * Indicates if the server is available on the network.
     * 
     * @param server Bookmark of the server.
     * @return True if the server is available on the network, false otherwise.
     */
    public boolean isServerAvailable(Enums.Bookmark server);
}
