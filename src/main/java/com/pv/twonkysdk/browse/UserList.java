package com.pv.twonkysdk.browse;

import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;

/**
 * This interface allows clients to use methods as seen included in adapters.
 */
public interface UserList extends ManagedList {
    /**
     * Adds an item to the list.
     * 
     * @param item
     *            to append to the list.
     */
    public int addItem(ListItem item);

    /**
     * Clears the list.
     */
    public void clear();
}
