/*
 * Raw Parcelable.Creator behind SyncRequest.CREATOR: it rebuilds each request through the Parcel
 * constructor and makes SyncRequest arrays.
 */
package com.pv.contsync.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator.
 * 
 */
final class SyncRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new SyncRequest(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SyncRequest[size];
    }
}
