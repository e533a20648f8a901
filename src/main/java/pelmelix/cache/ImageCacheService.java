/*
 * Exposes a ThumbnailCache database as the ImageCache service. doStart builds it from the
 * session's StartupData, passing the size limit, preferred thumbnail size and shrink percentage.
 * Until that succeeds the database is null, and each method falls back to false, null, 0 or no
 * action. Methods that read or write records call open() first, while the size accessors use the
 * database without opening it.
 */
package pelmelix.cache;

import android.graphics.Bitmap;

import com.pv.cachedb.ThumbnailCache;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.startup.Startup;
import com.pv.utils.Log;

public class ImageCacheService extends ServiceBase implements ImageCache {

    /**
     * Null until doStart succeeds; every method checks it before use.
     */
    private ThumbnailCache database;

    @ServiceMember
    public Startup startup;

    //------------Constructors------------

    public ImageCacheService(ServiceContext context) throws Throwable {
        super(context);
    }

    @Override
    protected void doStart() {
        StartupData data = null;
        try {
            if (getServiceInfo() != null) {
                data = (StartupData)getServiceInfo().sessionData;
            }
            if (data == null) {
                throw new NullPointerException("ImageCache startup data can not be null!");
            }

            // Any failure here, or the missing-data NullPointerException above, goes to
            // startFailed, so startComplete is called only once the database exists.
            database = new ThumbnailCache(this.getContext(), data.getDBFileName(), data.getMaxImageCacheSize(),
                    data.getPreferredThumbWidth(), data.getPreferredThumbHeight(), data.getShrinkPercentageWhenFull());
            startComplete();
        } catch (Throwable t) {
            startFailed(t);
        }
    }

    @Override
    protected void doStop() {
        if (database != null) {
            database.close();
        }
        stopComplete();
    }

    //------------ImageCache------------

    @Override
    public void reset() {
        // Calls recreate() on the existing database; before a successful start nothing happens.
        if (database != null) {
            database.recreate();
        }
    }

    @Override
    public boolean setImageCacheSize(int aSize){
        boolean result = false;
        // Only sizes from 1 to 100 are passed on, and only once the database exists; for example,
        // 0 returns false and is only logged.
        if(aSize <= 100 && aSize > 0 && database != null) {
            result = database.setMaxSize(aSize);
        } else {
            Log.d("ImageCacheModule", "Requested ImageCacheSize is out of bounds. Seting the default size");
        }
        return result;
    }

    @Override
    public void shrinkBy(int aPercent) {
        if (database != null) {
            database.open();
            database.shrink(aPercent);
        }
    }

    @Override
    public void setShrinkPercentageWhenFull(int aPercent) {
        if (database != null) {
            // The percentage goes through a static ThumbnailCache method rather than this
            // instance, yet it is applied only when this service's database exists.
            ThumbnailCache.setShrinkPercent(aPercent);
        }
    }

    @Override
    public boolean cacheBitmap(String key, Enums.ImageType imageType, Bitmap bitmap) {
        if (database != null) {
            database.open();
            // The image type is passed as its string form together with the key and bitmap.
            return database.saveBitmap(key, imageType.toString(), bitmap);
        }

        return false;
    }

    @Override
    public Bitmap getBitmap(String key) throws Throwable {
        if (database != null) {
            database.open();
            return database.loadBitmap(key);
        }

        return null;
    }

    @Override
    public boolean isCached(String bitmapId) throws Throwable{
        if (database != null) {
            database.open();
            return database.exists(bitmapId);
        }

        return false;
    }

    @Override
    public void setPreferredSize(int aWidth, int aHeight) {
        if (database != null) {
            database.setThumbSize(aWidth, aHeight);
        }
    }

    @Override
    public int getPreferredWidth() {
        // Returns 0 before start, and ImageCacheAdapter hands that on as its width limit.
        return database != null ? database.getWidthLimit() : 0;
    }

    @Override
    public int getPreferredHeight() {
        return database != null ? database.getHeightLimit() : 0;
    }

    @Override
    public int getRecordCount() {
        // Both statistics return 0 when the service has not started; otherwise the database is
        // opened before counting.
        int result = 0;
        if (database != null) {
            database.open();
            result = database.count();
        }
        return result;
    }

    @Override
    public long getTotalByteCount() {
        long result = 0;
        if (database != null) {
            database.open();
            result = database.totalSize();
        }
        return result;
    }
}
