/*
 * Keeps the list of discovered media servers for this device service and answers questions about
 * them. doStart builds a PlaylistCacheTask from getDeviceNames and sorts it by device name.
 * Listeners on its DeviceCache report added and deleted devices, and when a local device is added
 * they pass its nmc:bookmark to the renderer queue to recover playback. A ServerContext listener
 * maps update bookmarks back to cursor rows so it can report updates. Lookups search the shared
 * cursor, so they depend on doStart having run and doStop not yet having run; capability queries
 * open a fresh ServerContext on each call.
 */
package pelmelix.devices;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.nmcwrapper.NMCException;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataSortComparator;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.Enums.QueueType;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.twonkysdk.rendererqueue.RendererQueueMgr;
import com.pv.utils.Log;
import pelmelix.bitmapcache.ImageCache2;
import pelmelix.browse.DeviceCache;
import pelmelix.cache2.PlaylistCacheTask;
import pelmelix.cursor.CacheCursor;
import pelmelix.renderer.RendererQueueService;
import pelmelix.upnp.DescriptorEvent;
import pelmelix.upnp.ListReader;
import pelmelix.upnp.ServerContext;

import java.util.ArrayList;
import java.util.Collection;

public class ServerManager extends BaseDeviceService implements Servers {

	/**
	 * Shared cursor over device entries, set in doStart and nulled in doStop; getServer and
	 * onNetworkChanged2 tolerate null, while isServerAvailable throws.
	 */
	private PlaylistCacheTask cursor;
	private ServerContext serverDescriptor;

	/**
	 * Injected member; playback recovery and the local-loss log run only when it is a
	 * RendererQueueService.
	 */
	@ServiceMember
	public RendererQueueMgr renderers;    

	public ServerManager(ServiceContext context) throws Throwable {
		super(context);
	}

	@Override
	protected void doStart() {
		// Any Throwable during setup, including from super.doStart, goes to startFailed;
		// startComplete is reached only after every step has succeeded.
		try {
			super.doStart();

			// Cursor over the known devices, sorted by device name.
			cursor = new PlaylistCacheTask(this.getDeviceNames());
			cursor.setFilter(new MetadataSortComparator(Metadata.DEVICENAME.toString(), "+"));
			// This observer only forwards errors through notifyError; device add and delete events
			// come from the cache listener registered below.
			cursor.addObserver(new CacheCursor.Observer2() {

				@Override
				public final void onCursorChanged(CacheCursor cursor) {

				}

				@Override
				public final void onError(Throwable error) {
					notifyError(error);				
				}
			});
			cursor.reload();
			cursor.getCache4().registerObserver(new MetadataCache.CacheListener() {

				@Override
				public final void onReady() {

				}

				@Override
				public final void onItemAdded(MetadataCache source, int beginIndex) {
					for (int i = beginIndex; i < beginIndex + 1; i++) {
						ImageCache2 item = source.getItem(i);
						notifyDeviceFound(item);
						// A device counts as local only when its isLocalDevice value is exactly
						// the string "true"; a null or any other value is treated as remote.
						if (item.getValue("isLocalDevice") != null && item.getValue("isLocalDevice").equals("true")) {
							if (renderers instanceof RendererQueueService) {
								// The local server's nmc:bookmark string is parsed into a Bookmark
								// and handed to recoverPlayback.
								Bookmark bookmark = Enums.createBookmark(item.getValue("nmc:bookmark"));
								Log.i("Servers", "Local server found.");
								((RendererQueueService)renderers).recoverPlayback(bookmark);
							}
						}
					}
				}

				@Override
				public final void onSizeChanged(int newSize) {

				}

				@Override
				public final void onItemDeleted(ImageCache2 item) {
					// Listeners hear about every loss, before the local check; for a local device
					// the only further effect is a warning log.
					notifyDeviceLost(item);
					if (item.getValue("isLocalDevice") != null && item.getValue("isLocalDevice").equals("true")) {
						if (renderers instanceof RendererQueueService) {
							Enums.createBookmark(item.getValue("nmc:bookmark"));
							Log.w("Servers", "Local server lost.");
						}
					}
				}

				@Override
				public final void onItemsUpdated(int beginIndex, int endIndex) {

				}

				@Override
				public final void onError(Throwable e) {

				}

				@Override
				public final void onCleared() {

				}

				@Override
				public final void onBitmapLoaded() {

				}
			});

			// Set up the server descriptor.
			serverDescriptor = new ServerContext();
			serverDescriptor.addListener(new ServerContext.ServerUpdateListener() {

				@Override
				public final void onItemDetected(DescriptorEvent state, String message) {

				}

				@Override
				public final void onContactLost(DescriptorEvent state, String message) {

				}

				@Override
				public final void onUpdated(ServerContext server, String bookmark) {
					// The update names the server by bookmark string, matched against the
					// nmc:bookmark column; a negative row means no cached entry, which is logged
					// rather than thrown. Moving the shared cursor here changes its position for
					// other callers.
					int row = cursor.findRow("nmc:bookmark", bookmark);
					if (row >= 0) {
						cursor.moveToPosition(row);
						ImageCache2 item = cursor.getCurrentItem();
						if (item != null) {
							notifyDeviceUpdated(item);
						}
					}
					else {
						Log.e("Servers", "Server " + bookmark + " could not be found for update notification.");
					}
				}
			});
			
			startComplete();
		}
		catch (Throwable t) {
			startFailed(t);
		}		
	}

	@Override
	protected void doStop() {
		super.doStop();

		// Cache listeners are unregistered before the cursor is closed, so no add or delete
		// callback runs against a closed cursor.
		cursor.getCache4().unregisterAll();
		cursor.close();
		// Closing the descriptor drops its update listener, which reads the cursor.
		try {
			serverDescriptor.close();
		} catch (NMCException e) {
			Log.e("Servers", "Error closing the server descriptor: " + e);
		}
		// From here on, getServer returns null and isServerAvailable throws IllegalStateException
		// until doStart runs again.
		cursor = null;

		stopComplete();
	}

	@Override
	public ManagedList getServerList(AdapterView<? extends Adapter> view, long timeout, CellInfo cellInfo, ListStateInfo loadingStateInfo,
			ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo) throws Exception {
		// Both overloads wrap the same shared cursor; the filtered one passes true as the second
		// argument and calls applyFilter after construction.
		return new ServerList(cursor, false, view, timeout, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo);
	}

	@Override
	public ManagedList getServerList(AdapterView<? extends Adapter> view, long timeout, CellInfo cellInfo, ListStateInfo loadingStateInfo,
			ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo, ListFilter filter)
			throws Throwable {
		ServerList list = new ServerList(cursor, true, view, timeout, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo);
		list.applyFilter(filter);
		return list;
	}

	@Override
	public ListItem getServer(Bookmark serverId) {
		ListItemImpl item = null;

		if (cursor != null) {
			// Matches bookmark.toString() against nmc:bookmark and moves the shared cursor as a
			// side effect; the result is null when the cursor is absent, no row matches or the row
			// has no item.
			int row = cursor.findRow("nmc:bookmark", serverId.toString());
			if (row >= 0) {
				cursor.moveToPosition(row);
				ImageCache2 info = cursor.getCurrentItem();
				if (info != null) {
					item = new ListItemImpl(info);
				}
			}
		}

		return item;
	}

	@Override
	public ListCursor getServerCursor() {
		return new ListCursorWrapper(cursor);
	}

	@Override
	public boolean isServerAvailable(Bookmark bookmark) {
		boolean available = false;
		if (cursor == null) {
			throw new IllegalStateException("Server list has not been initialized.");
		}

		if (bookmark != null) {
			// A null bookmark returns false instead of throwing, but an uninitialised list always
			// throws before this check.
			available = cursor.findRow(Metadata.BOOKMARK.toString(), bookmark.toString()) >= 0;
		}

		return available;
	}

	@Override
	public ListItem getLocalServer() {
		// Walks a new wrapper over the shared cursor from row 0 and returns the first item whose
		// ISLOCAL property equals "true", or null if there is none.
		ListCursor cursor = this.getServerCursor();
		ListItem localServer = null;
		for (int i = 0; i < cursor.getCount() ; i++) {
			cursor.moveToPosition(i);
			ListItem item = cursor.getItemData();
			if (item != null && "true".equals(item.getProperty(Metadata.ISLOCAL))) {
				localServer = item;
				break;
			}
		}

		return localServer;
	}

	@Override
	public boolean supportsWellKnownBookmarks(Bookmark bookmark) {
		boolean supported = false;

		try {
			ListItem server = this.getServer(bookmark);
			if (server != null) {
				// Support depends only on whether the WELL_KNOWN_BOOKMARKS property is present,
				// not on its value; an unknown server or any error gives false.
				if (server.getProperty(Metadata.WELL_KNOWN_BOOKMARKS) != null) {
					supported = true;
					Log.i("Servers", "Server " + bookmark + " supports well known bookmarks.");
				}
				else {
					Log.i("Servers", "Server " + bookmark + " does not support well known bookmarks.");		
				}
			}
		}
		catch (Throwable t) {
			Log.e("Servers", "Server " + bookmark + " does not support well known bookmarks. Error = " + t);
		}

		return supported;
	}

	@Override
	public Collection<Metadata> getSearchKeys(Bookmark bookmark) {
		Collection<Metadata> searchKeys = null;

		try {
			// A new ServerContext navigates to the server's bookmark on each call. The capability
			// string is split on commas, so "a,b" yields two keys, each converted on its own; a
			// key that Metadata.fromString rejects is logged and skipped, so the result can be an
			// empty collection.
			ServerContext context = new ServerContext();
			context.goToBookmark(bookmark.toString(), true);
			// A capability string that is empty after trimming leaves searchKeys null, and so does
			// any error during navigation.
			String result = context.getSearchCapabilities().trim();
			if (result != null && result.length() > 0) {
				String[] keys = result.split(",");
				if (keys.length > 0) {
					searchKeys = new ArrayList<Metadata>();
					for (int i = 0; i < keys.length; i++) {
						try {
							searchKeys.add(Metadata.fromString(keys[i]));
						}
						catch (Throwable t) {
							Log.e("Servers", "Error converting search capability " + keys[i] + " to Metadata.");	
						}
					}

					Log.v("Servers", "Returning search capabilities for " + bookmark + ": " + result + ".");
				}
			}
		}
		catch (Throwable t) {
			Log.e("Servers", "Error getting search capabilities for " + bookmark + ": " + t);
		}

		if (searchKeys == null) {
			Log.w("Servers", "returning null search capabilities for " + bookmark + ".");
		}

		return searchKeys;
	}

	@Override
	public Collection<Metadata> getSortKeys(Bookmark bookmark) {
		Collection<Metadata> sortKeys = null;

		try {
			ServerContext context = new ServerContext();
			context.goToBookmark(bookmark.toString(), true);
			// Unlike the search variant, this result is neither trimmed nor checked for emptiness
			// before splitting; on error the result is null.
			String result = context.getSortCapabilities();
			if (result != null) {
				String[] keys = result.split(",");
				if (keys.length > 0) {
					Log.v("Servers", "Sort capabilities for " + bookmark + ": " + result + ".");

					sortKeys =  new ArrayList<Metadata>();
					for (int i = 0; i < keys.length; i++) {
						try {
							sortKeys.add(Metadata.fromString(keys[i]));
						}
						catch (Throwable t) {
							Log.e("Servers", "Error converting sort capability " + keys[i] + " to Metadata.");	
						}
					}
				}
			}
		}
		catch (Throwable t) {
			Log.e("Servers", "Error getting sort capabilities for " + bookmark + ": " + t);
		}

		return sortKeys;
	}

	@Override
	public Bookmark findMediaFolder(Bookmark bookmark, int stringsResId) {
		Bookmark foundBookmark = null;
		String[] searchStrings = null;

		try {
			// Candidate folder names come from the given string-array resource, and each child's
			// Title is compared case-insensitively by substring.
			searchStrings = this.getContext().getResources().getStringArray(stringsResId);

			// Now, navigate through the server structure and try to find a matching bookmark.
			ListReader reader = new ListReader();
			reader.goToBookmark(bookmark.toString(), true);

			// Go through the list.
			int count = reader.getCount();
			// The first child whose title contains any candidate wins; for example, the candidate
			// "music" matches a title "My Music". The inner break only leaves the candidate loop,
			// so the check after it stops the scan of children.
			for (int i = 0; i < count; i++) {
				reader.goToIndex(i);
				String title = reader.getProperty("Title").toLowerCase();
				for (int j = 0; j < searchStrings.length; j++) {
					if (title.contains(searchStrings[j].toLowerCase())) {
						String newBookmark = reader.getBookmark();
						Log.i("Servers", "Located media folder: " + newBookmark);
						foundBookmark = Enums.createBookmark(newBookmark);
						break;
					}
				}

				if (foundBookmark != null) {
					break;
				}
			}

			if (foundBookmark == null) {
				Log.w("Servers", "Couldn't resolve media folder with keys " + searchStrings +".");
			}
		}
		catch (Throwable t) {
			Log.e("Servers", "Error resolving media folder with keys " + searchStrings + ": " + t + ".");
		}

		return foundBookmark;
	}

	@Override
	public boolean isUploadSupported(Bookmark bookmark, QueueType type) {

		// Every path below overwrites this default, so a missing server or missing capabilities
		// gives false.
		boolean isUploadSupported = true;
		Log.d("Servers","isUploadSupported for QueueType : " + type.toString());
		ListItem server = this.getServer(bookmark);
		if (server != null && server.hasProperty(Metadata.UPLOAD_CAPABILITIES)) {
			String uploadCapabilities = server.getProperty(Metadata.UPLOAD_CAPABILITIES);

			if (uploadCapabilities != null) {
				Log.d("Servers", "Server Upload capabilities : " + uploadCapabilities);

				// Matching is by substring: MUSIC accepts av-upload or audio-upload, PHOTOS
				// accepts image-upload, VIDEOS accepts only av-upload, and any other type accepts
				// any of the three.
				if (type == QueueType.MUSIC) {
					isUploadSupported = (uploadCapabilities.contains("av-upload") || uploadCapabilities.contains("audio-upload"));
				} else if (type == QueueType.PHOTOS) {
					isUploadSupported = (uploadCapabilities.contains("image-upload"));
				} else if (type == QueueType.VIDEOS) {
					isUploadSupported = (uploadCapabilities.contains("av-upload"));
				} else {
					isUploadSupported = (uploadCapabilities.contains("av-upload") || uploadCapabilities.contains("audio-upload") || uploadCapabilities.contains("image-upload"));
				}
			} else {
				Log.d("Servers", "Capabilities are not found. Upload is not supported by the server.");
				isUploadSupported = false;
			}
		} else {
			Log.d("Servers", "Upload is not supported by the server.");
			isUploadSupported = false;
		}

		return isUploadSupported;
	}

	@Override
	public final void onNetworkChanged2(String prevNetwork, String currentNetwork) {
		Log.i("Servers", "Servers received network changed to \"" + prevNetwork + "\" (" + currentNetwork + ").");

		// Delete all items that aren't local servers.
		if (this.cursor != null) {
			DeviceCache cache = this.cursor.getCache4();
			if (cache != null) {
				int cacheCount = cache.getSize();
				for (int i = 0; i < cacheCount; i++) {
					ImageCache2 item = cache.getItem(i);
					if (item != null) {
						// An entry with no isLocalDevice value is treated as remote and deleted.
						if ((item.getValue("isLocalDevice") != null ? !item.getValue("isLocalDevice").equals("true") : true)) {
							Log.w("Servers", "Deleting server " + item.getValue(Metadata.DEVICENAME.toString()));
							cache.deleteItem(i);
							// Deleting shifts later items down, so the same index is checked again
							// with one fewer item; with three items and item 0 remote, i returns
							// to 0 and cacheCount becomes 2.
							i--;
							cacheCount--;
						}
					}
				}
			}
		}
	}	
}
