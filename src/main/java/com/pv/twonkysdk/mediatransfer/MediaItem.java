package com.pv.twonkysdk.mediatransfer;

import android.graphics.Bitmap;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.Properties;

/**
 * The MediaItem object represents a Media Item in the transfer queue. 
 *
 */
public interface MediaItem {

	/**
	 * Sets the item, defined by the listitem parameter, to transfer.
	 * 
	 * @param item - The list item to download
	 */
	public void setListItem(ListItem item);
	
	/**
	 * Returns the ListItem entity of the item being downloaded.
	 * 
	 * @return ListItem
	 */
	public ListItem getListItem();
	
	/**
	 * Retrieves the title of the item being downloaded.
	 * 
	 * @return String
	 */
	public String getTitle();
	
	/**
	 * Retrieves the artist of the item being downloaded.
	 * 
	 * @return String
	 */
	public String getArtist();
	
	/**
	 * Retrieves the artwork of the item being downloaded.
	 * 
	 * @return Bitmap
	 */
	public Bitmap getArtwork();
	
	/**
	 * Retrieves the bitmap of the item being downloaded.
	 * 
	 * @return Bitmap
	 */
	public Bitmap getBitmap();
	
	/**
	 * Retrieves the total size of the item being downloaded in bytes.
	 * 
	 * @return long
	 */
	public long getResourceSize();
	
	/**
	 * Retrieves the current amount of the item being download in bytes.
	 * 
	 * @return long
	 */
	public long getTransferredSize();
	
	/**
	 * Sets the folder path for the file to download to.
	 * An absolute path is expected.
	 * 
     * @param path - The absolute path of the folder to which the file is transferred
	 */
	public void setStoragePath(String path);
	
	/**
	 * Returns the entire folder path of the item being downloaded
	 * 
	 * @return String - the absolute path and file name of the transferred item
	 */
	public String getStoragePath();
	
	/**
	 * Sets bookmark of source file of the item that is being transferred
	 * 
	 * @param bookmark
	 */
	public void setSourceBookmark(Enums.Bookmark bookmark);
	
	/**
	 * Describes source bookmark of item being transferred.
	 * 
	 * @return the source bookmark
	 */
	public Enums.Bookmark getSourceBookmark();
	
	/**
	 * Sets bookmark of destination of the item that is being transferred.
	 * 
	 * @param bookmark
	 */
	public void setDestinationBookmark(Enums.Bookmark bookmark);
	
	/**
	 * Describes the destination bookmark of item being transferred
	 * 
	 * @return the destination bookmark
	 */
	public Enums.Bookmark getDestinationBookmark();
	
	/**
	 * Call this in order to initiate download of the file represented by this object.
	 * A boolean value representing the outcome of whether the item was successfully
	 * scheduled for download will be returned.
	 * 
	 * @return boolean
	 */
	public boolean start();
	
	/**
	 * Call this in order to register listener to specific item in queue.
	 * 
	 * @param listener - The listener to add to the current media item
	 */
	public void addListener(MediaTransferListener listener);
	
	/**
	 * Call this to remove a single registered download listener for this item in the queue
	 * 
	 * @param listener - A reference to the download listener that will be removed
	 *
	 */
	public void removeListener(final MediaTransferListener listener);	
	
	/**
	 * Call this to cancel the file download specific to this item in the queue
	 */
	public void cancel();
	
	/**
	 * Sets the FileType for Uploading 
	 * 
	 * @param fileType 
	 */
	public void setFileType(FileType fileType);
	
	/**
	 * Return the FileType
	 * 
	 * @return the file type
	 */
	FileType getFileType();
	
	/**
	 * Collection of characteristics that identify file types recognized by this class
	 *
	 */
	public enum FileType {
		/**
		 * UNKNOWN is the catch-all for items that are not music, photo or video.
		 */
		UNKNOWN,
		MUSIC,
		PHOTO,
		VIDEO;
	};

	/**
	 * Extra properties attached to this item
	 * @return the extra data
	 */
	Properties getExtraData();
	
}
