package com.pv.twonkysdk.list;

import android.view.ContextMenu;
import android.view.View;

import com.pv.twonkysdk.Enums;

import java.util.Set;

/**
 * A list bound to a view that loads items, reports its state through observers and can hold extra
 * items before or after the data items.
 */
public interface ManagedList {
	
	public interface ViewManager {
		/**
		 * A list's manager can check/modify the contents of views.
		 */
		public boolean onManageView(ListItem itemView, View parentView);
	}
	
	public interface ListObserver {
		
		/** This method will be called if a cell is long clicked. */
		public abstract void onItemLongClicked(ManagedList list, ContextMenu menu, ListItem item);
		/** This method will be called if a data item is selected (clicked). */
		public abstract void onItemClicked(ManagedList list, ListItem item);
		/** This method will be called if the size of this list changed. */
		public abstract void onSizeChanged(ManagedList list, int newSize);
		/** This method will be called if the focused item of the list changed. */
		public abstract void onFocusedItemChanged(ManagedList list, ListItem focusedItem);
		/**
		 * Called for clicks on items added with addExtraItem rather than on data items.
		 */
		public abstract void onExtraItemClicked(ManagedList list, ListItem extraItem);

		/** This method will be called if the list is ready to use, that means, the internal data is present. */
		public abstract void onReady(ManagedList list);
		/** This method will be called if a problem occurs during the list's initialization or while it tries to load more content. */
		public abstract void onError(ManagedList list, Throwable cause);
		/**
		 * This method will be called to indicate that the list is being loaded.
		 *
		 * @param list
		 *		  the managed list
		 */
		public abstract void onLoading(ManagedList list);
		
		/**
		 * This method will be called if the list contains no entries.
		 *
		 * @param list
		 *            the empty managed list
		 */
		public abstract void onEmpty(ManagedList list);

	}
	
	/**
	 * The position where an extra list item will be added.
	 */
	public static enum ExtraItemPosition {
		/** An extra item will be added BEFORE the normal data items. */
		BEFORE,
		/** An extra item will be added AFTER the normal data items. */
		AFTER;
	}
	
	/**
	 * Must be called before the list is used; isInitialized() tells whether this happened.
	 */
	public abstract void init() throws Throwable;
	
	public abstract boolean isInitialized();
	
	/**
	 * Sets the manager for the view with the given ID.
	 * @param viewId
	 * @param viewManager
	 * @see #updateManagedViews()
	 */
	public abstract void setViewManager(int viewId, ViewManager viewManager);

	/**
	 * Extra items are not data items, and are reported through onExtraItemClicked instead of
	 * onItemClicked.
	 */
	public abstract void addExtraItem(ExtraItemPosition position, ListItem itemData);
	
	public abstract void addExtraItem(ExtraItemPosition position, ExtraItemInfo info);
	
	/**
	 * Updates the managed views of the list's cells.
	 */
	public abstract void updateManagedViews();

	public abstract int getCount();
	
	public abstract int getLevel();
	public abstract Enums.ObjectType getObjectType();

	/**
	 * Sets the maximum size of images in this list.
	 * @param maxWidth the maximum image width
	 * @param maxHeight the maximum image height
	 */
	public abstract void setImageSize(int maxWidth, int maxHeight);

	/**
	 * Frees cached bitmaps of the list's items; the returned long reports the amount released.
	 */
	public abstract long purgeBitmaps();

	public abstract Set<ManagedList.ListObserver> getListObservers();

	public abstract ListItem getFocusedItem();

	/**
	 * Unlike reload(), which loads the content again, refresh is not documented as fetching new
	 * data.
	 */
	public abstract void refresh();
	
	/**
	 * Reloads this list's content.
	 */
	public abstract boolean reload();

	public abstract View getView();

	/** Returns <code>true</code> if the list is empty, <code>false</code> otherwise. */
	public abstract boolean isEmpty();

	public abstract boolean isLoading();

	public abstract boolean isReady();
	/**
	 * Loading, ready and error are separate flags that setLoading() and setError() switch between;
	 * listeners learn of them via onLoading and onError.
	 */
	public abstract boolean isError();

	public abstract void setError(String errorDesc);

	public abstract void setLoading();

	public abstract boolean isClosed();
	
	/**
	 * After close() the list reports isClosed() and should not be used further.
	 */
	public abstract void close();
	
}
