/*
 * Keeps a server in a list only when DeviceBlacklist does not report it as blacklisted, mirroring
 * the renderer check in PlayerListFilter.
 */
package com.philips.simplyshare.filter;

import com.philips.simplyshare.util.DeviceBlacklist;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;

public class SourceListFilter implements ListFilter.UserFilter {

	@Override
	public boolean canAddItem(ListItem item) {
		boolean inBlacklist = DeviceBlacklist.getInstance().isServerInBlackList(item);
		return !inBlacklist;
	}

}
