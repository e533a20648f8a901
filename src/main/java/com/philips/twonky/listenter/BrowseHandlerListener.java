package com.philips.twonky.listenter;

import com.philips.twonky.browse.BrowseHandler;
import com.philips.twonky.pojo.DataListItem;

/**
 * Callback contract for BrowseHandler events; the item arguments are DataListItem wrappers rather
 * than raw SDK list items.
 */
public interface BrowseHandlerListener
{
    /**
     * The BrowseHandler found a media item. This is informational only and no action performed when handled.
     */
    public void foundMediaItem();

    /**
     * The user selected a track or album. Do what is appropriate to indicate a valid selection, and if needed, update the stored current media item.
     * @param browseHandler the BrowseHandler raising this method
     * @param dataListItem the DataListItem identifying the currently selected track or album
     */
    public void onMediaItemClicked(BrowseHandler browseHandler, DataListItem dataListItem);

    /**
     * The user navigated to a new item. In general, just a notification is fine.
     * In specific cases this may be the place for further action, such as when entering an album, if a menu option should appear for playing the album.
     * @param browseHandler the BrowseHandler reporting the navigation
     * @param dataListItem the DataListItem identifying the navigated position.
     */
    public void onDirectoryClicked(BrowseHandler browseHandler, DataListItem dataListItem);
}
