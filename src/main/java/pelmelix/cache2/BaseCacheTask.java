/*
 * Gives a cursor a source name: its current cache's bookmark when that cache is a BaseCache,
 * otherwise null; a failing lookup goes to notifyError and also gives null.
 */
package pelmelix.cache2;

import pelmelix.browse.BaseCache;
import pelmelix.cursor.MetadataCursor;

public abstract class BaseCacheTask extends MetadataCursor {
	public BaseCacheTask(String[] initialProperties) throws Exception {
		super(initialProperties);
	}

	public String getSourceName() {
		if (getCache() != null && (getCache() instanceof BaseCache)) {
			try {
				return ((BaseCache)getCache()).getBookmark();
			} catch (Throwable e) {
				notifyError(e);
			}
		}
		
		return null;
	}
}
