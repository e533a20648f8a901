package com.pv.twonkysdk.library;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListStateInfo;

/**
 * This class provides functions to get access to lists and cursors to display data
 * from the media server library.
 */
@ServiceInterface(sessionDataType=Void.class)
public interface Library {

	/**
	 * Returns the library list for the provided navigation info.
	 *
	 * @param listView The list view in which the content will be displayed.
	 * @param navigationInfo The navigation info defining the list content.
	 * @param cellInfo The data needed to display the list's cells.
	 * @param primaryStateInfo The primary list state info.
	 * @param secondaryStateInfo The secondary list state info.
	 * @param previewStateInfo The preview list state info.
	 * @return The library list.
	 */
	public abstract LibraryList getLibraryList(AdapterView<? extends Adapter> listView,
			NavigationInfo navigationInfo, CellInfo cellInfo, ListStateInfo primaryStateInfo,
			ListStateInfo secondaryStateInfo, ListStateInfo previewStateInfo) throws Throwable;

	/**
	 * Creates a {@link ListCursor} for the provided navigation info.
	 * 
	 * @param navigationInfo
	 *		  The Navigation Info defining the cursor content
	 * @return The list cursor
	 */
	public abstract ListCursor getLibraryCursor(NavigationInfo navigationInfo)
			throws Throwable;

	/**
	 * Creates a library query for the specified media item metadata.
	 * @param property The metadata property for which the query will search.
	 * @param operator The comparison operator.
	 * @param value The value which the specified property has to match.
	 * @return The library query.
	 */
	public abstract LibraryQuery getQuery(Enums.MetadataKey property, LibraryQuery.Operator operator, String value);
	
}
