package com.pv.twonkysdk.browse;

import com.pv.task.Task;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

/**
 * This interface can be used to recursively dereference a bookmark until an actual object is found.
 * 
 */
public interface BookmarkResolver extends Task {
    /**
     * Returns the ListItem that was resolved successfully, or null if the bookmarks could not be resolved.
     * 
     * @return the ListItem that was resolved successfully, or null if the bookmarks could not be resolved.
     */
    public ListItem getListItem();

    /**
     * Returns the last resolved bookmark. Note: If the resolver was unable to resolve the bookmark then this bookmark
     * will be the one that produced an error.
     * 
     * @return the last resolved bookmark.
     */
    public Enums.Bookmark getBookmark();
}
