/*
 * Drives a native media server control point: it creates a context, routes its status events to
 * the notifiers, and browses the server's tree through native calls keyed by getHandle(). Every
 * navigation method moves natively first and then stores the new bookmark and level via
 * setPosition. Property and metadata lookups read from the current native position. The last sort
 * comparator is kept in sortComparator so it can be sent again after the base class reapplies its
 * own sort handling. Each native call is timed with an Instrumentation stopwatch, and a nonzero
 * status throws NMCException.
 */
package pelmelix.upnp;

import com.pv.metadata.cache.MetadataSortComparator;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_dms_cp_statusListenerInterface;
import com.pv.nmc.tm_nmc_ioctl;
import com.pv.nmcwrapper.NMCException;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;
import pelmelix.bitmapcache.ImageCache2;

/**
 * Server context class. The main purpose of this class is to manage NMC server
 * contexts, although some other minor utility functions are embedded in it as
 * well.
 */
public class ServerContext extends DescriptorEvent {

	/**
	 * Last comparator passed to setSortOption, possibly null; reapplySortOption sends it again.
	 */
	private MetadataSortComparator sortComparator;

	/**
	 * Used by server listeners on context events. Servers report updates via
	 * this callback.
	 */
	public interface ServerUpdateListener extends DescriptorEvent.StateListener {
		/**
		 * Called when the server has reported an update.
		 * 
		 * @param context
		 *            Context object for the server running this callback.
		 * @param bookmark
		 *            Bookmark for the server that has been updated.
		 */
		public void onUpdated(ServerContext context, String bookmark);
	}

	/**
	 * Default constructor. Creates a context for this object.
	 * 
	 * @throws NMCException
	 */
	public ServerContext() throws NMCException {
		super();
	}

	/**
	 * Creates the native context and then registers the status listener, each step timed
	 * separately. A nonzero status from either step throws, so the handle value is returned only
	 * when both succeeded.
	 */
	@Override
	protected final int createContext() throws NMCException {
		int status;
		tm_int32_class_j context = new tm_int32_class_j(0);

		// Create a server context.
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_create_context_jni").start();
		status = tm_dms_cp_j.tm_dmscp_create_context_jni(context);
		if (status != 0) {
			throw new NMCException("Error creating new context.", status);
		}

		stopwatch.stop();
		stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_register_callback_j").start();
		// Register for callbacks.
		status = tm_dms_cp_j.tm_dmscp_register_callback_j(context.Value, new tm_dms_cp_statusListenerInterface() {

			// Events for other contexts are ignored. Codes logged as DETECTED, CONTACT_LOST and
			// UPDATED go to their notifiers, and with no default branch any other code is dropped
			// without logging.
			@Override
			public final void statusCallback(int context, int event, String bookmark) {
				if (context == getHandle()) {
					switch (event) {
					case 4:
						Log.v("NMCServerContext", "NMC statusCallback DETECTED. Context=" + context + " Bookmark=" + bookmark);
						notifyItemDetected(bookmark);
						break;
					case 2:
						Log.d("NMCServerContext", "NMC statusCallback CONTACT_LOST. Context=" + context + " Bookmark=" + bookmark);
						notifyContactLost(bookmark);
						break;
					case 1:
						Log.v("NMCServerContext", "NMC statusCallback UPDATED. Context=" + context + " Bookmark=" + bookmark);
						notifyUpdated(bookmark);
						break;
					}
				}
			}

		});
		if (status != 0) {
			throw new NMCException("Error registering callback.", status);
		}
		stopwatch.stop();
		return context.Value;
	}

	/**
	 * Detaches the callback by registering null before the context is deleted. In both steps, a
	 * status equal to ignoredErrorCode is tolerated like 0.
	 */
	@Override
	protected final void destroyContext() throws NMCException {
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_register_callback_j (unregister)").start();
		// Unregister callbacks.
		int status = tm_dms_cp_j.tm_dmscp_register_callback_j(getHandle(), null);
		if (status != 0 && ignoredErrorCode != status) {
			throw new NMCException("Error unregistering callback.", status);
		}
		stopwatch.stop();
		Log.i("NMCServerContext", "delete Context");
		stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_delete_context_jni").start();
		// Delete context.
		status = tm_dms_cp_j.tm_dmscp_delete_context_jni(getHandle());
		if (status != 0 && ignoredErrorCode != status) {
			throw new NMCException("Error deleting context.", status);
		}
		stopwatch.stop();
	}

	/**
	 * Reapplies the last sort option after the base class handling.
	 */
	@Override
	public final void reapplySortOption() throws NMCException {
		super.reapplySortOption();
		// Runs after super, so the stored comparator is the last sort setting sent; a null
		// comparator resends an empty option string.
		setSortOption(sortComparator);
	}

	/**
	 * A failed move throws before setPosition, so the recorded position stays as it was.
	 */
	@Override
	public void goToIndex(int index) throws NMCException {
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_go_index_jni").start();
		int status = tm_dms_cp_j.tm_dmscp_go_index_jni(getHandle(), index);
		if (status != 0) {
			throw new NMCException("Go to index " + index + " failed.", status);
		}
		stopwatch.stop();
		setPosition(getBookmark(), getLevel());
	}

	@Override
	public void goToBookmark(String bookmark, boolean directory) throws NMCException {
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_go_bookmark_jni").start();
		int status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(getHandle(), bookmark);
		if (status != 0) {
			throw new NMCException("Go to bookmark failed. Bookmark=\"" + bookmark + "\"", status);
		}
		stopwatch.stop();

		// Automatically go to directory below a component.
		if (directory) {
			goToDirectory();
		}

		// Not reached when goToDirectory throws; in its empty-directory case, goToDirectory has
		// already recorded a null bookmark.
		setPosition(getBookmark(), getLevel());
	}

	/**
	 * Navigates to topLevel first and then to bookmark, so bookmark is resolved from the top-level
	 * position. If the second step fails, the native context is left at topLevel and setPosition
	 * is not called.
	 */
	public void goToWellKnownBookmark(String topLevel, String bookmark) throws NMCException {
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_go_bookmark_jni for well-known bookmark").start();
		int status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(getHandle(), topLevel);
		if (status != 0) {
			throw new NMCException("Go to bookmark failed. Bookmark=\"" + topLevel + "\"", status);
		}
		status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(getHandle(), bookmark);
		if (status != 0) {
			throw new NMCException("Go to well-known bookmark failed. Bookmark=\"" + bookmark + "\"", status);
		}
		stopwatch.stop();
		setPosition(getBookmark(), getLevel());
	}

	/** Starts the NMC; NMCSingleton calls it once the mode is set. */
	public final void start() throws NMCException {
		ioctl(tm_nmc_ioctl.START);
	}

	/**
	 * A nonzero native status throws before the count check, leaving the recorded position
	 * unchanged.
	 */
	public void goToDirectory() throws NMCException {
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_go_directory_jni").start();
		int status = tm_dms_cp_j.tm_dmscp_go_directory_jni(getHandle());
		if (status != 0) {
			throw new NMCException("Go to directory failed.", status);
		}
		stopwatch.stop();

		// After entering a directory, a count of zero or less is recorded as a null bookmark
		// before the method throws code 701.
		if (getCount() <= 0) {
			setPosition(null, getLevel());
			throw new NMCException("Empty directory", 701);
		} else {
			setPosition(getBookmark(), getLevel());
		}
	}

	/**
	 * Moves the native context to its parent, then records the new bookmark and level; a failure
	 * throws without touching the position.
	 */
	public void goToParent() throws NMCException {
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_go_parent_jni").start();
		int status = tm_dms_cp_j.tm_dmscp_go_parent_jni(getHandle());
		if (status != 0) {
			throw new NMCException("Go to parent failed.", status);
		}
		stopwatch.stop();
		setPosition(getBookmark(), getLevel());
	}

	/**
	 * Reads the item count at the current native position; goToDirectory treats a count of zero or
	 * less as an empty directory.
	 */
	@Override
	public final int getCount() throws NMCException {
		int status;
		tm_int32_class_j count = new tm_int32_class_j(0);

		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_get_count_jni").start();

		// Get count.
		status = tm_dms_cp_j.tm_dmscp_get_count_jni(getHandle(), count);
		if (status != 0) {
			throw new NMCException("Get count failed.", status);
		}

		stopwatch.stop();

		return count.Value;
	}

	@Override
	public final String getLevelName() throws NMCException {
		int status;
		tm_string_class_j levelName = new tm_string_class_j(new String());

		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_get_levelname_jni").start();

		// Get level name.
		status = tm_dms_cp_j.tm_dmscp_get_levelname_jni(getHandle(), 0, levelName);
		if (status != 0) {
			throw new NMCException("Get level name failed.", status);
		}

		stopwatch.stop();

		return levelName.Value;
	}

	@Override
	public final String getBookmark() throws NMCException {
		int status;
		tm_string_class_j bookmark = new tm_string_class_j(new String());

		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_get_bookmark_jni").start();

		// Get bookmark.
		status = tm_dms_cp_j.tm_dmscp_get_bookmark_jni(getHandle(), 0, bookmark);
		if (status != 0) {
			throw new NMCException("Bookmark retrieval failed.", status);
		}

		stopwatch.stop();

		return bookmark.Value;
	}

	/**
	 * For resource 0, the nmc: names, SearchCapabilities, SortCapabilities and XML get dedicated
	 * queries, and nmc:isDirectory becomes the string "true" or "false". Other names, and all
	 * names for other resources, go through native extraction.
	 */
	@Override
	public final String getProperty(String name, int resource) {
		String property = null;

		try {
			if (resource == 0) {
				if (name.equals("nmc:bookmark")) {
					return getBookmark();
				} else if (name.equals("nmc:isDirectory")) {
					return isDirectory() ? "true" : "false";
				} else if (name.equals("nmc:icon")) {
					return getThumbnailPath();
				} else if (name.equals("nmc:hashCode")) {
					return getSummary();
				} else if (name.equals("SearchCapabilities")) {
					return getSearchCapabilities();
				} else if (name.equals("SortCapabilities")) {
					return getSortCapabilities();
				} else if (name.equals("nmc:parentDevice")) {
					// Bookmark "a,b" gives "a,0": the part before the first comma plus ",0". A
					// null bookmark falls through to extraction.
					String bookmark = getBookmark();
					if (bookmark != null) {
						String[] index = bookmark.split(",");
						if (index.length > 0) {
							return index[0] + ",0";
						}
					}
				} else if (name.equals("XML")) {
					int status;
					tm_string_class_j metadata = new tm_string_class_j(new String());

					status = tm_dms_cp_j.tm_dmscp_get_metadata_jni(getHandle(), 0, metadata);
					if (status != 0) {
						throw new NMCException("Get metadata failed.", status);
					}

					return metadata.Value;
				}
			}

			tm_string_class_j value = new tm_string_class_j(new String());
			Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_extract_metadata_jni").start();
			int status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(getHandle(), name, resource, 0, value);
			// A nonzero extraction status leaves property null.
			if (status == 0) {
				stopwatch.stop();
				property = value.Value;
			}
		} catch (NMCException exception) {
			// An NMCException from any query above is swallowed, so callers get null rather than
			// an exception.
			;
		}

		return property;
	}

	/**
	 * Requests load type 1 when getLevel is above 0 and type 2 at level 0, then waits on the
	 * future's monitor until isDone. If getLevel throws or the wait is interrupted, the error is
	 * logged and the future's current content is returned.
	 */
	@Override
	protected final ImageCache2 loadMetadata() {
		MetadataFuture metadata = new MetadataFuture();

		try {
			int type = (getLevel() > 0) ? 1 : 2;
			int status = tm_dms_cp_j.tm_dmscp_load_metadata_jni(getHandle(), metadata, type);
			if (status == 0) {
				synchronized (metadata) {
					while (!metadata.isDone()) {
						metadata.wait();
					}
				}
			}
		} catch (Exception exception) {
			Log.e("NMCServerContext", "Exception retrieving metadata: " + exception);
		}

		return metadata.getMetadata();
	}

	/**
	 * Asks the native context whether the current entry is a directory; getProperty turns the
	 * result into text for nmc:isDirectory.
	 */
	public final boolean isDirectory() throws NMCException {
		int status;
		tm_boolean_class_j isDir = new tm_boolean_class_j(false);

		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_is_directory_jni").start();

		// Get is directory.
		status = tm_dms_cp_j.tm_dmscp_is_directory_jni(getHandle(), isDir);
		if (status != 0) {
			throw new NMCException("Is directory query failed.", status);
		}

		stopwatch.stop();

		return (isDir.Value);
	}

	/**
	 * The value read here feeds setPosition after each navigation and picks the load type in
	 * loadMetadata. Failure throws an NMCException with no status code.
	 */
	@Override
	public final int getLevel() throws NMCException {
		int level;
		tm_int32_class_j value = new tm_int32_class_j(0);

		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_get_level_jni").start();

		// Get level.
		if (0 == tm_dms_cp_j.tm_dmscp_get_level_jni(getHandle(), value)) {
			level = value.Value;
			stopwatch.stop();
		} else {
			throw new NMCException("Get level failed.");
		}

		return level;
	}

	/**
	 * Returns the server's search capability string as given; failure throws without a status
	 * code.
	 */
	public final String getSearchCapabilities() throws NMCException {
		String capabilities;
		tm_string_class_j value = new tm_string_class_j(new String());

		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_get_search_capabilities_jni").start();

		// Get search capabilities.
		if (0 == tm_dms_cp_j.tm_dmscp_get_search_capabilities_jni(getHandle(), 0, value)) {
			capabilities = value.Value;
			stopwatch.stop();
		} else {
			throw new NMCException("Search capability query failed.");
		}

		return capabilities;
	}

	/**
	 * Returns the server's sort capability string as given; failure throws without a status code.
	 */
	public final String getSortCapabilities() throws NMCException {
		String capabilities;
		tm_string_class_j value = new tm_string_class_j(new String());

		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_get_sort_capabilities_jni").start();

		// Get sort capabilities.
		if (0 == tm_dms_cp_j.tm_dmscp_get_sort_capabilities_jni(getHandle(), 0, value)) {
			capabilities = value.Value;
			stopwatch.stop();
		} else {
			throw new NMCException("Sort capability query failed.");
		}

		return capabilities;
	}

	/**
	 * The comparator is stored before the native call, so reapplySortOption resends it even when
	 * this call failed. A null comparator is sent as an empty string, otherwise its toString form
	 * is sent.
	 */
	public final void setSortOption(MetadataSortComparator comparator) throws NMCException {
		sortComparator = comparator;

		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_set_sort_option_jni").start();

		// Set sort option.
		int status = tm_dms_cp_j.tm_dmscp_set_sort_option_jni(getHandle(), (sortComparator != null) ? sortComparator.toString() : "");
		if (status != 0) {
			throw new NMCException("Set sort option failed.", status);
		}

		stopwatch.stop();
	}

	/**
	 * Sets the size of the item cache, in items.
	 * 
	 * @param sizeinItems
	 *            Size of the item cache in items
	 * @throws NMCException
	 */
	public final void setItemCache(int sizeinItems) throws NMCException {
		// Builds the command text from the size, so 50 gives "SetDMSItemCache 50".
		ioctl("SetDMSItemCache " + sizeinItems);
	}

	/**
	 * Performs an I/O control of the UPnP device.
	 * 
	 * @param argument
	 *            Command and argument to execute
	 * @return Return value from the operation
	 * @throws NMCException
	 */
	public final String ioctl(String argument) throws NMCException {
		// Returns the text written by the native call; a nonzero status throws an NMCException
		// with no status code.
		int status;
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_ioctl_jni").start();
		tm_string_class_j result = new tm_string_class_j("");
		status = tm_dms_cp_j.tm_dmscp_ioctl_jni(getHandle(), argument, 0, result);
		if (status != 0) {
			throw new NMCException("I/O control failed.");
		}
		stopwatch.stop();
		return result.Value;
	}

	/**
	 * Notifies all registered update listeners of an update that has occurred
	 * to the underlying UPnP server on the network, using the
	 * ServerUpdateListener interface above.
	 * 
	 * @param bookmark
	 *            Bookmark for the server that has been updated
	 */
	protected synchronized final void notifyUpdated(String bookmark) {
		// Only non-null listeners that implement ServerUpdateListener receive onUpdated; plain
		// StateListener entries are skipped. The method holds this context's monitor while it
		// walks the list.
		Log.v("NMCServerContext", "Notifying updated. Bookmark = " + bookmark);
		for (int i = 0; i < listeners.size(); i++) {
			StateListener listener = listeners.get(i).get();
			if (listener != null && listener instanceof ServerUpdateListener) {
				((ServerUpdateListener) listener).onUpdated(this, bookmark);
			}
		}
	}

}
