package com.pv.twonkysdk.rendererqueue;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.beam.BeamInfo;
import com.pv.task.Task;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;

import java.util.ArrayList;
import java.util.Observer;

/**
 * This interface provides methods to interact with a Renderer and its queue.
 */

public interface IRenderer {

    /**
     * These are the error codes delivered through QueueObserver.onError.
     */
    public enum RendererQueueError {
        ERROR_STOP_FAILED,
        ERROR_PLAY_FAILED,
        ERROR_PAUSE_FAILED,
        ERROR_ADD_FAILED,
        ERROR_GO_INDEX_FAILED,
        ERROR_RENDERER_LOST,
        ERROR_UNKNOWN,
        ERROR_FORMAT_NOT_SUPPORTED,
    }
    
    /**
     * Queue edits, device presence and transport states share this one enum, and all reach
     * observers through onPlayStateChange.
     */
    public enum RendererPlayState {
        RENDER_QUEUE_CLEARED,
        RENDER_QUEUE_ITEM_ADDED,
        RENDER_QUEUE_ITEM_MOVED,
        RENDER_QUEUE_ITEM_REMOVED,
        RENDER_QUEUE_SHUFFLED,
        RENDERER_DETECTED,
        RENDERER_LOST,   
        RENDERER_STOPPED,
        RENDERER_PLAYING,
        RENDERER_TRANSITIONING,
        RENDERER_PAUSED_PLAYBACK,
        RENDERER_PAUSED_RECORDING,
        RENDERER_RECORDING,
        RENDERER_NO_MEDIA_PRESENT,
    }

    /**
     * Shuffle is a play mode here, and getIsShuffled reports the same state as a flag.
     */
    public enum RendererPlayMode {
        PLAY_NORMAL,
        PLAY_SHUFFLED,
    }

    /**
     * Repeat can apply to the whole queue or to the current track only.
     */
    public enum RendererRepeatMode {
        REPEAT_NONE,
        REPEAT_QUEUE,
        REPEAT_TRACK,
    }

    /**
     * These modes decide how queueAll treats a selected item that is not already in the queue: a
     * plain queue, or queueing from that index to the end or wrapping back to the beginning.
     */
    public enum RendererQueueMode {
        QUEUE_NORMAL,
        QUEUE_INDEX_TO_END,
        QUEUE_INDEX_WRAP_BEGINNING,
    }


    /**
     * Observers are added and removed through registerListener and unregisterListener on the
     * renderer.
     */
    public interface QueueObserver {
        abstract void onMetadataChange(ListItem trackMetadata);     
        void onPlayStateChange(int index,RendererPlayState state);        
        /**
         * Times arrive as formatted strings, with progress given separately as a float.
         */
        void onPlayPositionChange(String currentTime, String fullTime, float prog);
        void onTrackChange(int index);      
        void onVolumeChange(int newVolume);
        void onError(RendererQueueError error);
    }

    /**
     * Check if Bookmark is actually existent in this Renderer
     * @return true if Bookmark is in the queue.
     */
	public boolean isItemInQueue(Enums.Bookmark listItemBookmark);
    
	/**
     * Get a List reference for this Renderer which can be used to manage the queue
     * @return ManagedList instance
     * @throws Throwable 
     */
    public ManagedList getQueueManagedList(AdapterView<? extends Adapter> parent, CellInfo parentCellInfo, ListStateInfo nonItemStateOverrides, ListStateInfo itemStateOverrides, ListStateInfo parentTreeStateOverrides) throws Throwable;
    
    /**
     * Get the play state of this Renderer, either stopped, playing, etc.
     * @return RendererState indicator for play mode, etc, pausing, recording, 
     * transitioning from one track to the next.
     */
    public RendererPlayState getRendererState();
    
    /**
     * Get the play state of the Renderer Device, either stopped, playing, etc.
     * @return RendererDeviceState indicator for play mode, etc, pausing, recording, 
     * transitioning from one track to the next.
     */
    public RendererPlayState getRendererDeviceState();
    
    /**
     * Query if the Renderer is playing/paused/stopped, etc...
     * @return true if active
     */
    public boolean isActive();
        
	/**
     * Determine if this is the local Renderer or a remote Renderer 
     * @return true if it is the local Renderer, false if this is a remote DMR
     */
	public boolean isLocalRenderer();    
	   
	/**
     * Returns whether auto play is currently enabled.
     * @return boolean for running or stopped
     */
    public boolean autoPlayEnabled();

    /**
     * Returns the bookmark of this Renderer
     * @return Bookmark
     */
    public Enums.Bookmark getBookmark();

    /**
     * Query the Bookmark for the currently playing track 
     * @return Bookmark  
     */
    public Enums.Bookmark getCurrentBookmark();
    
    /**
     * Get the metadata associated with the currently playing track.  If the Media Renderer supports
     * async then prefer getTrackMetadataFromRenderer()
     * @return ListItem   
     */
    public ListItem getTrackMetadata();
	
    /**
     * Get the metadata associated with the currently playing track.  This call may be slower
     * but we can get to position info.  If the Media Renderer does not support async, then it will
     * return what it thinks is the index position.
     * @return ListItem   
     */
    public ListItem getTrackMetadataFromRenderer();

    /**
     * Query the ListItem for a particular item in the playlist by position 
     * @param position  int for the position in the list (one based).
     * @return ListItem  
     */
    public ListItem getTrackMetadata(int position);
    
    /**
     * Query the ListItem for a particular item in the playlist by Bookmark 
     * @param bookmark CacheBookmark for the item in the list 
     * @return ListItem  
     */
    public ListItem getTrackMetadata(Enums.Bookmark bookmark);

    /**
     * Query the total play time of an item in the queue by position
     * @param position int for the position in the list
     * @return the total play time
     */
    public long getTotalPlayTime(int position);

    /**
     * Query the total play time of an item in the queue by Bookmark
     * @param bookmark for the item in the list
     * @return the total play time
     */
    public long getTotalPlayTime(Enums.Bookmark bookmark);
    
	/**
	 * Return subclass specific information about the renderer like name or id
	 */
    public String getName();
	
    /**
     * Returns the items in this queue.
     * @return ArrayList of the ListItems in the queue
     */
     public ArrayList<ListItem> getQueueArray();
    
	 /**
     * Queries the number of entries in this queue.
     * @return int for number of items in the queue
     */
    public int getCount();

    /**
     * Returns the current index of the playlist.
     * @return int for the renderer reference of the current song being played
     */
    public int getPlayIndex();
    
    /**
     * Returns the current position of the playlist when playing, recording, or paused
     * @return the elapsed position of the current track
     */
    public String getCurrentPosition();
    
    /**
     * Returns the duration of the playlist when playing or recording.
     * @return the total duration of the track or empty if undefined.
     */
    public String getDuration(); 
    
    /**
     * Query the volume level for this Renderer 
     * @return percent for this Renderer
     */
    public int getVolumePercent();
    
    /**
     * Return the play mode of the renderer
     * @return RendererPlayMode
     */
    public RendererPlayMode getPlayMode();
    
    /**
     * Return the repeat mode of the renderer
     * @return RendererRepeatMode
     */
    public RendererRepeatMode getRepeat();
    
    /**
     * Indicates whether the queue is shuffled
     * @returns flag indicating if queue is shuffled
     */
    public boolean getIsShuffled();
    
    /**
     * Determine if this is a controlled Renderer or an external controlled renderer.
     * @return true if another control point is currently connected to this Renderer.  
     */
    public boolean getIsExternalControl();
    
    /*
     * Gets the interval for slideshow in seconds between pictures
     */
    public String getSlideShowInterval();    
    
    /**
     * Gets the canSeek setting, true if this Renderer can be seeked within the track 
     * @return true if can seek false if not
     */
    public boolean getCanSeek();    
    
    /**
     * Sets the auto play seek pos
     * @param seekPos in HHH:MM:SS format
     */
    public void setAutoPlaySeekPos(String seekPos);
    
    /**
     * Sets the auto play seek pos
     * @param seekPos An integer representing time in millis to start playback at.
     */
    public void setAutoPlaySeekPos(int seekPos);
    
    /**
     * Get a cursor over the queue list
     * @return ListCursor for the queue
     */
    public ListCursor getQueueList();
    
    /**
     * Determines the type of queue list - video, music, or photos.
     * @return the QueueType type for this set
     */
    public Enums.QueueType getQueueType();
    
    /**
     * Sets the repeat level for the specified mask value.
     * @param repeat--the RendererRepeatMode value for the queue
     * @return boolean true if successfully sent request
     */
    boolean setRepeat(RendererRepeatMode repeat);
    
    /**
     * Sets the play mode for the RendererQueueMgr
     * @return boolean true if successfully sent request
     */
    public boolean setPlayMode(RendererPlayMode playMode);

    /**
     * Set volume to a specific level
     * @param volume between 0 and 100
     * @return boolean true if successful
     */
    public boolean setVolumePercent(int volume); 
    
    /**
     * Sets the interval for a slideshow in seconds between pictures.
     * @param interval - the number in seconds between photos in slideshow
     * @return boolean true if successfully sent request
     */
    public boolean setSlideShowInterval(String interval, boolean background);

    /**
     * Sends request to add the beamed item to the queue. 
     * @param beamInfo--the beamed item to add
     * @return boolean true if successfully added to the queue
     */
    public boolean addToQueue(BeamInfo beamInfo, boolean background);

    /**
     * Clears entire queue if empty and then sends request to add bookmark to the queue. 
     * @param startingBookmark--the bookmark for the first element that you wish to set as the first element of the list
     * @return boolean true if successfully added to the queue
     */
    public boolean addToQueue(Enums.Bookmark startingBookmark, boolean background);
    
    /**
     * Sends request to add list items to the queue. 
     * @param ListItem--the objal that you wish to set as the first element of the list
     * @param true to play after adding to the queue
     * @return boolean true if successfully added to the queue
     */
    public boolean addToQueue(ListItem startingObjal, boolean background);

    /**
     * Clears entire queue if empty and sends request to add list items to the queue. 
     * @param ListItem--the objal that you wish to set as the first element of the list
     * @param the list of ListItems that are to be added to the queue
     * @param true to play after adding to the queue
     * @return boolean true if successfully added to the queue
     */
    public boolean addToQueue(ListItem startingObjal, int index, boolean background);
    
    
    /**
     * Clears entire queue if empty and sends request to add Metadata objects to the queue. 
     * @param ListItem--the objal that you wish to set as the first element of the list
     * @param the list of ListItems that are to be added to the queue
     * @param true to play after adding to the queue
     * @return boolean true if successfully added to the queue
     */
    public boolean addMetadataToQueue(ListItem startingObjal, boolean background);
    
    /**
     * Request to add Metadata objects to the queue. 
     * @param Reference Id--the object that you wish to set as the first element of the list
     * @param the list of ListItems that are to be added to the queue
     * @param true to play after adding to the queue
     * @return boolean true if successfully added to the queue
     */
    public boolean addMetadataToQueue(String refId, boolean background);
    
    /* Create a ListItem holding metadata values
     * @param objalType--the type of the item.
     * @param the metadata values
     * @return a new ListItem with the metadata
     */
    public ListItem createMetadataItem(Enums.ObjectType objalType, String track1, String track2, String track3,
            String track4, String track5, String track6, String track7, String track8);
    
    /**
     * Move ahead the queue by one track.
     * @param false if already at the end of the queue, true if queue was advanced correctly.  Note, this
     * will only return false from a local call.  A remote call will always report true.
     * @return boolean true if successfully sent request
     */
    public boolean playNext(boolean background);    
    
    /**
     * Go back the queue by one track.  
     * @param true if already at beginning of the queue, true if the last track was chosen
     * @return true for success
     */
    public boolean playPrevious(boolean background);
    
    /**
     * Moves the player to the given position in the queue.
     * Index starts from zero.  
     * @param zero for top of the queue and items.size() for bottom of queue.
     * @return true for success
     */
    public boolean goIndex(int playIndex);
    
    /**
     * Moves the player to the given bookmark in the queue.
     * @param bookmark of the item in the queue
     * @return true for success
     */
    public boolean goBookmark(Enums.Bookmark bookmark);
    
    /**
     * Sends request to remove the bookmark from the queue. 
     * @param boolean true to run in background thread, please return fast in this case
     * @return true if successfully removed
     */
    public boolean removeFromQueue(Enums.Bookmark bookmark, boolean background);

    /**
     * Export the contents of the queue to an .m3u file and Twonky Server
     * @return the success of the export function
     */
    public boolean exportPlaylist(String uploadPath, Enums.Bookmark parentContainer, Observer observer, boolean background);
    
    /**
     * Play a track from the queue.  Unlike play() this one specifies the track.
     * If autoplay was previously set to true, then the track will proceed after this one.
     * @param Bookmark--the bookmark for the element that you wish to set as the first element of the list
     * @param true if we should play in the background (preferrred)
     * @return true if successfully started
     */
    public boolean play(Enums.Bookmark bookmark, boolean background);
    
    /**
     * Play a track from the queue.  Unlike play() this one specifies the track.
     * If autoplay was previously set to true, then the track will proceed after this one.
     * @param playIndex integer reference to the bookmarked item that you wish to set as the first element of the list
     * @param true if we should play in the background (preferrred)
     * @return true if successfully started
     */
    public boolean play(int playIndex, boolean background); 

    /**
     * Start playing the queue from a stopped state.
     * @param true if we should play in the background
     * @return true if successfully started
     */
    public boolean play(boolean background);

    /**
     * Instruct renderer to use the specified SetList 
     * @param editQueueList to use instead
     * @param background true if we should queue up the entire list
     * @return true if it was succesfully swapped
     */
    public boolean setEditQueueList(ArrayList<ListItem> editQueueList, boolean background);
    
    /**
     * Import the Edit Queue Renderer into the specified Renderer.
     * @param fromRenderer to import into this
     * @param startWithClear indicating whether to clear the queue before 
     * importing. If this is false, then the entire contents of the 
     * edit queue are appended to the existing set.
     * @param startPlaying indicating whether to begin playing once the 
     * edit queue and current queue are merged.
     * @return true if successfully imported
     */
    public boolean importQueue(IRenderer fromRenderer, boolean startWithClear, boolean startPlaying);
    
    /**
     * This method queues all the items in the library list to the renderer queue.
     * @param libraryList to queue
     * @param item selected item
     * @param queueMode to apply indicating how to handle the case where an item passed in is not 
     * already in the queue.
     * @param playtime indicating whether to begin playing once the queue all is complete
     * @param background true if we should queue up the entire list
     * @return Task tracking the status of the background thread
     */
    public Task queueAll(LibraryList libraryList, ListItem item, RendererQueueMode queueMode, boolean playTime, boolean background)
    ;
    
    /**
     * This method queues the descendant items in the library list to the renderer queue.
     * @param libraryList to queue
     * @param descendendItem index of the descendant item
     * @param queueMode to apply indicating how to handle the case where an item passed in is not 
     * already in the queue.
     * @param playtime indicating whether to begin playing once the queue all is complete
     * @param background true if we should queue up the entire list
     * @return Task tracking the status of the background thread
     */
    public Task queueAll(LibraryList libraryList, int descendendItem, RendererQueueMode queueMode, boolean playTime, boolean background);
    
	/**
     * This method queues all the items in the library list to the renderer queue.
     * @param libraryList to queue
     * @param background
     * @return Task tracking the status of the background thread
     */
    public Task queueAll(LibraryList libraryList, boolean background);
    
	/**
     * This method queues all the items on the given descendant item path in order.
     * @param listItem to queue
     * @param descendendItem index to queue in the ListItem specified
     * @param queueMode to apply indicating how to handle the case where an item passed in is not 
     * already in the queue.
     * @param playtime true if we should start playing after adding the items
     * @param background
     * @return Task tracking the status of the background thread
     */
    public Task queueAll(ListItem listItem, int descendendItem, RendererQueueMode queueMode, boolean playTime, boolean background);

	/**
     * This method queues all the items of the given ListItem.
     * @param listItem to queue
     * @param selectedItem selected item
     * @param queueMode to apply
     * @param playtime true if we should start playing after adding the items
     * @param background
     * @return Task tracking the status of the background thread
     */
    public Task queueAll(ListItem listItem, ListItem selectedItem, RendererQueueMode queueMode, boolean playTime, boolean background);


	/**
     * This method queues all the items of the given ListItem to the renderer queue.
     * @param listItem to queue
     * @param background
     * @return Task tracking the status of the background thread
     */
    public Task queueAll(ListItem listItem, boolean background);
	
	/**
	 * Subscribe for callbacks to this RendererQueue.
	 * @param callback to register
	 * @returns true if this object was successfully added as a listener
	 */
	public boolean registerListener(QueueObserver callback);
	
	/**
	 * Unsubscribe for callbacks from this RendererQueue.
	 * @param callback to unregister
	 * @return true if this object was successfully removed as a listener
	 */
	public boolean unregisterListener(QueueObserver callback);
    
    /**
     * Pause the playback of the queue.
     * This method sets the Renderer state to paused but does not release
     * resources held by the Renderer.  This call is designed to temporarily
     * suspend a track that is playing (or recording)
     * @param false if we should return immediately
     * @return true if successfully sent request
     */
    public boolean pause(boolean background);
   
    /**
     * Stop playback of a track.  
     * This method sets the Renderer state to stopped but does not clear or change
     * the current queue.
     * @param background
     * @return true if successfully sent request
     */
    public boolean stop(boolean background);
    
    /**
     * Resume the playback of a track.
     * This method resumes the Renderer state from a paused state
     * @param false if we should return immediately
     * @return true if successfully sent request
     */
    public boolean resume(boolean background);
    

    /**
     * Sets the Seek position for the currently playing track, 
     * @param seektime formatted as MMMM:MM:SS (H:MM:SS for hours, MMM hours:Minutes:Seconds)
     * @param background if true send the request right away
     * @return boolean true if successfully sent request
     */
    public boolean seek(String seektime, boolean background);

    /**
     * Sets the Seek position for the currently playing track, 
     * @param seekOffset an integer offset in milliseconds
     * @param background if true send the request right away
     * @return boolean true if successfully sent request
     */
    public boolean seek(int seekOffset, boolean background);

    /**
     * Shuffles the play mode for the RendererQueueMgr
     * @return boolean true if successfully sent request
     */
    public boolean shuffleQueue(boolean shuffle);
    
    /*
     * Unshuffles the play mode for the RendererQueueMgr
     */
    public boolean unshuffleQueue(boolean shuffle);

    /**
     * Clears entire queue of renderers, and/or play history.
     * @param background
     * @return boolean true if successful
     */    
    public boolean clearQueue(boolean background);
    
    /**
     * This allows any outstanding auto play events to occur.
     * @param true if we should allow enablePlayback
     */
    public void allowAutoPlay(boolean bool);
    
    /**
     * Request renderer to clear its history and last played status
     * @return boolean true if successfully sent request
     */
    public boolean clearPlayHistory();

}
