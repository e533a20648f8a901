/*
 * Feeds top-level browse entries into BrowseListItem rows and highlights the row whose position
 * equals selectItem. setListItems stores the list and sends a refresh, and getCount reports zero
 * for a null list. For the local server, rows titled exactly "Music", "Photos" or "Videos" get the
 * current share count appended and a Recent.TYPE tag on the row view.
 */
package com.philips.simplyshare.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.philips.simplyshare.item.BrowseListItem;
import com.philips.simplyshare.pojo.Recent;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListItem;

import java.util.List;

public class FirstFloorAdapter extends BaseAdapter {
	private List<ListItem> datas;
	private boolean isLocal;
	private Context context;
	/**
	 * -1 highlights no row, since positions start at 0.
	 */
	private int selectItem = -1;
	private static final String TAG = "FirstFloorAdapter";

	public FirstFloorAdapter(Context context, boolean isLocal) {
		this.isLocal = isLocal;
		this.context = context;
	}

	/**
	 * Sends no refresh, so rows already on screen keep their old highlight until the next
	 * notifyDataSetChanged.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	public int getSelectItem() {
		return this.selectItem;
	}

	/**
	 * A null list is stored and a refresh is sent, so the view shows no rows.
	 */
	public void setListItems(List<ListItem> datas) {
		this.datas = datas;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return (null != datas) ? datas.size() : 0;
	}

	public Object getItem(int item) {
		return null;
	}

	public long getItemId(int id) {

		return 0;
	}

	public View getView(int position, View convertView, ViewGroup p) {

		BrowseListItem listItemView = null;
		if (null == convertView) {
			listItemView = new BrowseListItem(context);
		} else {
			// A reused view is cast to BrowseListItem, so the list must only hand back rows this
			// adapter built.
			listItemView = (BrowseListItem) convertView;
			Log.i(TAG, "convertView!=null");
		}

		// datas is not null here, because a null list makes getCount return 0.
		listItemView.setListItem(datas.get(position));
		listItemView.isSelelct((position == selectItem));

		ListItem item = datas.get(position);
		// A null item leaves the title unset, so a reused row keeps the text it had before.
		if (item != null) {
			String title = item.getProperty(Enums.Metadata.TITLE);

			if (isLocal) {
				// Matching is exact and case-sensitive. For example, "Music" with 12 shared files
				// becomes "Music   (12)", with three spaces, while the other two titles get one.
				if (title != null && title.equals("Music")) {
					title = title + "   (" + TwonkySDK.localServer.getMusicShareCount() + ")";
					// The tag is set only for these three titles; for any other title a reused row
					// keeps its earlier tag.
					listItemView.setTag(Recent.TYPE.MUSIC);
				} else if (title != null && title.equals("Photos")) {
					title = title + " (" + TwonkySDK.localServer.getPhotoShareCount() + ")";
					listItemView.setTag(Recent.TYPE.PHOTOS);
				} else if (title != null && title.equals("Videos")) {
					title = title + " (" + TwonkySDK.localServer.getVideoShareCount() + ")";
					listItemView.setTag(Recent.TYPE.VIDEOS);
				}
			}

			if (title != null) {
				listItemView.setText(title);
			}
		}

		return listItemView;

	}

}
