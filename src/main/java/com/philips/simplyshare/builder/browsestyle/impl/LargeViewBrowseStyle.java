/*
 * Fills the view as a photo gallery, then refreshes its selection once content shows. A background
 * thread polls every 100 ms, for at most 10 seconds, until the adapter has items, a first child
 * exists, the content list is ready and the view is a LargeViewGalleryLayout, then posts to hand
 * with a 2 second delay. hand calls setSelection with the current selected position, using the
 * fields that fillBrowseContent stores before starting the thread.
 */
package com.philips.simplyshare.builder.browsestyle.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.AdapterView;

import com.philips.airstudio.R;
import com.philips.simplyshare.builder.browsestyle.BrowseStyleBuilder;
import com.philips.simplyshare.view.Browse;
import com.philips.simplyshare.view.LargeViewGalleryLayout;
import com.philips.twonky.browse.BrowseContentHandler;
import com.philips.twonky.pojo.DataListItem;

public class LargeViewBrowseStyle extends BrowseStyleBuilder {
	private long startThreadTime;
	
	private AdapterView<?> view;
	private BrowseContentHandler handler;
	private Browse browseView;
	/**
	 * Binds to the Looper of the thread that creates this instance, so setSelection runs there and
	 * not on the polling thread.
	 */
	Handler hand = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			((LargeViewGalleryLayout) view).setSelection(view.getSelectedItemPosition(), browseView);
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void fillBrowseContent(final Browse browseView, final BrowseContentHandler handler, final AdapterView<?> view, DataListItem item, boolean hasWellKnowBookMark) {
		Log.i("style", "Large View item~~");
		this.browseView = browseView;
		this.view = view;
		this.handler = handler;
		handler.resetLastClickedDirectory();
		if (hasWellKnowBookMark) {
			// The gallery image id fills both the image slot and the add-button slot.
			handler.browseContentListByWellKnownBookmark(view, item, R.layout.browse_content_photo_gallery_item, R.layout.cell_loading, -1, -1, R.id.BrowseContent_Photo_ImageView, R.id.BrowseContent_Photo_ImageView);
		}else {
			handler.browseContentList(view, item, R.layout.browse_content_photo_gallery_item, R.layout.cell_loading, -1, -1, R.id.BrowseContent_Photo_ImageView, R.id.BrowseContent_Photo_ImageView);
		}
		new Thread("Large view style"){
			@Override
			public void run() {
				startThreadTime = System.currentTimeMillis();
				while (!Thread.interrupted()) {
					Log.i("style", "run~~");
					if (view.getAdapter()!=null && view.getAdapter().getCount() > 0 && view.getChildAt(0)!=null && handler.getContentList().isReady() && view instanceof LargeViewGalleryLayout) {
						hand.sendEmptyMessageDelayed(0, 2000);
						return;
					} else if ( System.currentTimeMillis() - startThreadTime >= 10*1000) {
						return;
					}else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

}
