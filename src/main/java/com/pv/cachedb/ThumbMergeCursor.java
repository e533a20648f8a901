/*
 * MergeCursor over the given cursors; ThumbnailCache returns its full-table query wrapped in it.
 */
package com.pv.cachedb;

import android.database.Cursor;
import android.database.MergeCursor;

public final class ThumbMergeCursor extends MergeCursor {

	public ThumbMergeCursor(Cursor[] cursors) {
		super(cursors);
	}

}
