/*
 * Binds each row of a server picker list. A view that implements IData gets the item wrapped in a
 * DataListItem. A SelectionItemView row is then ticked exactly when the server is not in the
 * server blacklist.
 */
package com.philips.myremote;

import android.content.Context;
import android.view.View;

import com.philips.simplyshare.util.DeviceBlacklist;
import com.philips.simplyshare.util.OurLog;
import com.philips.simplyshare.view.IData;
import com.philips.twonky.pick.device.PickServerHandler;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.list.ListItem;

public class ChooseServerHandler extends PickServerHandler {
    private static final String TAG = "ChooseServerHandler";

    public ChooseServerHandler(Context context) {
        super(context);
    }

    @Override
    public boolean onManageView(ListItem item, View v) {
        // Runs before setTicked, because the checkbox listener reads this data to decide which
        // blacklist to update.
        if (v instanceof IData) {
            ((IData) v).setData(new DataListItem(item));
        }

        if (v instanceof SelectionItemView) {
            SelectionItemView siv = (SelectionItemView) v;
            boolean isInBlacklist = DeviceBlacklist.getInstance().isServerInBlackList(item);
            OurLog.e(TAG, "setTicked(" + isInBlacklist + ")");
            // isInBlacklist means it isn't setted, or unchecked. so I should do reverse
            siv.setTicked(!isInBlacklist);
        }

        // Returns true for every item, whatever the view type.
        return true;
    }
}
