package pelmelix.cache2;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataSortComparator;

import pelmelix.browse.BrowseCache;
import pelmelix.upnp.CacheFilter;

/**
 * A bookmark cache task. The cache is created for a bookmark, optionally within
 * a scope bookmark, and can be searched with a filter and sorted with a comparator.
 * Each load creates a new cache (see createCache()).
 */
public class BookmarkCacheTask extends BaseCacheTask {
	private String bookmark = null;
	private String scope = null;
	private CacheFilter filter2;
	private MetadataSortComparator observer = null;
	
	public BookmarkCacheTask(String[] initialProperties) throws Exception {
		super(initialProperties);
	}
	
	/**
	 * Loads a new bookmark cache for a bookmark within a base bookmark.
	 * @param scopedBookmark The scoped bookmark to use.
	 * @param baseBookmark The bookmark to use as the base of the search.
	 */
	public final void loadScoped(String scopedBookmark, String baseBookmark) throws Exception {
		bookmark = scopedBookmark;
		scope = baseBookmark;
		filter2 = null;
		observer = null;
		super.reload();
	}
	
	/**
	 * Loads a new cache reference, and makes the cache the child of
	 * the newly specified bookmark.
	 *  
	 * @param newBookmark The bookmark to load.
	 */
	public final void loadBookmark(String newBookmark) throws Exception {
		bookmark = newBookmark;
		scope = null;
		filter2 = null;
		observer = null;
		super.reload();
	}
	
	/**
	 * Loads a new cache using filter and sort for the given bookmark.
	 * This cache is not the same as the cache previously existing, and its
	 * state is independent of that old cache. 
	 * 
	 * @param newBookmark The bookmark to search.
	 * @param f The filter to apply.
	 * @param comp The sort to apply.
	 * @throws Exception
	 */
	public final void loadFiltered(String newBookmark, CacheFilter f, MetadataSortComparator comp) throws Exception {
		bookmark = newBookmark;
		scope = null;
		filter2 = f;
		observer = comp;
		super.reload();
		
	}
	
	/**
	 * Creates a new cache using the given scoped bookmark, base bookmark,
	 * filter and sort settings.
	 * 
	 * @param bb The scoped bookmark.
	 * @param sb The base bookmark.
	 * @param f The filter to apply.
	 * @param comp The sort to apply.
	 * @throws Exception
	 */
	public final void loadScopedFiltered(String bb, String sb, CacheFilter f, MetadataSortComparator comp) throws Exception {
		bookmark = bb;
		scope = sb;
		filter2 = f;
		observer = comp;
		super.reload();
	}
	
	@Override
	protected MetadataCache createCache() throws Exception {
		BrowseCache cache2 = new BrowseCache();
		if (scope != null && bookmark != null) {
			if (filter2 != null) {
				cache2.searchWithBookmark(bookmark, scope, filter2, observer);
			} else {
				cache2.openBookmark(bookmark, scope);
			}
		} else if (bookmark != null) {
			if (filter2 != null) {
				cache2.search(bookmark, filter2, observer);
			} else {
				cache2.drillInto(bookmark);
			}
		}
			
		// The sort is applied even when no filter is set.
		if (observer != null) cache2.applySort(observer);
		return cache2;
	}
	
	public void setQuery(String query) {
		if (getBrowseCache() != null) getBrowseCache().drillDown(query);
	}
	
	/** True when the last load gave a scope bookmark. */
	public final boolean isScoped() {
		return scope != null;
	}

	public int getLevel() {
		// Returns -1 when the current cache is missing or is not a BrowseCache, so -1 means "no
		// cache" rather than a level.
		return (getBrowseCache() != null) ? getBrowseCache().getLevel() : -1;
	}
	
	public BrowseCache getBrowseCache() {
		// Yields null for any other cache type, so callers of setQuery and getLevel quietly do
		// nothing in that case.
		return (getCache() instanceof BrowseCache) ? (BrowseCache)getCache() : null;
	}
}
