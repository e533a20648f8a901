package pelmelix.devices;

import android.database.DataSetObserver;

/**
 * Observer to automatically transition the list to the READY state when the list has items, and
 * disconnect itself.
 */
final class AdapterObserver extends DataSetObserver {

	final ManagedDeviceList list;

	AdapterObserver(ManagedDeviceList list) {
		super();
		this.list = list;
	}


	@Override
	public final void onChanged() {
		// Empty changes keep the observer registered so it fires again when items do arrive.
		if(list.getCount() > 0) {
			// Unregistered before showing the ready state so this observer is removed even if the
			// state change throws.
			list.getBrowseCursor().unregisterDataSetObserver(this);
			list.showReadyState();
		}
	}
}
