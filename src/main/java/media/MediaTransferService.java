package media;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;
import com.pv.tmsutil.TMSMonitor;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.twonkysdk.mediatransfer.MediaItem;
import com.pv.twonkysdk.mediatransfer.MediaItem.FileType;
import com.pv.twonkysdk.mediatransfer.MediaTransfer;
import com.pv.twonkysdk.mediatransfer.MediaTransfer.Result;
import com.pv.twonkysdk.mediatransfer.MediaTransferListener;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpException;

import pelmelix.bitmapcache.ImageCache2;

public final class MediaTransferService {
    ////////////////////////////////////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////////////////////////////////////
    private static MediaTransferService instance = null;

    private boolean allCanceled = false;

    final Runnable queueRunner = new QueueWorker(this);
    // Worker thread
    LooperThread worker = null;

    // Listeners
    private HashSet<MediaTransferListener> listeners = new HashSet<MediaTransferListener>();

    // Queue control
    LinkedList<MediaItem> queue = null;
	private TMSMonitor monitor = null;

    private MediaTransfer.Result lastResult = MediaTransfer.Result.SUCCESS;

    private String musicPath = null;
    private String photoPath = null;
    private String videoPath = null;

	////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    ////////////////////////////////////////////////////////////////////////////////
	final class LooperThread extends Thread {
		public Handler handler;

		@Override
		public final void run() {
			// prepare() must come before creating the Handler, which binds to this thread's
			// looper; loop() then blocks for the life of the thread.
			Looper.prepare(); // Allow messages to be posted to this thread
			handler = new Handler();
			Looper.loop();
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Singleton pattern
	////////////////////////////////////////////////////////////////////////////////
	public static MediaTransferService getInstance()
    {
        if (instance == null)
            instance = new MediaTransferService();

        return instance;
    }

	////////////////////////////////////////////////////////////////////////////////
	// Static helpers
	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Sanitizes a string to be file system compatible, by replacing illegal and
	 * problematic characters with a standard character.
	 * @param filename to sanitize
	 * @return Sanitized filename
	 */
	static String sanitizeFileName(String filename)
	{
		// The dot is replaced too, so a title cannot carry its own extension or become a relative
		// path segment; "a.b/c" becomes "a_b_c".
		char[] bad = new char[] { '/', '\\', '?', '%', '*', ':', '|', '"', '<', '>', '.' };
		String fixed = filename;
		for (int i = 0; i < bad.length; i++)
		{
			fixed = fixed.replace(bad[i], '_');
		}
		return fixed;
	}
	
	/**
	 * Attempts to extract a file type extension from the mime type field
	 * of the specified protocol.
	 * @param protocol field from server
	 * @return String file extension
	 */
	static String extractExtension(String protocol)
	{
		// fields are separated by colon: 
		// protocol:network:contentFormat:additionalInfo
		//
		String ext = new String();
		if (protocol != null && protocol.length() > 0)
		{
			// Find start of third field
			protocol = protocol.toLowerCase();
			// Skips the first two colon-separated fields; for example "http-get:*:audio/mpeg:*"
			// yields "audio/mpeg" and then ".mp3" via the mime map and the mpga rule.
			int start = protocol.indexOf(':');
			if (start != -1)
				start = protocol.indexOf(':', start + 1);
			
			// Find end of third field
			if (start != -1)
			{
				int end = protocol.indexOf(':', start + 1);
				// The third field must be followed by another colon; a value with only three
				// fields yields an empty extension.
				if (end != -1 && end > start)
				{
					String extToMime = protocol.substring(start + 1, end);
					ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(extToMime);
					
					// Map some extensions to their common forms
					if (!TextUtils.isEmpty(ext))
					{
						if (ext.equals("mpga"))
						{
							ext = "mp3";
						}
						else if (ext.equals("qt"))
						{
							ext = "mov";
						}
						else if (ext.equals("3gpp"))
						{
							ext = "3gp";
						}
					}
					else // Unknown
					{
						ext = "";
					}

					if (!TextUtils.isEmpty(ext))
					{
						ext = "." + ext;
					}
					else // Didn't find a file extension using mime type to extension
					{
						// Without a known mapping, the mime subtype becomes the extension, with
						// slashes replaced so it cannot add a directory; for example "video/x-foo"
						// gives ".x-foo".
						int i = extToMime.indexOf('/');
						if (i != -1)  
							// Return the portion of the mime type after the forward slash
							ext = "." + extToMime.substring(i + 1).replace('/', '_').replace('\\', '_');
					}
				}
			}
		}
		Log.d("MediaTransferService", "extractExtension returning: " + ext);
		return ext;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Construction and finalize
	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Private constructor
	 * call getInstance
	 */
	private MediaTransferService()
	{
	    queue = new LinkedList<MediaItem>();
		worker = new LooperThread();
		worker.start();
	}

	@Override
	public final void finalize()
	{
		Log.d("MediaTransferService", "finalize");
		// The handler is null until the worker thread has run, in which case there is no looper to
		// stop.
		if (worker != null && worker.handler != null)
		{
			worker.handler.getLooper().quit();
			worker = null;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Public
	////////////////////////////////////////////////////////////////////////////////
    /**
     * Sets the download storage path for a corresponding file type.
     * If a type is not recognized, nothing is set and false is returned.
     * @param path     the open file path for storing downloads
     * @param fileType download files type (FileType.VIDEO, MUSIC, PHOTO)
	 */
	public final boolean setPath(String path, FileType fileType)
    {
        boolean success = true;
        if (fileType == FileType.MUSIC)
        {
            musicPath = path;
        }
        else if (fileType == FileType.VIDEO)
        {
            videoPath = path;
        }
        else if (fileType == FileType.PHOTO)
        {
            photoPath = path;
        }
        else
        {
            success = false;
        }
        return success;
    }

	/**
	 * Clears all of the temporary files (.bin) in the file storage paths for
	 * photos, music and videos.
	 */
	public final void clearTemporaryFiles()
	{
		if (musicPath != null)
		{
			deleteBinFiles(musicPath);
		}
		if (photoPath != null)
		{
			deleteBinFiles(photoPath);
		}
		if (videoPath != null)
		{
			deleteBinFiles(videoPath);
		}
	}

	/**
	 * Deletes all files ending in .bin in the specified directory.
	 *
	 * @param path file storage directory
	 */
	private static void deleteBinFiles(String path)
	{
		try
		{
			File dir = new File(path);

			if (dir.exists())
			{
				File[] files = dir.listFiles();
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						if (files[i] == null || files[i].isDirectory() || !files[i].getName().endsWith(".bin"))
							continue;

						boolean del = files[i].delete();
						Log.d("MediaTransferService", "delete [" + files[i].getName() + "]: " + del);
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e("MediaTransferService", "exception removeTemporaryDownloads; " + e.getLocalizedMessage());
		}
	}

	/**
	 * Adds a listener for the queue
     *
     * @param l listener
	 */
	public final void addListener2(MediaTransferListener l)
	{
		Log.d("MediaTransferService", "registerListener: " + l);
		listeners.add(l);
		
		// Add to all items in queue
		synchronized (queue)
		{
			// Listeners are added to items already queued as well, so a listener registered late
			// still receives their events.
			Iterator<MediaItem> qIter = queue.iterator();
			while (qIter != null && qIter.hasNext())
			{
				((TransferItem) qIter.next()).addListener(l);
			}
		}
	}
	/**
	 * Removes a listener from the queue
	 * @param l listener
	 */
	public final void removeListener2(MediaTransferListener l)
	{
		Log.d("MediaTransferService", "unregisterListener: " + l);
		listeners.remove(l);
		
		// Remove from all items in queue
		synchronized (queue)
		{
			Iterator<MediaItem> qIter = queue.iterator();
			while (qIter != null && qIter.hasNext())
			{
				((TransferItem) qIter.next()).removeListener(l);
			}
		}
	}

	public final void setMonitor(TMSMonitor monitor)
	{
		this.monitor = monitor;
	}

	/**
     * Queues a download of the file referenced by the bookmark to the storage
     * path of its file type.
	 */
	public final void queueDownload(final ImageCache2 cache, 
    						final String bookmark, 
    						final FileType fileType,
							final Properties extraProps)
    {
		allCanceled = false;

		Thread t = new Thread() 
	    {
	    	@Override
	    	public final void run()
	    	{
	    	    int result;
	    	
				try
				{
					Log.d("MediaTransferService", "queueDownload");

					Properties extras = null;
					if (extraProps != null)
						extras = extraProps;
					else
						extras = new Properties();

					// Create source context
	    			tm_int32_class_j contextClass = new tm_int32_class_j(0);
	    			result = tm_dms_cp_j.tm_dmscp_create_context_jni(contextClass);
	    			
	    			if (result != 0)
	    			{
	    	    		Log.e("MediaTransferService", "Error creating context: " + result);
	    	    		lastResult = Result.TRANSFER_ERROR_QUEUING;
	    			}
	    			else
	    			{
	    				// Go to bookmark
	    				result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(contextClass.Value, bookmark);
	    				if (result != 0)
	        			{
	        	    		Log.e("MediaTransferService", "Error going to bookmark: " + result);
	        	    		lastResult = Result.TRANSFER_ERROR_QUEUING;	    	    		
	        			}
	    				else
	    				{
	    					// Extract file metadata
	    					
							/*
							The extension of the file is retrieved from Resource@ProtocolInfo, which
							has a format of:

							'<protocol>:<network>:<contentFormat>:<additionalInfo>'

							Where <contentFormat> is the third segment and gives the MIME type (image/jpg).
	    					*/
	    					
	    					tm_string_class_j protocol = new tm_string_class_j(new String());
	    					result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(	contextClass.Value,
	    														"Resource@ProtocolInfo",
																0, 0, protocol);
							if (result != 0)
			    			{
			    	    		Log.e("MediaTransferService", "Error extracting protocol info of item: " + result);
			    	    		lastResult = Result.TRANSFER_ERROR_QUEUING;	    	    		
			    			}
	    					else
	    					{
			    	    		Log.d("MediaTransferService", "protocol: " + protocol.Value);
	        					
	        					// Retrieve sizing details
	        					tm_string_class_j rsrcsize = new tm_string_class_j(new String());
	        					result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(	contextClass.Value,
	        														"Resource@Size",
	        														0, 0, rsrcsize);
	        					if (result != 0)
	    			    			{
	    			    	    		Log.e("MediaTransferService", "Error extracting size of item: " + result);
	    			    	    		rsrcsize.Value = "0";
	    			    			}
								long totalSize = new Long(rsrcsize.Value).longValue();
	
								if (totalSize <= 0)
								{
									Log.e("MediaTransferService", "totalSize is " + totalSize);
									lastResult = Result.TRANSFER_ERROR_QUEUING;	    	    		
								}
	        					else
	        					{
	        	    				Log.d("MediaTransferService", "totalSize is " + totalSize);
	        	    				
	        		    	    	// Navigate to the parent of the item
	        		    	    	result = tm_dms_cp_j.tm_dmscp_go_parent_jni( contextClass.Value );
	        		    	    	if (result == 0)
	        		    	    	{
	        		    	    		// Check if playlist, stores in properties
	        		    	    		tm_string_class_j objectClass = new tm_string_class_j(new String());
	        		    	    		result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(	contextClass.Value,
		        														"ObjectClass",
		        														0, 0, objectClass);
	        		    	    		// A parent that is a playlist container adds an .m3u name
	        		    	    		// built from the sanitized title of the container to the
	        		    	    		// extras, so the finished download gets appended to that
	        		    	    		// playlist.
	        		    	    		if (result == 0 && objectClass.Value.equals("object.container.playlistContainer"))
	        		    	    		{
	        		    	    			tm_string_class_j playlistTitle = new tm_string_class_j(new String());
	        		    	    			tm_dms_cp_j.tm_dmscp_extract_metadata_jni(contextClass.Value, "Title", 0, 0, playlistTitle);
	        		    	    			// Append the playlist extension
		        							String playlist = sanitizeFileName(playlistTitle.Value) + ".m3u";
		        							extras.setProperty("playlistName", playlist);
	        		    	    		}
	
	        		    	    		// Go back to the item
	        		    	    		result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(contextClass.Value, bookmark);
	        		    	    		if (result != 0)
	    			        			{
	    			        	    		Log.e("MediaTransferService", "Error going to bookmark: " + result);
	    			        	    		lastResult = Result.TRANSFER_ERROR_QUEUING;
	    			        	    		return;
	    			        			}
	        	    			}
	        		    		
	        	    			// Retrieve content metadata
	        		    	    final String title = cache.getValue("Title");
	        		    	    final String artist = cache.getValue("Artist");
	            			
	    			    	    String fileExt = extractExtension(protocol.Value);
	    					
	    				   		Log.d("MediaTransferService", "file type: " + fileType);
	    				   		
	    				   		// allCanceled is checked again after the slow metadata calls, so a
	    				   		// cancelAllTransfers issued while this thread ran stops the item
	    				   		// from being queued.
	    				   		if (allCanceled)
	    				   		{
	    				   			// Stop any transfers from being queued
	    				   			Log.d("MediaTransferService", "Not starting download as all transfers are canceled");
	    				   		}
	    				   		else
	    				   		{
		    				   		// Create download item
		    				   		DownloadTransfer dl = new DownloadTransfer();
	
		    		            	// Set details
									dl.setTitle(title);
									dl.setArtist(artist);

									dl.setExtraData(extras);
									
		    		            	// Set the artwork 
		    		            	Bitmap icon = cache.getBitmap2("nmc:icon", 70, 70);
			    		            dl.setArtwork(icon);
	    		               
									dl.setFileExtension(fileExt);
	    		                	dl.setFileType(fileType);
	    		                	dl.setListItem(new ListItemImpl(cache));
	    		                	dl.setDestinationBookmark(Enums.createBookmark(bookmark));
	    		                	
	    		                	// The download reads from the context positioned on the item
			    			    	int destContext = contextClass.Value;
	    		                	dl.setDestContext(destContext);
									dl.setResourceSize(totalSize);

									// A "downloadPath" in the extras takes precedence over the
									// per-type path set through setPath.
									String downloadPath = (String) dl.getExtraData().getProperty("downloadPath");
									if (downloadPath != null)
										dl.setStoragePath(downloadPath);
									else
										dl.setStoragePath(getPathForType(fileType));

		    				   		// Register them to the new download item
			    		            for (Iterator<MediaTransferListener> it = listeners.iterator(); it != null && it.hasNext(); ) 
			    		            {
			    		            		dl.addListener(it.next());
			    		            }
	
			    		            Log.d("MediaTransferService", "Adding " + dl + " to queue");

			    		    		synchronized(queue)
			    		    		{
			    		    			// Add the file to the queue
			    		    			queue.add(dl);
			    		    			Log.d("MediaTransferService", "transfer queue count: " + queue.size());
			    		    			// The runner is posted only when the queue goes from empty
			    		    			// to one item; later additions rely on the completing or
			    		    			// cancelled item to post the runner again.
			    		    			if (queue.size() == 1)
			    		    			{
			    		    				// Start the queue after 3 seconds
			    		    				worker.handler.postDelayed(queueRunner, 3000);
			    		    			}	
			    		    		}
	        						}
	        					}
	    					}
	    				}
	    			}
				}
				catch (Exception e)
				{
					Log.e("MediaTransferService", "Exception queuing download: " + e);				
				}
        }
     };
     t.start();
    }

    public final String getPathForType(final FileType fileType)
	{
		String downloadPath = null;
		if (fileType == FileType.MUSIC)
		{
			downloadPath = musicPath;
		}
		else if (fileType == FileType.PHOTO)
		{
			downloadPath = photoPath;
		}
		// This is a separate if, not an else-if; it cannot change the result because only one type
		// matches.
		if (fileType == FileType.VIDEO)
		{
			downloadPath = videoPath;
		}
		return downloadPath;
	}

	/**
	 * Creates a new UploadTransfer with the specified information and adds it to the
	 * queue
	 * @param cache		 ImageCache of uploading content
	 * @param sourceBookmark the bookmark of the uploading file item
	 * @param destBookmark	 destination for upload
	 */
	public final void queueUpload(final ImageCache2 cache,
				   final String sourceBookmark,
				   final String destBookmark,
							final Properties extra)
	{
		allCanceled = false;
		Thread t = new Thread()
	    {
	    	@Override
	    	public final void run()
	    	{
				try
				{
					Log.d("MediaTransferService", "queueUpload");
					Log.d("MediaTransferService", "  destBookmark=" + destBookmark);
					
        			// Retrieve content metadata
	        	    final String title = cache.getValue("Title");
	        	    final String artist = cache.getValue("Artist");

	        	    // Retrieve content icon 	
	    			final Bitmap icon = cache.getBitmap2("nmc:icon", 70, 70);
					
	    			UploadTransfer up = new UploadTransfer();

	    			// Set the artwork 
		            up.setArtwork(icon);

		            up.setExtraData(extra);

		            // Set metadata
					up.setTitle(title);
					up.setArtist(artist);
					up.setSourceBookmark(Enums.createBookmark(sourceBookmark));
					up.setDestinationBookmark(Enums.createBookmark(destBookmark));
		            
		            // Register listeners
		            for (Iterator<MediaTransferListener> it = listeners.iterator(); it != null && it.hasNext(); ) 
		            {
		            	up.addListener(it.next());
		            }
					
					Log.d("MediaTransferService", "Adding " + up + " to queue");
					
					// Add to queue
					synchronized(queue)
					{
			    		queue.add(up);		
			    		// Same rule as for downloads: only the first queued item posts the runner,
			    		// and a null handler here throws inside the synchronized block after the
			    		// item is already queued.
			    		if (queue.size() == 1)
			    		{
			    			// Start the queue after 3 seconds
			    			worker.handler.postDelayed(queueRunner, 3000);
			    		}	
					}
				}
				catch (Exception e)
				{
					Log.e("MediaTransferService", e.getLocalizedMessage());				
				}
	        }
     };
     t.start();
    }

	/**
	 * Cancels all transfers in the queue
	 */
	public final void cancelAllTransfers()
	{
    	Log.d("MediaTransferService", "cancelAllTransfers");
		allCanceled = true;
		Thread t = new Thread()
	    {
	    	@Override
	    	public final void run()
	    	{
	    		// Checking isEmpty outside the lock is only a shortcut; the loop below runs under
	    		// the lock.
	    		if (queue != null && !queue.isEmpty())
	    		{
					synchronized (queue)
					{
						// Cancels from the back; each cancel() removes its item from the queue, so
						// walking forward by index would skip entries.
						for (int i = queue.size() - 1; i >= 0; i--)
						{
							queue.get(i).cancel();
						}
					}
		    		// Let listeners know queue is empty 
					notifyQueueEmpty();
				}
	        }
     };
     t.start();
	}
	
	/**
	 * Returns a copy of the queue
	 * @return queue  
	 */
	public final LinkedList<MediaItem> getQueue()
    {
	    LinkedList<MediaItem> newList = new LinkedList<MediaItem>();
	    
	    synchronized(queue)
	    {
		    for (MediaItem item : queue)
		    {
		    	newList.add(item);
		    }
	    }
	    
	    return newList;
    }

	/**
	 * Removes an item from the queue synchronously and reports a start error
	 * to its listeners.
	 * @param item 
	 * @return boolean success
	 */
	boolean removeFromQueue(MediaItem item) 
	{
		boolean success = false; 
		synchronized(queue) 
		{
		   success = queue.remove(item);
		}
		// Listeners hear about a start error even when the item was not in the queue.
		if (item instanceof TransferItem)
		{
			((TransferItem) item).notifyListeners( Result.TRANSFER_ERROR_STARTING );
		}
		return success;
	}

	/**
	 * An upload that failed to start has left the queue; the runner moves on to the next item.
	 */
	final void onUploadStartFailed()
	{
		worker.handler.postDelayed(queueRunner, 3000);
	}

	/**
	 * A download that failed to start has left the queue; the runner moves on to the next item.
	 */
	final void onDownloadStartFailed()
	{
		worker.handler.postDelayed(queueRunner, 3000);
	}
	
	/**
	 * Returns the result of the last transfer action
	 * @return lastResult
	 */
	public final Result getLastResult()
	{
		return lastResult;
	}

	 protected final void notifyQueueEmpty()
	 {
	      Log.d("MediaTransferService", "notifyListeners: queue empty");

	      for (Iterator<MediaTransferListener> it = listeners.iterator(); it != null && it.hasNext(); ) 
          {
	    	  MediaTransferListener listener = it.next();
	    	  listener.onQueueEmpty();          	
          }
	 }

	 
	////////////////////////////////////////////////////////////////////////////////
	// Transfer classes
	////////////////////////////////////////////////////////////////////////////////
    public abstract class TransferItem implements MediaItem
    {
    	// Progress Details
    	protected long transferredBytes = 0;
    	protected long resourceSize = 0;
    	protected String title = null;
    	protected String artist = null;
    	protected String protocolInfo = null;
    	protected String fileExtension = null;
    	protected Bitmap artwork = null;
    	protected boolean cancelled = false;
    	protected boolean wasFirst = false;
    	protected FileType fileType = FileType.UNKNOWN;
    	protected String storagePath = null;
    	
    	// Details for device
    	protected Bookmark sourceBookmark = null;
    	protected Bookmark destinationBookmark = null;
    	protected ListItem listItem = null;
    	
    	// Media server
    	protected int sourceContext = 0;
    	protected int destContext = 0;

		// Listeners
		protected HashSet<MediaTransferListener> itemListeners = new HashSet<MediaTransferListener>();
		protected Properties extraData = new Properties();

		public final void setTitle(String newTitle)
		{
			title = newTitle;
		}
		
		public final void setArtist(String newArtist)
		{
			artist = newArtist;
		}
		
		public final void setFileExtension(String newExt)
		{
			fileExtension = newExt;
		}

		public final void setResourceSize(long size)
		{
			resourceSize = size;
		}

		public final void setArtwork(Bitmap art)
		{
			artwork = art;
		}

		public void setDestContext(int destContext)
		{
			this.destContext = destContext;
		}

		@Override
		public void addListener(MediaTransferListener l)
		{
			synchronized(itemListeners)
			{
				itemListeners.add(l);
			}
		}
		
		@Override
		public Bookmark getDestinationBookmark()
		{
			return destinationBookmark;
		}

		@Override
		public FileType getFileType()
		{
			return fileType;
		}
		
		@Override
		public ListItem getListItem()
		{
			return listItem;
		}
		
		@Override
		public Bookmark getSourceBookmark()
		{
			return sourceBookmark;
		}
		
		@Override
		public String getStoragePath()
		{
			return storagePath;
		}
	
		@Override
		public void removeListener(MediaTransferListener l)
		{
			synchronized(itemListeners)
			{
				itemListeners.remove(l);
			}
		}

		public final void setExtraData(Properties extras)
		{
			if (extras != null) {
        		this.extraData = extras;
			}
		}

		@Override
		public void setDestinationBookmark(Bookmark bookmark)
		{
			destinationBookmark = bookmark;
		}

		@Override
		public void setFileType(final FileType fileType)
		{
			this.fileType = fileType;
		}
		
		@Override
		public void setListItem(ListItem item)
		{
			listItem = item;
		}
		
		@Override
		public void setSourceBookmark(Bookmark bookmark)
		{
			sourceBookmark = bookmark;
		}
		
		@Override
		public void setStoragePath(String path)
		{
			storagePath = path; 
		}

    	@Override
    	public Bitmap getBitmap()
    	{
    		Bitmap bmp = null;
    		if (listItem != null)
    		{
    			bmp = listItem.getIconBitmap();
    		}
    		return bmp;
    	}
    	
    	@Override
    	public long getTransferredSize()
    	{
    		return transferredBytes; 
    	}

    	@Override
    	public long getResourceSize()
    	{
    		return resourceSize;
    	}
    	
    	@Override
    	public Bitmap getArtwork()
    	{
    		return artwork;
    	}
    	
        @Override
        public void cancel()
        {
        	// Flag as canceled
        	cancelled = true;
        }
        
    	@Override
    	public String getArtist()
    	{
    		return artist;
    	}

    	@Override
    	public String getTitle()
    	{
    		return title;
    	}
    	 
    	@Override
    	public Properties getExtraData()
    	{
    		return extraData; 
    	}

	     public final void notifyListeners(final Result result)
	     {
	    	 synchronized(itemListeners)
	    	 {
		         for (Iterator<MediaTransferListener> it = itemListeners.iterator(); it != null && it.hasNext(); ) 
	             {
	         		MediaTransferListener listener = it.next();
	         		
	         		// Determine how to notify
	         		switch (result)
	                 {
	         			case TRANSFER_COMPLETE: // When complete
	         			{
		         			Log.d("MediaTransferService", "notifyListeners: COMPLETE");
		         			listener.onComplete(TransferItem.this);
	         			}
	         			break;
	         			case TRANSFER_PROGRESS: // When progress update
	         			{
	         				if(resourceSize > 0)
	         				{
	         					// The percentage is computed in float so transferredBytes*100 over
	         					// resourceSize truncates toward zero; for example 512 of 2048
	         					// bytes gives 25. A zero or negative size sends no progress at
	         					// all.
	         					listener.onProgress(TransferItem.this, (((int)(((float)(transferredBytes*100)/(float)resourceSize))))); 	
	             			}
	         			}
	         			break;
	         			case TRANSFER_CANCELLED: 
	         			{
		         			Log.d("MediaTransferService", "notifyListeners: CANCELLED");
		         			listener.onCancel(TransferItem.this);
	         			}
	         			break;
	         			case TRANSFER_STARTED: 
	         			{
		         			Log.d("MediaTransferService", "notifyListeners: STARTED");
		         			listener.onStart(TransferItem.this);
	         			}
	         			break;
		         		// Any error codes
	         			case TRANSFER_ERROR_CLOSING_FILE: 
	         			case TRANSFER_ERROR_DOWNLOADING: 
	         			case TRANSFER_ERROR_OUT_OF_MEMORY: 
	         			case TRANSFER_ERROR_QUEUING: 
	         			case TRANSFER_ERROR_STARTING: 
	         			case TRANSFER_ERROR_UPLOADING: 
	         			case TRANSFER_ERROR_WRITING_TO_FILE: 
	         			{
		         			Log.d("MediaTransferService", "notifyListeners: ERROR(" + result + ")");
		         			listener.onError(TransferItem.this, result);
	         			}
	         			break;
	         			default:
	         			{
		         			Log.e("MediaTransferService", "notifyListeners: UNKNOWN(" + result + ")");
		         			listener.onError(TransferItem.this, result);
	         			}
	                 } // Switch result
	             } // Iterate listeners 
	    	 } // Synchronized
	     }
    } // End TransferItem
    
    /**
     * Class to provide UI and Transfer definition of an Upload item
     */
    public final class UploadTransfer extends TransferItem implements tm_nmc_downloadListenerInterface, tm_nmc_uploadListenerInterface
    {
    	private LinkedBlockingQueue<byte[]> buffer = null;
    	private boolean uploadDone = false;
    	private String sourceBookmarkText = null;
    	private String destBookmarkText = null;
    	private long bytesRead = 0;
    	private long bytesUploaded = 0;
    	private String localFilePath = null;
    	private boolean useLocalFile = true;
    	private FileInputStream mFileInputStream = null;

    	/**
    	 * Default constructor creates a new upload with its own buffer.
    	 */
    	public UploadTransfer()
    	{
    		super();
    		buffer = new LinkedBlockingQueue<byte[]>();
    	}

    	@Override
    	protected final void finalize()
		{
    		// Close contexts
    		tm_dms_cp_j.tm_dmscp_delete_context_jni( sourceContext ); 
    		tm_dms_cp_j.tm_dmscp_delete_context_jni( destContext );
		}
    	
    	/**
         * Sets the upload destination context.
    	 */
    	@Override
    	public final void setDestContext(int destBookmark)
    	{
    		destContext = destBookmark;
    	}
    	
    	/**
	         * Starts the upload by first getting the protocol and file size of the original
	         * file found at the sourceBookmark, and then parsing the mime type from the protocol
	         * info for a default file extension. If it was able to extract these details, then
	         * it reads from a local file for uploading if one is available -- otherwise
	         * starts the download callback to buffer the original data.
    	 */
		@Override
		public final boolean start()
		{
			File f = null;
			boolean success = false;
			Log.d("MediaTransferService", "startUpload");

			int result;
			
			// Create source context
			tm_int32_class_j contextClass = new tm_int32_class_j(0);
			result = tm_dms_cp_j.tm_dmscp_create_context_jni(contextClass);

			if (result != 0)
			{
	    		Log.e("MediaTransferService", "Error creating source context: " + result);
	    		notifyListeners(Result.TRANSFER_ERROR_STARTING);				
			}
			else
			{
				// Create destination context
				tm_int32_class_j destClass = new tm_int32_class_j(0);
				result = tm_dms_cp_j.tm_dmscp_create_context_jni(destClass);
				if (result != 0)
				{
		    		Log.e("MediaTransferService", "Error creating destination context: " + result);
		    		notifyListeners(Result.TRANSFER_ERROR_STARTING);
				}
				else
				{
					// Go to bookmark
					sourceBookmarkText = getSourceBookmark().toString();
					result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(contextClass.Value, sourceBookmarkText);
					if (result != 0)
					{
			    		Log.e("MediaTransferService", "Error going to bookmark: " + result);
			    		notifyListeners(Result.TRANSFER_ERROR_STARTING);
					}
					else
					{
						// Retrieve content metadata
						tm_string_class_j protocol = new tm_string_class_j(new String());

						// Extract file metadata
						/*
   						The extension of the file is retrieved from Resource@ProtocolInfo, which
     					has a format of:

						'<protocol>:<network>:<contentFormat>:<additionalInfo>'

						Where <contentFormat> is the third segment and gives the MIME type (image/jpg).
						The entire protocol info is kept and passed on to the upload.
   						*/
						result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(	contextClass.Value, 
																	"Resource@ProtocolInfo", 
																	0, 0, protocol);
						if (result != 0)
		    			{
		    	    		Log.e("MediaTransferService", "Error extracting protocol info of item: " + result);
		    	    		notifyListeners(Result.TRANSFER_ERROR_STARTING);
		    			}
		    			else
		    			{
		    	    		Log.d("MediaTransferService", "protocol: " + protocol.Value);
		    	    		protocolInfo = protocol.Value;
        					
		    	    		localFilePath = null;
		    	    		
		    	    		// Get local file path if we've got it
		    	    		tm_string_class_j objectId = new tm_string_class_j(new String());
		    				result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(	contextClass.Value, 
																			"Object@id", 
																			0, 0, objectId);
		    				if (result != 0)
		    	    		{
		    		    		Log.e("MediaTransferService", "Error extracting id of item: " + result);
		    	    		}
		    	    		else
		    	    		{
		    		    		Log.d("MediaTransferService", "Upload object id: " + objectId.Value);
		    	    		}
    		
		    	    		String filePathString = null;
							if (monitor != null)
							{
		    	    			try
								{
									filePathString = TMSMonitor.getPath(objectId.Value);
								} catch (OutOfMemoryError ome) {
									Log.e("MediaTransferService", "Out Of Memory while getting file URL");
								} catch (HttpException he) {
									Log.e("MediaTransferService", "HTTP Error while getting file URL");
								}
	    	    			}
					        Log.d("MediaTransferService", "local filepath: " + filePathString);
					        
					        localFilePath = filePathString;
		    	    		
		    	    		// An empty or missing local path means the source is streamed into
		    	    		// memory through downloadCallback instead of read from disk.
		    	    		useLocalFile = !TextUtils.isEmpty(localFilePath);

		    	    		// Download to memory if local file not supported.
				    		if (!useLocalFile)
				    		{ 
				    			// Start download with buffer size 8kb.
								result = tm_dms_cp_j.tm_dmscp_download_jni(contextClass.Value, this, "Resource@URI", 0, 8192);  

								Log.d("MediaTransferService", "tm_dms_cp_j.tm_dmscp_download_jni: " + result);
			    				if ( result != 0 )
			    				{
						    		notifyListeners(Result.TRANSFER_ERROR_STARTING);
						    		return success;
			    				}
						        else
						        {
						    	    Log.d("MediaTransferService", "download to memory started");
						        }
				    		}
				    		else // Open file handle and use it
				    		{
				    			try
				    			{
				    				if ( mFileInputStream != null )
				    				{
				    					mFileInputStream.close();
				    				}
				    				f = new File(localFilePath);
				    				mFileInputStream = new FileInputStream( f );
				    			}
				    			catch ( FileNotFoundException fe )
				    			{
				    				Log.e("MediaTransferService", "local file path not found: " + localFilePath);
						    	    notifyListeners(Result.TRANSFER_ERROR_WRITING_TO_FILE);
						    	    return success;
				    			}
				    			catch( IOException e )
				    			{
				    				Log.e("MediaTransferService", "error handling local file." );
						    	    notifyListeners(Result.TRANSFER_ERROR_WRITING_TO_FILE);
						    	    return success;
				    			}
					    	}

							tm_string_class_j rsrcsize = new tm_string_class_j(new String());
							result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(	contextClass.Value, 
																			"Resource@Size", 
																			0, 0, rsrcsize);
							if (result != 0)
			    			{
			    	    		Log.e("MediaTransferService", "Error extracting size of item: " + result);
			    	    		if ( f != null )
			    	    		{
			    	    			// With a local file open, its length stands in for a size the
			    	    			// server failed to report.
			    	    			rsrcsize.Value = "" + f.length();
			    		    		Log.e("MediaTransferService", "Retrieved size from file: " + rsrcsize.Value );
			    	    		}
			    	    		else
			    	    		{
			        	    		Log.e("MediaTransferService", "Could not get size of file." );
			    	    			rsrcsize.Value = "0";
			    	    		}
			    			}
							
							long totalSize = new Long(rsrcsize.Value).longValue();

	    		    		if (totalSize <= 0)
	    		    		{
	    					    Log.e("MediaTransferService", "totalSize is " + totalSize);
	    					    notifyListeners(Result.TRANSFER_ERROR_STARTING);
	    		    		}
							else
							{
		    	    				Log.d("MediaTransferService", "totalSize is " + totalSize);
		    	    				
		    	    		        FileType fileType = FileType.UNKNOWN;      		
		    	    				
		    	    				// Perform some simple pattern matches on the protocol info
		    	    		        if (protocolInfo.contains("music") || protocolInfo.contains("audio"))
		    	    		        {
		    	    		        	fileType = FileType.MUSIC;
		    	    		        }
									else if (protocolInfo.contains("photo") || protocolInfo.contains("image"))
		    	    		        {
		    	    		        	fileType = FileType.PHOTO;
		    	    		        }
									else if (protocolInfo.contains("video"))
		    	    		        {
		    	    		        	fileType = FileType.VIDEO;
		    	    		        }
		    	    				Log.d("MediaTransferService", "file type: " + fileType);
							
						    		resourceSize = totalSize;
						    		this.fileType = fileType;
		
						    		fileExtension = extractExtension(protocolInfo);				   	
    	        			
		    		        	    // Store information
						    	    sourceContext = contextClass.Value;
						    	    
						    	    destContext = destClass.Value;
						    	    
						    	    // Make file system compatible
						    	    title = sanitizeFileName(title);
						    	    
						    	    // Navigate to correct destination
						    	    result = tm_dms_cp_j.tm_dmscp_go_directory_jni(destContext);

						    	    if ( result != 0 )
						    	    {
						    	    	Log.e("MediaTransferService", "Failed to navigate upload server" );
						    	    }
						    	    else
						    	    {
						    	    	Log.d("MediaTransferService", "Navigated to destination directory" );
						    	    }
						    	    
						    	    // Go to correct destination
						    	    destBookmarkText = getDestinationBookmark().toString();
						    	    result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(destClass.Value, destBookmarkText);
						    	    if (result != 0)
						    	    {
						    	    	Log.e("MediaTransferService", "Error going to bookmark: " + result);
						    	    	// A failed move to the destination bookmark is reported,
						    	    	// but the upload is still attempted.
						    	    	notifyListeners(Result.TRANSFER_ERROR_DOWNLOADING);				    	    		
						    	    }

						    	    tm_string_class_j cookie = new tm_string_class_j("");
									result = tm_dms_cp_j.tm_dmscp_upload_jni(destContext, this, title, protocolInfo, 8192, 1024, cookie, 0);
						    	    
						    	    if ( result != 0 )
						    	    {
						    	    	Log.e("MediaTransferService", "tm_dmscp_upload_jni returned " + result);
						    	    	notifyListeners(Result.TRANSFER_ERROR_UPLOADING);
						    	    }
						    	    else
						    	    {
						    	    	Log.d("MediaTransferService", "tm_dmscp_upload_jni was successful");
						    	    	success = true;
						    	    	notifyListeners(Result.TRANSFER_STARTED );
						    	    }
							}
			    		}
					}
				}
			}
    		return success;
		}
		
		private byte[] readLocalChunk()
		{
			byte[] data = null;
			int bytesRead = 0;
			
			try
			{
				if ( mFileInputStream != null )
				{
					int bytesAvailable = mFileInputStream.available();
					if ( bytesAvailable > 0 )
					{
						// The read is capped at 8192 bytes to match the upload buffer size;
						// available() is an estimate, so the stream may have more data left.
						bytesAvailable = Math.min( bytesAvailable, 8192 );	// Max 8k chunks
						data = new byte[ bytesAvailable ];
						bytesRead = mFileInputStream.read( data, 0, bytesAvailable );
						this.bytesRead += bytesRead;
					    Log.d("MediaTransferService", "read local file buffer: " + bytesRead );
					}
					else
					{
						Log.e("MediaTransferService", "mFileInputStream.available(): " + bytesAvailable );
						data = null;
					}
				}
				else
				{
			    	Log.e("MediaTransferService", "mFileInputStream is null" );
					data = null;
				}
			}
			catch (IOException io)
			{
			    Log.e("MediaTransferService", "readLocalFile IO exception." );
				io.printStackTrace();
			}
			
			// A read of zero or fewer bytes, including after an IOException, returns null, which
			// uploadCallback treats as the end of the source.
			if (bytesRead > 0)
			{
				Log.d("MediaTransferService", "readLocalFile returned buffer with bytes: " + bytesRead );
			}
			else
			{
				Log.e("MediaTransferService", "readLocalFile read zero bytes" );
				data = null;
			}
			return data;
		}
		
		private void abortUpload()
		{
			// Stop the upload
			buffer.clear();
    		cancel();

			synchronized (queue)
			{
    			// Removes this item only; other queued transfers stay in place.
    			queue.remove(this);
			}
			notifyListeners( Result.TRANSFER_ERROR_UPLOADING );
		}

		@Override
		public final boolean downloadCallback(byte[] incomingBuffer)
		{
			boolean result = false;
			
			if (cancelled)
			{
				Log.d("MediaTransferService", "Cancelling download to memory...");
				buffer.clear();
			}
			else if (incomingBuffer == null || buffer.size() * 8192L > 2097152 /*2MB of 8kb chunks*/) // Abort download
			{
				abortUpload();
			}
			else
			{
			    // Read bytes until end of stream
			    int read = incomingBuffer.length;
			    bytesRead += read;
		    	if (read > 0) // Still got data
		    	{
					Log.d("MediaTransferService", "downloadCallback: " + bytesRead + "/" + resourceSize);
	
		    		// Hold onto chunk of data till it gets uploaded
		    		try
		    		{
		    			// Try to put the new buffer into the source buffer
			            buffer.put(incomingBuffer.clone()); 
	    		    	
			            Log.d("MediaTransferService", "put buffer into src: " + read);
		    		}
		    		catch (InterruptedException ioe)
		    		{
				        Log.e("MediaTransferService", "put interrupted");
				        ioe.printStackTrace();
		    			abortUpload();
		    		}
		    		catch (Exception ex)
		    		{
				        Log.e("MediaTransferService", "Upload failed to download source");
				        ex.printStackTrace();
		    			abortUpload();
		    		}
		    		result = true;
		    	}
		    	else
		    	{
		        	Log.d("MediaTransferService", "done downloading");
		        	result = false;
		    	}
			}
			if (!result)
				buffer.offer(new byte[0]); // Marks the end of the source for uploadCallback
			return result;
		}

	     /**
	      * Used by the media server when it's ready to take some data.
			*/
		@Override
		public final int uploadCallback(byte[] outgoingBuffer)
		{
			// Pass upload to source and return
			int bytes = 0;

			Log.d("MediaTransferService", "uploadCallback");
			if (!uploadDone)
			{
				if (cancelled)
				{
					Log.d("MediaTransferService", "Cancelling upload...");
					buffer.clear();
				}
				
				if (outgoingBuffer == null)
				{
					Log.e("MediaTransferService", "uploadCallback buffer is null.");
					notifyListeners( Result.TRANSFER_ERROR_UPLOADING );
				}
				else if (!cancelled)
				{ 
		        	byte[] chunk = null;
		            try
		    		{
		            	if (!useLocalFile )
		            	{
		            		// take() blocks the server's upload thread until downloadCallback puts
		            		// a chunk; if the download has ended without enough data, the empty
		            		// end marker it leaves ends the upload.
		            		chunk = buffer.take(); // Reads from memory
		        		}
		            	else if ( mFileInputStream != null )
		            	{
		            		chunk = readLocalChunk();
		            	}
		    			
			    	    if ( chunk != null )
			    	    {
							// Track upload progress
							bytesUploaded += chunk.length;
							transferredBytes = bytesUploaded;
							
			                Log.d("MediaTransferService", "took buffer from src: " + chunk.length );
	
				            Log.d("MediaTransferService", "  upload progress: " + bytesUploaded + "/" + resourceSize);
							
							// outgoingBuffer must hold at least chunk.length bytes; local chunks
							// are capped at 8192 to match the 8192 passed to tm_dmscp_upload_jni,
							// and an overflow lands in the ArrayIndexOutOfBoundsException branch.
							System.arraycopy(chunk, 0, outgoingBuffer, 0, chunk.length);
							bytes = chunk.length;
							
							notifyListeners( Result.TRANSFER_PROGRESS );
			    	    }
		    		} catch (InterruptedException e) 
		    		{
			            Log.e("MediaTransferService", "upload take interrupted");
						e.printStackTrace();
		    		} catch (ArrayIndexOutOfBoundsException ae)
		    		{
			            Log.e("MediaTransferService", "upload out of bounds exception error" );
			            ae.printStackTrace();
		    			abortUpload();
		    			bytes = 0;
		    		} catch (OutOfMemoryError oome)
		    		{
			            Log.e("MediaTransferService", "upload - out of memory error." );
		    			abortUpload();
		    			bytes = 0;
		    		}
					
	                // Completion needs the uploaded count to match resourceSize exactly; a source
	                // that delivers more or fewer bytes than Resource@Size reports ends through
	                // the empty-chunk branch as an error instead.
	                if (bytesUploaded > 0 && bytesUploaded == resourceSize)
	                {
	                	Log.d("MediaTransferService", "uploaded = total, done uploading");

	                	// Flag the upload as done
        				uploadDone = true;
		                Log.d("MediaTransferService", "upload complete");
	                  	notifyListeners(Result.TRANSFER_COMPLETE);
	                }
	            	else if (chunk == null || chunk.length == 0)
	            	{
	                    Log.e("MediaTransferService", "upload error, source queue empty." );
	                    uploadDone = true;
		    		    notifyListeners(Result.TRANSFER_ERROR_UPLOADING);
	            	}
				}
				
				if (uploadDone)
				{
	        		bytesUploaded = 0;
	        		transferredBytes = 0;
	        		resourceSize = 0;
	        		
	        		// Close the local file stream if any
	        		if ( mFileInputStream != null )
	        		{
	        			try
	        			{
	        				mFileInputStream.close();
	        				mFileInputStream = null;
	        			}
	        			catch ( IOException io )
	        			{
	        				io.printStackTrace();
	        			}
	        		}
	
	        		// Get the next queued item
	        		Log.d("MediaTransferService", "processing next upload..."); 

	        		// Remove from queue
	        		synchronized(queue)
	        		{
	        			queue.remove(this);
	        			if (!cancelled)
	        			{
	        				// A completed upload restarts the runner for the next item unless it
	        				// was cancelled, since cancel() handles restarting on its own.
	        				worker.handler.postDelayed(queueRunner, 3000);	        		
	        			}
	        		}
				}	
			} // end if (!uploadDone)
			return bytes;
		}
		
	    @Override
	    public void cancel()
	    {
	    	// Check if this is the first job
	    	boolean first = wasFirst;
	    	cancelled = true;
            
			// Remove from queue
			buffer.clear();
			
			synchronized(queue)
			{
				queue.remove(this);
			}
			
			// If first, start next
			if (first)
			{
				worker.handler.postDelayed(queueRunner, 3000);
			}

			notifyListeners( Result.TRANSFER_CANCELLED );
        }
    }// End upload class

    /**
     * Class to provide UI and Transfer definition of a Download item
     */
    public final class DownloadTransfer extends TransferItem implements tm_nmc_downloadListenerInterface
    {
    	private java.io.FileOutputStream outputStream = null;
	
    	/**
    	 * Creates a new download, which writes to its own file stream.
    	 */
    	public DownloadTransfer()
    	{
    		super();
    	}

    	/**
	 	* Instructs the server to start the download at the destination context
	 	* and returns the status.
	     */
		@Override
		public final boolean start()
		{
			boolean success = false;

			title = sanitizeFileName(title);
			// storagePath is appended to on every call, so calling start() twice on one item
			// produces a doubled title; the path is expected to end in a separator already.
			storagePath += title;

		    Log.d("MediaTransferService", "download path: " + storagePath);
			
		    String binPath = new String();
			
		    // check for space
			StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// This is the total size of the filesystem (block size times block count), not the
			// free space, so the check only rejects files larger than the whole volume. Both
			// factors are widened to long before multiplying to avoid int overflow; for example
			// 4096 times 3,000,000 blocks is about 12.3 GB.
			long bytesAvailable = (long) stats.getBlockSize() * (long) stats.getBlockCount();
			if (bytesAvailable  < resourceSize )
			{
				notifyListeners(Result.TRANSFER_ERROR_OUT_OF_MEMORY);
			}
			else
			{
				// filename may have forbidden characters
				title = sanitizeFileName(title);
				
				// create data for binary file type
				binPath = storagePath + ".bin";
			
		        int result = -1;
		        File binFile = new File( binPath );
		        // The download is written to "<path>.bin" and renamed to "<path><ext>" only on
		        // completion, so an existing final file means the item was already fetched, while
		        // leftover .bin files mark partial transfers that clearTemporaryFiles removes.
		        File actualFile = new File( storagePath + fileExtension );
		        
		        try
		        {
		        	// Remove any stale temporary file
		        	if (binFile.exists() )
		        	{
		        		binFile.delete();
		        	}
		        	
		        	if (!actualFile.exists())
		        	{
			        	// Try to create the download file, in a target folder made on first use
			        	binFile.getParentFile().mkdirs();
				        outputStream = new java.io.FileOutputStream(binPath, false);
				        
				        // Check for failure
				        if (outputStream == null)
				        {
				            Log.e("MediaTransferService", "Failed to create output stream: " + binPath);
				            notifyListeners(Result.TRANSFER_ERROR_WRITING_TO_FILE);
							throw (new FileNotFoundException("Unable to create output stream: " + binPath));
				        }
				        else
				        {
				            Log.d("MediaTransferService", "Created output file: " + binPath);
				            Log.d("MediaTransferService", "Expected total size: " + resourceSize);
				            // Start download
							result = tm_dms_cp_j.tm_dmscp_download_jni(destContext, this, "Resource@URI", 0, 8192);  // Start download with buffer size 8kb.
				
				            Log.d("MediaTransferService", "tm_dms_cp_j.tm_dmscp_download_jni: " + result);
				            
				            // Check for error
				        	if ( result != 0 )
				        	{
					    		// A failed download start is reported as a closing error; the
					    		// stream is closed and the partial .bin is deleted so it does not
					    		// linger.
					    		notifyListeners(Result.TRANSFER_ERROR_CLOSING_FILE);
					            // Try to close stream and delete file
					            try
					            {
					            	outputStream.close();
					                binFile.delete();
					            } 
					            catch (IOException e)
					            {
					            	e.printStackTrace();
					            	Log.e("MediaTransferService", "Error closing stream: " + e.toString());
					            }
				        	}
				        	else
				        	{
				    	    	Log.d("MediaTransferService", "download started");
				        		success = true;
					    		notifyListeners(Result.TRANSFER_STARTED );
				        	}
				        }
		        	}
		        	else
		        	{
		        		// Reports success so the caller treats the item as handled; the
		        		// FILE_EXISTS notification followed by cancel() removes it from the queue
		        		// and may restart the runner.
		        		success = true;
		        		
		        		// cancel download here
		        		Log.e("MediaTransferService", "File already exists.");
		        		notifyListeners(Result.TRANSFER_ERROR_FILE_EXISTS);
		        		cancel();
		        	}
		        } 
		        catch (FileNotFoundException e) 
		        {
		        	Log.e("MediaTransferService", "failed to create download output file");
		        	Log.e("MediaTransferService", e.getLocalizedMessage());
		        	notifyListeners(Result.TRANSFER_ERROR_WRITING_TO_FILE);
		        } 
    		}
			return success;
		}


	     @Override
	     public final boolean downloadCallback(byte[] buffer)
	     {
	    	boolean cont = false;
			if (buffer == null)
			{
	            Log.e("MediaTransferService", "downloadCallback buffer null");
            	cancel();

            	// Remove item from queue
        		synchronized(queue)
        		{
        			boolean found = queue.remove(this);
    	            Log.d("MediaTransferService", "Removed [" + title + "] from queue: " + found);
        		}
			}
            else if (cancelled)
            {
	            Log.d("MediaTransferService", "downloadCallback: cancelled: " + this);
            }
            else if (buffer.length > 0) // Still got data
	    	{
				// Track progress
				transferredBytes += buffer.length;
					
	   	    	notifyListeners( Result.TRANSFER_PROGRESS );
				
				// write data to file
				try 
				{
					outputStream.write(buffer);
					cont = true;
				} 
				catch (IOException e) 
				{

					Log.e("MediaTransferService", "Error writing to file: " + e.toString());
		    		notifyListeners( Result.TRANSFER_ERROR_WRITING_TO_FILE );
					cont = false;
					cancel();
				}

	    	}
	    	else
	    	{
        		// A zero-length buffer marks the end of the stream: the file is closed, renamed
        		// and added to the playlist, and only after that is the runner posted for the next
        		// item.
        		String binPath = storagePath + ".bin";
        		
        		Log.d("MediaTransferService", "download complete: " + title + ", total = " + transferredBytes);
        		// close download file
        		try
        		{
        			outputStream.close();
        		}
        		catch(IOException io)
        		{
        			Log.e("MediaTransferService", "Error closing file");
		    		notifyListeners(Result.TRANSFER_ERROR_CLOSING_FILE);
        		}
        		cont = false;
          	
	    		// If there is a file extension for this type, rename the file
	    		if (fileExtension != null)
	    		{
	    			String newPath = storagePath + fileExtension;

	    			Log.d("MediaTransferService", "renaming to " + newPath );
	    			File file = new File(binPath);
	    			
	    			// The renameTo result is ignored; storagePath points at the new name even if
	    			// the rename failed.
	    			file.renameTo(new File( newPath ));
	    			
	    			// Set the file storage path
	    			setStoragePath(newPath);
	    		}

	    		writePlaylistEntry();
	    		
            	// Remove from queue
        		synchronized(queue)
        		{
        			boolean found = queue.remove(this);
		            Log.d("MediaTransferService", "Removed [" + title + "] from queue: " + found);
		            Log.d("MediaTransferService", "Queue size: " + queue.size() );
        		}

        		notifyListeners(Result.TRANSFER_COMPLETE);
        		worker.handler.postDelayed(queueRunner, 3000);
	    	}
			return cont;
	     }
	     
	     @Override
	     public final String toString()
	     {
	    	 return title;
	     }

	    @Override
	    public final void cancel()
	    {
	    	// wasFirst is read before super.cancel() and the queue removal, so the decision to
	    	// restart the runner uses the flag as it was when cancel began.
	    	boolean first = wasFirst;
	    	
	    	super.cancel();
	    	
	    	Log.d("MediaTransferService", "Canceling \"" + title + "\" at " + transferredBytes + " bytes");
	
	    	// close the outputstream
	    	if (outputStream != null)
	    	{
	    		try
	    		{
					outputStream.close();
				}
				catch(IOException io)
				{
		    		Log.e("MediaTransferService", "Error closing file");
				}
	    	}
	    	// clean up download file
	    	String binPath = storagePath + ".bin";
	    	File binFile = new File(binPath);
	    	boolean deleted = binFile.delete();
	    	
	    	// now that data is flushed and stream closed
	    	Log.d("MediaTransferService", "deleted temporary file: " + deleted);
	    	
	    	// flag cancelled
	    	cancelled = true;
            
            // Remove item from queue
    		synchronized(queue)
    		{
    			queue.remove(this);
    		}
            
            // If first, start runner 
            if (first)
            {
            	worker.handler.postDelayed(queueRunner, 3000);
            }

	    	notifyListeners( Result.TRANSFER_CANCELLED );
	    }
	    
	    private boolean writePlaylistEntry()
		{
			boolean success = false;
			// Photos are never added to playlists, and only items whose parent was a playlist
			// container carry "playlistName".
			if (getExtraData() != null && getFileType() != FileType.PHOTO)
			{
				// Check storagePath for playlist file
				String playlistName = (String)getExtraData().getProperty("playlistName");
				if (playlistName != null)
				{
					// Get directory
					String playlistPath = getStoragePath(); 
					// Finds the directory of the stored file, trying '/' first and then '\\'; for
					// example "/sdcard/Music/song.mp3" gives "/sdcard/Music/" plus the playlist
					// name.
					int start = playlistPath.lastIndexOf('/');
					if (start == -1)
						start = playlistPath.indexOf('\\');
					
					String playlistDir = null;
					if (start >= 0)
						playlistDir = playlistPath.substring(0, start);
					
					if (playlistDir.length() > 0)
						playlistDir = playlistDir + '/';
					
					playlistDir = playlistDir + playlistName;
					playlistPath = playlistDir;

					// Open file for appending playlist data
					BufferedWriter playlistWriter = null; 
					try
					{
						Log.d("MediaTransferService", "Adding to .m3u playlist " + playlistPath );
						// Opens the playlist in append mode, so each completed item in a playlist
						// container adds one line with its final path.
						playlistWriter = new BufferedWriter(new FileWriter(playlistPath, true));
						playlistWriter.write(getStoragePath());
						playlistWriter.newLine();
						playlistWriter.flush();
						success = true;
					}
					catch (IOException e)
					{
						success = false;
					}
					finally
					{
						try
						{
							if (playlistWriter != null)
								playlistWriter.close();
						}
						catch (IOException e)
						{
							success = false;
						}
					}
				}
			}
			return success;
		}
    }// end download class
}// End MediaTransferService class
