package com.pv.twonkysdk.library;

import android.view.ContextMenu;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;

import java.util.Set;

/**
 * This interface represents a list of media items from the connected media server in
 * directories or search results.
 */
public interface LibraryList extends ManagedList {
	
	/**
	 * A listener for getting informed about user interactions with directorys or items
	 * in the list.
	 */
	public interface BrowseObserver {
		/**
		 * This method will be called if queueable content was found in a list.
		 * @param directory The list containing the queueable content.
		 */
		public abstract void onQueueableContentFound(LibraryList directory);
		
		/**
		 * This method will be called if a user clicks on a directory (container) in a list.
		 * @param directory The list in which the click happened.
		 * @param selectedDir The clicked directory.
		 */
		public abstract void onDirectoryClicked(LibraryList directory, ListItem selectedDir);
		/**
		 * This method will be called if a user clicks on a media item (file) in a list.
		 * @param directory The list in which the click happened.
		 * @param selectedItem The clicked item.
		 */
		public abstract void onMediaItemClicked(LibraryList directory, ListItem selectedItem);
		
		/**
		 * This method will be called if a user does a long click (click and hold) on a directory in a list.
		 * @param directory The list in which the click happened.
		 * @param menu The context menu the listener can add its items to.
		 * @param selectedItem The long clicked item.
		 */
		public abstract void onDirectoryLongClicked(ManagedList directory, ContextMenu menu, ListItem selectedItem);
		/**
		 * This method will be called if a user does a long click (click and hold) on a media item (file) in a list.
		 * @param directory The list in which the click happened.
		 * @param menu The context menu the listener can add its items to.
		 * @param selectedItem The long clicked item.
		 */
		public abstract void onMediaItemLongClicked(ManagedList directory, ContextMenu menu, ListItem selectedItem);

	}

	/**
	 * Returns an object representing the parent directory of this list.
	 * @return The parent directory (container).
	 */
	public abstract ListItem getParentItem();
	
	/**
	 * Returns the bookmark this list is located at.
	 * @return The library bookmark.
	 */
	public abstract Enums.Bookmark getBookmark();
	
	/**
	 * Returns <code>true</code> if the current list has content that can be queued (rendered) on a UPnP device.
	 * @return <code>true</code> if the items in the list can be queued (rendered).
	 */
	boolean hasQueueableContent();
	
	/**
	 * Returns the set of browse observers.
	 * @see BrowseObserver
	 */
	public abstract Set<BrowseObserver> getBrowseObservers();
}
