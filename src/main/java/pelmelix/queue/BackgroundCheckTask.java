/*
 * Checks in the background whether a cache, or the bookmark behind it, holds at least one item
 * that is not a directory, and sets progress to 1 if so. Loaded cache items are checked first;
 * only if none qualifies and the cache is a BaseCache with a bookmark are that bookmark's children
 * browsed through a ServerContext. Both loops stop on cancel, and exceptions are logged rather
 * than reported.
 */
package pelmelix.queue;

import com.pv.metadata.cache.MetadataCache;
import com.pv.task.BackgroundTask;
import com.pv.utils.Log;

import pelmelix.browse.BaseCache;
import pelmelix.upnp.ServerContext;

/**
 * This task checks whether the specified cache, or its bookmark, contains at least
 * one item that is not a directory; if so, the progress is set to 1.
 * It is implemented as a task so it can be run in the background.
 * @hide
 */
public final class BackgroundCheckTask extends BackgroundTask {
    private MetadataCache cache;
    
    public BackgroundCheckTask(MetadataCache cache) {
        this.cache = cache;
    }
    
    @Override
    public final boolean canCancel() {
        return true;
    }
    
    @Override
    protected final void performWork() {
        try {
            if (cache != null) {
                int count = cache.getSize();
                
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Indexes not yet loaded are skipped, and an item counts only when it has both
                    // fields and isDirectory is exactly the string false.
                    if (cache.hasItem(i)) {
                        String dir = cache.getItem(i).getValue("nmc:isDirectory");
                        String bookmark = cache.getItem(i).getValue("nmc:bookmark");
                        
                        if (dir != null && bookmark != null) {
                            if (dir.equals("false")) {
                                setProgress(1);
                                return;
                            }
                        }
                    }
                }
            }
            
            // A null cache fails this test, so nothing more is done.
            if ((cache instanceof BaseCache)) {
                String bookmark = ((BaseCache)cache).getBookmark();
                if (bookmark != null) {
                    ServerContext context = new ServerContext();
                    context.goToBookmark(bookmark, false);
                    int count = context.getCount();
                    
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Each child is visited by index and tested with isDirectory.
                        context.goToIndex(i);
                        if (!context.isDirectory()) {
                            setProgress(1);
                            break;
                        }
                    }
                    
                    context.close();
                }
            }
        } catch (Exception e) {
            Log.e("BackgroundTask", "Checking error: " + e);
        }
    }
}
