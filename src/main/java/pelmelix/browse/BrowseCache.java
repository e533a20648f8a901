/*
 * Keeps the children of one media-server container, or the results of a search, and refreshes them
 * as the server changes. drillDown and fetchBookmark queue a FetchTask that installs a fresh
 * ListReader as the context, names and sizes the cache and signals ready. The cache then pages
 * items in through the ItemFetchers made by createFetcher. runSearch queues a task that runs the
 * native search and schedules its own unindexed ItemFetchers. Server notifications and the
 * optional update timer land in onContactLost, onItemDetected and onUpdated, and trackSize and
 * originalBookmark, set by whichever navigation ran last, decide how those handlers refresh the
 * context and size.
 */
package pelmelix.browse;

import android.os.Handler;
import android.os.Looper;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataSortComparator;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmcwrapper.NMCException;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

import pelmelix.bitmapcache.ImageCache2;
import fetch.ResizeFetcher;
import pelmelix.upnp.CacheFilter;
import pelmelix.upnp.DescriptorEvent;
import pelmelix.upnp.ListReader;
import pelmelix.upnp.ServerContext;

/**
 * Maintains a cache that represents the child nodes of a browsable
 * media server. It loads items from the server, runs searches,
 * applies sorting and monitors server state to update itself.
 * <p>
 * To begin loading items, call
 * {@linkplain BrowseCache#drillInto(String)} or
 * {@linkplain BrowseCache#search(String, CacheFilter, MetadataSortComparator)}.
 * These give the cache a point of origin.
 * <p>
 * When the underlying native components report changes, the cache
 * resets its context and updates its size.
 * <p>
 * Periodic polling for server changes is controlled by
 * {@linkplain BrowseCache#setUpdateInterval(int)}; a value of
 * {@code 0} turns it off.
 * @see ServerContext
 */
public final class BrowseCache extends BaseCache implements ServerContext.ServerUpdateListener
//////////////////////////////////////////////////////////////////
//  Properties
//////////////////////////////////////////////////////////////////
{
    /**
     * Polling timer created by setUpdateInterval; null while polling is off, and cancelled by
     * destroy.
     */
    private Timer updateTimer = null;
    /**
     * Bookmark of the last drillDown, used by onUpdated to re-navigate the context; fetchBookmark
     * and runSearch clear it, so after them updates only reapply the sort.
     */
    private String originalBookmark;
    /**
     * Passed as the second goToBookmark argument when onUpdated re-navigates; only drillDown sets
     * it, and only to true.
     */
    private boolean drillDownEnabled;
    /**
     * True while browsing, false after runSearch; while false the notification handlers never
     * resize the cache from the context count.
     */
    private boolean trackSize = true;

    /**
     * Starts with a fetch window of 50 items. No context exists yet, so the setFetchWindow
     * override skips pushing the window to the server.
     */
    public BrowseCache() throws NMCException {
        setFetchWindow(50);
        trimToLimit();
        allowEmptyReady();
    }

    /**
     * Uses the byte constructor, so includeIndex stays true and each fetched item is stored at its
     * own position through setItem; a range starting at 0 fills slots from 0 upward.
     */
    @Override
    protected final ResizeFetcher createFetcher(ResizeFetcher.Range range) {
        return new ItemFetcher(range, (byte) 0);
    }

    /**
     * Besides changing the base window, pushes the same size to the server context's item cache,
     * so the native side holds as many items as one fetch asks for. A failure there is only
     * printed, and the base window stays changed.
     */
    @Override
    public final void setFetchWindow(int size) {
        super.setFetchWindow(size);
        if (getContext() != null) {
            try {
                ((ServerContext)getContext()).setItemCache(size);
            } catch (NMCException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the base class closes the old context and registers this cache as listener of the new
     * one, the new context gets the current fetch window as its item cache size; a null context
     * skips this.
     */
    @Override
    public final void addFilter(DescriptorEvent context) {
        super.addFilter(context);
        if (getContext() != null) {
            try {
                ((ServerContext) getContext()).setItemCache(getFetchWindow());
            } catch (NMCException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a bookmark on the given server.
     * @param server
     * @param bookmark
     */
    public final void openBookmark(final String server, final String bookmark) {
        // Navigates by server name and well-known bookmark rather than by a plain bookmark.
        fetchBookmark(server, bookmark);
    }

    /**
     * Drills into the given bookmark.
     * @param bookmark
     */
    public final void drillInto(final String bookmark) {
        drillDown(bookmark);
    }

    /**
     * Searches from the server's own position: the server is passed where runSearch expects its
     * first bookmark.
     */
    public final void search(String server, CacheFilter query, MetadataSortComparator sort) {
        runSearch(server, null, query, sort);
    }

    /**
     * runSearch moves to the server first and then to the bookmark inside it before searching.
     */
    public final void searchWithBookmark(String server, String bookmark, CacheFilter query, MetadataSortComparator sort) {
        runSearch(server, bookmark, query, sort);
    }

    /**
     * The timer is cancelled before the base class closes and clears the context.
     */
    @Override
    public final void destroy() throws Exception {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        super.destroy();
    }
//////////////////////////////////////////////////////////////////
//  Drill down
//////////////////////////////////////////////////////////////////

    /**
     * Call this repeatedly to drill down through the levels of the UPNP browse tree
     * @param bookmark
     */
    public final void drillDown(final String bookmark) {
        // A null or empty bookmark leaves the cache untouched: nothing is cancelled and the ready
        // state stays as it was.
        if (bookmark == null || bookmark.length() <= 0) {
            return;
        }

        // Pending fetches are cancelled and the ready state cleared before the new origin is
        // recorded, so work for the previous container is dropped before this one starts.
        cancelPending();
        resetReady();
        trackSize = true;

        // Recorded so a later onUpdated navigates back to this container with drill-down on.
        originalBookmark = bookmark;
        drillDownEnabled = true;

        final FetchTask task = new FetchTask() {
            @Override
            public void fetchItems(DescriptorEvent context, MetadataCache cache)
                throws NMCException
            {
                Log.i("NMCFetcher", "NMCFetcher " + hashCode() + " fetching bookmark "
                        + bookmark + ", drillDown=" + true);

                Instrumentation.getInstance();
                Instrumentation.Stopwatch totalTimer = Instrumentation.createStopwatch("NMCBrowseCache.fetchBookmark")
                    .start();

                // This will set the ServerContext.
                Instrumentation.getInstance();
                Instrumentation.Stopwatch bookmarkTimer = Instrumentation.createStopwatch("NMCBrowseCache.fetchBookmark (go to bookmark)")
                    .start();
                // Each navigation gets a new ListReader. setContext stores it in this task, and
                // addFilter closes the cache's previous context and registers the cache as
                // listener of the new one.
                context = new ListReader();
                setContext(context);
                ((BrowseCache)cache).addFilter(context);

                ((ListReader) context).goToBookmark(bookmark, true);
                bookmarkTimer.stop();

                Instrumentation.getInstance();
                Instrumentation.Stopwatch countTimer = Instrumentation.createStopwatch("NMCBrowseCache.fetchBookmark (setup name, level and count)")
                        .start();
                // A level of zero or less after navigation is treated as failure; the exception
                // leaves fetchItems, fetch passes it to reportError, and this task never signals
                // ready.
                int level = ((ServerContext)context).getLevel();
                if (level <= 0)
                    throw new NMCException("Invalid level " + level + " after goToBookmark().",
                                           7);

                // Level 1 takes the server's friendlyName property as the cache name; deeper
                // levels use the container's level name.
                if (level == 1) {
                    cache.setName(context.getProperty("friendlyName"));
                } else {
                    cache.setName(((ListReader) context).getLevelName());
                }
                // The level field is written inside a runnable handed to post2 rather than
                // directly from this task.
                final int newLevel = level;
                post2(new Runnable() {
                    @Override
                    public void run() {
                        BrowseCache.this.level = newLevel;
                    }
                });
              
                // The size is set before signalReady, so listeners woken by the signal see the
                // full item count; the items themselves arrive later through ItemFetchers.
                cache.setSize(((ListReader)context).getCount());
                cache.signalReady();        // The cache is ready to get items.
                countTimer.stop();
                totalTimer.stop();

               //update our parent's metadata.
                try
                {
                    // getContext now returns the ListReader installed above, so its bookmark is
                    // the container just opened.
                    final ListReader _context = (ListReader) getContext();
                    if (_context != null)
                    {
                        final String parentBookmark = _context.getBookmark();
                        // The parent lookup runs on its own thread with a separate ServerContext,
                        // so the fetch does not wait for it and the cache's own context is never
                        // moved; the finally block closes that context even when navigation
                        // throws.
                        Thread t = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                try
                                {
                                    ServerContext childContext = new ServerContext();
                                    try
                                    {
                                        childContext.goToBookmark(parentBookmark, false);
                                        int childLevel = childContext.getLevel();
                                        childContext.goToParent();
                                        // Confirms goToParent moved exactly one level up: a child
                                        // at level 3 must land at level 2, otherwise
                                        // parentMetadata keeps its old value.
                                        if (childContext.getLevel() == childLevel - 1)
                                        {
                                                BrowseCache.this.parentMetadata = childContext.collectMetadata();
                                                Log.d("NMCBrowseCache", "Updated parent metadata: " + BrowseCache.this.parentMetadata + ".");
                                        }
                                        else
                                        {
                                            Log.w("NMCBrowseCache", "Go to parent failure updating parent metadata.");
                                        }
                                    }
                                    finally
                                    {
                                        childContext.close();
                                    }
                                }
                                catch(Throwable t)
                                {
                                    // Failures are only logged and leave parentMetadata unchanged.
                                    Log.e("NMCBrowseCache","Exception updating parent metadata.");
                                    t.printStackTrace();
                                }
                            }
                        });
                        t.start();
                    }
                }
                catch(Throwable t2)
                {
                    Log.e("NMCBrowseCache","Exception updating parent metadata.");
                    t2.printStackTrace();
                }
                
            }
        };

        // Now that all the controls are set up, run the task. On the UI thread it is posted, not
        // run at once, so the listeners the caller registers next hear its error, as they hear
        // its ready signal.
        final Runnable addTask = new Runnable(){
            @Override
            public void run() {
                BrowseCache.this.addFetcher(task);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            new Handler().post(addTask);
        else
            post2(addTask);
    }

    /**
     * Same as drillDown but navigates with a server name and well-known bookmark. The level is not
     * validated, and originalBookmark is cleared, so updates do not re-navigate to this
     * bookmark.
     */
    public final void fetchBookmark(final String server, final String bookmark) {
        // As in drillDown, a null or empty bookmark is ignored.
        if (bookmark == null || bookmark.length() <= 0) {
            return;
        }

        cancelPending();
        resetReady();
        trackSize = true;
        // Cleared so onUpdated only reapplies the sort; drillDownEnabled keeps whatever an earlier
        // drillDown left.
        originalBookmark = null;

        final FetchTask task = new FetchTask() {
            @Override
            public void fetchItems(DescriptorEvent context, MetadataCache cache)
                throws NMCException
            {
                Log.i("NMCFetcher", "NMCFetcher " + hashCode() + " fetching bookmark "
                        + bookmark + " for server " + server + ".");

                Instrumentation.getInstance();
                Instrumentation.Stopwatch totalTimer = Instrumentation.createStopwatch("NMCBrowseCache.fetchBookmark")
                    .start();

                // This will set the ServerContext.
                Instrumentation.getInstance();
                Instrumentation.Stopwatch bookmarkTimer = Instrumentation.createStopwatch("NMCBrowseCache.fetchBookmark (go to bookmark)")
                    .start();
                context = new ListReader();
                setContext(context);
                ((BrowseCache)cache).addFilter(context);

                ((ServerContext) context).goToWellKnownBookmark(server, bookmark);
                // The level is read without the positive check drillDown applies, so a level of 0
                // still reaches the naming and sizing below.
                int level = ((ServerContext)context).getLevel();
                bookmarkTimer.stop();
               
                Instrumentation.getInstance();
                Instrumentation.Stopwatch countTimer = Instrumentation.createStopwatch("NMCBrowseCache.fetchBookmark (setup name, level and count)")
                        .start();
                if (level == 1) {
                    cache.setName(context.getProperty("friendlyName"));
                } else {
                    cache.setName(((ListReader) context).getLevelName());
                }
                final int newLevel = level;
                post2(new Runnable() {
                    @Override
                    public void run() {
                        BrowseCache.this.level = newLevel;
                    }
                });
                cache.setSize(((ListReader)context).getCount());
                cache.signalReady();        // The cache is ready to get items.
                countTimer.stop();
                totalTimer.stop();

                //update our parent's metadata.
                try
                {
                    // Same background parent lookup as in drillDown, starting from the container
                    // just opened.
                    final ListReader _context = (ListReader) getContext();
                    if (_context != null)
                    {
                        final String parentBookmark = _context.getBookmark();
                        Thread t = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                try
                                {
                                    ServerContext childContext = new ServerContext();
                                    try
                                    {
                                        childContext.goToBookmark(parentBookmark, false);
                                        int childLevel = childContext.getLevel();
                                        childContext.goToParent();
                                        if (childContext.getLevel() == childLevel - 1)
                                        {
                                                BrowseCache.this.parentMetadata = childContext.collectMetadata();
                                                Log.d("NMCBrowseCache", "Updated parent metadata: " + BrowseCache.this.parentMetadata + ".");
                                        }
                                        else
                                        {
                                            Log.w("NMCBrowseCache", "Go to parent failure updating parent metadata.");
                                        }
                                    }
                                    finally
                                    {
                                        childContext.close();
                                    }
                                }
                                catch(Throwable t)
                                {
                                    Log.e("NMCBrowseCache","Exception updating parent metadata.");
                                    t.printStackTrace();
                                }
                            }
                        });
                        t.start();
                    }
                }
                catch(Throwable t2)
                {
                    Log.e("NMCBrowseCache","Exception updating parent metadata.");
                    t2.printStackTrace();
                }

            }

        };
        // Now that all the controls are set up, run the task.
        post2(new Runnable(){
            @Override
            public void run() {
                // Always queued through post2, whatever thread calls fetchBookmark, unlike
                // drillDown's main-thread Handler path.
                BrowseCache.this.addFetcher(task);
            }
        });
    }

//////////////////////////////////////////////////////////////////
//  Search
//////////////////////////////////////////////////////////////////
    private void runSearch(final String bookmark,
                           final String subBookmark, final CacheFilter query,
                           final MetadataSortComparator sort
    )
    {
        // trackSize is turned off so notifications never replace the result count with the
        // container's count, and originalBookmark is cleared so updates only reapply the sort.
        cancelPending();
        resetReady();
        trackSize = false;
        originalBookmark = null;

        FetchTask task = new FetchTask() {
            @Override
            public void fetchItems(DescriptorEvent ctx, final MetadataCache cache) throws NMCException
            {
                String fetchText = "NMCFetcher " + this.hashCode() + " searching.";
                if (bookmark != null)
                    fetchText += " Bookmark = " + bookmark;
                if (query != null)
                    fetchText += " Query = " + query.toString();
                if (sort != null)
                    fetchText += " Sort = " + sort.toString();
                Log.i("NMCFetcher", fetchText);

                Instrumentation.getInstance();
                Instrumentation.Stopwatch totalTimer = Instrumentation.createStopwatch("NMCBrowseCache.search")
                    .start();

                // Search results are keyed by hash code.
                cache.setKeyProperty("nmc:hashCode");

                // A null sort keeps the cache's current comparator.
                if (sort != null)
                    cache.setSortComparator(sort);

                // Reuse the existing context if there is one.
                if (ctx == null) {
                    // addFetcher hands this task the cache's current context, so an earlier browse
                    // or search context is reused; only with none is a new ServerContext created
                    // and installed.
                    ctx = new ServerContext();
                    setContext(ctx);
                    ((BrowseCache)cache).addFilter(ctx);
                }

                // With a bookmark the context moves there, then into the sub-bookmark if one is
                // given; without one the search runs wherever the reused context already stands.
                if (bookmark != null) {
                    ((ServerContext) ctx).goToBookmark(bookmark, false);
                    if (subBookmark != null)
                        ((ServerContext) ctx).goToBookmark(subBookmark, false);
                }

                // Run the query.
                ServerContext context = (ServerContext) ctx;
                CacheFilter actualQuery = query;
                Instrumentation.getInstance();
                Instrumentation.Stopwatch queryTimer = Instrumentation.createStopwatch("tm_dmscp_search_jni").start();
                // A non-zero return from the native search aborts the task with that code as the
                // error, before the cache is named or signalled ready.
                int error = tm_dms_cp_j.tm_dmscp_search_jni(context.getHandle(), actualQuery.toString());
                if (error != 0)
                    throw new NMCException("Search failed.", error);
                queryTimer.stop();

                // Count the results.
                cache.setName("Search Results");
                final int newLevel = ctx.getLevel();
                post2(new Runnable() {
                    @Override
                    public void run() {
                        BrowseCache.this.level = newLevel;
                    }
                });
                // After the search the context's count is the number of hits.
                int resultCount = ctx.getCount();

                // Schedule the fetch tasks for the search results.
                int resultsPerPage = BrowseCache.this.getFetchWindow();
                // One unindexed ItemFetcher per page: 120 results with a window of 50 give pages
                // starting at 0, 50 and 100, and the last stops after index 119 because
                // computePosition breaks once the index reaches the context count.
                for (int n = 0; n < resultCount; n += resultsPerPage)
                    BrowseCache.this.addFetcher( new ItemFetcher(new ResizeFetcher.Range(n, resultsPerPage)) );
                // With no results no fetcher runs, so the cache is ready now.
                if (resultCount == 0)
                    cache.signalReady();

                totalTimer.stop();
            }
        };

        addFetcher(task);
    }

//////////////////////////////////////////////////////////////////
// Handle context resets
//////////////////////////////////////////////////////////////////
    @Override
    public final void onContactLost(DescriptorEvent ctx, String bookmark) {
        Log.w("NMCBrowseCache", "Contact lost notification received for context " + ctx.getHandle()
                + ", bookmark " + bookmark);
        // Attempt to reset the context.
        try {
            // Tries to recover the context by reapplying its sort option; if that throws, pending
            // fetches are cancelled and the error goes to listeners.
            ctx.reapplySortOption();
        } catch( NMCException e ) {
            Log.w("NMCBrowseCache", "Context reset failed: " + e + ".");
            cancelPending();
            notifyError(e);
        }
    }

    @Override
    public final void onItemDetected(DescriptorEvent ctx, String bookmark) {
        Log.v("NMCBrowseCache", "Detected notification received for context " + ctx.getHandle()
                + ", bookmark " + bookmark);

        // Acts only while the cache holds no items; a cache that already has a size ignores the
        // notification.
        if (getSize() == 0) {
            // The context is now active, so reset it.
            try {
                ctx.reapplySortOption();
                // If not performing a search, update the size.
                if (trackSize) {
                    // When browsing, a positive count resizes the cache with reset; a count of 0
                    // leaves it empty.
                    int newSize = ctx.getCount();
                    if (newSize > 0) {
                        Log.w("NMCBrowseCache", "Cache " + hashCode() + " reconnected to context "
                                                + ctx.getHandle() + ": size = " + newSize + ".");
                        reset(newSize);
                    }
                }
            } catch( Throwable e ) {
                Log.e("NMCBrowseCache", "Cache " + hashCode() + " encountered Exception resetting context "
                                        + ctx.getHandle() + ": " + e + ".");
                notifyError(e);
            }
        }
    }

//////////////////////////////////////////////////////////////////
//  Handle context update
//////////////////////////////////////////////////////////////////
    @Override
    public final void onUpdated(ServerContext ctx, String bookmark) {
        Log.d("NMCBrowseCache", "Context updated notification received for context " + ctx.getHandle()
                + ", bookmark " + bookmark);
        // Refresh the context.
        try {
            // The cache's size is taken before the context moves, to compare with the count
            // afterwards.
            int fetcherCount = getSize();
            // After drillDown the context re-navigates to the original bookmark; after
            // fetchBookmark or a search it only reapplies the sort.
            if (originalBookmark != null) {
                Log.i("NMCBrowseCache", "Cache " + hashCode() + " using original bookmark " + originalBookmark
                                        + " to reset server context.");
                ctx.goToBookmark(originalBookmark, drillDownEnabled);
            } else {
                Log.i("NMCBrowseCache", "Cache " + hashCode() + " resetting server context.");
                ctx.reapplySortOption();
            }
            if (trackSize) {
                int curSize = ctx.getCount();
                // Example: a container that held 40 items and now holds 42 triggers reset(42);
                // equal counts leave the cache alone, and searches never reach this check.
                if (curSize != fetcherCount) {
                    Log.w("NMCBrowseCache", "Cache " + hashCode() + " detected size change in context " + ctx.getHandle()
                                            + ": old size = " + fetcherCount + ", new size = " + curSize + ".");
                    reset(curSize);
                }
            }
        } catch( Throwable e ) {
            Log.e("NMCBrowseCache", "Cache " + hashCode() + " encountered Exception resetting context "
                                    + ctx.getHandle() + ": " + e + ".");
            // Any failure cancels pending fetches before the error goes to listeners.
            cancelPending();
            notifyError(e);
        }
    }

    // Metadata of the parent container, updated in the background.
    ImageCache2 parentMetadata = null;
    
    /**
     * Tree depth of the current context, -1 until a navigation or search posts one through post2.
     */
    int level = -1;

    public final int getLevel() {
        return level;
    }

    /**
     * May be null or from an earlier container: the background lookup sets it after ready is
     * signalled, and only when it succeeds.
     */
    public final ImageCache2 getParentMetadata()
    {
        return parentMetadata;
    }

//////////////////////////////////////////////////////////////////
//  Auto-update methods
//////////////////////////////////////////////////////////////////
    public final void setUpdateInterval(int millis) {
        // Any running timer is cancelled first, so each call leaves at most one timer from this
        // method.
        if (updateTimer != null) {
            updateTimer.cancel();
            Log.d("NMCBrowseCache", "Cache "  + hashCode() + " update timer canceled.");
            updateTimer = null;
        }

        // millis is both the first delay and the period: 30000 polls first after 30 seconds and
        // then every 30 seconds; 0 or less leaves polling off.
        if (millis > 0) {
            updateTimer = new Timer();
            Log.d("NMCBrowseCache", "Cache "  + hashCode() + " starting update timer at interval " + millis + "ms.");
            updateTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run()
                        {
                            try {
                                // Each tick runs on the Timer's own thread and feeds onUpdated
                                // only while a context with a bookmark exists; an NMCException
                                // from getBookmark is only logged.
                                ServerContext ctx = (ServerContext)getContext();
                                String bookmark = getBookmark();
                                if (ctx != null && bookmark != null) {
                                    Log.d("NMCBrowseCache", "Cache "  + BrowseCache.this.hashCode() + " timer sending update.");
                                    onUpdated(ctx, bookmark);
                                }
                            } catch (NMCException e) {
                                Log.e("NMCBrowseCache", "Cache "  + BrowseCache.this.hashCode() + " encountered an error during auto-update.");
                            }
                        }
                    },
                    millis, millis);
        }
    }

//////////////////////////////////////////////////////////////////
// Sort methods
//////////////////////////////////////////////////////////////////
    public final void applySort(MetadataSortComparator sort) throws NMCException
    {
        // Without a context the sort is skipped without an error.
        if (getContext() != null)
              ((ServerContext)getContext()).setSortOption(sort);
    }
}
