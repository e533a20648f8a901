package pelmelix.browse;

import android.graphics.drawable.Drawable;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.NMCException;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.drawable.DrawableCache;
import fetch.Fetcher;
import fetch.ResizeFetcher;
import pelmelix.upnp.DescriptorEvent;

/**
 * Base class for metadata caches that read their items
 * through a server context.  Contains common functionality
 * shared by subclasses.
 * @see DeviceCache
 * @see MediaPlayerCache
 * @see BrowseCache
 */
public abstract class BaseCache extends MetadataCache implements DescriptorEvent.StateListener
{
//////////////////////////////////////////////////////////////////
//  Properties
//////////////////////////////////////////////////////////////////
    private DescriptorEvent        context = null;

//////////////////////////////////////////////////////////////////
//  Methods related to fetching
//////////////////////////////////////////////////////////////////
    @Override
    public final void addFetcher(Fetcher fetcher) {
        // Each fetcher is handed this cache and the current context just before it is queued, so
        // it reads from whatever context is set at queue time.
        if (fetcher instanceof FetchTask) {
            ((FetchTask)fetcher).setCache(this);
            ((FetchTask)fetcher).setContext(context);
        } else if (fetcher instanceof ItemFetcher) {
            ((ItemFetcher)fetcher).setCache(this);
            ((ItemFetcher)fetcher).setContext(context);
        }
        super.addFetcher(fetcher);
    }

    protected void addFilter(DescriptorEvent ctx) {
        // Re-adding the same context does nothing. Replacing it destroys the old native context,
        // and a destroy failure is only logged so the swap still happens.
        if (ctx != context) {
            // Close the old context.
            if (context != null) {
                try {
                    context.close();
                } catch (NMCException e) {
                    Log.e("MetadataCache", "Error closing context: " + e + ".");
                }
                context = null;
            }

            // Set the new context.
            context = ctx;
            if (context != null)
                context.addListener(this);
        }
    }

//////////////////////////////////////////////////////////////////
//  Helper methods
//////////////////////////////////////////////////////////////////
    /**
     * Returns the context associated with this cache.
     * @return the current context, or {@code null}
     */
    protected final DescriptorEvent getContext() { return this.context; }

    @Override
    protected final void notifyReady() { super.notifyReady(); }

    @Override
    public void destroy() throws Exception
	{
        // The base cache is destroyed before the context is closed.
        super.destroy();

        if (context != null) {
            context.close();
            context = null;
        }
    }

//////////////////////////////////////////////////////////////////
//  Implementation of InternalCache
//////////////////////////////////////////////////////////////////
    /**
     * Overridden to add a "loading" thumbnail while the discrete
     * data item that will represent this item is being fetched.
     */
    @Override
    public final Drawable getDrawable(int position, String thumbKey, int maxWidth, int maxHeight)
    {
        Drawable d = null;
        // Positions that are not loaded yet show the "Loading" drawable; d stays null if no
        // transformer is registered.
        if (!hasItem(position)) {
            // This container is busy loading.  We will display a
            // placeholder icon for now.
            DrawableCache trans = ImageCache2.getListener();
            if (trans != null)
                d = trans.getDrawable("Loading");
        } else {
            // This item has already loaded, and it is time to retrieve the
            // drawable.
            d = super.getDrawable(position, thumbKey, maxWidth, maxHeight);
        }
        return d;
    }

    public final String getBookmark() throws NMCException {
        String result = null;
        if (context != null)
            result = context.getBookmark();
        return result;
    }

//////////////////////////////////////////////////////////////////
//  Types
//////////////////////////////////////////////////////////////////
    /**
     * Fetches a range of items from the UPNP server.
     */
    public static final class ItemFetcher extends ResizeFetcher
    {
        /**
         * Weak references stop a queued fetcher from keeping a destroyed cache or context alive; a
         * cleared reference makes the fetch do nothing.
         */
        private WeakReference<MetadataCache>       cacheRef = null;
        private WeakReference<DescriptorEvent>     contextRef = null;
        private boolean includeIndex = true;

        /**
         * Creates a fetcher that stores each item at its index.
         */
        public ItemFetcher(ResizeFetcher.Range range, byte unused) {
            super(range);
        }

        /**
         * Creates a fetcher that adds items without their index.
         */
        public ItemFetcher(ResizeFetcher.Range range) {
            super(range);
            includeIndex = false;
        }

        public final void setCache( MetadataCache cache ) {
            cacheRef = new WeakReference<MetadataCache>(cache);
        }

        public final void setContext( DescriptorEvent context ) {
            contextRef = new WeakReference<DescriptorEvent>(context);
        }


        /**
         * Adds each item in the range to the cache by expanding the context
         * to each index and then reading each item's metadata and adding
         * the resulting ImageCache2.
         * <p>
         * Stops as soon as the fetcher is canceled.
         * @return the number of items successfully added to the cache.
         */
        @Override
        public final int computePosition(ResizeFetcher.Range range) {
            int count = 0;

            DescriptorEvent ctx = (contextRef != null) ? contextRef.get() : null;
            MetadataCache cache = (cacheRef != null) ? cacheRef.get() : null;
            if( ctx != null ) {
                try {
                    // Fetchers share one context and move its cursor with goToIndex, so the move
                    // and the metadata read are done as one step under the context's lock.
                    synchronized(ctx) {
                        int i = range.getStart();
                        while ((i <= range.getEnd()) && !isCanceled()) {
                            // The range end may lie beyond the current count after the server
                            // shrinks the list. Reading stops at the count, and the returned
                            // number reflects only the items actually added.
                            if (i < ctx.getCount()) {
                                // This is used for instrumentation to tag log entries.
                                Log.v("Fetcher", "MetadataFetcher " + this.hashCode() + " fetching at index " + i + ".");
                                Instrumentation.getInstance();
                                Instrumentation.Stopwatch countTimer = Instrumentation.createStopwatch("MetadataFetcher.fetch (per item)")
                                    .start();
                                ctx.goToIndex(i);
                                extractMetadata(ctx, cache, includeIndex ? i : -1);
                                count++;
                                countTimer.stop();
                            } else {
                                break;
                            }
                            i++;
                        }
                    }
                } catch( Throwable e ) {
                    reportError(e);
                }
            }
            return count;
        }


        public static void extractMetadata(DescriptorEvent context, MetadataCache cache, int index) {
            Instrumentation.getInstance();
            Instrumentation.Stopwatch metadataTimer = Instrumentation.createStopwatch("NMCCache.extractMetadata()")
                .start();
            
            ImageCache2 item = context.collectMetadata();
            if (item != null) {

                // The index (or -1 when items are appended) is stored on the item before it is
                // inserted.
                item.setDensity(index);
                //update our item even if it's in there
                if (index >= 0) {
                    // setItem replaces an existing entry at the index, so refetching a page
                    // updates items in place.
                    cache.setItem(index, item);   
                } else {
                    cache.addItem(item);
                }
            }
            
            metadataTimer.stop();
        }
    }


    public static abstract class FetchTask extends Fetcher {

        private WeakReference<MetadataCache> cacheRef = null;
        private WeakReference<DescriptorEvent> contextRef = null;


        public final void setCache(MetadataCache cache) {
            cacheRef = new WeakReference<MetadataCache>(cache);
        }

        public final void setContext(DescriptorEvent context) {
            contextRef = new WeakReference<DescriptorEvent>(context);
        }


        @Override
        public final void fetch() {
            DescriptorEvent context = (contextRef != null) ? contextRef.get() : null;
            MetadataCache cache = (cacheRef != null) ? cacheRef.get() : null;

            try {
                // A canceled task or a collected cache skips the work. The context may be null,
                // and subclasses create one in that case.
                if ( (cache != null) && !isCanceled()) {
                    fetchItems(context, cache);
                }
            } catch (Throwable e) {
                reportError(e);
            }
        }

        abstract public void fetchItems(DescriptorEvent context, MetadataCache cache) throws NMCException;
    }

}
