package pelmelix.devices;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.metadata.cache.MetadataCache;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.impl.ListFilterImpl;
import com.pv.twonkysdk.list.impl.ManagedListImpl;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.cache2.ListCacheTask;
import pelmelix.cursor.CacheCursor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class for device lists. Moves from the LOADING state to the EMPTY state once an optional
 * timeout has expired, and to the READY state as soon as the list has items.
 */
public abstract class ManagedDeviceList extends ManagedListImpl {

	/**
	 * Items loaded from a previous cursor. Used to populate a new cursor.
	 */
	private Collection<ImageCache2> loadedItems;

	/**
	 * One observer per list; it unregisters itself from the browse cursor on the first change that
	 * finds items, so later changes do not re-trigger the ready state.
	 */
	private DataSetObserver adapterObserver = new AdapterObserver(this);

	/**
	 * Non-null exactly while the empty-state timeout is posted and has not run or been cancelled;
	 * showEmptyState relies on this.
	 */
	Runnable timeoutTask = null;
	private long timeoutMillis = 0;
	/**
	 * Bound to the main looper, so the timeout callback runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ManagedDeviceList(AdapterView<? extends Adapter> listView, long emptyTimeoutMillis,
			CellInfo device, ListStateInfo loadingState, ListStateInfo errorState,
			ListStateInfo emptyState)
			throws Exception {
		super(listView, device, loadingState, errorState, emptyState);
		timeoutMillis = emptyTimeoutMillis;
	}

	@Override
	public void init() throws Throwable {
		super.init();
		//Wait for the adapter to be filled with items then set the ready state
		getBrowseCursor().registerDataSetObserver(adapterObserver);
		// The timeout is only armed when the list starts empty; a list that already has items
		// needs no empty-state fallback.
		if(getCount() == 0) {
			// Cancel first so calling init again never leaves two timeout tasks posted.
			if(isTimerPending()) {
				cancelTimeout();
			}
			// A timeout of zero or less disables the timer, so the list stays in LOADING until
			// items arrive.
			if(timeoutMillis > 0) {
				timeoutTask = new Runnable() {
					@Override
					public void run() {
						// Cleared before calling showEmptyState, which refuses to act while a
						// timer is pending.
						timeoutTask = null;
						// If items arrived or an error was shown meanwhile, the list is no longer
						// loading and is left alone.
						if(isLoading()) {
							showEmptyState();
						}
					}
				};
				handler.postDelayed(timeoutTask, timeoutMillis);
			}
		}
	}


	/**
	 * Cancel the empty state timeout and show the ready state once the list has items.
	 */
	@Override
	protected final void showReadyState() {
		// Ignored while the list is empty, so an observer change with no rows cannot leave
		// LOADING.
		if(getCount() > 0) {
			cancelTimeout();
			super.showReadyState();
		}
	}

	/**
	 * Don't allow a transition to empty state if the timer is still pending.
	 */
	@Override
	protected final void showEmptyState() {
		// Blocks callers from showing EMPTY before the timeout has had its chance; with no timer
		// this always passes through.
		if(!isTimerPending()) {
			super.showEmptyState();
		}
	}

	@Override
	public boolean reload() {
		return false;
	}

	@Override
	public int getLevel() {
		return 0;
	}

	public final void applyFilter(ListFilter filter) {
		// Filters are only applied when both the filter and the browse cursor are the concrete
		// types; anything else is silently ignored.
		if(filter instanceof ListFilterImpl && getBrowseCursor() instanceof ListCacheTask) {
			ListCacheTask searchable = (ListCacheTask)getBrowseCursor();
			final ListFilterImpl listFilter = (ListFilterImpl)filter;
			// Each filter is added to the cursor; calling this twice adds the same filters again.
			for(MetadataCache.ItemFilter itemFilter : listFilter.getFilters()) {
				searchable.addListener(itemFilter);
			}
		}
	}


	/**
	 * @return true if the timer is pending, false otherwise.
	 */
	private boolean isTimerPending() {
		return timeoutTask != null;
	}

	/**
	 * Cancel the timeout operation.
	 */
	private void cancelTimeout() {
		if(timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
	}

	/**
	 * Collect all the items from a {@link CacheCursor} in a collection.
	 */
	protected final void loadFromCursor(CacheCursor cursor) {
		if(cursor != null) {
			// A non-null cursor with zero items still yields an empty, non-null collection, which
			// later counts as loaded.
			loadedItems = new ArrayList<ImageCache2>();
			final int count = cursor.getCount();
			for(int i=0; i<count; i++) {
				// Positions the cursor so getCurrentItem returns row i; this leaves the source
				// cursor at its last row.
				cursor.moveToPosition(i);
				loadedItems.add(cursor.getCurrentItem());
			}
		}
	}

	/**
	 * @return the collection of loaded items, or null if none had been loaded from a previous
	 * cursor.
	 */
	protected final Collection<ImageCache2> getLoadedItems() {
		return loadedItems;
	}
}
