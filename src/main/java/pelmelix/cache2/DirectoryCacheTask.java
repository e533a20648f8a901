/*
 * Builds a fresh MediaPlayerCache for each load of a ListCacheTask, filling it from items given
 * through addItems or, when none were given, through the cache's own reload.
 */
package pelmelix.cache2;

import com.pv.metadata.cache.MetadataCache;

import pelmelix.browse.MediaPlayerCache;

/**
 * A list cache task backed by a MediaPlayerCache.
 *
 */
public final class DirectoryCacheTask extends ListCacheTask {
	public DirectoryCacheTask(String[] initialProperties) throws Exception {
		super(initialProperties);
	}
	
	@Override
	protected final MetadataCache createCache() throws Exception {
		MediaPlayerCache result = new MediaPlayerCache();
		// Listeners are attached before either load runs, so each new cache carries every listener
		// the task holds.
		registerListeners(result);
		
		if (rebuildCache() == null) {
			result.reload();
		} else {
			result.loadItems(rebuildCache());
		}
		
		return result;
	}
	
	public final MediaPlayerCache getMediaPlayerCache() {
		// Gives null when the current cache is missing or is another type.
		return (super.getCache() instanceof MediaPlayerCache) ? (MediaPlayerCache)super.getCache() : null; 
	}
}
