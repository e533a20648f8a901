/*
 * Keeps a renderer in a list only when DeviceBlacklist does not report it as blacklisted;
 * canAddItem returns true to keep the item.
 */
package com.philips.simplyshare.filter;

import com.philips.simplyshare.util.DeviceBlacklist;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;

public class PlayerListFilter implements ListFilter.UserFilter {

	@Override
	public boolean canAddItem(ListItem item) {
		boolean inBlacklist = DeviceBlacklist.getInstance().isRendererInBlackList(item);
		return !inBlacklist;
	}

}
