/*
 * Serves rows of a MetadataCache as an Android cursor: row count, string columns, the _id value
 * and thumbnails are all read from the cache at the cursor's current position. No cache exists
 * until reload or addItems, which discard any old one, build a new one through createCache,
 * reapply the stored sort comparator and register a listener that turns cache events into
 * content-change and Observer2 notices. Before that the cursor has no rows and is not loaded.
 * ScrollListener links list scrolling to the cache, holding back loading while the list moves and
 * resuming it once scroll events have stopped for 500 ms. ImageTextViewBinder copies text and
 * thumbnail columns into the views of a SimpleCursorAdapter and tells its listeners when a view
 * changed.
 */
package pelmelix.cursor;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataSortComparator;
import com.pv.utils.ObserverSet;

import java.util.Collection;
import java.util.Set;

import pelmelix.bitmapcache.ImageCache2;

/**
 * Cursor for accessing media metadata held in a MetadataCache.
 */
public class MetadataCursor extends AbstractCursor implements CacheCursor {
    /**
     * Null until the first reload or addItems, and again after close; methods that test for null
     * fall back to empty results.
     */
    private MetadataCache cache;
    /**
     * Kept apart from the cache so each cache built later gets the same sort comparator.
     */
    private MetadataSortComparator filter;
    private ObserverSet<CacheCursor.Observer2> observers;
    private String[] columnNames;

    /**
     * Create new Metadatacursor.
     *
     * @param columns The column names; _id is put first if it is not already
     *                the first column.
     */
    public MetadataCursor(final String[] columns) throws Exception {
        super();
        observers = new ObserverSet<Observer2>(Observer2.class, (byte) 0);
        cache = null;
        filter = null;

        if (columns != null) {
            // A non-null array must have at least one element, since columns[0] is read;
            // {"title","data"} becomes {"_id","title","data"}, while {"_id","title"} is copied
            // unchanged.
            boolean hasId = columns[0].equals(MediaStore.MediaColumns._ID);
            columnNames = new String[columns.length + (hasId ? 0 : 1)];
            if (!hasId) {
                columnNames[0] = MediaStore.MediaColumns._ID;
            }
            System.arraycopy(columns, 0, columnNames, hasId ? 0 : 1, columns.length);
            // Marks column 0, always _id on this path, as the row-id column for AbstractCursor.
            mRowIdColumnIndex = 0;
        } else {
            // With no columns, getColumnIndex for _id finds nothing, so getLong returns 0 for
            // every column.
            columnNames = new String[]{};
        }
    }

    /**
     * Rebuild cache content.
     */
    public void reload() throws Exception {
        // Any items held by the old cache are lost; the new cache starts as createCache returns
        // it.
        rebuildCache();
    }

    /**
     * Rebuild the cache and add the items to it.
     *
     * @param items Items to be added.
     */
    public void addItems(final Collection<ImageCache2> items) throws Exception {
        // The rebuild comes first, so the given items replace, not extend, what was loaded before.
        rebuildCache();
        cache.loadItems(items);
    }

    /**
     * Add an item to the cursor's cache.
     *
     * @param item Item to be added.
     * @return True if the cache accepted the item, otherwise false.
     */
    @Override
    public final boolean addItem(final ImageCache2 item) {
        // Without a cache nothing can hold the item, so it is refused.
        return cache != null ? cache.addItem(item) : false;
    }

    /**
     * Set cursor filter.
     */
    public final void setFilter(final MetadataSortComparator newFilter) {
        this.filter = newFilter;
        if (cache != null) {
            cache.setSortComparator(newFilter);
        }
    }

    @Override
    public void close() {
        // Observers are cleared even when there is no cache; everything else runs only when one
        // exists.
        observers.clear();
        if (cache != null) {
            try {
                super.close();
                cache.destroy();
                cache = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Override this method if you want to use some other cache implementation.
     */
    protected MetadataCache createCache() throws Exception {
        // Called on every rebuild, so a subclass gets a fresh cache each time.
        return new MetadataCache();
    }

    /**
     * Drop the current cache and create a new one.
     */
    private void rebuildCache() throws Exception {
        if (cache != null) {
            // Unregistering before destroy keeps the old cache's events from reaching this cursor.
            cache.unregisterAll();
            cache.destroy();
            cache = null;
        }

        if (cache == null) {
            cache = createCache();
            if (filter != null) {
                cache.setSortComparator(filter);
            }
            // Only onReady sends onCursorChanged to Observer2 listeners, which is the single
            // signal MergedMetadataCursor gates on isLoaded; the other events only call
            // AbstractCursor.onChange, which reaches content observers, and errors go to
            // Observer2.onError.
            cache.registerObserver(new MetadataCache.CacheListener() {
                @Override
                public final void onReady() {
                    notifyObservers();
                    onChange(false);
                }

                @Override
                public final void onCleared() {
                    onChange(false);
                }

                @Override
                public final void onItemAdded(MetadataCache cache, int firstIndex) {
                    onChange(false);
                }

                @Override
                public final void onItemsUpdated(int fromIndex, int itemCount) {
                    onChange(false);
                }

                @Override
                public final void onError(Throwable e) {
                    notifyError(e);
                }

                @Override
                public final void onSizeChanged(int newSize) {
                    onChange(false);
                }

                @Override
                public final void onItemDeleted(ImageCache2 item) {
                    onChange(false);
                }
                @Override
                public final void onBitmapLoaded() {
                    onChange(false);
                }
            });
        }
    }

    /**
     * Update current visible range indication.
     *
     * @param firstIndex Index of the first visible item on display.
     * @param itemCount  Total number of visible items.
     */
    public final void setVisibleRange(final int firstIndex, final int itemCount) {
        if (cache != null) {
            // Tells the cache which rows are on screen so it can load them first.
            cache.setPriority(firstIndex, itemCount);
        }
    }

    /**
     * Create a scroll listener that drives loading of this cursor.
     */
    @Override
    public final ScrollListener createScrollListener() {
        // Each call builds a new listener with its own Handler, bound to the Looper of the calling
        // thread.
        return new ScrollListener();
    }

    /**
     * Find the first occurrence of the selected key-value pair. If no such item
     * found, returns -1.
     *
     * @param key         Key
     * @param value       Value
     * @param startFromID Start position passed on to the cache search.
     * @return The position of the row, or -1 if not found.
     */
    @Override
    public final int findPosition(final String key, final String value, final int startFromID) {
        return cache != null ? cache.findIndex(key, value, startFromID) : -1;
    }

    /**
     * Find the row containing the key-value pair from the beginning. If no such item
     * found, returns -1.
     *
     * @param key   Key
     * @param value Value
     * @return The position of the row, or -1 if not found.
     */
    public final int findRow(final String key, final String value) {
        return cache != null ? cache.findIndex(key, value) : -1;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getCount() {
        return cache != null ? cache.getSize() : 0;
    }

    @Override
    public long getLong(final int column) {
        // The _id column yields the cache's hash code for the item as the row id, and every other
        // column yields 0; the cache must exist.
        return column == getColumnIndex(MediaStore.MediaColumns._ID) ? cache.getItemHashCode(getPosition()) : 0;
    }

    @Override
    public String getString(final int column) {
        final String key = getColumnName(column);
        // The column name is used as the property key, so a column named in the constructor reads
        // that property of the current item.
        return cache.getItemProperty(getPosition(), key);
    }

    @Override
    public double getDouble(final int arg0) {
        // Values come out only as strings or the _id long; the other numeric getters return 0 and
        // isNull is false for every column.
        return 0;
    }

    @Override
    public float getFloat(final int arg0) {
        return 0;
    }

    @Override
    public int getInt(final int arg0) {
        return 0;
    }

    @Override
    public short getShort(final int arg0) {
        return 0;
    }

    @Override
    public boolean isNull(final int arg0) {
        return false;
    }

    @Override
    public final Bitmap getThumbnail(final int columnIndex, final int width, final int height) {
        String key = getColumnName(columnIndex);
        // width and height are passed on to the cache, which chooses the bitmap for the current
        // row and column key.
        return cache.getBitmap(getPosition(), key, width, height);
    }

    @Override
    public final Drawable getThumbnailDrawable(final int columnIndex, final int width, final int height) {
        String key = getColumnName(columnIndex);
        return cache.getDrawable(getPosition(), key, width, height);
    }

    @Override
    public final ImageCache2 getCurrentItem() {
        return cache.getItem(getPosition());
    }

    public final void notifyObservers() {
        // Sends onCursorChanged to the registered Observer2 listeners; the cache listener calls it
        // when the cache is ready.
        observers.getProxy().onCursorChanged(this);
    }

    public final void notifyError(final Throwable e) {
        observers.getProxy().onError(e);
    }

    @Override
    public final void addObserver(final CacheCursor.Observer2 observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public final void clearObservers() {
        observers.clear();
    }

    @Override
    public final void removeObserver(final CacheCursor.Observer2 observer) {
        observers.remove(observer);
    }

    public final void setPaused(final boolean idle) {
        if (cache != null) {
            // The flag goes straight to setDataLoadEnabled, so true enables data loading and false
            // stops it.
            cache.setDataLoadEnabled(idle);
        }
    }

    public final void setDeferred(final boolean idle) {
        if (cache != null) {
            // As with setPaused, true enables bitmap loading.
            cache.setBitmapLoadEnabled(idle);
        }
    }

    /**
     * Return metadata cache.
     */
    @Override
    public final MetadataCache getCache() {
        return cache;
    }

    /**
     * Cancel pending work of the cache.
     */
    @Override
    public final void flush() {
        if (cache != null) {
            cache.cancelPending();
        }
    }

    @Override
    public final boolean isLoaded() {
        return cache != null ? cache.isReady() : false;
    }

    /**
     * Listener for detecting idle state.
     */
    public final class ScrollListener implements AbsListView.OnScrollListener {
        /**
         * Starting at -1 makes the first onScroll always differ, so the first range is always
         * reported.
         */
        private int firstVisible = -1;
        private int visibleCount = -1;
        private boolean idle = true;

        /**
         * Created with the listener, so it posts to the thread that built it and needs a Looper
         * there.
         */
        Handler handler = new Handler();
        Runnable loadRunnable = new ScrollLoadRunnable(this);

        @Override
        public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    setIdle(true);
                    break;
                // A touch drag also starts the timer, so loading resumes if the finger rests with
                // no scroll events for the delay; a fling leaves the timer to onScroll or the idle
                // state.
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    setIdle(false);
                    scheduleLoad();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    setIdle(false);
                    break;
            }
        }

        @Override
        public final void onScroll(
                final AbsListView view, final int firstVisibleItem,
                final int visibleItemCount, final int totalItemCount) {
            // Only a changed range reports priority and stops loading; an unchanged range just
            // restarts the timer below.
            if (firstVisibleItem != firstVisible || visibleItemCount != visibleCount) {
                this.firstVisible = firstVisibleItem;
                this.visibleCount = visibleItemCount;
                MetadataCursor.this.setVisibleRange(firstVisibleItem, visibleItemCount);
                setIdle(false);
            }
            // Schedule load (if needed)
            scheduleLoad();
        }

        final void setIdle(final boolean idle) {
            // Acts only on a real change, canceling any queued resume and switching data and
            // bitmap loading together, both on when idle and both off while moving.
            if (idle != this.idle) {
                this.idle = idle;
                handler.removeCallbacks(loadRunnable);
                MetadataCursor.this.setPaused(idle);
                MetadataCursor.this.setDeferred(idle);
            }
        }

        private void scheduleLoad() {
            // Each call restarts the delay; scroll events at 0, 200 and 400 ms leave one run, at
            // 900 ms.
            handler.removeCallbacks(loadRunnable);
            handler.postDelayed(loadRunnable, 500);
        }
    }

    /**
     * Marks the list idle once scrolling has rested for the load delay, so loading resumes.
     */
    static final class ScrollLoadRunnable implements Runnable {
        /**
         * The listener whose setIdle(true) this runnable triggers.
         */
        private final ScrollListener listener;

        ScrollLoadRunnable(final ScrollListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.setIdle(true);
        }
    }

    /**
     * The view binding class
     */
    public final static class ImageTextViewBinder implements SimpleCursorAdapter.ViewBinder {
        public interface ChangeListener {
            void onChanged();
        }

        private int width = 0;
        private int height = 0;
        /**
         * Told after any visible change this binder makes to a view.
         */
        private ObserverSet<ChangeListener> listeners;

        /**
         * Create the new binder that is used as a binder for the adapter.
         */
        public ImageTextViewBinder() {
            super();
            this.listeners = new ObserverSet<ChangeListener>(ChangeListener.class, (byte) 0);
            // 80 * 7 / 10 is 56 pixels in integer arithmetic, used for both sides until setSize is
            // called.
            this.width = 80 * 7 / 10;
            this.height = 80 * 7 / 10;
        }

        /**
         * Set thumbnail size to be bind
         *
         * @param width  Thumbnail width, or 0 to use the view width.
         * @param height Thumbnail height, or 0 to use the view height.
         */
        public final void setSize(final int width, final int height) {
            // A value of 0 makes setViewValue read the view's current width or height at each
            // bind.
            this.width = width;
            this.height = height;
        }

        @Override
        public final boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
            if (view instanceof TextView) {
                String text = cursor.getString(columnIndex);
                // A null value hides the view only when it has no hint; with a hint the view keeps
                // its visibility and shows the hint.
                if (text == null && ((TextView) view).getHint() == null) {
                    if (view.getVisibility() != View.GONE) {
                        view.setVisibility(View.GONE);
                        notifyListeners();
                    }
                } else if (text != null) {
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                        notifyListeners();
                    }
                }
                CharSequence sequence = ((TextView) view).getText();
                // Setting the text and notifying only when it differs avoids extra notices on
                // repeated binds.
                if (sequence == null || !sequence.equals(text)) {
                    ((TextView) view).setText(text);
                    notifyListeners();
                }
            } else if (cursor instanceof CacheCursor) {
                // A view not yet laid out reports 0 here, which becomes the size hint.
                int wd = (width > 0) ? width : view.getWidth();
                int ht = (height > 0) ? height : view.getHeight();
                Bitmap bitmap = ((CacheCursor) cursor).getThumbnail(columnIndex, wd, ht);
                Drawable drawable = getImage(view);
                // Without a bitmap the cursor's drawable is used instead, and a null drawable
                // clears the image.
                if (bitmap == null) {
                    Drawable loaded = ((CacheCursor) cursor).getThumbnailDrawable(columnIndex, wd, ht);
                    if (loaded != drawable) {
                        setImage(view, loaded);
                    }
                } else if (drawable instanceof BitmapDrawable) {
                    // A drawable that already wraps the same bitmap is kept, so rebinding the same
                    // row does not swap it.
                    if (((BitmapDrawable) drawable).getBitmap() != bitmap) {
                        setImage(view, new BitmapDrawable(bitmap));
                    }
                } else {
                    setImage(view, new BitmapDrawable(bitmap));
                }
                // Listeners are told only when the view's image object was replaced.
                if (getImage(view) != drawable) {
                    notifyListeners();
                }
            }
            // Always true, so SimpleCursorAdapter does no binding of its own for any view,
            // including views of other types with a plain cursor, which are left untouched.
            return true;
        }

        private static Drawable getImage(final View view) {
            // An ImageView shows the image as its drawable; any other view shows it as its
            // background.
            return view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        }

        @SuppressWarnings("deprecation")
        private static void setImage(final View view, final Drawable image) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(image);
            } else {
                view.setBackgroundDrawable(image);
            }
        }

        public final Set<ChangeListener> getListeners() {
            // Hands out the listener set itself, so callers add and remove ChangeListeners on it
            // directly.
            return this.listeners;
        }

        private void notifyListeners() {
            listeners.getProxy().onChanged();
        }
    }
}
