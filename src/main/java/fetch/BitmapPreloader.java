package fetch;

import pelmelix.bitmapcache.BitmapStore;
import pelmelix.bitmapcache.ImageCache2;

/**
 * Enqueues only fetchers whose bitmap is missing from the shared store. When the store is null,
 * every fetcher gets enqueued.
 */
public final class BitmapPreloader extends FetcherQueue {
	
	/**
	 * Load an image from a provided ImageCache2. If loading is needed, a BitmapFetcher
	 * is enqueued for later processing.
	 * 
	 * @return true if a bitmap needs to be preloaded (i.e. it isn't available
	 *         in cache), false if we assume it's not needed anymore
	 */
    public final boolean preload(ImageCache2 cache, String uri, int width, int height) {

    	// Stays false when the cache returns no fetcher, which means nothing needs to be loaded.
    	boolean result = false;
    	
    	// fetch/subscribe bitmap fetcher
    	BitmapFetcher fetcher = cache.getFetcher(uri, width, height);
		
		// if there is a pending fetcher or the bitmap already exists
		if (fetcher != null) {
			
			// clear any lingering observers from a previous setup
			fetcher.clearObservers();
			
			// subscribe fetcher with the bitmap data
			fetcher.addObserver(cache.getBitmapData(uri));
			
			// if a valid cache is set
			BitmapStore sharedCache = BitmapFetcher.getSharedCache();
			if (sharedCache != null) {
				
				boolean exists = false;
				
				// check cache if bitmap exists
                try {
					exists = sharedCache.exists(fetcher.getUrl());
				} catch (Throwable e) {
					// An error while checking the store counts as not needed, so nothing is
					// enqueued.
					return result;
				}
				
                // if not, enqueue
                if (!exists) {
                    enqueue(fetcher);
                    result = true;
                }
                
			} else {
				enqueue(fetcher);
				result = true;
			}
		}
    	
    	return result;
    }
    
}
