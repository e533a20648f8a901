package pelmelix.queue;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.NMCException;
import com.pv.rendererqueue.RendererQueue;
import com.pv.task.BackgroundTask;
import com.pv.task.Task;
import com.pv.twonkysdk.rendererqueue.IRenderer;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.upnp.RendererContext;
import pelmelix.upnp.ServerContext;

/**
 * Queue all that works with the RendererQueue class. 
 * Queue all uses the task framework to add the items of a bookmark or cache
 * to the renderer queue.
 */
public final class QueueAllTasks {
    /**
     * Static Members
     */
    private static int queueAllLimit = 1000;

    /*
     * Static Methods
     */
    /**
     * Gets the maximum number of items that can be queued for all.
     *
     * @return The maximum number of items to queue.
     */

    public static int getQueueAllLimit() {
        return queueAllLimit;
    }

    /**
     * Sets the maximum number of items that can be queued for all.
     * set 0 for unlimited queue, default value is 1000.
     *
     * @param queueAllLimit The maximum number of items to queue.
     */
    public static void setQueueAllLimit(int queueAllLimit) {
        // 0 means no limit; negative values are rejected.
        if (queueAllLimit < 0) throw new IllegalArgumentException("Queue all limit can't be < 0.");
        QueueAllTasks.queueAllLimit = queueAllLimit;
    }

    /**
     * Queue all the entries in the specified bookmark, starting at the specified index,
     * inserting them according to the given mode.
     * If "recursive" is true, then directories will be traversed.
     *
     * @param q           The queue to add items to.
     * @param bookmark    The bookmark of the object to queue all.
     * @param startIndex  The index at which to begin queue-all
     * @param queueMode   The mode in which to insert the entries into the queue
     * @param recursive   Whether to queue recursively, if an object is a folder
     * @param checkIfPlayable If, when the method is queued, the items should check if they can be played by the renderer
     * @return The appropriate queue-all task.
     */
    public static Task queueAll(RendererQueue q, String bookmark, int startIndex, IRenderer.RendererQueueMode queueMode, boolean recursive, boolean checkIfPlayable) {
        if (q == null) throw new NullPointerException("Renderer queue can't be null.");
        if (bookmark == null) throw new NullPointerException("Bookmark can't be null.");

        // Favorites bookmarks are refused here and must be queued another way.
        boolean isFavorite = bookmark != null && (bookmark.equals("MusicFavorites") ||
                bookmark.equals("VideoFavorites") || bookmark.equals("PhotoFavorites") || bookmark.equals("AllFavorites"));

        if (isFavorite) {
            throw new IllegalArgumentException("Wrong version of Queue All for favorites.");
        } else {
            return new BaseQueueAllTask(bookmark, q, checkIfPlayable) {
                @Override
                public final void performWork() {
                    try {
                        ServerContext context = new ServerContext();
                        try {
                            context.goToBookmark(getBookmark(), true);
                            queueEntries(context, startIndex, queueMode, recursive);
                        } finally {
                            context.close();
                        }
                    } catch (Exception e) {
                        setError(e);
                    }
                }
            };
        }
    }
    
    /**
     * Queue all entries in a bookmark, given a metadata cache which contains the
     * items.
     * 
     * @param q The queue to add items to.
     * @param bookmark The bookmark of the data.
     * @param startIndex The index of the item to begin queue-all.
     * @param queueMode The queue mode in which to insert items.
     * @param cache The metadata cache modeling the queued data.
     * @param recursive Whether or not to traverse child directories.
     * @param waitForCache If true, items the renderer can't play are not queued.
     * @return The appropriate queue-all task, which has not been started yet.
     */
    public static BackgroundTask queueAllCached(RendererQueue q, String bookmark, int startIndex, IRenderer.RendererQueueMode queueMode, MetadataCache cache, boolean recursive, boolean waitForCache) {
        return new CacheQueueAllTask(bookmark, q, startIndex, queueMode, cache, recursive, waitForCache);
    }
    
    /**
     * A class for all the queue-all tasks to extend. This class contains much of
     * the queue-all logic, as well as properties for all queue-all tasks.
     */
    private static abstract class BaseQueueAllTask extends BackgroundTask {
        private String bookmark;
        private RendererQueue queue;
        private RendererContext dmrClient;
        
        private boolean checkPlayable = false;
        
        BaseQueueAllTask(String bookmark, RendererQueue q, boolean checkPlayable) {
            if (bookmark == null) throw new NullPointerException("Bookmark can't be null.");
            if (q == null) throw new NullPointerException("Queue can't be null.");
            this.bookmark = bookmark;
            this.queue = q;
            this.checkPlayable = checkPlayable;
        }
        
        @Override
        public boolean canCancel() {
            return true;
        }
        
        public final String getBookmark() {
            return bookmark;
        }
        
        public final RendererQueue getQueue() {
            return queue;
        }
        
        protected final int incrementProgress() {
            int prg = getProgress() + 1;
            setProgress(prg);
            return prg;
        }
        
        protected final void queueEntries(ServerContext mmcClient, int startIndex, IRenderer.RendererQueueMode queueMode, boolean recursive) throws NMCException {
            // A count below zero is treated as unset. Counts from nested directories add to the
            // running total, so progress stays out of the combined size.
            int old = (getCount() < 0) ? 0 : getCount();
            int count = mmcClient.getCount();
            setCount(old + count);
            
            // Queue all items from startIndex on first.
            for (int i = startIndex; i < count; i++) {
                if (isCancelled()) break;
                queueEntry(mmcClient, i, queueMode, recursive, Integer.MAX_VALUE);
            }
            
            switch (queueMode) {
                case QUEUE_INDEX_WRAP_BEGINNING:
                    // Wrap mode appends the leading items after the rest, so queue order is
                    // startIndex..end, then 0..startIndex-1.
                    for (int i = 0; i < startIndex; i++) {
                        if (isCancelled()) break;
                        queueEntry(mmcClient, i, queueMode, recursive, Integer.MAX_VALUE);
                    }
                    break;
                    
                case QUEUE_NORMAL:
                    // Items before startIndex are inserted at their own index.
                    for (int i = 0; i < startIndex; i++) {
                        if (isCancelled()) break;
                        queueEntry(mmcClient, i, queueMode, recursive, i);
                    }                   
                    break;
                    
                // Other modes drop the items before startIndex entirely.
                default:
                    break;
            }
            
        }
        
        private void queueEntry(ServerContext mmcClient, int index, IRenderer.RendererQueueMode queueMode, boolean recursive, int insertionIndex) throws NMCException {
            mmcClient.goToIndex(index);
            
            if (!mmcClient.isDirectory()) {
                ImageCache2 c = mmcClient.collectMetadata();
                String currentBookmark = c.getValue("nmc:bookmark");
                
                if (checkPlayable && !isPlayable(c)) {                   
                    // This item will not play, so remove it from the count.
                    setCount(getCount() - 1);
                } else {
                    if (queue.addItemAtNow(currentBookmark, c, insertionIndex)) {
                        // Progress counts only items that were queued; reaching a positive limit
                        // cancels the task, which ends all the loops.
                        if ((incrementProgress() >= queueAllLimit) && (queueAllLimit > 0)) {
                            cancel(false);
                        }
                    } else {
                        // Failed to queue an item, remove it from the count.
                        setCount(getCount() - 1);
                    }
                }
            } else if (recursive) {
                // We have a recursive mode, and we need to dig into it. Increase the count
                mmcClient.goToDirectory();
                // Child directories always start at index 0, and the context returns to the parent
                // so the outer loop's indices stay valid.
                queueEntries(mmcClient, 0, queueMode, recursive);
                mmcClient.goToParent();
            }
        }
        
        /*
         * Checks whether an item is an object that can be played before add in the queue.
         * @param item, The item to check whether if it can be play.
         * @return True if the item to check is an object that can be played, false otherwise. 
         */
        protected final boolean isPlayable(ImageCache2 item) {
            boolean result = false;
            
            if (item != null) {                
                String objectType = item.getValue("ObjectType");
                String bookmark = item.getValue("nmc:bookmark");
                
                // Only Audio, Video and Image objects can be queued; everything else counts as not
                // playable.
                if (objectType != null && (objectType.equals("Audio") || objectType.equals("Video") || objectType.equals("Image"))) {
                    if (checkPlayable) {
                        try {    
                            // Connect to the renderer on first use.
                            if (dmrClient == null) {
                                dmrClient = new RendererContext();
                                dmrClient.goToBookmark(queue.getRendererName(), false);
                            }
                            
                            // Any NMCException from the renderer means the item is treated as not
                            // playable.
                            dmrClient.ioctl("DMRCanPlay " + bookmark);
                            result = true;
                        } catch (NMCException ce) {
                            result = false;
                        }
                    } else {
                        result = true;
                    }
                }
            }
            
            return result;
        }
        
    }

    
    /**
     * Queue all which simply pulls items from a cache in the order they
     * were originally listed. If the recursive flag is set, directories
     * are queued through a ServerContext.
     * 
     * @hide
     */
    private static final class CacheQueueAllTask extends BaseQueueAllTask implements MetadataCache.CacheListener {
        private MetadataCache cache;
        private boolean recursive;
        private int startIndex = 0;
        private IRenderer.RendererQueueMode queueMode = IRenderer.RendererQueueMode.QUEUE_NORMAL;
        
        // If this is set to true, items the renderer can't play are not queued.
        private boolean waitForCache = false;
        
        public CacheQueueAllTask(String bookmark, RendererQueue q, int startIndex, IRenderer.RendererQueueMode queueMode, MetadataCache cache, boolean recursive, boolean checkIfPlayable) {
            super(bookmark, q, checkIfPlayable);
            if (cache == null) throw new IllegalArgumentException("Cache can't be null.");
            this.cache = cache;
            this.recursive = recursive;
            this.startIndex = startIndex;
            this.queueMode = queueMode;
            this.waitForCache = checkIfPlayable;
        }
        
        @Override
        public final synchronized void performWork() {
            // Since we're going to be blocking, make sure to register
            // as a cache listener.
            cache.registerObserver(this);
            
            try {
                int count = cache.getSize();
                setCount(count);
                
                // Queue all items from startIndex on first.
                for (int i = startIndex; i < count; i++) {
                    if (isCancelled()) break;
                    queueItem(i, Integer.MAX_VALUE);                   
                }
                
                switch (queueMode) {
                case QUEUE_INDEX_WRAP_BEGINNING:
                    for (int i = 0; i < startIndex; i++) {
                        if (isCancelled()) break;
                        queueItem(i, Integer.MAX_VALUE);
                    }
                    break;
                    
                case QUEUE_NORMAL:
                    // Items before startIndex are inserted at their own index.
                    for (int i = 0; i < startIndex; i++) {
                        if (isCancelled()) break;
                        queueItem(i, i);
                    }                   
                    break;
                    
                default:
                    break;
                }
                
            } catch (Exception e) {
                setError(e);
            }
            
            // Not in a finally block, so an exception thrown before the try would leave this task
            // registered.
            cache.unregisterObserver(this);
        }
        
        private void queueItem(int index, int destination) throws InterruptedException, NMCException {
            ImageCache2 c = null;
            
            // Blocks until the cache holds the item; the cache's and the task's events notify. The
            // item is skipped when the task is cancelled (a cache error cancels it too) or the
            // index is past the cache's size.
            while ((c = cache.getItem(index)) == null) {
                if (isCancelled() || index >= cache.getSize()) return;
                android.util.Log.v("QueueAllTask", "Waiting for cache loading at index " + index + ".");
                wait();
            }
            
            String bookmark = c.getValue("nmc:bookmark");
            String dir = c.getValue("nmc:isDirectory");
            
            if (dir != null && dir.equals("true") && bookmark != null && recursive) {
                // We have a directory and a recursive queue, so we queue it all.
                ServerContext mmcClient = new ServerContext();
                try {
                    mmcClient.goToBookmark(bookmark, true);
                    // The whole directory is queued from the task's startIndex in normal mode and
                    // appended, whatever destination this item had.
                    queueEntries(mmcClient, startIndex, IRenderer.RendererQueueMode.QUEUE_NORMAL, recursive);
                } finally {
                    mmcClient.close();
                }
            } else if (waitForCache && !isPlayable(c)) {    
                // Items the renderer won't play are not queued.
                setCount(getCount() - 1);
            } else {
                if (getQueue().addItemAtNow(bookmark, c, destination)) {
                    if ((incrementProgress() >= queueAllLimit) && (queueAllLimit > 0)) {
                        cancel(false);
                    }
                } else {
                    setCount(getCount() - 1);
                }
            }
        }
        
        @Override
        public final boolean canCancel() {
            return true;
        }
        
        @Override
        public final boolean cancel() {
            boolean canceled = super.cancel();
            // Wakes a wait for an item, which then sees the task cancelled.
            synchronized (this) {
                notify();
            }
            return canceled;
        }
        
        @Override
        public final void onItemDeleted(ImageCache2 item) {}

        @Override
        public final synchronized void onItemsUpdated(int start, int num) {
            android.util.Log.v("QueueAllTask", "Cache updated " + num + " items at index " + start + ".");
            try {
                notify();
            } catch (Exception e) {
                android.util.Log.e("QueueAllTask", "Exception calling notify() in onItemsUpdated :" + e + ".");
            }
        }

        @Override
        public final synchronized void onCleared() {
            // The wait asks the cache again, which loads the cleared item anew.
            notify();
        }

        /**
         * The count follows the cache size, which overwrites any decrements made for skipped
         * items.
         */
        @Override
        public final synchronized void onSizeChanged(int newSize) {
            setCount(newSize);
            notify();
        }

        @Override
        public final void onReady() {
        }

        @Override
        public final synchronized void onError(Throwable t) {
            // The error ends the task, as setError cancels it.
            setError(t instanceof Exception ? (Exception) t : new Exception(t));
            notify();
        }

        @Override
        public final synchronized void onItemAdded(MetadataCache source, int index) {
            android.util.Log.v("QueueAllTask", "Cache added 1 items at index " + index + ".");
            try {
                notify();
            } catch (Exception e) {
                android.util.Log.e("QueueAllTask", "Exception calling notify() in onItemsAdded :" + e + ".");
            }
        }

        @Override
        public final void onBitmapLoaded() {
        }
        
         
    }
    
}
