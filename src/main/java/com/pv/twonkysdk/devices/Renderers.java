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

/**
 * This interface represents methods associated with renderer devices.
 */
@ServiceInterface(sessionDataType = Void.class)
public interface Renderers extends Devices {
    /**
     * Finds a Renderer's ListItem.
     * 
     * @param bookmark
     *            to supply when searching for a renderer device.
     * @return a ListItem of the renderer found by the bookmark provided, or null if the device can not be found.
     */
    public ListItem getRenderer(Enums.Bookmark bookmark);

    /**
     * Returns a ListCursor of renderers.
     * 
     * @return a ListCursor.
     * @see ListCursor
     */
    public ListCursor getRendererCursor();

    /**
     * Returns a ManagedList of Renderers.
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
     * @return a list of Renderer ListItems.
     * @throws Throwable
     *             on error
     */
    public ManagedList getRendererList(AdapterView<? extends Adapter> view, long flags, CellInfo cellInfo, ListStateInfo loading,
            ListStateInfo loaded, ListStateInfo error) throws Throwable;

    /**
     * Returns a ManagedList of Renderers.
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
     * @return a list of Renderer ListItems.
     * @throws Throwable
     *             on error
     */
    public ManagedList getRendererList(AdapterView<? extends Adapter> view, long flags, CellInfo cellInfo, ListStateInfo loading,
            ListStateInfo loaded, ListStateInfo error, ListFilter filter) throws Throwable;

    /**
     * Depending on the ProtocolInfo supplied, this method indicates if a renderer device supports the protocol in
     * question.
     * 
     * @param renderer
     *            Renderer bookmark.
     * @param protocolInfo
     *            ProtocolInfo string.
     * @return True if the device supports the protocol, False otherwise.
     * @see Enums.SupportedImageProtocols
     * @see Enums.SupportedAudioVideoProtocols
     * @see Enums.ObjectType
     */
    public boolean isPlaybackSupported(Enums.Bookmark renderer, String protocolInfo);

    /**
     * Indicates if a renderer device supports playback of the media bookmark.
     * 
     * @param renderer
     *            Renderer bookmark.
     * @param bookmark
     *            Media bookmark.
     * @return True if the device supports the protocol, False otherwise.
     * @see Enums.SupportedImageProtocols
     * @see Enums.SupportedAudioVideoProtocols
     * @see Enums.ObjectType
     */
    public boolean isPlaybackSupported(Enums.Bookmark renderer, Enums.Bookmark bookmark);

    /**
     * Indicates if a renderer device supports playback of the media item.
     * 
     * @param renderer
     *            Renderer bookmark.
     * @param mediaItem
     *            ListItem to query with.
     * @return True if the device supports the protocol, False otherwise.
     * @see Enums.SupportedImageProtocols
     * @see Enums.SupportedAudioVideoProtocols
     * @see Enums.ObjectType
     */
    public boolean isPlaybackSupported(Enums.Bookmark renderer, ListItem mediaItem);

    /**
     * Tells whether the renderer named by the bookmark is currently available, in the same way
     * Servers.isServerAvailable does for servers.
     */
    public boolean isRendererAvailable(Enums.Bookmark bookmark);
}
