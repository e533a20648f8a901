/*
 * Rebuilds a ListItem from a Parcel in the layout ListItemImpl.writeToParcel produces: a count,
 * then that many key/value string pairs, which are copied into a new ImageCache2 and wrapped in a
 * ListItemImpl.
 */
package com.pv.twonkysdk.list.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.pv.twonkysdk.list.ListItem;

import pelmelix.bitmapcache.ImageCache2;

final class ListItemCreator
    implements Parcelable.Creator<ListItem>
{
    @Override
    public final ListItem createFromParcel(Parcel p)
    {
        ListItem li;
        ImageCache2 mdc = new ImageCache2();
        int count = p.readInt();

        // Each pair is read key first, then value, the same order in which it was written.
        for (int i = 0; i < count; i++)
        {
            String property = p.readString();
            mdc.putValue(property, p.readString());
        }

        li = new ListItemImpl(mdc);
        return li;
    }

    @Override
    public final ListItem[] newArray(int size)
    {
        return new ListItemImpl[size];
    }
}
