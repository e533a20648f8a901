package pelmelix.cursor;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pv.metadata.cache.MetadataCache;

import pelmelix.bitmapcache.ImageCache2;

/**
 * Interface for accessing cached cursor.
 */
public interface CacheCursor extends Cursor {

    /**
     * Find the first occurrence of the selected key-value pair. If no such item
     * found, returns -1.
     *
     * @param key         Key
     * @param value       Value
     * @param startFromID Start position of the search.
     * @return The position of the row, or -1 if not found.
     */
    int findPosition(String key, String value, int startFromID);

    /**
     * Returns a thumbnail image corresponding to the given column index of the
     * current row. The width and height are size hints for the cursor implementation.
     *
     * @param columnIndex The position of the column on which we want the thumbnail.
     * @param width       Desired thumbnail width.
     * @param height      Desired thumbnail height.
     * @return A bitmap for the thumbnail.
     */
    Bitmap getThumbnail(int columnIndex, int width, int height);

    /**
     * Get thumbnail drawable corresponding to the given column index of the
     * current row. The width and height are size hints for the cursor implementation.
     *
     * @param columnIndex The position of the column on which we want the thumbnail.
     * @param width       Desired thumbnail width.
     * @param height      Desired thumbnail height.
     * @return The thumbnail.
     */
    Drawable getThumbnailDrawable(int columnIndex, int width, int height);

    /**
     * Get the current item for the row.
     */
    ImageCache2 getCurrentItem();

    /**
     * Cancel pending work of the cursor.
     */
    void flush();

    /**
     * Returns true if loading is complete.
     * @return True if loading is complete.
     */
    boolean isLoaded();

    /**
     * Register for cursor change listeners.
     */
    void addObserver(Observer2 observer);

    /**
     * Remove cursor change listeners.
     */
    void removeObserver(Observer2 observer);

    /**
     * Add an item to the cursor data.
     * @param item Item to be added.
     * @return True if it was accepted, otherwise false.
     */
    boolean addItem(ImageCache2 item);

    /**
     * Return the metadata cache used currently.
     * @return Metadata cache.
     */
    MetadataCache getCache();

    /**
     * Create scroll listener for the cursor.
     * @return Scroll listener or null if cursor does not support it.
     */
    MetadataCursor.ScrollListener createScrollListener();

    /**
     * Listener for receiving notifications of changes to the cursor data.
     */
    interface Observer2 {
        /**
         * Called with the cursor whose data changed, for example when its cache becomes ready.
         */
        void onCursorChanged(CacheCursor cursor);

        /**
         * Called with errors raised while loading cursor data.
         */
        void onError(Throwable e);
    }
}
