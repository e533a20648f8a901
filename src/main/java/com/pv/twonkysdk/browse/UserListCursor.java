package com.pv.twonkysdk.browse;

import android.database.CursorIndexOutOfBoundsException;

import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;

/**
 * This interface allows clients to use methods as seen included in sqlite's Cursor.
 */
public interface UserListCursor extends ListCursor {
    /**
     * Adds an item to the list.
     * 
     * @param item
     *            to append to the list.
     */
    public void addItem(ListItem item);

    /**
     * Clears the list.
     */
    public void clear();

    /**
     * Deletes the item at the current list position.
     */
    public void deleteItem() throws CursorIndexOutOfBoundsException;
}
