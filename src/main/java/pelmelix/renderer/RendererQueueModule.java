package pelmelix.renderer;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.beam.BeamInfo;
import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.NMCSingleton;
import com.pv.rendererqueue.RendererQueue;
import com.pv.rendererqueue.RendererRegistry;
import com.pv.rendererqueue.RendererSession.RendererItem;
import com.pv.task.Task;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.library.NavigationInfo;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.list.impl.ListItemConverter;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.twonkysdk.list.impl.ManagedListImpl;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.utils.Log;
import com.pv.utils.MainThreadRunner;
import com.pv.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observer;
import java.util.Random;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.cache2.BookmarkCacheTask;
import pelmelix.cursor.CacheCursor;
import pelmelix.cursor.MetadataCursor;
import pelmelix.holder.ValueHolder;
import pelmelix.library.LocalLibraryList;
import pelmelix.queue.QueueAllTasks;
import pelmelix.upnp.ServerContext;

/**
 * @brief A controller for a media renderer.
 */
final public class RendererQueueModule implements RendererQueue.RendererListener,
        IRenderer {
    /*
      * Private data.
      */

    /**
     * A list of client supplied observers.
     */
    protected LinkedList<WeakReference<QueueObserver>> observers = new LinkedList<WeakReference<QueueObserver>>();

    /**
     * The renderer to control.
     */
    private RendererQueue queue = null;

    /**
     * Is the queue shuffled or in order.
     */
    private boolean shuffled = false;

    private RendererQueueService config;

    /*
      * Constructors.
      */

    /**
     * Constructs a new renderer controller.
     *
     * @param bookmarkName The bookmark id of the renderer.
     * @param queueType    The type of this queue (Server or Client).
     * @param rendererRegistry The registry the queue is attached to.
     * @param queueConfig  The module services, may be <TT>null</TT>.
     */
    public RendererQueueModule(Enums.Bookmark bookmarkName, Enums.QueueType queueType, RendererRegistry rendererRegistry, RendererQueueService queueConfig) {
        queue = new RendererQueue(bookmarkName.toString(), queueType);
        queue.setListener(this);
        queue.setRegistry(rendererRegistry);

        this.config = queueConfig;

        // Services are optional; without an image cache the queue keeps its default icon size.
        if(config != null && config.imageCache != null) {
            // Pass the preferred image size of the image cache to the queue.
            this.queue.setIconSize(config.imageCache.getPreferredWidth(), config.imageCache.getPreferredHeight());
        }
    }

    /**
     * Checks the active status of this renderer.
     *
     * @return <TT>true</TT> if renderer is enabled for queueing.
     */
    @Override public final boolean isActive() {
        return !queue.isSuspended();
    }

    /**
     * Returns the friendly name of the renderer.
     *
     * @return The renderer's friendly name.
     */
    @Override public final String getName() {
        return queue.getFriendlyName();
    }

    /**
     * Returns the renderer's bookmark.
     *
     * @return The renderer's bookmark.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final Enums.Bookmark getBookmark() {
        this.ensureBookmarkSet();
        return Enums.createBookmark(queue.getRendererName());
    }

    /**
     * Returns the queue type
     *
     * @return The type of the queue.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final Enums.QueueType getQueueType() {
        this.ensureBookmarkSet();
        return queue.getQueueType();
    }

    /**
     * Check if renderer is on CLIENT (PMP) or SERVER.
     *
     * @return <TT>true</TT> if render is on Client side , <TT>false</TT> if renderer is on Server side.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean isLocalRenderer() {
        this.ensureBookmarkSet();
        return queue.isLocalDevice();
    }

    /**
     * Adds content to the end of the queue.
     *
     * @param itemMetadata  The metadata of the item to add.
     * @param addSynchronously Add call is run synchronously.
     * @return <TT>true</TT> if the item was added.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean addToQueue(ListItem itemMetadata, boolean addSynchronously) {
        boolean addedToQueue = false;
        this.ensureBookmarkSet();

        // instanceof is false for null as well, so a null item also throws NullPointerException
        // here.
        if(!(itemMetadata instanceof ListItemImpl)) {
            Log.e("RendererQueueModule", "ListItemMetadata not set");
            throw new NullPointerException();
        }

        ListItemImpl itemMetadataImpl = (ListItemImpl) itemMetadata;
        try {
            if(!addSynchronously) {
                addedToQueue = queue.addItem(itemMetadataImpl.getMetadata().getValue("nmc:bookmark"),
                        itemMetadataImpl.getMetadata());
            } else {
                addedToQueue = queue.addItemNow(itemMetadataImpl.getMetadata().getValue("nmc:bookmark"),
                        itemMetadataImpl.getMetadata());
            }
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to add to queue");
        }

        return addedToQueue;
    }

    /**
     * Adds content at given index location within the queue
     *
     * @param itemMetadata  The metadata of the item to add.
     * @param addSynchronously Add call is run synchronously.
     * @return <TT>true</TT> if the item was added.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean addToQueue(ListItem itemMetadata, int queueIndex, boolean addSynchronously) {
        boolean addedToQueue = false;
        this.ensureBookmarkSet();

        if(!(itemMetadata instanceof ListItemImpl)) {
            Log.e("RendererQueueModule", "ListItemMetadata not set");
            throw new NullPointerException();
        }
        ListItemImpl itemMetadataImpl = (ListItemImpl) itemMetadata;
        try {
            if(!addSynchronously) {
                addedToQueue = queue.addItemAt(itemMetadataImpl.getMetadata().getValue("nmc:bookmark"),
                        itemMetadataImpl.getMetadata(), queueIndex);
            } else {
                addedToQueue = queue.addItemAtNow(itemMetadataImpl.getMetadata().getValue("nmc:bookmark"),
                        itemMetadataImpl.getMetadata(), queueIndex);
            }
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to add to queue");
        }

        return addedToQueue;
    }

    /**
     * Adds content to the end of the queue.
     *
     * @param bookmark The id of the item to add.
     * @param addSynchronously Add call is run synchronously.
     * @return <TT>true</TT> if the item was added.
     * @throws IllegalStateException Renderer bookmark was not set.
     */

    @Override public final boolean addToQueue(Enums.Bookmark bookmark, boolean addSynchronously) {
        boolean addedToQueue = false;
        this.ensureBookmarkSet();

        try {
            if(!addSynchronously) {
                addedToQueue = queue.addBookmark(bookmark.toString());
            } else {
                addedToQueue = queue.addBookmarkNow(bookmark.toString());
            }
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to add to queue");
        }

        return addedToQueue;
    }

    /**
     * Adds beamable content to the end of a queue.
     *
     * @param beamedContent The the beamed content struct received from an incoming Intent.
     * @param addSynchronously Add call is run synchronously.
     * @return <TT>true</TT> if the item was added.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean addToQueue(BeamInfo beamedContent, boolean addSynchronously) {
        boolean addedToQueue = false;
        this.ensureBookmarkSet();

        if(beamedContent == null) {
            Log.e("RendererQueueModule", "BeamInfo was null");
            throw new NullPointerException();
        }

        try {
            if(!addSynchronously) {
                // Returns the result of the last attempt. An empty URI list returns false, and a
                // failure stops the loop with the later URIs not added.
                for(String uri : beamedContent.getUris()) {
                    addedToQueue = queue.addMetadataQueueAsync(uri);
                    if(!addedToQueue) {
                        // Stop at the first uri that can't be added
                        break;
                    }
                }
            } else {
                for(String uri : beamedContent.getUris()) {
                    addedToQueue = queue.addMetadataQueueNow(uri);
                    if(!addedToQueue) {
                        // Stop at the first uri that can't be added
                        break;
                    }
                }

            }
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to add beam info to queue");
        }

        return addedToQueue;
    }

    /**
     * Add all supported (read "Playable") items within a "Directory" to a queue.
     *
     * @param itemDirectoryData The the container (must be of "Directory" type.)
     * @param queueSubDirectories Should this operation proceed recursively into Library directories.
     * @return The queue all task, or <TT>null</TT> if none was started.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final Task queueAll(ListItem itemDirectoryData, boolean queueSubDirectories) {
        return this.queueFromItem(itemDirectoryData, 0, RendererQueueMode.QUEUE_NORMAL, queueSubDirectories, false);
    }

    /**
     * Add all supported (read "Playable") items within a "Directory" to a queue.
     *
     * @param itemDirectoryData Metadata of a "Directory" List Item.
     * @param itemStartingIndex The item to start with.
     * @param appendMode Play mode to append to following queue.
     * @param queueSubDirectories Should this operation proceed recursively into Library directories.
     * @param filterUnsupportedMedia Should unsupported media be left out.
     * @return The queue all task, or <TT>null</TT> if none was started.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final Task queueAll(ListItem itemDirectoryData, int itemStartingIndex,
                                         RendererQueueMode appendMode, boolean queueSubDirectories, boolean filterUnsupportedMedia) {
        return this.queueFromItem(itemDirectoryData, itemStartingIndex, appendMode, queueSubDirectories, filterUnsupportedMedia);
    }

    /**
     * Add all supported (read "Playable") items within a "Directory" to a queue.
     *
     * @param itemDirectoryData Metadata of a "Directory" List Item.
     * @param itemStartingItem The item to start with.
     * @param appendMode Play mode to append to following queue.
     * @param queueSubDirectories Should this operation proceed recursively into Library directories.
     * @param filterUnsupportedMedia Should unsupported media be left out.
     * @return The queue all task, or <TT>null</TT> if none was started.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final Task queueAll(ListItem itemDirectoryData, ListItem itemStartingItem,
                                         RendererQueueMode appendMode, boolean queueSubDirectories, boolean filterUnsupportedMedia) {
        // A start item not found in the directory gives -1, and then no task is started and null
        // is returned.
        int itemStartingIndex = indexOfItem(itemDirectoryData, itemStartingItem);

        if(itemStartingIndex >= 0) {
            return this.queueFromItem(itemDirectoryData, itemStartingIndex, appendMode,
                    queueSubDirectories, filterUnsupportedMedia);
        }
        return null;
    }

    private Task queueFromItem(ListItem itemDirectoryData, int itemStartingIndex, RendererQueueMode appendMode,
                               boolean queueSubDirectories, boolean filterUnsupportedMedia) {

        Task queueTask = null;
        if(itemDirectoryData != null && itemDirectoryData.isDirectory()) {

            // Favorite containers are queued from the favorites cache. If config or
            // config.favorites is null, the exception is caught and logged, and null is returned.
            if(itemDirectoryData.getBookmark() instanceof Enums.WellKnownBookmark && ((Enums.WellKnownBookmark) itemDirectoryData.getBookmark()).isFavorite()) {
                try {

                    ListCursor cursor =
                            config.favorites.getFavorites((Enums.WellKnownBookmark) itemDirectoryData.getBookmark(), itemDirectoryData.getParentDevice());

                    MetadataCache cache = ListItemConverter.toCursorData(cursor).getCache();

                    queueTask =
                            QueueAllTasks.queueAllCached(queue, itemDirectoryData.getBookmark().toString(),
                                                           itemStartingIndex, appendMode,
                                                           cache, queueSubDirectories, filterUnsupportedMedia);

                } catch(Exception e) {
                    Log.e("RendererQueueModule", "Error queueing favorites.", e);
                }
            } else {
                queueTask = QueueAllTasks.queueAll(queue, itemDirectoryData.getBookmark().toString(),
                        itemStartingIndex, appendMode,
                        queueSubDirectories, filterUnsupportedMedia);
            }

            // A task is registered with the task manager only when services and a manager were
            // supplied. It is returned either way.
            if(queueTask != null && this.config != null && this.config.taskMgr != null) {
                this.config.taskMgr.addTask(queueTask, TaskManager.TaskType.QUEUE_ALL);
            }
        }

        return queueTask;
    }

    /**
     * Add all supported (read "Playable") items within a "LibraryList" to a queue.
     *
     * @param libraryList List library contents.
     * @param queueSubDirectories Should this operation proceed recursively into Library directories.
     * @return The queue all task, or <TT>null</TT> if none was started.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final Task queueAll(LibraryList libraryList, boolean queueSubDirectories) {
        return this.queueFromLibrary(libraryList, 0, RendererQueueMode.QUEUE_NORMAL, queueSubDirectories, false);
    }

    /**
     * Add all supported (read "Playable") items within a "LibraryList" to a queue.
     *
     * @param libraryList List library contents.
     * @param itemStartingIndex The item to start with.
     * @param appendMode Play mode to append to following queue.
     * @param queueSubDirectories Should this operation proceed recursively into Library directories.
     * @param filterUnsupportedMedia Should unsupported media be left out.
     * @return The queue all task, or <TT>null</TT> if none was started.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final Task queueAll(LibraryList libraryList, int itemStartingIndex, RendererQueueMode appendMode,
                                         boolean queueSubDirectories, boolean filterUnsupportedMedia) {
        return this.queueFromLibrary(libraryList, itemStartingIndex, appendMode, queueSubDirectories, filterUnsupportedMedia);
    }

    /**
     * Add all supported (read "Playable") items within a "LibraryList" to a queue.
     *
     * @param libraryList List library contents.
     * @param itemStartingItem The item to start with.
     * @param appendMode Play mode to append to following queue.
     * @param queueSubDirectories Should this operation proceed recursively into Library directories.
     * @param filterUnsupportedMedia Should unsupported media be left out.
     * @return The queue all task, or <TT>null</TT> if none was started.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final Task queueAll(LibraryList libraryList, ListItem itemStartingItem,
                                         RendererQueueMode appendMode, boolean queueSubDirectories, boolean filterUnsupportedMedia) {
        // Stays -1 unless the list is a LocalLibraryList whose cache holds the start item's
        // bookmark. In that case null is returned.
        int itemStartingIndex = -1;

        // Locate bookmark within the library list metadata cache.
        if(libraryList instanceof LocalLibraryList) {

            LocalLibraryList tempLibraryList = (LocalLibraryList) libraryList;

            BookmarkCacheTask tempCursor = tempLibraryList.getContext();

            if(tempCursor != null) {
                MetadataCache tempCache = tempCursor.getCache();
                if(tempCache != null) {
                    int tempCacheSize = tempCache.getSize();
                    // Linear search; the first cache row whose bookmark matches wins.
                    for (int iSearch = 0; iSearch < tempCacheSize; ++iSearch) {
                        String tempItemBookmarkName =
                                tempCache.getItemProperty(iSearch, "nmc:bookmark");
                        if (tempItemBookmarkName != null) {
                            if (tempItemBookmarkName.equals(itemStartingItem.getBookmark().toString())) {
                                itemStartingIndex = iSearch;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if(itemStartingIndex >= 0) {
            return this.queueFromLibrary(libraryList, itemStartingIndex, appendMode,
                    queueSubDirectories, filterUnsupportedMedia);
        }
        return null;
    }

    private Task queueFromLibrary(LibraryList libraryList, int itemStartingIndex,
                                  RendererQueueMode appendMode, boolean queueSubDirectories, boolean filterUnsupportedMedia) {
        Task queueTask = null;

        // Queue all from a LibraryListImpl.
        if(libraryList instanceof LocalLibraryList) {

            LocalLibraryList tempLibraryList = (LocalLibraryList) libraryList;

            NavigationInfo navigationInfo = tempLibraryList.getNavigationInfo();
            if(navigationInfo != null && navigationInfo.getBookmark() != null) {
                // Lists built from a well-known bookmark or a query are queued from their cache.
                // Other lists are requeued from their bookmark.
                if( navigationInfo.getWellKnownBookmark() != null || navigationInfo.getQuery() != null ) {
                    // Use the cached metadata directly.
                    BookmarkCacheTask tempCursor = tempLibraryList.getContext();
                    if(tempCursor != null) {
                        MetadataCache tempCache = tempCursor.getCache();
                        if(tempCache != null) {

                            try {
                                Log.i("RendererQueueModule", "Queueing all directly from library list cache.");

                                queueTask = QueueAllTasks.queueAllCached(queue, navigationInfo.getBookmark().toString(),
                                        itemStartingIndex, appendMode, tempCache, queueSubDirectories, filterUnsupportedMedia);

                            } catch(Exception e) {
                                Log.e("RendererQueueModule", "Error initiating queue all from LibraryList.", e);
                            }
                        } else {
                            Log.e("RendererQueueModule", "Can't queue all from library list, cache is null.");
                        }
                    } else {
                        Log.e("RendererQueueModule", "Can't queue all from library list, cursor is null.");
                    }
                } else {
                    Log.i("RendererQueueModule", "Queueing all from bookmark " + navigationInfo.getBookmark() + ".");
                    // Queue from the list's bookmark itself.
                    queueTask = QueueAllTasks.queueAll(queue, navigationInfo.getBookmark().toString(),
                            itemStartingIndex, appendMode, queueSubDirectories, filterUnsupportedMedia);
                }
            }

        } else {
            Log.e("RendererQueueModule", "Can't queue all from library list, list is null or not an " +
                    "instance of LibraryListImpl.");
        }

        if(queueTask != null && this.config != null && this.config.taskMgr != null) {
            this.config.taskMgr.addTask(queueTask, TaskManager.TaskType.QUEUE_ALL);
        }

        return queueTask;
    }

    /**
     * Adds the given content to the queue.
     *
     * @param queueItem Represents the track URI to queue.
     * @param addSynchronously Add call is run synchronously.
     * @return <TT>true</TT> if added properly.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean addMetadataToQueue(String queueItem, boolean addSynchronously) {
        boolean wasAdded = false;
        this.ensureBookmarkSet();

        try {
            if(!addSynchronously) {
                wasAdded = queue.addMetadataQueueAsync(queueItem);
            } else {
                wasAdded = queue.addMetadataQueueNow(queueItem);
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to add metadata to queue");
        }

        return wasAdded;
    }

    @Override public final ListItem createMetadataItem(Enums.ObjectType objectType, String bookmark, String title, String artist,
                                             String album,
                                             String genre, String date, String duration, String albumArtURI) {

        HashMap<String, String> metaDataMap = new HashMap<String, String>();

        metaDataMap.put(Enums.Metadata.BOOKMARK.toString(), bookmark);
        metaDataMap.put(Enums.Metadata.TITLE.toString(), title);
        metaDataMap.put(Enums.Metadata.ARTIST.toString(), artist);
        metaDataMap.put(Enums.Metadata.OBJECTTYPE.toString(), objectType.toString());

        metaDataMap.put("Date", date);
        metaDataMap.put("Resource@Duration", duration);
        metaDataMap.put("AlbumArtURI", albumArtURI);
        metaDataMap.put("Album", album);
        metaDataMap.put("Genre", genre);

        return new ListItemImpl(new ImageCache2(metaDataMap));

    }

    /**
     * Adds the given content to the queue.
     *
     * @param queueItem    Represents the metadata to queue.
     * @param addSynchronously Add call is run synchronously.
     * @return <TT>true</TT> if added properly.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean addMetadataToQueue(ListItem queueItem, boolean addSynchronously) {
        boolean wasAdded = false;
        this.ensureBookmarkSet();
        // Convert external metadata type to internal metadata type.
        HashMap<String, String> tempMapCache = new HashMap<String, String>();
        // Supply mandatory properties.
        String tempBookmark = queueItem.getProperty(Enums.Metadata.BOOKMARK);
        tempMapCache.put("title", queueItem.getProperty(Enums.Metadata.TITLE));
        tempMapCache.put("artist", queueItem.getProperty(Enums.Metadata.ARTIST));
        // Supply the class property from the item type.
        Enums.ObjectType tempClass = queueItem.getType();
        switch (tempClass) {
            case AUDIO: {
                tempMapCache.put("class", "audio");
                break;
            }
            case VIDEO: {
                tempMapCache.put("class", "video");
                break;
            }
            case IMAGE: {
                tempMapCache.put("class", "photo");
                break;
            }
            default: {
                tempMapCache.put("class", "Unknown");
                break;
            }
        }
        // Supply other optional properties.
        tempMapCache.put("album", queueItem.getProperty(Enums.Metadata.ALBUM));
        tempMapCache.put("genre", queueItem.getProperty(Enums.Metadata.GENRE));
        tempMapCache.put("date", queueItem.getProperty(Enums.Metadata.DATE));
        tempMapCache.put("duration", queueItem.getProperty(Enums.Metadata.RESOURCE_DURATION));
        tempMapCache.put("albumArtURI", queueItem.getProperty(Enums.Metadata.ALBUMARTURI));
        tempMapCache.put("AlbumArtURI.Count",
                queueItem.getProperty(Enums.Metadata.ALBUMARTURI_COUNT));
        try {
            if(!addSynchronously) {
                wasAdded = queue.addMetadataMap(tempBookmark, tempMapCache);
            } else {
                wasAdded = queue.addMetadataMapNow(tempBookmark, tempMapCache);
            }
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to add metadata to queue");
        }

        return wasAdded;
    }

    /**
     * Clears the queue.
     *
     * @param clearSynchronously Clear call is run synchronously.
     * @return <TT>true</TT> if cleared properly.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean clearQueue(boolean clearSynchronously) {
        boolean wasCleared = false;
        this.ensureBookmarkSet();

        try {
            if(!clearSynchronously) {
                wasCleared = queue.clearQueueAsync();
            } else {
                wasCleared = queue.clearQueue();
            }
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to clear queue");
        }

        // The local copy of the queue is cleared only after the renderer side reports success.
        if(wasCleared) {
            queue.clearLocalQueue();
        }

        return wasCleared;
    }

    /**
     * Returns the count of the items in the queue.
     *
     * @return Return a count of the items in the queue.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final int getCount() {
        this.ensureBookmarkSet();

        int itemCount = queue.getQueueSize();

        return itemCount;
    }

    /**
     * Returns the index of playing track within queue.
     *
     * @return Return an index of the queue representing which track is currently playing.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final int getPlayIndex() {
        this.ensureBookmarkSet();

        int itemIndex = queue.getCurrentIndex();

        return itemIndex;

    }

    /**
     * Returns the current play position of current item.
     *
     * @return The current play position for the track.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final String getCurrentPosition() {
        this.ensureBookmarkSet();
        String duration = queue.getElapsedTime();

        return duration;
    }

    /**
     * Returns the duration of current item.
     *
     * @return The duration of the current track.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final String getDuration() {
        this.ensureBookmarkSet();
        String duration = queue.getDuration();

        return duration;
    }

    /**
     * Return the total duration of the provided queue item.
     *
     * @return The duration of the queue item.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final long getTotalPlayTime(Enums.Bookmark itemBookmark) {
        this.ensureBookmarkSet();

        if(itemBookmark == null) {
            Log.e("RendererQueueModule", "bookmark cannot be null.");
            throw new NullPointerException();
        }

        String itemName = itemBookmark.toString();
        int itemIndex = queue.indexOfItem(itemName);
        return queue.getItemDuration(itemIndex);
    }

    /**
     * Return the total duration of the queue item at given index.
     *
     * @return The duration of the queue item.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final long getTotalPlayTime(int queueIndex) {
        this.ensureBookmarkSet();

        long totalPlayTime = queue.getItemDuration(queueIndex);
        return totalPlayTime;
    }

    /**
     * Skip to a specific item with a given queue item name.
     *
     * @param itemBookmark The item with the queue to go to
     * @return <TT>true</TT> if successfully skipped.
     */
    @Override public final boolean goBookmark(Enums.Bookmark itemBookmark) {
        this.ensureBookmarkSet();

        if(itemBookmark == null) {
            Log.e("RendererQueueModule", "bookmark cannot be null.");
            throw new NullPointerException();
        }

        boolean wasSkipped = queue.goToBookmark(itemBookmark.toString());
        return wasSkipped;
    }

    /**
     * Returns the bookmark of the current item.
     *
     * @return The current bookmark playing.
     */
    @Override public final Enums.Bookmark getCurrentBookmark() {
        this.ensureBookmarkSet();

        String bookmark = queue.getCurrentBookmark();
        Enums.Bookmark currentBookmark = Enums.createBookmark(bookmark);
        return currentBookmark;
    }

    /**
     * Skip to a specific item with a given queue index position.
     *
     * @param queueItemIndex The index within the queue to go to.
     * @return <TT>true</TT> if successfully skipped.
     */
    @Override public final boolean goIndex(int queueItemIndex) {
        this.ensureBookmarkSet();

        boolean wasSkipped = queue.goToIndex(queueItemIndex);

        return wasSkipped;
    }

    /**
     * Pause (then later be able to resume) playing.
     *
     * @param pauseSynchronously Pause call is run synchronously.
     * @return <TT>true</TT> if successfully paused.
     */
    @Override public final boolean pause(boolean pauseSynchronously)

    {
        boolean wasPaused = false;
        this.ensureBookmarkSet();

        try {
            if(!pauseSynchronously) {
                wasPaused = queue.pauseAsync();
            } else {
                wasPaused = queue.pauseNow();
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to pause renderer");
        }

        return wasPaused;
    }

    /**
     * Start playing the queue.
     *
     * @param playSynchronously Play call is run synchronously.
     * @return <TT>true</TT> if successfully playing.
     */
    @Override public final boolean play(boolean playSynchronously) {
        boolean wasStarted = false;
        this.ensureBookmarkSet();

        try {
            if(!playSynchronously) {
                wasStarted = queue.playAsync();
            } else {
                wasStarted = queue.playNow();
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to play renderer");
        }

        return wasStarted;
    }

    /**
     * Play from a specific index in the queue.
     *
     * @param queueItemIndex   The index within the queue to go to.
     * @param playSynchronously Play call is run synchronously.
     * @return <TT>true</TT> if successfully playing.
     */
    @Override public final boolean play(int queueItemIndex, boolean playSynchronously) {
        boolean wasStarted = false;
        this.ensureBookmarkSet();

        try {
            if(!playSynchronously) {
                wasStarted = queue.playIndexAsync(queueItemIndex);
            } else {
                wasStarted = queue.playIndexNow(queueItemIndex);
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to play renderer");
        }

        return wasStarted;
    }

    /**
     * Play from a specific item from the queue.
     *
     * @param bookmark The item whose bookmark is to be used.
     * @param playSynchronously Play call is run synchronously.
     * @return <TT>true</TT> if successfully playing.
     */
    @Override public final boolean play(Enums.Bookmark bookmark, boolean playSynchronously) {
        boolean wasStarted = false;
        this.ensureBookmarkSet();
        if(bookmark == null) {
            Log.e("RendererQueueModule", "bookmark cannot be null.");
            throw new NullPointerException();
        }

        try {
            if(!playSynchronously) {
                wasStarted = queue.playBookmarkAsync(bookmark.toString());
            } else {
                wasStarted = queue.playBookmarkNow(bookmark.toString());
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to play renderer");
        }

        return wasStarted;
    }

    /**
     * Skip to next item in list.
     *
     * @param playSynchronously Play call is run synchronously.
     * @return <TT>true</TT> if successfully skipped.
     */
    @Override public final boolean playNext(boolean playSynchronously) {
        boolean wasSkippedToNext = false;
        this.ensureBookmarkSet();
        // 1048576 selects the next item
        if(playSynchronously) {
            wasSkippedToNext = queue.skipNow(1048576);
        } else {
            wasSkippedToNext = queue.skipAsync(1048576);
        }

        return wasSkippedToNext;
    }

    /**
     * Skip to previous item in list.
     *
     * @param playSynchronously Play call is run synchronously.
     * @return <TT>true</TT> if successfully skipped.
     */
    @Override public final boolean playPrevious(boolean playSynchronously) {

        boolean wasSkippedToPrevious = false;
        this.ensureBookmarkSet();
        // 2097152 selects the previous item
        if(playSynchronously) {
            wasSkippedToPrevious = queue.skipNow(2097152);
        } else {
            wasSkippedToPrevious = queue.skipAsync(2097152);
        }

        return wasSkippedToPrevious;
    }

    /**
     * Remove a single item from the queue listing.
     *
     * @param itemBookmark The name of the item within the queue to remove.
     * @param deleteSynchronously Delete call is run synchronously.
     * @return Always <TT>false</TT>.
     */
    @Override public final boolean removeFromQueue(Enums.Bookmark itemBookmark, boolean deleteSynchronously) {
        boolean wasRemoved = false;
        this.ensureBookmarkSet();

        if(itemBookmark == null) {
            Log.e("RendererQueueModule", "bookmark cannot be null.");
            throw new NullPointerException();
        }

        try {
            if(!deleteSynchronously) {
                queue.deleteItemAsync(itemBookmark.toString());
            } else {
                queue.deleteItem(itemBookmark.toString());
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to remove item from queue");
        }

        return wasRemoved;
    }

    /**
     * Resume after a pause.
     *
     * @param resumeSynchronously Resume call is run synchronously.
     * @return <TT>true</TT> if successfully resumed.
     */
    @Override public final boolean resume(boolean resumeSynchronously) {
        boolean wasResumed = false;
        this.ensureBookmarkSet();

        try {
            if(!resumeSynchronously) {
                wasResumed = queue.resumeAsync();
            } else {
                wasResumed = queue.resumeNow();
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to resume renderer");
        }

        return wasResumed;
    }

    /**
     * Stop playing.
     *
     * @param stopSynchronously stop call is run synchronously.
     * @return <TT>true</TT> if successfully stopped.
     */
    @Override public final boolean stop(boolean stopSynchronously) {
        boolean wasStopped = false;
        this.ensureBookmarkSet();

        try {
            if(!stopSynchronously) {
                wasStopped = queue.stopAsync();
            } else {
                wasStopped = queue.stopNow();
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to stop renderer");
        }

        return wasStopped;
    }

    /**
     * Returns the play state of the renderer.
     *
     * @return The play state, or stopped if the queue is suspended.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final IRenderer.RendererPlayState getRendererState() {
        this.ensureBookmarkSet();

        RendererPlayState playState;

        // A suspended queue reports stopped
        if(queue.isSuspended()) {
            playState = RendererPlayState.RENDERER_STOPPED;
        } else {
            RendererQueue.RendererPlayState uQueuePlayState = queue.getPlayState();
            playState = RendererQueueModule.toRendererPlayState(uQueuePlayState);
        }

        return playState;
    }

    /**
     * Returns the current rendering state of the renderer device.
     *
     * @return The device's play state.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final IRenderer.RendererPlayState getRendererDeviceState() {
        this.ensureBookmarkSet();

        RendererQueue.RendererPlayState uQueuePlayState = queue.getPlayStateInfo().state;
        RendererPlayState playState = RendererQueueModule.toRendererPlayState(uQueuePlayState);

        return playState;
    }

    /**
     * Gets the renderer's queue list.
     *
     * @return A cursor containing command queue items data.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final ListCursor getQueueList() {
        return new ListCursorWrapper(this.buildQueueList());
    }

    /**
     * Builds the renderer's queue list.
     *
     * @return A cursor containing command queue items data.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    private CacheCursor buildQueueList() {
        this.ensureBookmarkSet();

        MetadataCursor listCursor = null;
        ArrayList<RendererItem> queueItemsList = queue.getQueueItems();

        try {
            // The cursor uses the standard item property keys, and each queue item's metadata is
            // fed into it in queue order.
            listCursor = new MetadataCursor(NMCSingleton.ITEM_PROPERTY_KEYS);
            listCursor.reload();

            for(RendererItem queueItem : queueItemsList) {
                ImageCache2 rowDataCache = queueItem.getMetadata();

                listCursor.addItem(rowDataCache);
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to return list of metadata records");
        }

        return listCursor;
    }

    /**
     * Gets the renderer's queue items.
     *
     * @return A list of the queue items.
     */
    @Override public final ArrayList<ListItem> getQueueArray() {
        ArrayList<ListItem> queueList = new ArrayList<ListItem>();
        ArrayList<RendererItem> queueItemsList = queue.getQueueItems();

        try {
            for(RendererItem queueItem : queueItemsList) {
                ImageCache2 queueData = queueItem.getMetadata();

                ListItemImpl tempItem = new ListItemImpl(queueData);
                queueList.add(tempItem);
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to return list of metadata records");
        }

        return queueList;
    }

    /**
     * Gets the renderer's queue as a managed list.
     *
     * @return A managed list showing the queue items.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final ManagedList getQueueManagedList(AdapterView<? extends Adapter> adapterView,
                                                           CellInfo listUnit,
                                                           ListStateInfo loadingInfo,
                                                           ListStateInfo errorInfo,
                                                           ListStateInfo noDataInfo) throws Throwable {
        ManagedListImpl manageQueueList = new ManagedListImpl(adapterView, listUnit, loadingInfo, errorInfo, noDataInfo);
        manageQueueList.setup(this.buildQueueList(), true, Enums.ObjectType.UNKNOWN);

        return manageQueueList;
    }

    /**
     * Gets the metadata for this renderer's current track.
     *
     * @return The metadata for this renderer's current track, else <TT>null</TT> if not found.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final ListItem getTrackMetadata() {
        this.ensureBookmarkSet();

        ImageCache2 tempCache = queue.getCurrentMetadata();

        // Returns null when nothing is current.
        ListItemImpl tempItem = tempCache != null ? new ListItemImpl(tempCache) : null;

        return tempItem;
    }

    /**
     * Returns the metadata for specific item within queue.
     *
     * @param itemIndex Index of queue track.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final ListItem getTrackMetadata(int itemIndex) {
        this.ensureBookmarkSet();

        // Out-of-range indexes, including any index on an empty queue, return null instead of
        // throwing.
        int itemCount = this.getCount();
        ListItemImpl tempItem = null;

        if(itemCount > 0 && itemIndex >= 0 && itemIndex < itemCount) {

            ArrayList<RendererItem> queueArray = queue.getQueueItems();
            RendererItem currentItem = queueArray.get(itemIndex);
            ImageCache2 tempCache = currentItem.getMetadata();

            tempItem = tempCache != null ? new ListItemImpl(tempCache) : null;

        }

        return tempItem;
    }

    /**
     * Returns the metadata for specific item within queue.
     *
     * @param itemBookmark Bookmark of queue track.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final ListItem getTrackMetadata(Enums.Bookmark itemBookmark) {
        this.ensureBookmarkSet();

        int itemCount = this.getCount();
        // A null bookmark throws NullPointerException here.
        String itemName = itemBookmark.toString();
        // An unknown bookmark gives a negative index, which the range check turns into a null
        // result.
        int itemIndex = queue.indexOfItem(itemName);

        ListItemImpl tempItem = null;

        if(itemCount > 0 && itemIndex >= 0 && itemIndex < itemCount) {
            ArrayList<RendererItem> queueArray = queue.getQueueItems();
            RendererItem currentItem = queueArray.get(itemIndex);
            ImageCache2 tempCache = currentItem.getMetadata();

            tempItem = new ListItemImpl(tempCache);
        }

        return tempItem;
    }


    @Override public final ListItem getTrackMetadataFromRenderer() {
        this.ensureBookmarkSet();

        ImageCache2 tempCache = queue.getDmrMetadata();

        ListItemImpl tempItem = tempCache != null ? new ListItemImpl(tempCache) : null;

        return tempItem;
    }

    /**
     * Checks whether an item is in the queue.
     *
     * @return <TT>true</TT> if the item is in the queue.
     */
    @Override public final boolean isItemInQueue(Enums.Bookmark itemBookmark) {
        String itemName = itemBookmark.toString();
        int itemIndex = queue.indexOfItem(itemName);

        return (itemIndex >= 0);
    }

    /**
     * Gets the queue volume as an integer percentage of renderer maximum volume.
     *
     * @return An integer volume range from 0 to 100 percent of maximum volume.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final int getVolumePercent() {
        this.ensureBookmarkSet();

        int currentVolume = queue.getVolume();

        return currentVolume;
    }

    /**
     * Sets the renderer queue volume as an integer percentage of renderer maximum volume.
     *
     * @param volumePercent The volume percent ranging from 0 to 100 percent of maximum volume.
     * @return <TT>true</TT> if the queue volume was set.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean setVolumePercent(int volumePercent) {
        this.ensureBookmarkSet();

        boolean volumeStatus = false;

        volumeStatus = queue.setVolume(volumePercent);

        return volumeStatus;
    }

    /**
     * Seek to the given percent location.
     *
     * @param percent The playback percentage.
     * @param seekSync should we seek synchronously
     * @return <TT>true</TT> if the seek was started.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean seek(int percent, boolean seekSync) {
        this.ensureBookmarkSet();

        boolean wasSeekStarted = false;
        try {
            if(!seekSync) {
                wasSeekStarted = queue.seekPercentAsync(percent);
            } else {
                wasSeekStarted = queue.seekPercentNow(percent);
            }
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to seek renderer");
        }

        return wasSeekStarted;
    }

    /**
     * Seek to the given time location.
     *
     * @param timeStampText Time text of location to seek to.
     * @param seekSync whether to seek synchronously
     * @return <TT>true</TT> if the seek was started.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean seek(String timeStampText, boolean seekSync) {
        this.ensureBookmarkSet();

        boolean wasSeekStarted = false;
        try {
            if(!seekSync) {
                wasSeekStarted = queue.seekTimeAsync(timeStampText);
            } else {
                wasSeekStarted = queue.seekTimeNow(timeStampText);
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to seek renderer");
        }

        return wasSeekStarted;
    }

    /**
     * Seekable Status per capabilities
     *
     * @return <TT>True</TT> if the rendered item is seekable.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean getCanSeek() {
        this.ensureBookmarkSet();

        boolean seekable = false;
        int seekCaps = queue.getSeekCapabilities();
        // Any positive capability value counts as seekable; zero or negative means not seekable.
        seekable = (seekCaps > 0) ? true : false;

        return seekable;
    }

    /**
     * Get the slideshow rendering delay
     *
     * @return <TT>String</TT> The slideshow interval.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final String getSlideShowInterval() {
        this.ensureBookmarkSet();

        String slideshowInterval = queue.getSlideshowDelay();

        return slideshowInterval;
    }

    /**
     * Set the slideshow interval for image playback
     *
     * @param slideshowInterval The desired slideshow interval.
     * @param setSynchronously Slideshow interval call is run synchronously.
     * @return <TT>true</TT> if the slideshow interval was set.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean setSlideShowInterval(String slideshowInterval, boolean setSynchronously) {
        this.ensureBookmarkSet();

        boolean newIntervalSet = false;

        try {
            if(!setSynchronously) {
                newIntervalSet = queue.setSlideshowDelayAsync(slideshowInterval);
            } else {
                newIntervalSet = queue.setSlideshowDelayNow(slideshowInterval);
            }

        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to set slideshow interval");
        }

        return newIntervalSet;
    }

    /**
     * Allow or disable autoplay next feature
     *
     * @param autoPlayStart should we AutoPlay
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final void allowAutoPlay(boolean autoPlayStart) {
        this.ensureBookmarkSet();

        queue.setAutoPlay(autoPlayStart);
    }

    /**
     * Checks to see if AutoPlay has been enabled/disabled
     *
     * @return <TT>true</TT> if AutoPlay has been enabled.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean autoPlayEnabled() {
        this.ensureBookmarkSet();

        return queue.isAutoPlay();
    }

    /**
     * Set the index to auto-start at and continue from (in AutoPlay Mode)
     *
     * @param queueStartIndex the index to start from
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final void setAutoPlaySeekPos(int queueStartIndex) {
        this.ensureBookmarkSet();

        queue.setResumeIndex(queueStartIndex);
    }

    /**
     * Set the position to auto-start at and continue from (in AutoPlay Mode)
     *
     * @param queueStartBookmark the position to start from
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final void setAutoPlaySeekPos(String queueStartBookmark) {
        this.ensureBookmarkSet();

        queue.setResumeBookmark(queueStartBookmark);
    }

    /**
     * Clear the playback history (for AutoPlay)
     *
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean clearPlayHistory() {
        this.ensureBookmarkSet();

        return queue.clearPlayHistory();
    }

    /**
     * add a specific metadata item to queue
     *
     * @param listItem  metadata item to add to queue
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    public final boolean addMetadataItem(ListItem listItem) {
        this.ensureBookmarkSet();

        ImageCache2 metadata = ListItemConverter.toMetadata(listItem);

        // This replaces the whole queue with the single item rather than appending it.
        return queue.replaceQueueWith(metadata);
    }

    /**
     * add a specific metadata item to queue
     *
     * @param listItem  metadata item to add to queue
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    public final boolean addMetadataItemAsync(ListItem listItem) {
        this.ensureBookmarkSet();

        ImageCache2 metadata = ListItemConverter.toMetadata(listItem);

        return queue.appendItem(metadata);
    }

    /**
     * check for external control
     *
     * @return <TT>true</TT> if the renderer is controlled from outside.
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean getIsExternalControl() {
        this.ensureBookmarkSet();

        boolean external = false;
        String curBookmark = queue.getCurrentBookmark();
        ImageCache2 metadata = queue.getLastMetadata();

        if(curBookmark != null && metadata != null) {
            external = !curBookmark.equals(metadata.getValue("nmc:bookmark"));
        }

        return external;
    }

    /**
     * sync with an existing queue
     *
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean importQueue(IRenderer renderer, boolean continuePlayback,
                                               boolean importSynchronously) {
        boolean success = false;
        Log.d("RendererQueueModule", "importQueue");
        this.ensureBookmarkSet();

        if(renderer != null) {
            final ArrayList<RendererItem> items = new ArrayList<RendererItem>();
            final ValueHolder<String> playSource = new ValueHolder<String>();
            // The source renderer must be a RendererQueueModule; any other IRenderer fails with
            // ClassCastException here. The stored index is read before the items are copied.
            final int index = ((RendererQueueModule) renderer).queue.getStoredIndex();

            // The source queue list is read on the main thread. This call blocks until the copy is
            // complete, so items and playSource are filled before they are used below.
            MainThreadRunner.runBlockingOnMainThread(new Runnable() {
                @Override public void run() {
                    // getQueueList always returns a ListCursorWrapper in this class, which makes
                    // the cast hold for RendererQueueModule sources.
                    ListCursorWrapper wrapper = (ListCursorWrapper) renderer.getQueueList();
                    int count = wrapper.getCount();

                    // Convert each item from UI type to internal one
                    for(int iItem = 0; iItem < count; iItem++) {
                        wrapper.moveToPosition(iItem);

                        ImageCache2 metadata = ListItemConverter.toMetadata(wrapper.getItemData());
                        RendererItem rItem =
                                queue.getCommandQueue().new RendererItem(metadata.getValue("nmc:bookmark"), metadata);

                        items.add(rItem);

                        // The item at the source's stored index becomes the play source. If no
                        // index matches, playSource keeps whatever ValueHolder starts with.
                        if(index == iItem) {
                            playSource.setValue(rItem.getName());
                        }
                    }
                }
            });

            // An empty source queue transfers nothing and returns false.
            if(items.size() > 0) {
                if(continuePlayback) {
                    // import the current playing position
                    int pos = -1;
                    String garbage = playSource.getValue();

                    int transportCaps = this.queue.getSeekCapabilities();
                    // Bit 1 marks byte based seeking
                    boolean byteSeek = (transportCaps & 1) == 1;

                    if(byteSeek) {
                        String runningDuration = renderer.getCurrentPosition();
                        if(!importSynchronously) {
                            // With byte seeking, the raw position text is passed through
                            // unconverted.
                            success = this.queue.startTransferUri(items, garbage, runningDuration);
                        } else {
                            success = this.queue.startTransferUriNow(items, garbage, runningDuration);
                        }
                    } else {
                        String rawRunningPos = renderer.getCurrentPosition();
                        String rawMaxDuration = renderer.getDuration();
                        int runningPos = TimeUtils.parseDuration(rawRunningPos);
                        int maxDuration = TimeUtils.parseDuration(rawMaxDuration);

                        // Guards against division by zero and unparsed (negative) times; pos stays
                        // -1 in that case. For example, 30 s into a 120 s track gives pos = 25.
                        if(maxDuration > 0 && runningPos >= 0) {
                            pos = (int) ((float) runningPos / (float) maxDuration * 100.0f);
                        }

                        if(!importSynchronously) {
                            success = this.queue.startTransfer(items, garbage, pos);
                        } else {
                            success = this.queue.startTransferAtIndex(items, garbage, pos);
                        }
                    }

                } else {

                    if(!importSynchronously) {
                        // Without continuePlayback there is no play source and the position is -1.
                        success = this.queue.startTransfer(items, null, -1);
                    } else {
                        success = this.queue.startTransferAtIndex(items, null, -1);
                    }
                }
            }
        }

        return success;
    }

    /**
     * Exports the current queue to a media store playlist.
     *
     * @param playlistName The playlist name.
     * @return if the operation was successful or not
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean exportPlaylist(String playlistName, Enums.Bookmark parentFolderBookmark,
                                                  Observer observer, boolean exportSync) {
        this.ensureBookmarkSet();
        if(parentFolderBookmark == null) {
            Log.e("RendererQueueModule", "bookmark cannot be null.");
            throw new NullPointerException();
        }

        boolean pendingScan = false;
        try {
            if(!exportSync) {
                pendingScan = this.queue.exportQueue(parentFolderBookmark.toString(), playlistName, observer);
            } else {
                pendingScan = this.queue.exportQueueNow(parentFolderBookmark.toString(), playlistName, observer);
            }
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to export playlist.");
        }

        return pendingScan;
    }

    /**
     * Replaces the current queue with a new ArrayList<ListItem>
     *
     * @param editedQueue       List of ListItems to push to queue.
     * @param editSynchronously operation is run on the same thread as called
     * @return <TT>true</TT> if successfully with no error, else <TT>false</TT> if an error occurred
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    @Override public final boolean setEditQueueList(final ArrayList<ListItem> editedQueue,
                                                    boolean editSynchronously) {
        boolean success = false;
        this.ensureBookmarkSet();

        try {
            if(!editSynchronously) {
                // In the asynchronous case true only means the worker thread was started. The
                // result of replaceQueue is not reported to the caller.
                Thread waitingThread = new Thread() {
                    @Override public void run() {
                        replaceQueue(editedQueue);
                    }
                };
                waitingThread.start();
                success = true;

            } else {
                success = replaceQueue(editedQueue);
            }
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to export playlist.");
        }

        return success;
    }

    private boolean replaceQueue(ArrayList<ListItem> editedQueue) {
        boolean success = false;
        try {
            int count = 0;
            int countSize = 0;
            // A null edited list counts as empty and clears the whole queue.
            if(editedQueue == null) {
                countSize = 0;
            } else {
                count = countSize = editedQueue.size();
            }
            // An empty edit clears the queue synchronously rather than deleting items one by one.
            if(countSize == 0) {
                this.clearQueue(true);
            } else {
                // remove saved items that are not in the edited queue
                ArrayList<RendererItem> savedQueue = queue.getQueueItems();
                int listSize = savedQueue.size();
                // Pruning runs only when the sizes differ. Equal sizes are taken to mean the same
                // items, and only the reorder below runs.
                if(listSize != countSize) {
                    // Deletes from the highest index down, so deleting at saveIndex does not shift
                    // the indexes of saved items not yet visited.
                    for(int saveIndex = listSize - 1; saveIndex >= 0; saveIndex--) {
                        String savedBookmark = savedQueue.get(saveIndex).getName();
                        boolean remove = true;
                        for(int checkIndex = 0; checkIndex < count; checkIndex++) {
                            if(editedQueue.get(checkIndex).getBookmark().matches(savedBookmark)) {
                                remove = false;
                                break;
                            }
                        }

                        if(remove) {
                            queue.deleteItemAt(saveIndex);
                        }
                    }
                }

                // Walks the edited list from its end and moves each item to the front of the
                // queue. The item moved last ends up first, so the final order matches the edited
                // list. For example, [A, B, C] moves C, then B, then A, giving A, B, C.
                for (int checkIndex = editedQueue.size()-1; checkIndex >= 0; --checkIndex) {
                    String checkItem = editedQueue.get(checkIndex).getBookmark().toString();
                    // goToBookmark selects the item that moveItem(0) then moves; items not found
                    // in the queue are skipped and stay where they are.
                    boolean success_bookmark = queue.goToBookmark(checkItem);
                    if(success_bookmark) {
                        queue.moveItem(0);

                        // mirror the move in the local item list
                        RendererItem item = queue.findItem(checkItem);
                        // The local item list is reordered the same way so getQueueItems() matches
                        // the renderer order. The item is re-added only if it was present.
                        if(queue.getQueueItems().remove(item)) {
                            queue.getQueueItems().add(0, item);
                        }
                    }
                }
            }

            success = true;
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Error editing queue list.");
        }
        return success;
    }

    /*
     * Shuffles the queue items.
     */
    @Override public final boolean shuffleQueue(boolean shuffleSynchronous) {
        boolean success = false;
        this.ensureBookmarkSet();
        try {
            if(!shuffleSynchronous) {
                Thread thread = new Thread() {
                    @Override public void run() {
                        // Fewer than two items have nothing to shuffle, so the queue is left
                        // unchanged.
                        ArrayList<ListItem> tempList = getQueueArray();
                        if(tempList.size() > 1) {
                            shuffleList(tempList, new Random());
                            setEditQueueList(tempList, true);
                        }
                    }
                };
                thread.start();
            } else {
                ArrayList<ListItem> tempList = this.getQueueArray();
                if(tempList.size() > 1) {
                    shuffleList(tempList, new Random());
                    setEditQueueList(tempList, true);
                }
            }

            success = true;
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to shuffle playlist. " + e.getLocalizedMessage());
        }
        // shuffled is set as soon as the work is started. With the asynchronous path it can be
        // true before the reorder has finished.
        this.shuffled = success;
        return success;
    }

    @Override public final boolean getIsShuffled() {
        return this.shuffled;
    }

    @Override public final boolean unshuffleQueue(boolean unshuffleSynchronous) {
        boolean success = false;
        this.ensureBookmarkSet();
        try {
            if(!unshuffleSynchronous) {
                Thread thread = new Thread() {
                    @Override public void run() {
                        sortQueue();
                    }
                };
                thread.start();

            } else {
                sortQueue();
            }

            success = true;
        } catch(Exception e) {
            Log.e("RendererQueueModule", "Unable to shuffle playlist.");
        }

        // The flag stays set when the sort could not be started, so getIsShuffled keeps reporting
        // the shuffled state.
        if( success )
            shuffled = false;
        else
            shuffled = true;

        return success;
    }

    private static void shuffleList(ArrayList<?> items, Random rand) {
        // Fisher-Yates shuffle in place: each pass swaps the last unshuffled slot (i - 1) with a
        // random slot in [0, i), so every order is equally likely. For 3 items it runs for i = 3
        // and i = 2; lists of 0 or 1 items are left untouched.
        for(int i = items.size(); i > 1; i--) {
            int indexFirst = i - 1;
            int indexToSwap = rand.nextInt(i);
            Object original = items.get(indexFirst);
            // The list is typed with a wildcard, so it is viewed as ArrayList<Object> to allow
            // set(); only elements already in the list are written back, so the element type is
            // kept.
            @SuppressWarnings("unchecked") ArrayList<Object> anon = (ArrayList<Object>) items;
            anon.set(indexFirst, items.get(indexToSwap));
            anon.set(indexToSwap, original);
        }
    }

    private void sortQueue() {
        ArrayList<ListItem> newQueue = new ArrayList<ListItem>();
        ArrayList<RendererItem> nestedList = queue.getQueueItems();
        // Sorts the queue's own item list in place by item index before pushing the sorted order
        // back through setEditQueueList.
        Collections.sort(nestedList, new QueueItemComparator());
        int size = nestedList.size();
        for (int i = 0; i < size; i++) {
            RendererItem curitem = nestedList.get(i);
            ListItem item = new ListItemImpl(curitem.getMetadata());
            newQueue.add(item);
        }
        setEditQueueList(newQueue, true);
    }

    private static int indexOfItem(ListItem itemDirectoryData, ListItem itemStartingItem) {
        int itemStartingIndex = -1;

        try {
            ServerContext serverContext = new ServerContext();
            serverContext.goToBookmark(itemDirectoryData.getBookmark().toString(), true);

            int nServerCursorCount = serverContext.getCount();
            // Linear scan of the server container; the first matching bookmark gives the index.
            for (int iSearch = 0; iSearch < nServerCursorCount; ++iSearch) {
                serverContext.goToIndex(iSearch);
                String tempItemBookmarkName = serverContext.collectMetadata().getValue("nmc:bookmark");
                if (tempItemBookmarkName != null) {
                    if (tempItemBookmarkName.equals(itemStartingItem.getBookmark().toString())) {
                        itemStartingIndex = iSearch;
                        break;
                    }
                }
            }

            serverContext.close();
        } catch(NMCException e) {
            Log.e("RendererQueueModule", "unable to locate item. " + e.getLocalizedMessage());
        }
        return itemStartingIndex;
    }

    /*
      * RendererQueue.RendererListener methods.
      */

    /**
     * Received when some action has occurred in the renderer.
     *
     * @param errorType The metadata for the error.
     */
    @Override public final void onError2(final RendererQueue.RendererQueueError errorType) {
        IRenderer.RendererQueueError error;
        switch (errorType) {
            case ERROR_GO_INDEX_FAILED:
                error = IRenderer.RendererQueueError.ERROR_GO_INDEX_FAILED;
                break;
            case ERROR_RENDERER_LOST:
                error = IRenderer.RendererQueueError.ERROR_RENDERER_LOST;
                break;
            case ERROR_ADD_FAILED:
                error = IRenderer.RendererQueueError.ERROR_ADD_FAILED;
                break;
            case ERROR_PAUSE_FAILED:
                error = IRenderer.RendererQueueError.ERROR_PAUSE_FAILED;
                break;
            case ERROR_PLAY_FAILED:
                error = IRenderer.RendererQueueError.ERROR_PLAY_FAILED;
                break;
            case ERROR_STOP_FAILED:
                error = IRenderer.RendererQueueError.ERROR_STOP_FAILED;
                break;
            case ERROR_UNKNOWN:
                error = IRenderer.RendererQueueError.ERROR_UNKNOWN;
                break;
            case ERROR_FORMAT_NOT_SUPPORTED:
                error = IRenderer.RendererQueueError.ERROR_FORMAT_NOT_SUPPORTED;
                break;
            // Unlisted queue errors reach observers as ERROR_UNKNOWN.
            default:
                error = IRenderer.RendererQueueError.ERROR_UNKNOWN;
                break;
        }

        // Observers are held weakly. Cleared references are removed through the iterator while
        // notifying, which is why the whole walk is synchronized on the list.
        synchronized(this.observers) {
            for(Iterator<WeakReference<QueueObserver>> itObserver = this.observers.iterator(); itObserver.hasNext(); ) {
                QueueObserver observer = itObserver.next().get();

                if(observer != null) {
                    observer.onError(error);
                } else {
                    itObserver.remove();
                }
            }
        }
    }

    /**
     * Received when the track metadata has changed.
     *
     * @param itemMetadata The current track's metadata.
     */
    @Override public final void onMetadataChanged(ImageCache2 itemMetadata) {
        synchronized(this.observers) {
            for(Iterator<WeakReference<QueueObserver>> itObserver = this.observers.iterator(); itObserver.hasNext(); ) {
                QueueObserver observer = itObserver.next().get();

                if(observer != null) {
                    observer.onMetadataChange(new ListItemImpl(itemMetadata));
                } else {
                    itObserver.remove();
                }
            }
        }
    }

    /**
     * Received when playback time has changed.
     *
     * @param currentTime The current play time.
     * @param totalTime   The total track time.
     */
    @Override public final void onTimeChanged(String currentTime, String totalTime) {
        int currentSecs = TimeUtils.parseDuration(currentTime);
        int durationSecs = TimeUtils.parseDuration(totalTime);

        float percentPlayed = 0.0f;
        // percentPlayed stays 0 when the total is unknown or zero. For example, 45 s of 180 s
        // gives 25.0.
        if(durationSecs > 0 && currentSecs >= 0) {
            percentPlayed = (float) currentSecs / (float) durationSecs;
            percentPlayed *= 100.0f;
        }

        synchronized(this.observers) {
            for(Iterator<WeakReference<QueueObserver>> itObserver = this.observers.iterator(); itObserver.hasNext(); ) {
                QueueObserver observer = itObserver.next().get();

                if(observer != null) {
                    observer.onPlayPositionChange(currentTime, totalTime, percentPlayed);
                } else {
                    itObserver.remove();
                }
            }
        }
    }

    /**
     * Received when renderer's playing state changes.
     *
     * @param queueItemIndex The index of the track whos state has changed.
     * @param newState       The renderer's new state.
     */
    @Override public final void onPlayStateChanged(int queueItemIndex, RendererQueue.RendererPlayState newState) {
        RendererPlayState rendererState = RendererQueueModule.toRendererPlayState(newState);

        synchronized(this.observers) {
            for(Iterator<WeakReference<QueueObserver>> itObserver = this.observers.iterator(); itObserver
                    .hasNext(); ) {
                QueueObserver observer = itObserver.next().get();

                if(observer != null) {
                    observer.onPlayStateChange(queueItemIndex, rendererState);
                } else {
                    itObserver.remove();
                }
            }
        }
    }

    /**
     * Received when playing track is changed.
     *
     * @param queueItemIndex The index of the new track.
     */
    @Override public final void onIndexChanged(int queueItemIndex) {
        synchronized(this.observers) {
            for(Iterator<WeakReference<QueueObserver>> itObserver = this.observers.iterator(); itObserver.hasNext(); ) {
                QueueObserver observer = itObserver.next().get();

                if(observer != null) {
                    observer.onTrackChange(queueItemIndex);
                } else {
                    itObserver.remove();
                }
            }
        }
        // also send out play track notification
        ListItem resultItem = getTrackMetadata(queueItemIndex);
        if (this.config != null && this.config.usageStats != null && resultItem != null)
            this.config.usageStats.trackPlayed(resultItem);
    }

    /**
     * Received when renderer's volume changes.
     *
     * @param volumePercent The renderer's new volume ranging 0 to 100.
     */
    @Override public final void onVolumeChanged(int volumePercent) {
        synchronized(this.observers) {
            for(Iterator<WeakReference<QueueObserver>> itObserver = this.observers.iterator(); itObserver.hasNext(); ) {
                QueueObserver observer = itObserver.next().get();

                if(observer != null) {
                    observer.onVolumeChange(volumePercent);
                } else {
                    itObserver.remove();
                }
            }
        }
    }

    /**
     * Sets the queues current loop repeat state.
     * 
     * @param repeat is the state to change too
     * @return <TT>true</TT> if successful
     */
    @Override public final boolean setRepeat(RendererRepeatMode repeat) {
        this.ensureBookmarkSet();

        int repeatEnum = 0;
        // REPEAT_NONE sends 0, which clears both repeat bits read by getRepeat.
        switch (repeat) {
            case REPEAT_NONE:
                break;
            case REPEAT_QUEUE:
                repeatEnum = 512;
                break;
            case REPEAT_TRACK:
                repeatEnum = 1024;
                break;
        }
        return queue.setPlayModeExtra(repeatEnum);
    }

    /**
     * Gets the queues current loop repeat state.
     * 
     * @return the current repeat mode
     */
    @Override public final RendererRepeatMode getRepeat() {
        this.ensureBookmarkSet();

        RendererRepeatMode repeat = RendererRepeatMode.REPEAT_NONE;
        int playModeExtras = queue.getPlayModeExtra();
        // The repeat flags are the same bit values setRepeat writes. The queue bit is tested
        // first, so it wins if both bits are set.
        if((playModeExtras & 512) == 512) {
            repeat = RendererRepeatMode.REPEAT_QUEUE;
        } else if((playModeExtras & 1024) == 1024) {
            repeat = RendererRepeatMode.REPEAT_TRACK;
        }
        
        return repeat;
    }
    
    /**
     * Sets the queues current play mode.
     * 
     * @param playMode is the state to change too
     * @return <TT>true</TT> if successful
     */
    @Override public final boolean setPlayMode(RendererPlayMode playMode) {
        this.ensureBookmarkSet();
        int playModeEnum = 0;
        switch (playMode) {
            case PLAY_NORMAL:
                break;
            case PLAY_SHUFFLED:
                playModeEnum = 2;
                break;
        }
        return queue.setPlayModeMain(playModeEnum);
    }
    
    /**
     * Gets the queues current play mode.
     * 
     * @return play mode that the renderer currently has
     */
    @Override public final RendererPlayMode getPlayMode() {
        this.ensureBookmarkSet();

        RendererPlayMode playMode = RendererPlayMode.PLAY_NORMAL;
        int playModeMain = queue.getPlayMode();
        // Shuffle is read back from the same bit that setPlayMode writes for PLAY_SHUFFLED.
        if((playModeMain & 2) == 2) {
            playMode = RendererPlayMode.PLAY_SHUFFLED;
        }

        return playMode;
    }

    /**
     * Registers a listener for this renderer's events.
     *
     * @param observer The client's observer.
     * @return <TT>true</TT> if the listener was successfully registered.
     */
    @Override public final boolean registerListener(QueueObserver observer) {
        // Unregistering first keeps one entry per observer when the same observer registers twice.
        // It also drops cleared references.
        this.unregisterListener(observer);

        synchronized(this.observers) {
            this.observers.add(new WeakReference<IRenderer.QueueObserver>(observer));
        }

        return true;
    }

    /**
     * Removes the observer from the list of observers for this renderer's events.
     *
     * @param observer The client's observer.
     * @return <TT>true</TT>
     */
    @Override public final boolean unregisterListener(QueueObserver observer) {
        synchronized(this.observers) {
            for(Iterator<WeakReference<QueueObserver>> itObserver =
                        this.observers.iterator(); itObserver.hasNext(); ) {
                WeakReference<QueueObserver> refObserver = itObserver.next();

                // Removes entries whose referent has been collected as well as the given observer.
                if(observer == refObserver.get() || refObserver.get() == null) {
                    itObserver.remove();
                }
            }
        }

        return true;
    }

    /**
     * Ensures the renderer's bookmark has been set.
     *
     * @throws IllegalStateException Renderer bookmark was not set.
     */
    private void ensureBookmarkSet() {
        // queue is assigned in the constructor, so this throws only if that assignment did not
        // happen.
        if(queue == null) {
            Log.e("RendererQueueModule", "Renderer Bookmark not set");
            throw new IllegalStateException("Renderer Bookmark not set");
        }
    }

    /**
     * Converts the given queue to external play state enumeration.
     *
     * @param queuePlayState The queue's play state.
     * @return The queue's converted play state.
     */
    private static RendererPlayState toRendererPlayState(final RendererQueue.RendererPlayState queuePlayState) {
        // Any state not listed below maps to stopped.
        RendererPlayState playState = RendererPlayState.RENDERER_STOPPED;

        switch (queuePlayState) {
            case RENDERER_STOPPED:
                playState = RendererPlayState.RENDERER_STOPPED;
                break;
            case RENDERER_PLAYING:
                playState = RendererPlayState.RENDERER_PLAYING;
                break;
            case RENDERER_TRANSITIONING:
                playState = RendererPlayState.RENDERER_TRANSITIONING;
                break;
            case RENDERER_PAUSED_PLAYBACK:
                playState = RendererPlayState.RENDERER_PAUSED_PLAYBACK;
                break;
            case RENDERER_PAUSED_RECORDING:
                playState = RendererPlayState.RENDERER_PAUSED_RECORDING;
                break;
            case RENDERER_RECORDING:
                playState = RendererPlayState.RENDERER_RECORDING;
                break;
            case RENDERER_NO_MEDIA_PRESENT:
                playState = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
                break;
            case RENDERER_LOST:
                playState = RendererPlayState.RENDERER_LOST;
                break;
            case RENDERER_DETECTED:
                playState = RendererPlayState.RENDERER_DETECTED;
                break;
            case RENDER_QUEUE_SHUFFLED:
                playState = RendererPlayState.RENDER_QUEUE_SHUFFLED;
                break;
            case RENDER_QUEUE_ITEM_REMOVED:
                playState = RendererPlayState.RENDER_QUEUE_ITEM_REMOVED;
                break;
            case RENDER_QUEUE_ITEM_MOVED:
                playState = RendererPlayState.RENDER_QUEUE_ITEM_MOVED;
                break;
            case RENDER_QUEUE_ITEM_ADDED:
                playState = RendererPlayState.RENDER_QUEUE_ITEM_ADDED;
                break;
            case RENDER_QUEUE_CLEARED:
                playState = RendererPlayState.RENDER_QUEUE_CLEARED;
                break;
        }

        return playState;
    }

    public final class QueueItemComparator implements Comparator {
        @Override public int compare(Object obj1, Object obj2) {
            RendererItem item1 = (RendererItem) obj1;
            RendererItem item2 = (RendererItem) obj2;
            // Ascending order of getIndex(); equal indexes compare as 0, so Collections.sort keeps
            // their relative order.
            return item1.getIndex() < item2.getIndex() ? -1 : item1.getIndex() == item2.getIndex() ? 0 : 1;
        }
    }
}
