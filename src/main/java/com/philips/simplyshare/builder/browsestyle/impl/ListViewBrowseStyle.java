/*
 * Fills the view as a text list with album art and an add button per row, using the same layout
 * and ids as the detail style but following hasWellKnowBookMark to choose well-known-bookmark
 * browsing or plain listing.
 */
package com.philips.simplyshare.builder.browsestyle.impl;

import android.util.Log;
import android.widget.AdapterView;

import com.philips.airstudio.R;
import com.philips.simplyshare.builder.browsestyle.BrowseStyleBuilder;
import com.philips.simplyshare.view.Browse;
import com.philips.twonky.browse.BrowseContentHandler;
import com.philips.twonky.pojo.DataListItem;

public class ListViewBrowseStyle extends BrowseStyleBuilder {

	@Override
	public void fillBrowseContent(Browse browseView, BrowseContentHandler handler, AdapterView<?> view, DataListItem item, boolean hasWellKnowBookMark) {
		Log.i("style", "ListView item~~");
		handler.resetLastClickedDirectory();
		if (hasWellKnowBookMark) {
			// -1 fills the second-text slot that the video style uses for its time id.
			handler.browseContentListByWellKnownBookmark(view, item, R.layout.browse_content_listview_item, R.layout.cell_loading, R.id.BrowseContent_ListView_Item_TextView, -1, R.id.BrowseContent_ListView_Item_AlbumArt, R.id.BrowseContent_ListView_Item_AddButton);
		}else {
			handler.browseContentList(view, item, R.layout.browse_content_listview_item, R.layout.cell_loading, R.id.BrowseContent_ListView_Item_TextView, -1, R.id.BrowseContent_ListView_Item_AlbumArt, R.id.BrowseContent_ListView_Item_AddButton);
		}
	}
}
