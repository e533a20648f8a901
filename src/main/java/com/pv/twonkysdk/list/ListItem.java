package com.pv.twonkysdk.list;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

import com.pv.twonkysdk.Enums;

import java.util.Set;

import pelmelix.bitmapcache.ImageCache2;

/**
 * An item in a list: either a media item or a directory.
 */
public interface ListItem extends Parcelable {
	
	/**
	 * When create is false no new bitmap may be produced, so callers should expect a null result
	 * for items not yet loaded.
	 */
	public abstract Bitmap getBitmap(int targetWidth, int targetHeight, boolean create);

	public abstract Enums.Bookmark getBookmark();
	
	/**
	 * Returns a bitmap representing this item in icon size.
	 */
	public abstract Bitmap getIconBitmap();

	public abstract Drawable getIconDrawable();

	/**
	 * Returns the object type of this item.
	 */
	public abstract Enums.ObjectType getType();

	public abstract boolean isDirectory();

	/**
	 * Returns the UPnP class of this object.
	 */
	public abstract Enums.UpnpClass getItemClass();

	public abstract Enums.HashCode getHashCode();

	public abstract Set<Enums.MetadataKey> getPropertyList();

	/**
	 * Returns the device serving this item.
	 */
	public abstract Enums.Bookmark getParentDevice();

	/**
	 * Sets the object bound to this list data. This can be used to identify a data item in a list (without
	 * using indexes).
	 */
	public abstract void setTag(Object tag);

	/**
	 * Sets the object bound to a certain integer index.
	 * @see #setTag(Object) setTag()
	 */
	public abstract void setTag(int index, Object tag);
	
	public abstract Object getTag();
	/**
	 * Index-bound tags are stored apart from the single tag set by setTag(Object).
	 */
	public abstract Object getTag(int index);

	public abstract boolean hasProperty(Enums.MetadataKey property);

	/**
	 * The number of values stored under the property; valid indexes for getProperty(property,
	 * index) run from 0 to this count minus one.
	 */
	public abstract int getValueCount(Enums.MetadataKey property);

	/**
	 * Returns the data of a metadata property.
	 * @param property The metadata key whose data will be returned.
	 * @return The item metadata bound to the metadata key.
	 * @see #getProperty(Enums.MetadataKey, int) getProperty(MetadataKey, int), in case that there are more than one metadata values
	 */
	public abstract String getProperty(Enums.MetadataKey property);

	/**
	 * Returns the data of a metadata property. This method should be used for keys that
	 * have multiple values.
	 * @param property The metadata key whose data will be returned.
	 * @param index The index of the value to return.
	 * @return The item metadata bound to the metadata key.
	 */
	public abstract String getProperty(Enums.MetadataKey property, int index);
	
	ImageCache2 getMetadata();

	/**
	 * Releases cached bitmaps and returns a long count of what was freed.
	 */
	public abstract long purgeBitmaps();
	
}
