/*
 * Keeps per-handler resource ids for the loading, error and empty states of a browsed list and
 * uses them when building a Twonky library list. Each state has a layout id, a tip view id and a
 * string resource id, all settable before the list is requested. Both constructors install
 * defaults for the empty and error states. getBrowseContentList turns the stored ids into state
 * descriptors and hands them, with cell and navigation data, to the SDK library.
 */
package com.philips.twonky.browse;

import android.content.Context;
import android.widget.AdapterView;

import com.philips.airstudio.R;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.library.LibraryQuery;
import com.pv.twonkysdk.library.NavigationInfo;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;

/**
 * This class inherits from BrowseHandler and is a base class for handling content
 */
public class BrowseContentHandler extends BrowseHandler {

	/**
	 * Layout and tip id start at 0, so no loading state is built unless setLoadingStateInfo
	 * supplies positive ids.
	 */
	private int loadingStateInfoLayout = 0;
	private int loadingStateInfoTipID = 0;
	private int loadingStateInfoText = R.string.loading;

	/**
	 * The error and empty states share the same default text resource.
	 */
	private int errorStateInfoLayout = 0;
	private int errorStateInfoTipID = 0;
	private int errorStateInfoText = R.string.browse_list_empty;

	private int emptyStateInfoLayout = 0;
	private int emptyStateInfoTipID = 0;
	private int emptyStateInfoText = R.string.browse_list_empty;

	public BrowseContentHandler(Context myContext) {
		super(myContext);
		// Runs after super so that every new handler starts with the empty and error defaults
		// below.
		setupDefaultStateInfos();
	}

	public BrowseContentHandler(Context myContext, ListItem menuItem, int titleID) {
		super(myContext, menuItem, titleID);
		setupDefaultStateInfos();
	}

	/**
	 * Empty and error states both reuse the loading layout and its loading view, while the loading
	 * state stays unset, so by default two of the three state descriptors are built.
	 */
	public void setupDefaultStateInfos() {
		setEmptyStateInfo(R.layout.state_loading, R.id.loading);
		setErrorStateInfo(R.layout.state_loading, R.id.loading);
	}

	/**
	 * Passing 0 or a negative value for either argument turns this state off in
	 * getBrowseContentList.
	 */
	public void setLoadingStateInfo(int layout, int tipID) {
		loadingStateInfoLayout = layout;
		loadingStateInfoTipID = tipID;
	}

	public void setErrorStateInfo(int layout, int tipID) {
		errorStateInfoLayout = layout;
		errorStateInfoTipID = tipID;
	}

	public void setEmptyStateInfo(int layout, int tipID) {
		emptyStateInfoLayout = layout;
		emptyStateInfoTipID = tipID;
	}

	public int getLoadingStateInfoLayout() {
		return loadingStateInfoLayout;
	}

	public int getLoadingStateInfoTipID() {
		return loadingStateInfoTipID;
	}

	public int getLoadingStateInfoText() {
		return loadingStateInfoText;
	}

	public int getErrorStateInfoLayout() {
		return errorStateInfoLayout;
	}

	public int getErrorStateInfoTipID() {
		return errorStateInfoTipID;
	}

	public int getErrorStateInfoText() {
		return errorStateInfoText;
	}

	public int getEmptyStateInfoLayout() {
		return emptyStateInfoLayout;
	}

	public int getEmptyStateInfoTipID() {
		return emptyStateInfoTipID;
	}

	public int getEmptyStateInfoText() {
		return emptyStateInfoText;
	}

	/**
	 * Only the resource id is stored; it is resolved to a string each time getBrowseContentList
	 * runs.
	 */
	public void setLoadingStateInfoText(int loadingStateInfoText) {
		this.loadingStateInfoText = loadingStateInfoText;
	}

	public void setErrorStateInfoText(int errorStateInfoText) {
		this.errorStateInfoText = errorStateInfoText;
	}

	public void setEmptyStateInfoText(int emptyStateInfoText) {
		this.emptyStateInfoText = emptyStateInfoText;
	}

	/**
	 * Builds a new list on every call from the current state fields, so setters must run before
	 * this call to take effect.
	 */
	@Override
	protected LibraryList getBrowseContentList(AdapterView<?> viewAdapterPullToRefresher, Enums.Bookmark bookmark,
	        Enums.WellKnownBookmark wellKnownBookmark, String title, int titleID, Enums.MetadataKey[] columns,
	        int cellLayout, int imageCellLayout, int[] visibleMetadataFieldId) throws Throwable {

		LibraryQuery query = null;
		NavigationInfo mNavInfo;
		LibraryList mLibList = null;
		CellInfo cellInfo;

		cellInfo = new CellInfo(cellLayout, imageCellLayout, columns, visibleMetadataFieldId);
		ListStateInfo loadingStateInfo = null;
		ListStateInfo errorStateInfo = null;
		ListStateInfo emptyStateInfo = null;

		// A state info is only created when both its layout and tip view are set
		if (loadingStateInfoLayout > 0 && loadingStateInfoTipID > 0) {
			loadingStateInfo = new ListStateInfo(loadingStateInfoLayout, loadingStateInfoTipID,
			        getStringByResID(loadingStateInfoText));
		}

		if (errorStateInfoLayout > 0 && errorStateInfoTipID > 0) {
			errorStateInfo = new ListStateInfo(errorStateInfoLayout, errorStateInfoTipID,
			        getStringByResID(errorStateInfoText));
		}

		if (emptyStateInfoLayout > 0 && emptyStateInfoTipID > 0) {
			emptyStateInfo = new ListStateInfo(emptyStateInfoLayout, emptyStateInfoTipID,
			        getStringByResID(emptyStateInfoText));
		}

		// A well-known bookmark takes priority; only when it is null does the title resource id
		// identify the navigation target.
		if (wellKnownBookmark != null) {
			mNavInfo = new NavigationInfo(title, bookmark, wellKnownBookmark, query);
		} else {
			mNavInfo = new NavigationInfo(title, bookmark, titleID, query);
		}

		// State descriptors left null are passed as null, meaning that state has no custom view.
		mLibList = TwonkySDK.library.getLibraryList(viewAdapterPullToRefresher, mNavInfo, cellInfo, loadingStateInfo,
		        errorStateInfo, emptyStateInfo);
		return mLibList;
	}

}
