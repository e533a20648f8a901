/*
 * Base type for the browse layouts; each subclass fills an AdapterView by calling the given
 * BrowseContentHandler with its own item layout and view ids.
 */
package com.philips.simplyshare.builder.browsestyle;

import android.widget.AdapterView;

import com.philips.simplyshare.view.Browse;
import com.philips.twonky.browse.BrowseContentHandler;
import com.philips.twonky.pojo.DataListItem;

public abstract class BrowseStyleBuilder {

	public abstract void fillBrowseContent(Browse browseView, BrowseContentHandler handler,AdapterView<?> view, DataListItem item, boolean hasWellKnowBookMark);
}
