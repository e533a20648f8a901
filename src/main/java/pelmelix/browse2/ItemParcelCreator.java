package pelmelix.browse2;

import android.os.Parcel;
import android.os.Parcelable;

import pelmelix.bitmapcache.ImageCache2;

/**
 * ItemParcelCreator provides factory methods for creating instances of <strong>UserItemImpl</strong>.
 */
final class ItemParcelCreator implements Parcelable.Creator
{
    /**
     * Create a new <code>UserItemImpl</code> instance from a parcel
     * @param parcel Parcel from which to create a new <code>UserItemImpl</code> instance.
     */
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // Create a new cache instance which will contain the values
        ImageCache2 cache = new ImageCache2();

        // Get the size of the key/values collection
        int size = parcel.readInt();

        // Loop through size, read and add strings as key/value pairs
        for (int i = 0; i < size; ++i)
        {
            // Key and value both comes as string values from the parcel.
            cache.putValue(parcel.readString(), parcel.readString());
        }

        // Create a new UserItemImpl from the cache
        return new UserItemImpl(cache);
    }

    /**
     * Create an array of <code>UserItemImpl</code> slots.
     * @param size Desired length of the resulting array.
     */
    @Override
    public final Object[] newArray(int size)
    {
        // Elements start null; the parcel framework fills them.
        return new UserItemImpl[size];
    }
}
