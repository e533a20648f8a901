package pelmelix.library;

import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataSortComparator;
import com.pv.nmcwrapper.NMCException;
import com.pv.task.BackgroundTask;
import com.pv.task.Task;
import com.pv.task.TaskObserver;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.library.NavigationInfo;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.impl.ListItemConverter;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.twonkysdk.list.impl.ManagedListImpl;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import java.util.Set;

import pelmelix.browse.BrowseCache;
import pelmelix.cache2.BookmarkCacheTask;
import pelmelix.cursor.CacheCursor;
import pelmelix.upnp.CacheFilter;
import pelmelix.upnp.ListReader;
import pelmelix.queue.BackgroundCheckTask;

/**
 * {@link LibraryList} implementation.
 *
 */
public final class LocalLibraryList extends ManagedListImpl implements TaskObserver, LibraryList {

    /**
     * Cancellable task that watches for queueable content on the specified navigation context.
     */
    private BackgroundTask refreshTask = null;

    /**
     * Set to true if the navigation context has observed queueable content.
     */
    private boolean queueableContentFound = false;

    /**
     * Container for observers that want to know when queueable content has been found.
     */
    private ObserverSet<BrowseObserver> browseObservers = new ObserverSet<BrowseObserver>(BrowseObserver.class, (byte) 0);

    /**
     * Set to true when the browse cursor should be reloaded when the local server comes back online.
     */
    boolean retryOnErrors = false;

    /**
     * Owning library service.
     */
    private LibraryService library;

    /**
     * Descriptor for the parent of this list.
     */
    private NavigationInfo navigationInfo;

    /**
     * Message handler for the retry delay.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Pending reload posted to the handler; null if none is pending.
     */
    Runnable retryTask;

    /**
     * Observer for local server events.
     */
    private LocalServer.ServerObserver serverObserver = new LocalServerObserver(this);

    /**
     * Time to wait before reloading after an error while retrying on errors.
     */
    private static long retryDelayMs = 500;

    /**
     * Create a new LocalLibraryList.
     *
     * @param library
     *            The library service that created the list.
     * @param displayView
     *            The AdapterView the list will be attached to for display.
     * @param info
     *            The navigation descriptor for the list.
     * @param cellInfo
     *            The UI information for the list row.
     * @param loadingStateInfo
     *            The UI information for the loading state.
     * @param errorStateInfo
     *            The UI information for the error state.
     * @param emptyStateInfo
     *            The UI information for the empty state.
     * @param favorites
     *            The favorites service used for favorite lists.
     *
     * @throws Exception
     *             Failed to set up the list.
     */
    public LocalLibraryList(final LibraryService library,
            final AdapterView<? extends Adapter> displayView, final NavigationInfo info, final CellInfo cellInfo,
            final ListStateInfo loadingStateInfo, final ListStateInfo errorStateInfo, final ListStateInfo emptyStateInfo, final Favorites favorites) throws Exception {
        // The super call must come first; setup is deferred until the cursor has been chosen
        // below.
        super(displayView, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo);
        this.library = library;
        this.navigationInfo = info;

        // Subscribes to server events only when the bookmark falls under the local server; close
        // unsubscribes without this check, and removing an observer that was never added is
        // expected to do nothing.
        if (isLocalServer()) {
            Log.i("LibraryList", "Library list " + this.hashCode() + " watching local server.");
            if (this.library.localServer != null) {
                this.library.localServer.getServerObservers().add(this.serverObserver);
            }
        }

        CacheCursor cursor;

        // Favorite lists read from the favorites service; every other list uses a
        // BookmarkCacheTask, which the casts in the rest of this class rely on.
        if (info.getWellKnownBookmark() != null && info.getWellKnownBookmark().isFavorite()) {
            cursor = (CacheCursor) ListItemConverter.toCursorData(favorites.getFavorites(info.getWellKnownBookmark(), info.getBookmark()));
        } else {
            cursor = new BookmarkCacheTask(LibraryService.getMetadataKeys());
        }

        super.setup(cursor, true, info.getObjectType());
    }

    @Override
    public void close() {
        super.close();

        if (this.library.localServer != null) {
            this.library.localServer.getServerObservers().remove(this.serverObserver);
        }
    }

    @Override
    public Enums.Bookmark getBookmark() {
        Enums.Bookmark bookmark = null;
        // Prefers the source name reported by the cursor over the navigation bookmark; with a
        // cursor but no name the result is null.
        if (getBrowseCursor() instanceof BookmarkCacheTask) {
            final String name = ((BookmarkCacheTask) getBrowseCursor()).getSourceName();
            if (name != null) {
                bookmark = Enums.createBookmark(name);
            }
        }
        else if (navigationInfo != null) {
            bookmark = navigationInfo.getBookmark();
        }
        return bookmark;
    }

    @Override
    public ListItem getParentItem() {
        ListItem parent = null;

        // Favorite lists ask the favorites service for their parent; scoped lists build it from
        // the cache metadata; otherwise the result is null.
        if (navigationInfo.getWellKnownBookmark() != null && navigationInfo.getWellKnownBookmark().isFavorite()) {
            parent = library.favorites.getFavoritesListItem(navigationInfo.getWellKnownBookmark(), navigationInfo.getBookmark());
        }
        else if (getBrowseCursor() != null && ((BookmarkCacheTask) getBrowseCursor()).isScoped()
                && ((BookmarkCacheTask) getBrowseCursor()).getBrowseCache() != null
                && ((BookmarkCacheTask) getBrowseCursor()).getBrowseCache().getParentMetadata() != null) {
            parent = new ListItemImpl(((BookmarkCacheTask) getBrowseCursor()).getBrowseCache().getParentMetadata());
        }

        return parent;
    }

    @Override
    public int getLevel() {
        // Scoped lists take their level from the cursor, others from the navigation descriptor;
        // favorite lists, whose cursor is no BookmarkCacheTask, count as not scoped.
        return getBrowseCursor() instanceof BookmarkCacheTask && ((BookmarkCacheTask) getBrowseCursor()).isScoped() ?
                ((BookmarkCacheTask) getBrowseCursor()).getLevel() : this.navigationInfo.getLevel();
    }

    @Override
    public boolean reload() {
        Log.i("LibraryList", "Reloading library list " + this.hashCode() + ".");

        boolean success = false;
        // Without a cursor or a bookmark nothing happens and false is returned.
        if (getBrowseCursor() != null && this.navigationInfo.getBookmark() != null) {
            // An explicit reload replaces any pending retry.
            if (this.retryTask != null) {
                this.handler.removeCallbacks(this.retryTask);
                this.retryTask = null;
            }
            setLoading();

            try {
                ((BookmarkCacheTask) getBrowseCursor()).getBrowseCache().addFilter(new ListReader());
            }
            catch (Exception ex) {
                Log.e("LibraryList", "Exception setting new context on reload: " + ex + ".");
                return false;
            }
            if (this.navigationInfo.getWellKnownBookmark() != null
                    && this.navigationInfo.getBookmark() != null) {
                final BookmarkCacheTask context = (BookmarkCacheTask) getBrowseCursor();
                final String bookmark = this.navigationInfo.getBookmark().toString();
                final String wellKnownBookmark = this.navigationInfo.getWellKnownBookmark().toString();
                // Success is reported even when there is no cache to load into.
                if (context.getBrowseCache() != null) {
                    context.getBrowseCache().openBookmark(bookmark, wellKnownBookmark);
                }
                success = true;
            }
            else if (this.navigationInfo.getBookmark() != null) {
                ((BookmarkCacheTask) getBrowseCursor()).setQuery(this.navigationInfo.getBookmark().toString());
                success = true;
            }
        }
        return success;
    }

    @Override
    public void onStarting(final Task task) {
    }

    @Override
    public void onProgress(final Task task, final int progress, final int count) {
        // Any progress at all counts as queueable content; observers hear about it on every such
        // call, not only the first.
        if (progress > 0) {
            this.queueableContentFound = true;
            this.browseObservers.getProxy().onQueueableContentFound(this);
        }
    }

    @Override
    public void onCountChanged(final Task task, final int count) {
    }

    @Override
    public void onError(final Task task, final Exception error) {
        this.notifyError(error);
    }

    @Override
    public void onCanceled(final Task task) {
    }

    @Override
    public void onFinished(final Task task) {
    }

    @Override
    public boolean hasQueueableContent() {
        return this.queueableContentFound;
    }

    @Override
    protected void handleError(final Throwable error) {
        Log.e("LibraryList", "List error received: " + error + ".");
        // After a local server restart, errors schedule a reload instead of showing the error
        // state.
        if (this.retryOnErrors) {
            Log.w("LibraryList", "Retry loading of library list " + this.hashCode() + " in response to " + error);
            setLoading();

            final long delay = retryDelayMs;
            Log.w("LibraryList", "Library list " + this.hashCode() + " set to reload after " + delay + "ms.");
            // Only one reload is pending at a time; repeated errors within the delay do not queue
            // more.
            if (this.retryTask == null) {
                this.retryTask = new Runnable() {
                    public void run() {
                        // Cleared before reload so that errors during the reload can schedule
                        // another retry.
                        retryTask = null;
                        reload();
                    }
                };
                this.handler.postDelayed(this.retryTask, delay);
            }
        }
        else {
            // A bad response, a missing transition or a not-found result shows the empty state
            // instead of the error state.
            if (error instanceof NMCException
                    && ((NMCException)error).getError() == Enums.Error.BAD_RESPONSE.toInt()) {
                showEmptyState();
            }
            else if (error instanceof NMCException
                    && ((NMCException)error).getError() == Enums.Error.TRANSITION_NOT_AVAILABLE.toInt()) {
                showEmptyState();
            }
            else if (error instanceof NMCException
                    && ((NMCException)error).getError() == Enums.Error.NOT_FOUND.toInt()) {
                showEmptyState();
            }
            else {
                super.handleError(error);
            }
        }
    }

    /**
     * Set the list context to try a reload of the view if there is an error.
     */
    protected void enableRetryOnErrors() {
        Log.w("LibraryList", "Setting library list " + this.hashCode() + " to retry on errors.");
        this.retryOnErrors = true;
    }

    /**
     * Cancel any reload operation.
     */
    private void cancelRetry() {
        // Clearing the flag stops handleError from scheduling more retries.
        this.retryOnErrors = false;
        if (this.retryTask != null) {
            this.handler.removeCallbacks(this.retryTask);
            this.retryTask = null;
        }
    }

    /**
     * Force a reload from the start of the view.
     */
    protected void reloadFromStart() {
        // Called once the data has changed after a restart; it ends retrying and shows the list as
        // ready.
        this.cancelRetry();
        this.showReadyState();
    }

    @Override
    protected void onCursorAttached(final CacheCursor cursor) throws Exception {
        // A favorite with both bookmarks loads nothing here, since its cursor already came from
        // the favorites service.
        if (this.navigationInfo.getWellKnownBookmark() != null && this.navigationInfo.getBookmark() != null) {
            if (!navigationInfo.getWellKnownBookmark().isFavorite()) {
                // Only LibraryQueryImpl queries are applied as filters; filtered results are
                // sorted by title in ascending order.
                if (this.navigationInfo.getQuery() != null && this.navigationInfo.getQuery() instanceof LibraryQueryImpl) {
                    final CacheFilter filter = ((LibraryQueryImpl) this.navigationInfo.getQuery()).getQuery();
                    ((BookmarkCacheTask) cursor).loadScopedFiltered(
                            this.navigationInfo.getBookmark().toString(),
                            this.navigationInfo.getWellKnownBookmark().toString(),
                            filter,
                            new MetadataSortComparator("Title", "+"));
                }
                else {
                    ((BookmarkCacheTask) cursor).loadScoped(
                            this.navigationInfo.getBookmark().toString(), this.navigationInfo.getWellKnownBookmark().toString());
                }
            }
        } else if (this.navigationInfo.getBookmark() != null) {
            if (this.navigationInfo.getQuery() != null && this.navigationInfo.getQuery() instanceof LibraryQueryImpl) {
                final CacheFilter filter = ((LibraryQueryImpl) this.navigationInfo.getQuery()).getQuery();
                ((BookmarkCacheTask) cursor).loadFiltered(
                        this.navigationInfo.getBookmark().toString(), filter, new MetadataSortComparator("Title", "+"));
            }
            else {
                ((BookmarkCacheTask) cursor).loadBookmark(this.navigationInfo.getBookmark().toString());
            }
        }
    }

    @Override
    protected void showReadyState() {
        super.showReadyState();

        // Cancels the previous watcher so that only one background check observes this list.
        if (this.refreshTask != null) {
            this.refreshTask.cancel(false);
        }

        if (getBrowseCursor() instanceof BookmarkCacheTask && ((BookmarkCacheTask) getBrowseCursor()).getCache() != null) {
            this.refreshTask = new BackgroundCheckTask(((BookmarkCacheTask) getBrowseCursor()).getCache());
            this.refreshTask.getObservers().add(this);
            this.refreshTask.execute(new Integer[0]);
        }

        // While the local server is scanning, the list is refreshed every 10000 ms until the scan
        // ends or the server stops.
        if (this.isLocalServer() && this.library.localServer != null && this.library.localServer.isScanning()) {
            this.setUpdateInterval(10000);
        }
    }

    /**
     * Get the composite cursor for this list.
     *
     * @return A cursor; null if one has not been created yet.
     */
    public BookmarkCacheTask getContext() {
        return getBrowseCursor() instanceof BookmarkCacheTask ? (BookmarkCacheTask) getBrowseCursor() : null;
    }

    /**
     * Get the navigation descriptor for this list's underlying list context.
     *
     * @return A navigation descriptor object.
     */
    public NavigationInfo getNavigationInfo() {
        return this.navigationInfo;
    }

    @Override
    protected void notifyItemClicked(final ListItem item) {
        super.notifyItemClicked(item);
        if (item != null) {
            if (item.isDirectory()) {
                // This repeats the null check already made above.
                if (item != null) {
                    this.browseObservers.getProxy().onDirectoryClicked(LocalLibraryList.this, item);
                }
            }
            else {
                if (item != null) {
                    this.browseObservers.getProxy().onMediaItemClicked(LocalLibraryList.this, item);
                }
            }
        }
    }

    @Override
    protected void notifyItemLongClicked(final ContextMenu menu, final int index) {
        super.notifyItemLongClicked(menu, index);
        // Moves the shared cursor to the pressed row as a side effect before reading its item.
        getCompositeCursor().moveToPosition(index);
        if (getCompositeCursor().getCurrentItem() != null) {
            ListItem item = new ListItemImpl(getCompositeCursor().getCurrentItem());

            if (item.isDirectory()) {
                this.browseObservers.getProxy().onDirectoryLongClicked(LocalLibraryList.this, menu, item);
            }
            else {
                this.browseObservers.getProxy().onMediaItemLongClicked(LocalLibraryList.this, menu, item);
            }
        }
    }

    /**
     * Determine if this list is browsing the local server.
     *
     * @return True if it is; otherwise, false.
     */
    private boolean isLocalServer() {
        boolean isLocal = false;

        ListItem localServer = library.servers.getLocalServer();

        if (localServer != null && this.navigationInfo.getBookmark() != null) {
            // A plain prefix match, so any bookmark that begins with the local server's bookmark
            // counts as local.
            if (this.navigationInfo.getBookmark().toString().startsWith(localServer.getBookmark().toString())) {
                isLocal = true;
            }
        }

        return isLocal;
    }

    @Override
    public Set<BrowseObserver> getBrowseObservers() {
        return this.browseObservers;
    }

    /**
     * Set the context's update interval in milliseconds.
     *
     * @param interval
     *            Interval in ms; set to 0 to clear any interval.
     */
    void setUpdateInterval(final int interval) {
        BrowseCache cache = null;
        // Only a BrowseCache supports an interval; any other cache just logs a warning.
        if (this.getCompositeCursor() != null && this.getCompositeCursor().getCache() != null) {
            final MetadataCache metadata = this.getCompositeCursor().getCache();
            if (metadata instanceof BrowseCache) {
                cache = (BrowseCache) metadata;
            }
        }

        if (cache != null) {
            cache.setUpdateInterval(interval);

            Log.i("LibraryList", "List update interval " + ((interval > 0) ? "set to " + interval + "ms." : "cleared."));
        }
        else {
            Log.w("LibraryList", "List update interval could not be set.");
        }
    }
}
