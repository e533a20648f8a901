/*
 * Fills the view as a photo grid, loading the item's contents through the handler either by
 * well-known bookmark or by plain listing.
 */
package com.philips.simplyshare.builder.browsestyle.impl;

import android.util.Log;
import android.widget.AdapterView;

import com.philips.airstudio.R;
import com.philips.simplyshare.builder.browsestyle.BrowseStyleBuilder;
import com.philips.simplyshare.view.Browse;
import com.philips.twonky.browse.BrowseContentHandler;
import com.philips.twonky.pojo.DataListItem;

public class AllPhotosBrowseStyle extends BrowseStyleBuilder {

	@Override
	public void fillBrowseContent(Browse browseView, BrowseContentHandler handler, AdapterView<?> view, DataListItem item, boolean hasWellKnowBookMark) {
		Log.i("style", "All_Photos~~");
		// Cleared before each new listing, as every browse style here does.
		handler.resetLastClickedDirectory();
		if (hasWellKnowBookMark) {
			// The two -1 values fill the slots where the video style passes its name and time text
			// ids, so grid cells carry only an image and an add button.
			handler.browseContentListByWellKnownBookmark(view, item, R.layout.browse_content_photo_gridview_item, R.layout.cell_loading, -1, -1, R.id.BrowseContent_Photo_ImageView, R.id.BrowseContent_ListView_Photo_Item_AddButton);
		}else {
			handler.browseContentList(view, item, R.layout.browse_content_photo_gridview_item, R.layout.cell_loading, -1, -1, R.id.BrowseContent_Photo_ImageView, R.id.BrowseContent_ListView_Photo_Item_AddButton);
		}
	}
}
