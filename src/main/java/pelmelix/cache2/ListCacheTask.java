package pelmelix.cache2;

import com.pv.metadata.cache.MetadataCache;

import java.util.Collection;
import java.util.LinkedList;

import pelmelix.bitmapcache.ImageCache2;

/**
 * A class which provides basic functionality for all directory
 * and device cache tasks.
 *
 */
public abstract class ListCacheTask extends BaseCacheTask {
	
	/////////////////////// MEMBER VARIABLES //////////////////////
	private Collection<ImageCache2> items;
	/**
	 * Listeners are kept for the life of the task so each cache built on reload can be given all
	 * of them again.
	 */
	LinkedList<MetadataCache.ItemFilter> listeners = new LinkedList<MetadataCache.ItemFilter>();
	
	public ListCacheTask(String[] initialProperties) throws Exception {
		super(initialProperties);
	}
	
	/**
	 * Allows manual addition of items to the cache. This operation causes
	 * the cache to reload over the top of any previous items, so it should
	 * only be used when creating the cache.
	 * 
	 * @param vals A list of items to add to the cache.
	 * @throws Exception
	 */
	@Override
	public final void addItems(Collection<ImageCache2> vals) throws Exception {
		// Once set, the items are reused by every later reload, because nothing here resets them
		// to null.
		items = vals;
		super.reload();
	}
	
	/**
	 * Listeners, once attached, will be attached to all new caches created during the
	 * life of this task.
	 * 
	 * @param f The listener to attach.
	 */
	public final void addListener(MetadataCache.ItemFilter f) {
		listeners.add(f);
		// The filter is attached to the live cache at once; later caches get it through
		// registerListeners.
		if (getCache() != null) getCache().addFilter(f);
	}

	/**
	 * Registers all listeners attached to this task to the cache passed.
	 * @param cache
	 */
	protected final void registerListeners(MetadataCache cache) {
		if (cache != null) {
			for (MetadataCache.ItemFilter f : listeners) {
				cache.addFilter(f);
			}
		}
	}
	
	/**
	 * Returns all items being used to reload this task.
	 * 
	 * @return The collection of items passed, or null if there isn't one.
	 */
	protected final Collection<ImageCache2> rebuildCache() {
		return items;
	}
}
