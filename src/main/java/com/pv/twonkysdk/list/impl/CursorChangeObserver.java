/*
 * Turns each content-change notification on the wrapped cache cursor into a requery of that
 * cursor, on the handler's thread.
 */
package com.pv.twonkysdk.list.impl;

import android.database.ContentObserver;
import android.os.Handler;

final class CursorChangeObserver extends ContentObserver {

	final ListCursorWrapper owner;

	CursorChangeObserver(ListCursorWrapper owner, Handler handler) {
		super(handler);
		this.owner = owner;
	}

	@Override
	public final void onChange(boolean selfChange) {
		owner.cursor.requery();
	}

}
