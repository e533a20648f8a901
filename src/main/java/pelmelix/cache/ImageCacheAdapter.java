/*
 * Adapts an ImageCache to the BitmapStore interface, so bitmap caching code can save, load and
 * look up bitmaps by key through it. Each method forwards straight to the wrapped cache, and
 * exceptions from the cache pass through unchanged. The only conversion is from the format string
 * to an Enums.ImageType.
 */
package pelmelix.cache;

import android.graphics.Bitmap;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.persistence.ImageCache;

import pelmelix.bitmapcache.BitmapStore;

/**
 * A {@link BitmapStore} implementation that delegates to an
 * {@link ImageCache}.
 *
 */
public final class ImageCacheAdapter implements BitmapStore {

    /**
     * Assigned only in the constructor, which rejects null.
     */
    ImageCache cache;

    public ImageCacheAdapter(ImageCache cache) {
        if (cache == null) {
            throw new NullPointerException("ImageCache can not be null!");
        }

        this.cache = cache;
    }

    // ------------BitmapStore------------

    /*
     * (non-Javadoc)
     *
     * @see pelmelix.bitmapcache.BitmapStore#saveBitmap(java.lang.String,
     * java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public final boolean saveBitmap(String key, String format, Bitmap bitmap)
            throws Throwable {
        // The format string is converted with Enums.ImageType.fromString before caching, the only
        // translation this adapter performs.
        return this.cache.cacheBitmap(key, Enums.ImageType.fromString(format),
                bitmap);
    }

    /*
     * (non-Javadoc)
     *
     * @see pelmelix.bitmapcache.BitmapStore#loadBitmap(java.lang.String)
     */
    @Override
    public final Bitmap loadBitmap(String key) throws Throwable {
        return this.cache.getBitmap(key);
    }

    /*
     * (non-Javadoc)
     *
     * @see pelmelix.bitmapcache.BitmapStore#getHeightLimit()
     */
    @Override
    public final int getHeightLimit() {
        // Limits are read from the cache on every call, not copied, so a change to the cache's
        // preferred size shows up here.
        return this.cache.getPreferredHeight();
    }

    /*
     * (non-Javadoc)
     *
     * @see pelmelix.bitmapcache.BitmapStore#getWidthLimit()
     */
    @Override
    public final int getWidthLimit() {
        return this.cache.getPreferredWidth();
    }

    /*
     * (non-Javadoc)
     *
     * @see pelmelix.bitmapcache.BitmapStore#exists(java.lang.String)
     */
    @Override
    public final boolean exists(String key) throws Throwable {
        return this.cache.isCached(key);
    }
}
