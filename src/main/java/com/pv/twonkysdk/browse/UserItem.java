package com.pv.twonkysdk.browse;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

/**
 * A ListItem the application can change, so properties and icons can be set after creation.
 */
public interface UserItem extends ListItem {    
    /**
     * Adds a property to the ListItem, that can be read using a {@link Enums.MetadataKey}.
     * 
     * @param key
     *            The {@link Enums.MetadataKey} to be used to retrieve the metadata.
     * @param value
     *            The value of the property to store.
     */
    public void setProperty(Enums.MetadataKey key, String value);
    
    /**
     * Updates the icon for the list item.
     * 
     * @param icon Bitmap to set.
     */
    public void setIcon(Bitmap icon);
    
    /**
     * Updates the Drawable icon for the list item.
     * 
     * @param icon of Drawable type to set.
     */
    public void setIcon(Drawable icon);
}
