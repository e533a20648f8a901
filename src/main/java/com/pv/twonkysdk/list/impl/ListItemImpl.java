/*
 * Wraps one ImageCache2 metadata record as a ListItem. Each getter reads a string value by key and
 * converts it to an SDK type; the keys are either the SDK metadata enums passed through toString
 * or fixed nmc: keys. Icons, bitmaps, tags and user data are delegated to the same record. The
 * record is held by reference, so changes made through the item or through the record are shared.
 * Items are parcelled as a flat list of key/value strings, which ListItemCreator reads back.
 */
package com.pv.twonkysdk.list.impl;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.utils.Log;

import java.util.HashSet;
import java.util.Set;

import pelmelix.bitmapcache.ImageCache2;

/**
 * Default implementation of a list item
 */
public class ListItemImpl
    implements ListItem
{
    /**
     * Icon size used by getIconBitmap and getIconDrawable; it is shared by every item and changed
     * only through setDefaultIconSize.
     */
    private static int defaultIconWidth = 72;
    private static int defaultIconHeight = 72;

    private ImageCache2 metadata;

    public ListItemImpl(ImageCache2 item)
    {
        // Rejected here so that every later method can use metadata without a null check.
        if (item == null)
        {
            throw new NullPointerException("Item can't be null.");
        }

        this.metadata = item;
    }

    @Override
    public boolean isDirectory()
    {
        String s = metadata.getValue("nmc:isDirectory");
        // Only the exact string "true" counts; a missing key or any other value, such as "TRUE",
        // gives false.
        return (s != null) && s.equals("true");
    }

    @Override
    public Enums.Bookmark getBookmark()
    {
        return Enums.createBookmark(metadata.getValue(Enums.Metadata.BOOKMARK.toString()));
    }

    @Override
    public Enums.UpnpClass getItemClass()
    {
        return Enums.UpnpClass.fromString(metadata.getValue((Enums.Metadata.OBJECTCLASS.toString())));
    }

    @Override
    public String getProperty(Enums.MetadataKey property)
    {
        return metadata.getValue(property.toString());
    }

    @Override
    public Enums.Bookmark getParentDevice()
    {
        Enums.Bookmark bm = null;

        // Servers and renderers are devices themselves, so their own bookmark serves as the
        // parent-device bookmark.
        if ((getType() == Enums.ObjectType.SERVER) || (getType() == Enums.ObjectType.RENDERER))
        {
            bm = getBookmark();
        }
        else
        {
            // Other items carry the bookmark of their parent device as a property.
            String val = metadata.getValue("nmc:parentDevice");

            // When the property is absent the result stays null rather than becoming a bookmark
            // built from null.
            if (val != null)
            {
                bm = Enums.createBookmark(val);
            }
        }

        return bm;
    }

    @Override
    public Enums.ObjectType getType()
    {
        return Enums.ObjectType.fromString(metadata.getValue((Enums.Metadata.OBJECTTYPE.toString())));
    }

    @Override
    public Enums.HashCode getHashCode()
    {
        return Enums.createHashCode(metadata.getValue(Enums.Metadata.HASHCODE.toString()));
    }

    @Override
    public boolean hasProperty(Enums.MetadataKey property)
    {
        if (property == null)
        {
            throw new NullPointerException("Property can't be null.");
        }

        return metadata.contains(property.toString());
    }

    @Override
    public String getProperty(Enums.MetadataKey property, int index)
    {
        return metadata.getValueAt(property.toString(), index);
    }

    @Override
    public int getValueCount(Enums.MetadataKey property)
    {
        return metadata.countValues(property.toString());
    }

    @Override
    public Set<Enums.MetadataKey> getPropertyList()
    {
        // Rebuilt on every call from the record's current keys, and null keys are skipped.
        Set<Enums.MetadataKey> set = new HashSet<Enums.MetadataKey>();
        
        for (String s : metadata.keys())
        {
            if (s != null)
            {
                set.add(Enums.createMetadataKey(s));
            }
        }

        return set;
    }

    @Override
    public ImageCache2 getMetadata()
    {
        return metadata;
    }

    @Override
    public Bitmap getIconBitmap()
    {
        return metadata.getBitmap2("nmc:icon", defaultIconWidth, defaultIconHeight);
    }

    @Override
    public Drawable getIconDrawable()
    {
        return metadata.getDrawable("nmc:icon", defaultIconWidth, defaultIconHeight);
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean force)
    {
        Bitmap bmp = null;
        try
        {
            // Any Throwable, errors included, is logged and turned into a null result instead of
            // reaching the caller.
            bmp = metadata.fetchBitmap("nmc:icon", width, height, force);
        }
        catch (Throwable ex)
        {
            Log.e("ListItem", "Error retrieving image: " + ex);
        }

        return bmp;
    }

    @Override
    public long purgeBitmaps()
    {
        return metadata.getTotalBytes();
    }

    @Override
    public Object getTag(int key)
    {
        return metadata.getTag(key);
    }
    
    @Override
    public Object getTag()
    {
        return metadata.getUserData();
    }

    @Override
    public void setTag(int key, Object tag)
    {
        metadata.putTag(key, tag);
    }
    
    @Override
    public void setTag(Object tag)
    {
        metadata.setUserData(tag);
    }

    /**
     * Gets a string representation of the item.
     */
    @Override
    public String toString()
    {
        return metadata.toString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags)
    {
        Set<Enums.MetadataKey> propertyList = getPropertyList();
        // Writes the property count, then each key followed by its value, the order
        // ListItemCreator reads them back in.
        p.writeInt(propertyList.size());

        for (Enums.MetadataKey property : propertyList)
        {
            p.writeString(property.toString());
            p.writeString(getProperty(property));
        }
    }

    /**
     * Used by the Parcelable machinery to recreate items from a Parcel.
     */
    public static final Parcelable.Creator<ListItem> CREATOR =
        new ListItemCreator();

    
    /**
     * Changes the size for every item, including items already created, from their next icon call
     * onward.
     */
    public static void setDefaultIconSize(int width, int height)
    {
        defaultIconWidth = width;
        defaultIconHeight = height;
    }
}
