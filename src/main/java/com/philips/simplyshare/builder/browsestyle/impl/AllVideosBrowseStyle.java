/*
 * Fills the view as a video list: each row uses the movie item layout with name, time, thumbnail
 * and add-button ids, and the listing goes by well-known bookmark when the flag is set, otherwise
 * by plain browse.
 */
package com.philips.simplyshare.builder.browsestyle.impl;

import android.util.Log;
import android.widget.AdapterView;

import com.philips.airstudio.R;
import com.philips.simplyshare.builder.browsestyle.BrowseStyleBuilder;
import com.philips.simplyshare.view.Browse;
import com.philips.twonky.browse.BrowseContentHandler;
import com.philips.twonky.pojo.DataListItem;

public class AllVideosBrowseStyle extends BrowseStyleBuilder {
	
	@Override
	public void fillBrowseContent(Browse browseView, BrowseContentHandler handler, AdapterView<?> view, DataListItem item, boolean hasWellKnowBookMark) {
		Log.i("style", "All Videos item~~");
		// Resets the handler's last clicked directory before the new listing starts.
		handler.resetLastClickedDirectory();
		if (hasWellKnowBookMark) {
			// Both branches pass identical layout and id arguments; only the handler method
			// differs.
			handler.browseContentListByWellKnownBookmark(view, item, R.layout.browse_content_listview_movie_item, R.layout.cell_loading, R.id.BrowseContent_ListView_Movie_Item_MovieName, R.id.BrowseContent_ListView_Movie_Item_MovieTime, R.id.BrowseContent_ListView_Movie_Item_Thumbnail, R.id.BrowseContent_ListView_Movie_Item_AddButton);	
		}else {
			handler.browseContentList(view, item, R.layout.browse_content_listview_movie_item, R.layout.cell_loading, R.id.BrowseContent_ListView_Movie_Item_MovieName, R.id.BrowseContent_ListView_Movie_Item_MovieTime, R.id.BrowseContent_ListView_Movie_Item_Thumbnail, R.id.BrowseContent_ListView_Movie_Item_AddButton);	
		}
		
	}
}
