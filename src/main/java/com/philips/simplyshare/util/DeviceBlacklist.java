package com.philips.simplyshare.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pv.twonkysdk.list.ListItem;

import java.util.HashSet;
import java.util.Set;

/**
 * The media servers (sources) and renderers (players) that the user has hidden, by bookmark.
 * Adding and removing change the lists in memory; the save calls keep them across starts.
 */
public class DeviceBlacklist {

	private static final String PREFERENCES = "deviceBlacklist";
	private static final String SERVERS = "servers";
	private static final String RENDERERS = "renderers";

	private static DeviceBlacklist instance;

	private SharedPreferences mPreferences;
	private Set<String> mServers = new HashSet<String>();
	private Set<String> mRenderers = new HashSet<String>();

	private DeviceBlacklist(Context context) {
		// The application context is kept, so the singleton holds no activity.
		mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		loadBlackList();
	}

	/**
	 * Only the first call creates the instance.
	 */
	public static void init(Context context) {
		// Later calls, even with another context, keep the first instance.
		if (instance == null) {
			instance = new DeviceBlacklist(context);
		}
	}

	/**
	 * Null until init has been called.
	 */
	public static DeviceBlacklist getInstance() {
		return instance;
	}

	/**
	 * Replaces the lists in memory with the saved ones, dropping unsaved changes.
	 */
	public void loadBlackList() {
		// Copies, since the set getStringSet returns must not be changed by its caller.
		mServers = new HashSet<String>(mPreferences.getStringSet(SERVERS, new HashSet<String>()));
		mRenderers = new HashSet<String>(mPreferences.getStringSet(RENDERERS, new HashSet<String>()));
	}

	/**
	 * Saves the server list; true when it differs from the one saved before.
	 */
	public boolean saveSourceBlacklist() {
		return save(SERVERS, mServers);
	}

	/**
	 * Saves the renderer list; true when it differs from the one saved before.
	 */
	public boolean savePlayerBlacklist() {
		return save(RENDERERS, mRenderers);
	}

	private boolean save(String key, Set<String> devices) {
		// An unchanged list is not written again.
		if (devices.equals(mPreferences.getStringSet(key, new HashSet<String>()))) {
			return false;
		}
		// A copy is stored so later changes in memory cannot alter the set the preferences hold;
		// commit writes before returning.
		mPreferences.edit().putStringSet(key, new HashSet<String>(devices)).commit();
		return true;
	}

	public boolean isServerInBlackList(ListItem item) {
		// Entries are keyed by the bookmark's text; the item must not be null.
		return mServers.contains(item.getBookmark().toString());
	}

	public boolean isRendererInBlackList(ListItem item) {
		return mRenderers.contains(item.getBookmark().toString());
	}

	public void addDeviceToServerBlackList(ListItem item) {
		mServers.add(item.getBookmark().toString());
	}

	public void removeDeviceFromServerBlackList(ListItem item) {
		mServers.remove(item.getBookmark().toString());
	}

	public void addDeviceToRendererBlackList(ListItem item) {
		mRenderers.add(item.getBookmark().toString());
	}

	public void removeDeviceFromRendererBlackList(ListItem item) {
		mRenderers.remove(item.getBookmark().toString());
	}
}
