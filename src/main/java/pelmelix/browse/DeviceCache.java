/*
 * Holds one item per discovered media server, keyed by its nmc:bookmark. reload and loadItems
 * queue a FetchTask that installs a ServerContext when the cache has none, names the cache after
 * the context's level name, fills it and signals ready once it holds items. Server notifications
 * then delete a server whose contact is lost or queue a task that fetches a newly detected one,
 * and addItem keeps a single entry for the local device.
 */
package pelmelix.browse;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.NMCException;
import com.pv.utils.Log;

import java.util.Collection;

import pelmelix.bitmapcache.ImageCache2;
import fetch.ResizeFetcher;
import pelmelix.upnp.DescriptorEvent;
import pelmelix.upnp.ServerContext;

public final class DeviceCache extends BaseCache
{
//////////////////////////////////////////////////////////////////
//  Constructors
//////////////////////////////////////////////////////////////////
    /**
     * Default constructor.
     * @throws NMCException
     */
    public DeviceCache() throws NMCException {
        // With a window of 1 and createFetcher returning null, items enter only through the
        // FetchTasks below.
        setFetchWindow(1);
        setKeyProperty("nmc:bookmark");
    }


//////////////////////////////////////////////////////////////////
// Methods for reloading and loading cache
//////////////////////////////////////////////////////////////////
    @Override
    public final void reload() {
        resetReady();
        FetchTask task = new FetchTask() {
            @Override
            public void fetchItems(DescriptorEvent context, MetadataCache cache) throws NMCException {
                if (context == null) {
                    context = new ServerContext();
                    setContext(context);
                    ((DeviceCache)cache).addFilter(context);
                }
                setName(context.getLevelName());
                // Walks every index of the context; extractMetadata with -1 appends each item
                // through this class's addItem.
                for (int i=0; i < context.getCount(); i++) {
                    context.goToIndex(i);
                    ItemFetcher.extractMetadata(context, cache, -1);
                }
                // An empty server list leaves the cache not ready.
                if (getSize() > 0)
                    signalReady();
            }
        };
        addFetcher(task);
    }

    @Override
    public final void loadItems(final Collection<ImageCache2> items) {
        resetReady();
        FetchTask task = new FetchTask() {
            @Override
            public void fetchItems(DescriptorEvent context, MetadataCache cache) throws NMCException {
                if (context == null) {
                    context = new ServerContext();
                    setContext(context);
                    ((DeviceCache)cache).addFilter(context);
                }
                setName(context.getLevelName());
                for (ImageCache2 item : items)
                    cache.addItem(item);
                if (getSize() > 0)
                    signalReady();
            }
        };
        addFetcher(task);
    }

    /**
     * When adding the local device, delete any previous entries with the same base URL.
     */
    @Override
    public final boolean addItem(ImageCache2 item) {
        // Only an item that canAddItem2 accepts and that is flagged isLocalDevice true triggers
        // the scan; the item goes to the base addItem in every case.
        if (canAddItem2(item)) {
            // Make sure that only one instance of the local device is
            // added to the cache.
            if (item.getValue("isLocalDevice") != null &&
                item.getValue("isLocalDevice").equals("true")) {
                String baseUrl = item.getValue("baseURL");
                if (baseUrl != null) {
                    int i = getSize();
                    // Scans from the last index down, so deleting one entry does not shift the
                    // ones still to check: with 3 items it visits 2, 1, 0.
                    while (--i >= 0) {
                        ImageCache2 candidate = getItem(i);
                        if (candidate != null) {
                            if ( baseUrl.equals(candidate.getValue("baseURL")) ) {
                                // Remove this item if it is a duplicate.
                                Log.w("MetadataCache", "Deleting duplicate local server.");
                                deleteItem(i);
                            }
                        }
                    }
                }
            }
        }
        return super.addItem(item);
    }

    @Override
    protected final ResizeFetcher createFetcher(ResizeFetcher.Range range) {
        // The base class gets null for any range, so nothing is paged in.
        return null;
    }

    @Override
    public final void onContactLost(DescriptorEvent context, String bookmark) {
        // Removes the server whose bookmark matches; an unknown bookmark changes nothing.
        int position = findIndex("nmc:bookmark", bookmark);
        if (position >= 0)
            deleteItem(position);
    }

    @Override
    public final void onItemDetected(DescriptorEvent context, final String bookmark) {
        FetchTask task = new FetchTask() {
            @Override
            public void fetchItems(DescriptorEvent context, MetadataCache cache) throws NMCException {
                // The detected server is read by moving the task's context to its bookmark and
                // appending its metadata.
                context.goToBookmark(bookmark, false);
                ItemFetcher.extractMetadata(context, cache, -1);
            }
        };
        addFetcher(task);
    }
}
