/*
 * Connects to a native media renderer control point, answering the shared context queries and
 * navigation calls through native functions keyed by getHandle(). createContext builds the native
 * context and registers a status listener; its callback sends detection, contact-loss and
 * playback-state events to the notifier methods. Any native call returning a nonzero status
 * becomes an NMCException, except in getProperty and loadMetadata, which fall back to null or
 * partial results. After a successful move, each navigation method records the position with
 * setPosition, using the fresh native bookmark and level.
 */
package pelmelix.upnp;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmcwrapper.NMCException;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;
import pelmelix.bitmapcache.ImageCache2;

/**
 * Renderer context class. The main purpose of this class is to manage NMC
 * renderer contexts, although some other minor utility functions are embedded
 * in it.
 */
public final class RendererContext extends DescriptorEvent {

	/**
	 * Default constructor. Creates a context for this object.
	 * 
	 * @throws NMCException
	 */
	public RendererContext() throws NMCException {
		super();
	}

	/**
	 * Creates the native context into a holder and then registers the status listener on it. A
	 * nonzero status from either step throws NMCException, so the context value is returned only
	 * when both steps succeeded.
	 */
	@Override
	protected final int createContext() throws NMCException {
		int status;
		tm_int32_class_j context = new tm_int32_class_j(0);

		// Create a renderer context.
		status = tm_dmr_cp_j.tm_dmrcp_create_context_jni(context);
		if (status != 0) {
			throw new NMCException("Error creating new context.", status);
		}

		// Register for callbacks.
		status = tm_dmr_cp_j.tm_dmrcp_register_callback_j(context.Value, new tm_dmr_cp_statusListenerInterface() {

			// Events for any other context are ignored by comparing against getHandle(). Codes
			// logged as DETECTED and CONTACT_LOST go to their own notifiers. The seven playback
			// codes 0 through 6 all reach notifyStateChanged with the raw code, and any other code
			// is only logged as a warning.
			@Override
			public final void statusCallback(int context, int event, String bookmark) {
				if (context == getHandle()) {
					switch (event) {
					case 16386:
						Log.i("NMCRendererContext", "NMC renderer status callback DETECTED. Context=" + context + " Metadata=" + bookmark);
						notifyItemDetected(bookmark);
						break;
					case 16385:
						Log.i("NMCRendererContext", "NMC renderer status callback CONTACT_LOST. Context=" + context + " Metadata=" + bookmark);
						notifyContactLost(bookmark);
						break;
					case 0:
						Log.i("NMCRendererContext", "NMC renderer status callback STOPPED. Context=" + context + " Metadata=" + bookmark);
						notifyStateChanged(event, bookmark);
						break;

					case 1:
						Log.i("NMCRendererContext", "NMC renderer status callback PLAYING. Context=" + context + " Metadata=" + bookmark);
						notifyStateChanged(event, bookmark);
						break;

					case 2:
						Log.i("NMCRendererContext", "NMC renderer status callback TRANSITIONING. Context=" + context + " Metadata=" + bookmark);
						notifyStateChanged(event, bookmark);
						break;

					case 3:
						Log.i("NMCRendererContext", "NMC renderer status callback PAUSED_PLAYBACK. Context=" + context + " Metadata=" + bookmark);
						notifyStateChanged(event, bookmark);
						break;

					case 4:
						Log.i("NMCRendererContext", "NMC renderer status callback PAUSED_RECORDING. Context=" + context + " Metadata=" + bookmark);
						notifyStateChanged(event, bookmark);
						break;

					case 5:
						Log.i("NMCRendererContext", "NMC renderer status callback RECORDING. Context=" + context + " Metadata=" + bookmark);
						notifyStateChanged(event, bookmark);
						break;

					case 6:
						Log.i("NMCRendererContext", "NMC statusCallback NO_MEDIA_PRESENT. Context=" + context + " Metadata=" + bookmark);
						notifyStateChanged(event, bookmark);
						break;

					default:
						Log.w("NMCRendererContext", "Unknown NMC renderer status callback. Context=" + context + ", Event=" + event + ", Metadata=" + bookmark);
						break;
					}
				}
			}

		});
		if (status != 0) {
			throw new NMCException("Error registering callback.", status);
		}

		return context.Value;
	}

	/**
	 * A delete status of 0, or one equal to ignoredErrorCode, counts as success; any other status
	 * throws NMCException.
	 */
	@Override
	protected final void destroyContext() throws NMCException {
		Log.i("NMCRendererContext", "delete Context");
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmscp_delete_context_jni").start();
		int status = tm_dmr_cp_j.tm_dmrcp_delete_context_jni(getHandle());
		if (status != 0 && ignoredErrorCode != status) {
			throw new NMCException("Error deleting context.", status);
		}
		stopwatch.stop();
	}

	@Override
	public final int getCount() throws NMCException {
		int status;
		tm_int32_class_j count = new tm_int32_class_j(0);

		// Get count.
		status = tm_dmr_cp_j.tm_dmrcp_get_count_jni(getHandle(), count);
		if (status != 0) {
			throw new NMCException("Get count failed.", status);
		}

		return count.Value;
	}

	@Override
	public final String getLevelName() throws NMCException {
		return "Digital Media Players";
	}

	/**
	 * The level is always 0 for this context, so navigation here always records level 0.
	 */
	@Override
	public final int getLevel() {
		return 0;
	}

	@Override
	public final String getBookmark() throws NMCException {
		int status;
		tm_string_class_j bookmark = new tm_string_class_j(new String());

		// Get bookmark.
		status = tm_dmr_cp_j.tm_dmrcp_get_bookmark_jni(getHandle(), bookmark);
		if (status != 0) {
			throw new NMCException("Bookmark retrieval failed.", status);
		}

		return bookmark.Value;
	}

	/**
	 * For resource 0, a fixed set of nmc: names and XML get dedicated answers. Any other name, and
	 * every name for other resources, falls through to native extraction below.
	 */
	@Override
	public final String getProperty(String name, int resource) {
		String property = null;

		try {
			if (resource == 0) {
				if (name.equals("nmc:bookmark")) {
					return getBookmark();
				} else if (name.equals("nmc:icon")) {
					return getThumbnailPath();
				} else if (name.equals("nmc:hashCode")) {
					return getSummary();
				} else if (name.equals("nmc:parentDevice")) {
					// Keeps the text before the first comma and appends ",0", so bookmark "a,b,c"
					// gives "a,0". A null bookmark falls through to native extraction instead.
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

					status = tm_dmr_cp_j.tm_dmrcp_get_metadata_jni(getHandle(), 0, metadata);
					if (status != 0) {
						throw new NMCException("Get metadata failed.", status);
					}

					return metadata.Value;
				}
			}

			// A nonzero extraction status leaves property null rather than throwing.
			tm_string_class_j value = new tm_string_class_j(new String());
			int status = tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(getHandle(), name, resource, 0, value);
			if (status == 0) {
				property = value.Value;
			}
		} catch (NMCException exception) {
			// Any NMCException from the branches above, including a failed XML fetch, is dropped,
			// so the method returns null instead of throwing.
			;
		}

		return property;
	}

	/**
	 * Passes a MetadataFuture to the native loader and, only if the request was accepted, blocks
	 * on the future's monitor until isDone. The loop re-checks after each wakeup. On a nonzero
	 * status or an exception such as interruption, the future's current content is returned
	 * without waiting.
	 */
	@Override
	protected final ImageCache2 loadMetadata() {
		MetadataFuture metadata = new MetadataFuture();

		try {
			int status = tm_dmr_cp_j.tm_dmrcp_load_metadata_jni(getHandle(), metadata, 2);
			if (status == 0) {
				synchronized (metadata) {
					while (!metadata.isDone()) {
						metadata.wait();
					}
				}
			}
		} catch (Exception exception) {
			Log.e("NMCRendererContext", "Exception retrieving metadata: " + exception);
		}

		return metadata.getMetadata();
	}

	@Override
	public final void goToIndex(int index) throws NMCException {
		int status = tm_dmr_cp_j.tm_dmrcp_go_index_jni(getHandle(), index);
		if (status != 0) {
			throw new NMCException("Go to index " + index + " failed.", status);
		}
		// The new position is recorded only after the native move succeeds.
		setPosition(getBookmark(), getLevel());
	}

	/**
	 * On success the position is refreshed from the native bookmark; the directory flag is not
	 * used here.
	 */
	@Override
	public final void goToBookmark(String bookmark, boolean directory) throws NMCException {
		int status = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(getHandle(), bookmark);
		if (status != 0) {
			throw new NMCException("Go to bookmark failed. Bookmark=\"" + bookmark + "\"", status);
		} else {
			setPosition(getBookmark(), getLevel());
		}
	}

	/**
	 * Perform I/O control.
	 * 
	 * @param argument
	 *            Command and argument to execute
	 * @return Return value from the operation
	 * @throws NMCException
	 */
	public final String ioctl(String argument) throws NMCException {
		// Sends the command string to the native context and returns the text written into result.
		// A nonzero status throws NMCException carrying that status.
		Instrumentation.Stopwatch stopwatch = Instrumentation.getInstance().createStopwatch("tm_dmrcp_ioctl_jni").start();
		int status;
		tm_string_class_j result = new tm_string_class_j("");

		status = tm_dmr_cp_j.tm_dmrcp_ioctl_jni(getHandle(), argument, 0, result);
		if (status != 0) {
			throw new NMCException("I/O control failed.", status);
		}
		stopwatch.stop();
		return result.Value;
	}

	/**
	 * Called on a state change that has occurred to the underlying UPnP
	 * renderer on the network. Logs the event and visits each registered
	 * listener.
	 * 
	 * @param event
	 *            Event that has occurred
	 * @param bookmark
	 *            Metadata reported with the event
	 */
	protected synchronized final void notifyStateChanged(int event, String bookmark) {
		// Synchronized on this context, so it does not interleave with other synchronized methods
		// of the same object.
		Log.i("NMCRendererContext", "Notifying state change. Event = " + event + ", Metadata = " + bookmark + ".");
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).get();
		}
	}

}
