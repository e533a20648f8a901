package com.philips.twonky.listenter;

import android.view.View;

/**
 * A simpler alternative to {@link android.widget.AdapterView.OnItemLongClickListener}
 * that passes only the clicked view and its position.
 */
public interface ShorterLongClickListener
{
    /**
     * Simplified call to tell that the user long clicked a list item.
     * @param view the view which was clicked
     * @param innerPosition the position of the item clicked, relative to the linear list adapter
     * @return true if context menu is created, false for no-context
     */
    boolean onItemLongClick(View view, int innerPosition);
}
