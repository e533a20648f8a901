/*
 * Adapts a CacheCursor to the ListCursor interface, passing almost every cursor call straight
 * through to it. The constructor installs two hooks on the wrapped cursor. The first turns the
 * cursor's changed and error events into onReady and onError calls on this wrapper's own
 * CursorObserver set. The second is a CursorChangeObserver that requeries the cursor when its
 * content changes. close removes that content observer before closing the cursor.
 */
package com.pv.twonkysdk.list.impl;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.utils.ObserverSet;

import java.util.Set;

import pelmelix.cursor.CacheCursor;

public class ListCursorWrapper implements ListCursor {

	/**
	 * Listeners for ready and error events, handed out by getObservers; notifyReady and
	 * notifyError reach them through the set's proxy.
	 */
	private ObserverSet<CursorObserver> observers = new ObserverSet<CursorObserver>(CursorObserver.class, (byte) 0);
	/**
	 * Bound to the main looper, so requeries caused by change notifications run on the main
	 * thread; kept in a field so close can unregister the same instance.
	 */
	private ContentObserver contentObserver = new CursorChangeObserver(this, new Handler(Looper.getMainLooper()));

	/**
	 * Package-private so CursorChangeObserver can requery it through its owner reference.
	 */
	CacheCursor cursor;

	public ListCursorWrapper(CacheCursor cursor) {
		// Rejects null before any observer is registered, so no hook is left on a half-built
		// wrapper.
		if (cursor == null) {
			throw new NullPointerException("Cursor can't be null.");
		}
		this.cursor = cursor;
		// Cursor changes become onReady calls and cursor errors become onError calls on this
		// wrapper's observers, each passing this wrapper.
		this.cursor.addObserver(new CacheCursor.Observer2() {
			public final void onError(Throwable ex) {
				notifyError(ex);
			}

			public final void onCursorChanged(CacheCursor c) {
				notifyReady();
			}
		});
		// From here on, content changes on the cursor trigger its requery via
		// CursorChangeObserver.
		this.cursor.registerContentObserver(contentObserver);
	}

	/**
	 * Builds a new ListItemImpl around the current row on every call; returns null when the cursor
	 * has no current item.
	 */
	public ListItem getItemData() {
		return cursor.getCurrentItem() != null ? new ListItemImpl(cursor.getCurrentItem()) : null;
	}

	/**
	 * Ready means the wrapped cursor reports it has finished loading.
	 */
	public boolean isReady() {
		return cursor.isLoaded();
	}

	/**
	 * The key's string form is used as the column name; the search starts at offset, and the
	 * result is whatever findPosition returns.
	 */
	public int indexOf(Enums.MetadataKey key, String value, int offset) {
		return cursor.findPosition(key.toString(), value, offset);
	}

	// delegation

	public void close() {
		// Unregistering first means a change notification arriving during close cannot requery a
		// cursor that is being shut down.
		cursor.unregisterContentObserver(contentObserver);
		cursor.close();
	}

	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		cursor.copyStringToBuffer(columnIndex, buffer);
	}

	public void deactivate() {
		cursor.deactivate();
	}

	public byte[] getBlob(int columnIndex) {
		return cursor.getBlob(columnIndex);
	}

	public int getColumnCount() {
		return cursor.getColumnCount();
	}

	public int getColumnIndex(String str) {
		return cursor.getColumnIndex(str);
	}

	public int getColumnIndexOrThrow(String str) throws IllegalArgumentException {
		return cursor.getColumnIndexOrThrow(str);
	}

	public String getColumnName(int columnIndex) {
		return cursor.getColumnName(columnIndex);
	}

	public String[] getColumnNames() {
		return cursor.getColumnNames();
	}

	public int getCount() {
		return cursor.getCount();
	}

	public double getDouble(int columnIndex) {
		return cursor.getDouble(columnIndex);
	}

	public Bundle getExtras() {
		return cursor.getExtras();
	}

	public float getFloat(int columnIndex) {
		return cursor.getFloat(columnIndex);
	}

	public int getInt(int columnIndex) {
		return cursor.getInt(columnIndex);
	}

	public long getLong(int columnIndex) {
		return cursor.getLong(columnIndex);
	}

	public int getPosition() {
		return cursor.getPosition();
	}

	public short getShort(int columnIndex) {
		return cursor.getShort(columnIndex);
	}

	public String getString(int columnIndex) {
		return cursor.getString(columnIndex);
	}

	public boolean getWantsAllOnMoveCalls() {
		return cursor.getWantsAllOnMoveCalls();
	}

	public boolean isAfterLast() {
		return cursor.isAfterLast();
	}

	public boolean isBeforeFirst() {
		return cursor.isBeforeFirst();
	}

	public boolean isClosed() {
		return cursor.isClosed();
	}

	public boolean isFirst() {
		return cursor.isFirst();
	}

	public boolean isLast() {
		return cursor.isLast();
	}

	public boolean isNull(int columnIndex) {
		return cursor.isNull(columnIndex);
	}

	public boolean move(int offset) {
		return cursor.move(offset);
	}

	public boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	public boolean moveToLast() {
		return cursor.moveToLast();
	}

	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	public boolean moveToPosition(int position) {
		return cursor.moveToPosition(position);
	}

	public boolean moveToPrevious() {
		return cursor.moveToPrevious();
	}

	public void registerContentObserver(ContentObserver observer) {
		cursor.registerContentObserver(observer);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		cursor.registerDataSetObserver(observer);
	}

	public boolean requery() {
		return cursor.requery();
	}

	public Bundle respond(Bundle extras) {
		return cursor.respond(extras);
	}

	public void setNotificationUri(ContentResolver cr, Uri uri) {
		cursor.setNotificationUri(cr, uri);
	}

	public Uri getNotificationUri() {
		return cursor.getNotificationUri();
	}

	public void setExtras(Bundle extras) {
		cursor.setExtras(extras);
	}

	public int getType(int columnIndex) {
		return cursor.getType(columnIndex);
	}

	public void unregisterContentObserver(ContentObserver observer) {
		cursor.unregisterContentObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		cursor.unregisterDataSetObserver(observer);
	}

	/**
	 * Returns the live set, so observers added or removed by callers take effect for later
	 * notifications.
	 */
	public Set<CursorObserver> getObservers() {
		return observers;
	}

	/**
	 * ListItemConverter.toCursorData uses this to return the wrapped cursor as is, instead of
	 * copying rows.
	 */
	public final CacheCursor getCursor() {
		return cursor;
	}

	/**
	 * Notifies that data set is ready (API callback).
	 */
	protected final void notifyReady() {
		observers.getProxy().onReady(this);
	}

	/**
	 * Notifies that a data set error occurred (API callback).
	 */
	protected final void notifyError(Throwable ex) {
		observers.getProxy().onError(this, ex);
	}

}
