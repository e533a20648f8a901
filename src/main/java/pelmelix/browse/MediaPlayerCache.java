/*
 * Lists the media renderers found on the network, keyed by nmc:bookmark and read through a
 * RendererContext. Its FetchTasks fill the cache from the context or from given items under the
 * fixed name Digital Media Players. addItem loads each renderer's icon and signals ready at the
 * first accepted item. Lost renderers are deleted by bookmark, and detected ones are fetched by a
 * queued task.
 */
package pelmelix.browse;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.NMCException;

import java.util.Collection;

import pelmelix.bitmapcache.ImageCache2;
import fetch.ResizeFetcher;
import pelmelix.upnp.DescriptorEvent;
import pelmelix.upnp.RendererContext;

public final class MediaPlayerCache extends BaseCache
{
//////////////////////////////////////////////////////////////////
//  Constructors
//////////////////////////////////////////////////////////////////
    /**
     * Default constructor.
     * @throws NMCException
     */
    public MediaPlayerCache() throws NMCException {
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
                    context = new RendererContext();
                    setContext(context);
                    ((MediaPlayerCache)cache).addFilter(context);
                }
                setName("Digital Media Players");
                // Each index is read and appended through addItem, which signals ready at the
                // first item it accepts.
                for (int i=0; i < context.getCount(); i++) {
                    context.goToIndex(i);
                    ItemFetcher.extractMetadata(context, cache, -1);
                }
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
                    context = new RendererContext();
                    setContext(context);
                    ((MediaPlayerCache)cache).addFilter(context);
                }
                setName("Digital Media Players");
                for (ImageCache2 item : items)
                    cache.addItem(item);
                if (getSize() > 0)
                    signalReady();
            }
        };
        addFetcher(task);
    }
    @Override
    public final boolean addItem(ImageCache2 item) {
        // A null item is rejected with an exception before any icon work.
        if (item == null)
            throw new NullPointerException("Item can't be null.");

        // Load the item's icon.
        if (item.contains("nmc:icon"))
            ImageCache2.getListener().createDrawable(item, "nmc:icon", 70, 70);

        // The nmc:icon image is requested at 70 by 70 before the item is added. An accepted item
        // signals ready if the cache is not ready yet, so one renderer is enough to make the cache
        // usable; super.addItem runs either way.
        if (canAddItem2(item)) {
            if (!isReady())
                signalReady();
        }
        return super.addItem(item);
    }

    @Override
    protected final ResizeFetcher createFetcher(ResizeFetcher.Range range) {
        // No range fetcher: items arrive only through the FetchTasks.
        return null;
    }

    @Override
    public final void onContactLost(DescriptorEvent context, String bookmark) {
        // Removes the renderer whose bookmark matches; an unknown bookmark changes nothing.
        int position = findIndex("nmc:bookmark", bookmark);
        if (position >= 0)
            deleteItem(position);
    }

    @Override
    public final void onItemDetected(DescriptorEvent context, final String bookmark) {
        FetchTask task = new FetchTask() {
            @Override
            public void fetchItems(DescriptorEvent context, MetadataCache cache) throws NMCException {
                // Moves the task's context to the detected renderer and appends its metadata.
                context.goToBookmark(bookmark, false);
                ItemFetcher.extractMetadata(context, cache, -1);
            }
        };
        addFetcher(task);
    }
}
