/*
 * Builds a fresh DeviceCache for each load of a ListCacheTask, filling it from items given through
 * addItems or, when none were given, through the cache's own reload.
 */
package pelmelix.cache2;

import com.pv.metadata.cache.MetadataCache;

import pelmelix.browse.DeviceCache;

/**
 * A list cache task backed by a DeviceCache.
 *
 */
public final class PlaylistCacheTask extends ListCacheTask {
	public PlaylistCacheTask(String[] initialProperties) throws Exception {
		super(initialProperties);
	}
	
	@Override
	protected final MetadataCache createCache() throws Exception {
		DeviceCache result = new DeviceCache();
		// Listeners are attached before loading, so every new cache gets all the task's listeners.
		registerListeners(result);
		
		if (rebuildCache() == null) {
			result.reload();
		} else {
			result.loadItems(rebuildCache());
		}
		
		return result;
	}
	
	public final DeviceCache getCache4() {
		// Gives null when there is no cache or it is another type.
		return (super.getCache() instanceof DeviceCache) ? (DeviceCache)super.getCache() : null; 
	}
}
