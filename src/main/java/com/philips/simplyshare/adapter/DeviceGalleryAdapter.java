/*
 * Shows a fixed row of device tiles in a Gallery, pairing each drawable in iconRes with the label
 * at the same index in textRes. getCount takes its size from the icon array, so the vector passed
 * to the constructor does not change what is drawn. getView inflates device_item only when there
 * is no view to reuse, then fills the icon and name for the position. A connected position is
 * stored for callers to read and set, but drawing does not use it.
 */
package com.philips.simplyshare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.simplyshare.view.DeviceItemView;
import com.pv.twonkysdk.list.ListItem;

import java.util.Vector;

public class DeviceGalleryAdapter extends BaseAdapter {

    private static final String TAG = "DeviceGalleryAdapter";
    private Context mContext;
    /**
     * Indexed by gallery position; must stay the same length as textRes, since getCount uses this
     * length and getView reads both arrays at the same index.
     */
    private int[] iconRes = {
            R.drawable.device_mci900,
            R.drawable.device_mci8080,
            R.drawable.device_np3700,
            R.drawable.device_np3900
    };

    /**
     * Set on the label as literal text, not looked up as string resources.
     */
    private String[] textRes = {
            "device_mci900",
            "device_mci8080",
            "device_np3700",
            "device_np3900"
    };

    private Vector<ListItem> listItems;

    /**
     * -1 means no position has been set, since gallery positions start at 0.
     */
    private int connectedPosition = -1;

    public DeviceGalleryAdapter(Context c, Vector<ListItem> data) {
        mContext = c;
        this.listItems = data;
    }

    @Override
    public int getCount() {
        // With the arrays as they stand this is 4, whatever the constructor's list holds.
        return iconRes.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflator =
                    (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated with no parent, so it gets no layout params from one; the next
            // two lines give it wrap-content Gallery params.
            convertView = inflator.inflate(R.layout.device_item, null);
            Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
            convertView.setLayoutParams(lp);
        }
        // The cast needs the root of device_item to be a DeviceItemView, or a ClassCastException
        // is thrown.
        DeviceItemView itemView = (DeviceItemView)convertView;
        ImageView iv = (ImageView)itemView.findViewById(R.id.deviceIcon);
        TextView tv = (TextView)itemView.findViewById(R.id.deviceName);
        // The icon is set as the view's background, not as its image source.
        iv.setBackgroundResource(iconRes[position]);
        tv.setText(textRes[position]);
        return itemView;
    }

    public int getConnectedPosition() {
        return connectedPosition;
    }

    public void setConnectedPosition(int connectedPosition) {
        this.notifyDataSetChanged();
        this.connectedPosition = connectedPosition;
    }
}
