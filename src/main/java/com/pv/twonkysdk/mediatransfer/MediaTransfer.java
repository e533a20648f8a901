package com.pv.twonkysdk.mediatransfer;

import com.pv.service.ServiceInterface;
import com.pv.task.Task;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.utils.Twonky;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * An interface for Download Service. Primary purpose of downloader is to schedule download of
 * files. Client of downloader schedules a download job and maintains a reference the scheduled job
 * in order to act upon that item in the queue if needed.
 *
 */
@ServiceInterface(defaultSessionDataType=MediaTransfer.StartupData.class, sessionDataType=MediaTransfer.StartupData.class)
public interface MediaTransfer {

	 // ********************************************************************************************
     // Public Constants
     // ********************************************************************************************
	/**
     * TRANSFER_EXTRA_DOWNLOAD_PATH is provided for overriding default transfer service file download locations.
     */
	public static final String TRANSFER_EXTRA_DOWNLOAD_PATH = "downloadPath";
	// ********************************************************************************************	
	
	/**
	 * Result is used by the listener (MediaTransferListener) to indicate the result of the
	 * transfer event for a specific item in the queue.
	 *
	 */
	public enum Result {
		/**
		 * The item has completed successfully.
		 */
		SUCCESS,
		
		/**
		 * The item has completed unsuccessfully.
		 */
		FAILURE,
		
		/**
		 * The transfer of an item has been cancelled.
		 */
		TRANSFER_CANCELLED,
		
		/**
		 * An item's download has completed.
		 */
		TRANSFER_COMPLETE,
		
		/**
		 * An error has occured upon closing the file which was downloading.
		 */
		TRANSFER_ERROR_CLOSING_FILE,
		
		/**
		 * An error has occured upon downloading the file.
		 */
		TRANSFER_ERROR_DOWNLOADING,
		
		/**
		 * There is not enough LOCAL memory available to download the item.
		 */
		TRANSFER_ERROR_OUT_OF_MEMORY,
		
		/**
		 * An item cannot be queued.
		 */
		TRANSFER_ERROR_QUEUING,
		
		/**
		 * An error has occured upon starting an item's download process.
		 */
		TRANSFER_ERROR_STARTING,
		
		/**
		 * An error has occured upon uploading the file.
		 */
		TRANSFER_ERROR_UPLOADING,
		
		/**
		 * An error has occured upon writing to the file.
		 */
		TRANSFER_ERROR_WRITING_TO_FILE,
		
		/**
		 * The item's transfer is in progress.
		 */
		TRANSFER_PROGRESS,
		
		/**
		 * The item has started downloading successfully.
		 */
		TRANSFER_STARTED,
		
		/**
		 * The destination file already exists
		 */
		TRANSFER_ERROR_FILE_EXISTS;		
		
	};

	/**
	 * Gets the default transfer path being used for given file extension type parameter
	 * 
	 * @param type - file type Music, Photo, or Video file type
	 * @return the download path for the given type
	 */
	public String getDownloadPath(Enums.ObjectType type);

	/**
	 * Sets the default transfer path for the given file extension type parameter
	 * 
	 * @param type - file type Music, Photo, or Video file type
	 * @return true if the set of the download path is successful
	 */
	public boolean setDownloadPath(String downloadPath, Enums.ObjectType type);

	/**
	 * Get the last error code which occurred while queueing. 
	 * 
	 * @return The last error code 
	 */
	public Result getLastQueueError();
	
	/**
	 * Queue an ListItem for download.
	 * 
	 * @param listItem - Source ListItem to queue for download
	 */
	public void queueDownload(final ListItem listItem);

	/**
	 * Queue a ListItem for download with extra properties.
	 * 
	 * @param source - Source ListItem to queue for download
	 * @param toDoSomethingExtra - extra properties, e.g. TRANSFER_EXTRA_DOWNLOAD_PATH
	 */
	public void queueDownload(final ListItem source, final Properties toDoSomethingExtra);

	/**
	 * Queue an ListItem for download.

	 * @param source
	 *            The ListItem to download
	 * @param flags
	 *            download flag
	 * @return Task for the queued download
	 */
    public Task queueDownload(final ListItem source, final boolean flags);
   	
    /**
	 * Queue an ListItem for download with extra properties.

	 * @param source
	 *            The ListItem to download
	 * @param flags
	 *            download flag
	 * @param toDoSomethingExtra
	 *            extra properties, e.g. TRANSFER_EXTRA_DOWNLOAD_PATH
	 * @return Task for the queued download
	 */
    public Task queueDownload(final ListItem source, final boolean flags, final Properties toDoSomethingExtra);
    
    /**
	 * Upload a ListItem.

     * @param source
     *            The ListItem to upload
     * @param destinationBookmark
     *            The bookmark to upload the item to
     */
    public void queueUpload(final ListItem source, final Enums.Bookmark destinationBookmark);

	/**
	 * Upload a ListItem. The ListItem will be uploaded to destination specified 
	 * by the destinationBookmark.
     * @param source
     *            The ListItem to upload
     * @param destinationBookmark
     *            The bookmark to upload the item to
	 * @param transferProperties
	 * 			  extra properties for the transfer
     */
    public void queueUpload(final ListItem source, final Enums.Bookmark destinationBookmark, final Properties transferProperties);
    
    /**
     * Upload a ListItem.
     * 
     * @param source
     *            The ListItem to upload
     * @param destinationBookmark
     *            The bookmark to upload the item to
     * @param checkFree
     *            Check indicating whether the item should be uploaded based on the amount of available memory
     * @return Task for the queued upload
     */
	public Task queueUpload(final ListItem source, final Enums.Bookmark destinationBookmark,
			final boolean checkFree);

	/**
	 * Retreives an array of all the items in the transfer queue
	 * 
	 * @return A List of MediaItem objects
	 */
	public List<MediaItem> getTransferQueue();

	/**
	 * Call this to cancel all downloads currently in the queue.
	 * 
	 * @return The outcome of the operation. Refer to {@link Result}
	 * for possible return values.
	 */
	public Result cancelAllTransfers();
	
	/**
	 * The Registered object will receive updates about each transferred file.
	 * 
	 * @param listener - An object which implements {@link MediaTransferListener}.
	 * @return true if the listener was registered
	 */
	public boolean registerListener(final MediaTransferListener listener);
	
	/**
	 * De-registers an associated MediaTransferListener.
	 * 
	 * @param listener
	 */
	public void unregisterListener(final MediaTransferListener listener);

	/**
	 * 	Class is the instance holder used to pass in to the startService method when initializing the service. 
	 * 
	 */
	public class StartupData
	{
		/**
		 * The base path is evaluated once when the class is initialised, so later changes to the
		 * Twonky folder do not affect it.
		 */
		public final static String DEFAULT_BASE_PATH = Twonky.getTwonkyFolder() + File.separator;
		
		/**
		 * Each default ends in a separator so a file name can be appended directly.
		 */
		private String musicDownloadPath = DEFAULT_BASE_PATH + "music" + File.separator;
		private String photosDownloadPath = DEFAULT_BASE_PATH + "pictures" + File.separator;
		private String videosDownloadPath = DEFAULT_BASE_PATH + "videos" + File.separator;
		
		/**
		 * The no-argument constructor keeps the three per-type folders under the default base
		 * path.
		 */
		public StartupData()
		{
			// use the default location...
		}
		
		/**
		 * This constructor allows the setting of the download path for a specific Object Type
		 * 
		 * @param musicPath
		 * @param photosPath
		 * @param videoPath
		 */
		public StartupData(String musicPath, String photosPath, String videoPath)
		{
			// These values are stored as given with no null or format check. Null or relative
			// paths pass through unchanged, unlike the defaults.
			musicDownloadPath = musicPath;
			photosDownloadPath = photosPath;
			videosDownloadPath = videoPath;
		}
		
		public String getMusicDownloadPath()
		{
			return musicDownloadPath;
		}
		
		public String getPhotosDownloadPath()
		{
			return photosDownloadPath;
		}
		
		public String getVideosDownloadPath()
		{
			return videosDownloadPath;
		}
	}

}
