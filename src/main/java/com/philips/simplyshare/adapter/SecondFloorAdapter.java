/*
 * Shows second-level browse rows from one of two sources, chosen by isLocal at construction:
 * DataListPoJo objects when local, ListItem objects otherwise. getCount and getView read only the
 * list that matches the flag, so setting the other list changes nothing on screen. The row at
 * selectItem is highlighted and every other row is cleared.
 */
package com.philips.simplyshare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.philips.simplyshare.item.BrowseListItem;
import com.philips.simplyshare.pojo.DataListPoJo;
import com.pv.twonkysdk.list.ListItem;

import java.util.ArrayList;
import java.util.List;

public class SecondFloorAdapter extends BaseAdapter {
	private List<ListItem> listItemDatas;
	private ArrayList<DataListPoJo> pojoDatas;
	/**
	 * Fixed at construction, since there is no setter, so one adapter always reads the same
	 * source.
	 */
	private boolean isLocal;
	private Context context;
	private int selectItem = -1;
	private static final String TAG = "SecondFloorAdapter";

	public SecondFloorAdapter(Context context, boolean isLocal) {
		this.context = context;
		this.isLocal = isLocal;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	public int getSelectItem() {
		return this.selectItem;
	}

	/**
	 * Used only when not local; a null list is stored and a refresh is sent, so the view shows no rows.
	 */
	public void setListItemDatas(List<ListItem> items) {
		this.listItemDatas = items;
		this.notifyDataSetChanged();
	}

	/**
	 * Read only when isLocal is true; a null list gives zero rows.
	 */
	public void setPojoDatas(ArrayList<DataListPoJo> items) {
		this.pojoDatas = items;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		if (isLocal) {
			return (null != pojoDatas) ? pojoDatas.size() : 0;
		} else {
			return (null != listItemDatas) ? listItemDatas.size() : 0;
		}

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
			listItemView = (BrowseListItem) convertView;
		}
		if (isLocal) {
			// Each branch relies on getCount having read the same list, which keeps position in
			// range.
			listItemView.setDataListPoJo(pojoDatas.get(position));
		} else {
			listItemView.setListItem(listItemDatas.get(position));
		}
		// Passing false for every other row clears a highlight left on a reused view.
		listItemView.isSelelct((position == selectItem));
		return listItemView;
	}
}
