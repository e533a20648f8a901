/*
 * Supplies a list with one disabled row that shows a state view built from a ListStateInfo layout,
 * optionally with a message. Every getView inflates a fresh view tree and copies the current
 * message text into it. When the state is full size, the layout is wrapped in a ListFiller.
 */
package com.pv.twonkysdk.list.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pv.twonkysdk.list.ListStateInfo;

public final class ListStateAdapter extends BaseAdapter {

	private Context context;
	private ListStateInfo stateInfo;
	private View rootView;
	private TextView messageView;

	public ListStateAdapter(Context context, ListStateInfo stateInfo) {
		if (context == null) {
			throw new NullPointerException("Context can't be null.");
		}
		if (stateInfo == null) {
			throw new NullPointerException("List state info can't be null.");
		}
		this.context = context;
		this.stateInfo = stateInfo;

		// Inflating here gives setMessage a TextView to write into before the first getView.
		inflateLayout();
	}

	public final int getCount() {
		return 1;
	}

	public final Object getItem(int pos) {
		return null;
	}

	public final long getItemId(int pos) {
		return 0;
	}

	public final View getView(int pos, View convertView, ViewGroup parent) {
		// The text is read before inflating, because inflateLayout replaces messageView and the
		// message would otherwise be lost.
		CharSequence message = messageView != null ? messageView.getText() : null;
		inflateLayout();
		if (message != null && messageView != null) {
			messageView.setText(message);
		}
		return rootView;
	}

	public final void setMessage(String message) {
		if (messageView != null) {
			messageView.setText(message);
		}
	}

	/**
	 * The single row is never enabled, so it cannot be selected or clicked.
	 */
	public final boolean isEnabled(int pos) {
		return false;
	}

	public final boolean areAllItemsEnabled() {
		return false;
	}

	private void inflateLayout() {
		// create views
		View root = View.inflate(context, stateInfo.getLayout(), null);
		if (root == null) {
			throw new IllegalArgumentException("Layout ID is invalid.");
		}
		// The message view is looked up only for a positive ID; otherwise messageView stays unset
		// and setMessage does nothing.
		if (stateInfo.getMessageView() > 0) {
			View msgView = root.findViewById(stateInfo.getMessageView());
			if (msgView == null || !(msgView instanceof TextView)) {
				throw new IllegalArgumentException("Message view ID is invalid.");
			}
			messageView = (TextView) msgView;
		}
		if (stateInfo.isFullSize()) {
			ListFiller pad = new ListFiller(context);
			pad.addView(root);
			rootView = pad;
		} else {
			rootView = root;
		}
	}

}
