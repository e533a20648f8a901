/*
 * Supplies list rows for the devices held by a ScanDeviceManager. Each call reads the manager's
 * list directly, so the row count and content follow whatever the list holds at that moment.
 * getView fills in the icon, friendly name and model description. The icon is first looked up by
 * model name and number in the shared icon provider. Failing that, the device's own icon is used
 * and stored in the provider for that device.
 */
package com.philips.myremote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.twonky.provider.PhilipsIconProvider;

import philips.myremote.Device;

public class DeviceListAdapter extends BaseAdapter {
    private Context mContext;
    private ScanDeviceManager mScanDeviceManager;
    private LayoutInflater mInflater;

    public DeviceListAdapter(Context context, ScanDeviceManager scanDeviceManager) {
        mContext = context;
        mScanDeviceManager = scanDeviceManager;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sets up the provider singleton before getView calls getInstance on it.
        PhilipsIconProvider.initInstance(mContext);
    }

    public int getCount() {
        return mScanDeviceManager.getDeviceList().size();
    }

    public Object getItem(int position) {
        return mScanDeviceManager.getDeviceList().get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder deviceItem;
        // A recycled row keeps its holder in the tag; the three child views are still looked up
        // again below on every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.device_list_item, null);
            deviceItem = new ViewHolder();
            convertView.setTag(deviceItem);
        } else {
            deviceItem = (ViewHolder) convertView.getTag();
        }

        // The position indexes the same list that getCount measures.
        Device device = (Device) mScanDeviceManager.getDeviceList().get(position);
        deviceItem.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
        deviceItem.deviceName = (TextView) convertView.findViewById(R.id.device_name);
        deviceItem.deviceInfo = (TextView) convertView.findViewById(R.id.device_info);
        Drawable deviceIconDrawable = getDeviceIcon(device);
        // The model-based lookup returned nothing, so the device's own icon is used; if that is
        // also null, the image is cleared.
        if (deviceIconDrawable == null) {
            deviceIconDrawable = device.getIcon();
            if (deviceIconDrawable != null) {
                PhilipsIconProvider.getInstance().putIconToMap(device, deviceIconDrawable);
            }
        }
        deviceItem.deviceIcon.setImageDrawable(deviceIconDrawable);
        deviceItem.deviceName.setText(device.getFriendlyName());
        deviceItem.deviceInfo.setText(device.getModelDescription());

        return convertView;
    }

    private Drawable getDeviceIcon(Device device) {
        Drawable deviceIcon = null;
        // Both model name and model number must be non-null for a lookup; otherwise the result is
        // null and getView falls back.
        if (device != null && device.getModelName() != null && device.getModelNumber() != null) {
            Log.e("myDebug", "modelName: " + device.getModelName() + " , modelNumber: " + device.getModelNumber());
            deviceIcon = PhilipsIconProvider.getInstance().getDeviceIconForMyRemote(device.getModelName(), device.getModelNumber());
        }
        return deviceIcon;
    }

    private static class ViewHolder {
        public ImageView deviceIcon;
        public TextView deviceName;
        public TextView deviceInfo;
    }

}
