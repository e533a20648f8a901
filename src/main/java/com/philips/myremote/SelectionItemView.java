/*
 * A list row whose checkbox mirrors and edits the device blacklists: ticked means not blacklisted.
 * setTicked stores the state and checks the box once inflation has found it. The box's listener
 * then adds the row's item to, or removes it from, the server or renderer blacklist, chosen by the
 * item's object type. isTicked reads the live box when there is one, and otherwise falls back to
 * the stored flag. setData must come before any tick change that should update a blacklist.
 */
package com.philips.myremote;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.philips.airstudio.R;
import com.philips.simplyshare.util.DeviceBlacklist;
import com.philips.simplyshare.view.IData;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;

public class SelectionItemView extends RelativeLayout implements IData, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "SelectionItemView";
    private DataListItem mData;

    /**
     * Used only while there is no checkbox, for example before inflation finishes or when the
     * layout lacks it.
     */
    private boolean isTicked = true;

    private CheckBox mCheckBox;

    public SelectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so the lookup cannot happen in the constructor.
        mCheckBox = (CheckBox) findViewById(R.id.device_selection_flag);
        if (mCheckBox != null) {
            mCheckBox.setOnCheckedChangeListener(this);
        }
    }

    public void setData(DataListItem data) {
        mData = data;
    }

    public DataListItem getData() {
        return mData;
    }

    public void setTicked(boolean isTicked) {
        this.isTicked = isTicked;
        // CompoundButton calls the listener only when the checked state actually changes, so
        // ticking to the current state leaves the blacklists untouched.
        setChecked(isTicked);
    }

    public boolean isTicked() {
        return mCheckBox != null ? mCheckBox.isChecked() : isTicked;
    }

    private void setChecked(boolean isChecked) {
        if (mCheckBox != null) {
            mCheckBox.setChecked(isChecked);
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without data or a list item there is nothing to add or remove, so the change is only
        // logged.
        if (mData != null && mData.getListItem() != null) {
            String objType = mData.getListItem().getProperty(Enums.Metadata.OBJECTTYPE);
            if (objType == null) {
                objType = "";
            }
            // A null object type is treated as empty. A type other than server or renderer changes
            // nothing.
            if (Enums.ObjectType.SERVER.toString().equals(objType.trim())) {
                if (isChecked) {
                    DeviceBlacklist.getInstance().removeDeviceFromServerBlackList(mData.getListItem());
                } else {
                    DeviceBlacklist.getInstance().addDeviceToServerBlackList(mData.getListItem());
                }
            } else if (Enums.ObjectType.RENDERER.toString().equals(objType.trim())) {
                if (isChecked) {
                    DeviceBlacklist.getInstance().removeDeviceFromRendererBlackList(mData.getListItem());
                } else {
                    DeviceBlacklist.getInstance().addDeviceToRendererBlackList(mData.getListItem());
                }
            } else {
                Log.e(TAG, "do nothing ~~~~~~~~~~~~~~~~~~");
            }
        } else {
            Log.e(TAG, "mData is null or mData.getListItem is null !!");
        }
    }
}
