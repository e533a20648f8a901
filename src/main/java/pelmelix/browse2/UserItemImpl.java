package pelmelix.browse2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.UserItem;
import com.pv.twonkysdk.list.impl.ListItemImpl;

import pelmelix.bitmapcache.ImageCache2;

/**
 * This class abstracts a filesystem view item representing a bookmark.
 */
public final class UserItemImpl extends ListItemImpl implements UserItem
{
    /**
     * Creates user items from parcels.
     */
    public static final Parcelable.Creator<UserItem> CREATOR = new ItemParcelCreator();

    /**
     * Initialize a <strong>UserItem</strong> instance.
     */
    public UserItemImpl()
    {
        // The empty constructor starts with fresh, empty metadata. Items from the parcel creator
        // instead wrap an already-filled cache.
        super(new ImageCache2(null));
    }

    /**
     * Initialize a <strong>UserItem</strong> instance.
     * 
     * @param metadata A map of initial item metadata values.
     */
    public UserItemImpl(ImageCache2 metadata)
    {
        super(metadata);
    }

    /**
     * Sets the specified metadata key with the given value.
     * @param key A property identifier.
     * @param value A corresponding property value string.
     */
    @Override
    public final void setProperty(Enums.MetadataKey key, String value)
    {
        if (key == null)
        {
            // Null keys are rejected; a null value is passed on to the metadata as it is.
            throw new NullPointerException("UserItem key can't be null.");
        }

        this.getMetadata().putValue(key.toString(), value);
    }

    /**
     * setIcon
     * @param drawable drawable
     */
    @Override
    public final void setIcon(Drawable drawable)
    {
        // Both setIcon overloads write the same "nmc:icon" key, so the later call replaces the
        // earlier icon.
        this.getMetadata().putDrawable("nmc:icon", drawable);
    }

    /**
     * setIcon
     * @param bitmap bitmap
     */
    @Override
    public final void setIcon(Bitmap bitmap)
    {
        this.getMetadata().putBitmap("nmc:icon", bitmap);
    }
}
