package com.philips.simplyshare.controller;

import android.view.View;

import com.philips.twonky.browse.BrowseHandler;
import com.pv.twonkysdk.list.ListItem;

/**
 * Adjusts a row view for a browsed item, either its add button or its directory highlight.
 */
public interface IManagedViewController {
	/**
	 * @param handler
	 * @param item
	 * @param view	managedview
	 */
	public void controlManagedView(BrowseHandler handler, ListItem item, View view);
}
