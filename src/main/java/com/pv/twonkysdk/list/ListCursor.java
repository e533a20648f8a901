package com.pv.twonkysdk.list;

import android.database.Cursor;

import com.pv.twonkysdk.Enums;

import java.util.Set;

/**
 * A Cursor over library items whose data arrives asynchronously; observers learn when it becomes
 * ready or fails.
 */
public interface ListCursor extends Cursor {
	
	public abstract static interface CursorObserver {
		/** This method will be called if the cursor is ready to use, that means, the internal data is present. */
		public abstract void onReady(ListCursor cursor);
		/** This method will be called if a problem occurs in the cursor. */
		public abstract void onError(ListCursor cursor, Throwable cause);

	}
	
	public abstract Set<CursorObserver> getObservers();
	
	public abstract ListItem getItemData();

	/**
	 * Reading item data before this returns true may find no data present.
	 */
	public abstract boolean isReady();

	/**
	 * Searches for a data item that has the specified metadata with the specified value.
	 */
	public int indexOf(Enums.MetadataKey property, String data, int startIndex);

}
