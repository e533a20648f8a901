/*
 * Picks the browse layout for a request: the Order value selects one of five BrowseStyleBuilder
 * subclasses, a fresh instance is created on each call, and its fillBrowseContent receives all
 * arguments unchanged. Order values with no branch here, Types and Categorys, leave the view
 * untouched.
 */
package com.philips.simplyshare.builder;

import android.util.Log;
import android.widget.AdapterView;

import com.philips.simplyshare.builder.browsestyle.impl.AllPhotosBrowseStyle;
import com.philips.simplyshare.builder.browsestyle.impl.AllVideosBrowseStyle;
import com.philips.simplyshare.builder.browsestyle.impl.DetailBrowseStyle;
import com.philips.simplyshare.builder.browsestyle.impl.LargeViewBrowseStyle;
import com.philips.simplyshare.builder.browsestyle.impl.ListViewBrowseStyle;
import com.philips.simplyshare.view.Browse;
import com.philips.twonky.browse.BrowseContentHandler;
import com.philips.twonky.pojo.DataListItem;

public class BrowseStyleManager {
	
	public static void buildStyle(Browse browseView,Order order,BrowseContentHandler handler,AdapterView<?> view, DataListItem item, boolean hasWellKnowBookMark) {
		// These checks only log, and execution continues to the dispatch below.
		if (order==null) 
			Log.i("style", "order==null");
		if (view==null) 
			Log.i("style", "AdapterView==null");
		if (handler==null) 
			Log.i("style", "handler==null");
		if (order.equals(Order.AllPhotos)) {
			// A new builder per call keeps per-instance state, such as the large view's stored
			// fields, from being shared between requests.
			new AllPhotosBrowseStyle().fillBrowseContent(browseView,handler, view, item, hasWellKnowBookMark);
		} else if (order.equals(Order.ListView)) {
			new ListViewBrowseStyle().fillBrowseContent(browseView,handler, view, item, hasWellKnowBookMark);
		}else if (order.equals(Order.Detail)) {
			new DetailBrowseStyle().fillBrowseContent(browseView,handler, view, item, hasWellKnowBookMark);
		}else if (order.equals(Order.LargeView)) {
			new LargeViewBrowseStyle().fillBrowseContent(browseView,handler, view, item, hasWellKnowBookMark);
		} else if (order.equals(Order.Videos)) {
			new AllVideosBrowseStyle().fillBrowseContent(browseView,handler, view, item, hasWellKnowBookMark);
		}
	}

}
