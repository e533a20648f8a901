package pelmelix.upnp;

import com.pv.nmc.tm_device_icon_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_metadataListenerInterface;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.NMCSingleton;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;
import pelmelix.bitmapcache.BitmapData;
import pelmelix.bitmapcache.BitmapVersion;
import pelmelix.bitmapcache.ImageCache2;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/** Provides minimum functionality expected of all descriptor-related events. A descriptor is any object that describes stuff on a UPnP AV network (e.g., server, renderer, media source object, a play list item).*/
public abstract class DescriptorEvent {
	// built-in keys which are always collected along with the metadata.
	private static Collection<String> baseKeys;		// base property keys
	private static Collection<String> deviceKeys;	// extra for device
	private static Collection<String> itemKeys;		// extra for item
	static {
		String[] baseKey = new String[] { "nmc:bookmark", "nmc:hashCode", "nmc:icon", "ExtraInfo", "UDN" };
		String[] deviceKey = new String[] { "isRemoteDevice" };
		String[] itemKey = new String[] { "nmc:isDirectory", "nmc:parentDevice" };
		baseKeys = new LinkedList<String>(Arrays.asList(baseKey));
		deviceKeys = new LinkedList<String>(Arrays.asList(deviceKey));
		itemKeys = new LinkedList<String>(Arrays.asList(itemKey));
	}
	
	/** Handle with which native context was created. <=0 represents dead/nonexistent context. */
	private int contextHandle = 0;
    /** Cleared once the context has been closed. */
    private boolean open = true;
	
	protected static int classId = 11;
	/** Status that context teardown takes as done: the NMC no longer knows the context. */
	protected static final int ignoredErrorCode = tm_nmc_common_j.CP_ERR_INVALID_PARAM;
	
	protected int level = -1;
	protected String bookmark;
	protected LinkedList<WeakReference<StateListener>> listeners = new LinkedList<WeakReference<StateListener>>();

	
	/**
	 * The native context is created first, so a failure here leaves no timestamp or trace set and
	 * no object to close.
	 */
	protected DescriptorEvent() throws NMCException {
		contextHandle = createContext();
		createdAt = System.currentTimeMillis();
		creationTrace = new Throwable();
	}
	
	/** To keep track of when the descriptor was created */
	private long createdAt;
	
	/** Place to store the exception when the descriptor was created so it is possible
	 * to see where it was created without retrieving it in debug mode. */
	private Throwable creationTrace;

	/**
	 * Safety net only: close() runs here just when the object is still open with a live handle,
	 * and any exception from it propagates out of finalize.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		if (open && (contextHandle > 0)) {
			close();
		}
	}

	/** Must be called to free native resources. Must call before getting rid of the last
	 * reference to the context otherwise you will leak memory. */
	public final void close() throws NMCException {
		// NOTE: contexts created before the native NMC was destroyed are not
		// destroyed natively anymore.
		if (createdAt < NMCSingleton.getDestroyTime()) {
			// Contexts created before the last NMC shutdown are only logged, never destroyed
			// natively; the stored creation trace shows where the stale context came from.
			Log.w("NMCContext", "Closing context after NMC shut down - created by:", creationTrace);
		} else {
			destroyContext();
		}
		// Listeners, open flag and handle are reset on both branches, so a later requireHandle()
		// throws and a second close() skips finalize's call.
		listeners.clear();
		open = false;
		contextHandle = 0;
	}

	/** To ensure that the sort option is valid in case it has changed since the last object retrieval.
	 * @throws NMCException in case the sort option is not valid anymore. In that case the previous
	 * bookmark and level are restored. */
	public void reapplySortOption() throws NMCException {
		// With no bookmark set there is nothing to reapply and only the log line runs.
		if (bookmark != null) {
			// make a copy of the bookmark for use in case we need to reset
			String backupBookmark = bookmark;
			
			// try to recreate the context from the bookmark
			int backupLevel = level;
			try {
				// goToBookmark may update bookmark and level before failing, which is why both are
				// restored from the backups in the catch.
				goToBookmark(bookmark, false);
			} catch (NMCException e) {
				// reset bookmark and level to valid values in case we mucked them up
				setPosition(backupBookmark, backupLevel);
				
				// throw the exception
				throw e;
			}
			
			// throw an exception if the backup level >= 0 and the new level is different
			// from the prior level
			int sortLevel = level;
			// A backup level below zero means no position had been set, so any resulting level is
			// accepted; otherwise a changed level is treated as an invalid sort option and
			// reported with code 7.
			if (backupLevel >= 0 && sortLevel != backupLevel) {
				// reset bookmark and level to valid values in case we mucked them up
				setPosition(backupBookmark, backupLevel);
				throw new NMCException("Level changed from " + backupLevel + " to " + sortLevel + " on reset.", 7);
			}
		}
		
		Log.d("NMCContext", "Context " + contextHandle + " reset.");
	}

	/** Returns the first value of the given property. */
	public final String getProperty(String name) {
		return getProperty(name, 0);
	}

	/** Returns the value of the property at the given index, or null if there is none. */
	public abstract String getProperty(String name, int index);

	// ============================
	// methods specific to this context
	// ============================
	/** Set position in the list. */
	public abstract void goToIndex(int index) throws NMCException;
	
	/**
	 * Jump back to the location within the list of items.
	 * @param bookmark the bookmark which points to an item within a list of items we have
	 * previously been.
	 */
	public abstract void goToBookmark(String bookmark, boolean createDeviceContext) throws NMCException;
	protected abstract int createContext() throws NMCException;
	protected abstract void destroyContext() throws NMCException;

	public abstract int getCount() throws NMCException;

	public abstract String getLevelName() throws NMCException;
	public abstract int getLevel() throws NMCException;
	public abstract String getBookmark() throws NMCException;

	/** Loads the metadata of the current item. */
	protected abstract ImageCache2 loadMetadata();	

	/** To collect all metadata for the current item. Any subsequent call to it 
	 * should result in a re-collection of metadata. This will use loadMetadata and
	 * add the required keys and the icon data. */
	public final ImageCache2 collectMetadata() {
		ImageCache2 metadata = loadMetadata();
		
		// to ensure all keys are set
		Collection<String> keys = getRequiredKeys();
		// Keys already present in the loaded metadata are kept as loaded and never re-read by
		// index.
		for (String key : keys) {
			if (!metadata.contains(key)) {
				String value;
				
				// find the value for the key
				for (int i=0; (value = getProperty(key, i)) != null; i++) {
					// A ".Count" key holds a single value; once a second index turns up, it is
					// logged and only the first value is kept.
					if ((i > 0) && (key.endsWith(".Count"))) {
						Log.w("NMCContext", "Stopping metadata value extraction on key \"" + key + "\", index > 0.");
						break;
					}
					// keep appending the metadata; empty strings are skipped.
					if (value.length() > 0) {
						metadata.appendValue(key, value);
					}
				}
			}
		}
		
		// append icon list last.
		metadata.putBitmapData("nmc:icon", buildIconData("nmc:icon"));
		
		return metadata;
	}
	
	/** small method to quickly get the path of the thumbnail that should be used for the currently selected
	 * item. */
	public final String getThumbnailPath() {
		String thumbnailPath = null;
		BitmapData iconData = buildIconData(null);
		if (iconData != null) {
			BitmapVersion iconVersion = iconData.findVersion(72, 72);
			if (iconVersion != null) {
				thumbnailPath = iconVersion.getPath();
			}
		}
		return thumbnailPath;
	}
	
	/** Method below will generate a summary for a single object.
	 * @return summary made of "|"-separated values: the object type, the label and a few
	 * type-specific values. Returns null if ObjectType key doesn't exist. */
	public final String getSummary() throws NMCException {
		String summary = null;
		
		String objType = getProperty("ObjectType", 0);
		if (objType != null) {
			// summary is built using "|" as a separator and always contains at least 2 elements -
			// object type and label.
			summary = new String(objType);
			// Level 0 is the device level, where the label comes from friendlyName; deeper levels
			// use Title.
			if (getLevel() == 0) {
				summary += "|" + getProperty("friendlyName", 0);
			} else {
				summary += "|" + getProperty("Title", 0);
			}
			
			// if you change what's appended to summary below, you will have to
			// update parseSummary accordingly.
			if (objType.equals("Server") || objType.equals("Renderer")) {
				// Optional fields are appended only when present; a second field that follows an
				// absent first one gets an empty first field, as parseSummary reads them by position.
				String devId = getProperty("UDN", 0); 
				if (devId != null) {
					summary += "|" + devId;
				}
			} else if (objType.equals("Audio")) {
				String artist = getProperty("Artist", 0);
				if (artist != null) {
					summary += "|" + artist;
				}				
				String duration = getProperty("Resource@Duration", 0);
				if (duration != null) {
					summary += (artist != null ? "|" : "||") + duration;
				}
			} else if (objType.equals("Image")) {
				String date = getProperty("Date", 0);
				if (date != null) {
					summary += "|" + date;
				}
				String size = getProperty("Resource@Size", 0);
				if (size != null) {
					summary += (date != null ? "|" : "||") + size;
				}
			} else if (objType.equals("Video")) {
				String duration = getProperty("Resource@Duration", 0);
				if (duration != null) {
					summary += "|" + duration;
				}
			} else {
				String objClass = getProperty("ObjectClass", 0);
				if (objClass != null) {
					summary += "|" + objClass;
				}
			}
		}
		return summary;
	}
	
	/** Use this function to covert a string generated by getSummary() back into 
	 * a HashMap<String, String> with metadata keys set to the relevant key values. 
	 * @return null if summary string doesn't generate any metadata. */
	public static HashMap<String, String> parseSummary(String summary) {
		HashMap<String, String> mc = null;
		// A string without "|" yields null, even if it holds an object type.
		if (summary != null && summary.contains("|")) {
			// OK, break up the summary
			String[] items = summary.split("\\|");
			
			// Guards against inputs like "Audio|", which split drops to one element because
			// trailing empty strings are removed.
			if (items.length >= 2) {
				int i = 0;
				mc = new HashMap<String, String>();
				
				// ObjectType is always the first element
				String objType = items[i++];
				mc.put("ObjectType", objType);
				
				// Title is always the second
				mc.put("Title", items[i++]);
	
				if (objType.equals("Server") || objType.equals("Renderer")) {
					// Device summaries were built from friendlyName, so the label is restored
					// under both Title and friendlyName.
					mc.put("friendlyName", mc.get("Title"));		
					// UDN is set last for devices
					if (items.length >= 3) {
						mc.put("UDN", items[i++]);
					}
				} else if (objType.equals("Audio")) {	
					// Fields are assigned by position; an empty field stands for an absent one, as
					// in "Audio|Song||3:05", a song without Artist.
					if (items.length >= 3 && items[i].length() > 0) {
						mc.put("Artist", items[i]);
					}
					i++;
					if (items.length >= 4) {
						mc.put("Resource@Duration", items[i++]);
					}
				} else if (objType.equals("Image")) {		
					if (items.length >= 3 && items[i].length() > 0) {
						mc.put("Date", items[i]);
					}
					i++;
					if (items.length >= 4) {
						mc.put("Resource@Size", items[i++]);
					}
				} else if (objType.equals("Video")) {
					if (items.length >= 3) {
						mc.put("Resource@Duration", items[i++]);
					}
				} else {
					// any other object type carries its object class
					if (items.length >= 3) {
						mc.put("ObjectClass", items[i++]);
					}
				}
			}
		}
		return mc;
	}
	
	/** Notifies the listeners that an item was detected. */
	protected final synchronized void notifyItemDetected(String bookmark) {
		Log.v("NMCContext", "Item detected. Bookmark = " + bookmark);
		// Cleared weak references are skipped but stay in the list; they are only removed by
		// close().
		for (int i=0; i < listeners.size(); i++) {
			// take a strong reference for the duration of the call
			StateListener listener = listeners.get(i).get();
			if (listener != null) {
				listener.onItemDetected(this, bookmark);
			}
		}
	}
	
	/** Notifies the listeners that contact was lost. */
	protected final synchronized void notifyContactLost(String bookmark) {
		Log.v("NMCContext", "Contact lost. Bookmark = " + bookmark);
		for (int i=0; i < listeners.size(); i++) {
			StateListener listener = listeners.get(i).get();
			if (listener != null) {
				listener.onContactLost(this, bookmark);
			}
		}
	}
	
	/** Add a listener to this context, but only if another listener matching the one 
	 * passed has not been added already. All listeners are stored weakly and so will be 
	 * dropped when the listener goes out of scope. */
	public final void addListener(StateListener listener) {
		boolean exists = false;
		
		// see if we already have this listener
		for (int i=0; i < listeners.size(); i++) {
			// Identity comparison; adding null matches any cleared reference and is then ignored.
			if (listeners.get(i).get() == listener) {
				exists = true;
				break;
			}
		}
		
		// add the listener if it wasn't already added.
		if (!exists) {
			listeners.add(new WeakReference<>(listener));
		}
	}
	
	/** Request all bitmap data available under current context: device icons at level 0,
	 * otherwise album art or image resources of the item.
	 * @param metadataKey key under which the icon data is kept.
	 * @return null if the device icons could not be read.
	 */
	private BitmapData buildIconData(String metadataKey) {
		BitmapData iconData = new BitmapData(metadataKey);
		try {
			// At level 0 icons come from the native device icon list; below that, from AlbumArtURI
			// values, or from image resources when no album art exists.
			if (getLevel() == 0) {
				// build a list of icons of the currently connected device.
				tm_int32_class_j numIconsD = new tm_int32_class_j(0);
				int errVal = tm_device_icon_j.tm_get_device_icon_count_jni(requireHandle(), numIconsD); 
				// A failing count call returns null instead of an empty BitmapData, which
				// getThumbnailPath then treats as no thumbnail.
				if (errVal != 0) {
					// there are no valid bitmaps
					iconData = null;
				} else if (numIconsD.Value > 0) {
					// go through every icon and extract values.
					Instrumentation.Stopwatch swDevice = Instrumentation.getInstance().createStopwatch("NMCContext.getCurrentItemIcon (device icon resolving)").start();
					for (int i=0; i < numIconsD.Value; i++) {
						tm_int32_class_j widthD = new tm_int32_class_j(0);
						tm_int32_class_j heightD = new tm_int32_class_j(0);
						tm_string_class_j mimeTypeD = new tm_string_class_j(new String());
						tm_string_class_j urlD = new tm_string_class_j(new String());
						
						// OK, get the goods on the icon
						errVal = tm_device_icon_j.tm_get_device_icon_info_jni(requireHandle(), i, widthD, heightD, mimeTypeD, urlD);
						if (errVal == 0) {
							Log.v("NMCContext", "Icon info found. Width=" + widthD.Value + ", height=" + heightD.Value + ", mimeType=" + mimeTypeD.Value + ", uri=" + urlD.Value + ".");
							iconData.addVersion(urlD.Value, mimeTypeD.Value, widthD.Value, heightD.Value);
						} else {
							// there are no valid icons
							return null;
						}
					}
					swDevice.stop();
				}
			} else {
				// collect all values for key "AlbumArtURI" of the currently selected item
				String uriD;
				int i = 0;
				while ((uriD = getProperty("AlbumArtURI", i)) != null) {
					iconData.addKey(uriD);
					i++;
				}
				if (i <= 0) {
					// we couldn't find any album art icons, so consider resources.
					String countS = getProperty("Resource.Count", 0);
					if (countS != null) {
						Instrumentation.Stopwatch swPhoto = Instrumentation.getInstance().createStopwatch("NMCContext.getCurrentItemIcon (photo thumbnail resolving)").start();
						// A non-numeric Resource.Count throws NumberFormatException, which the
						// NMCException catch below does not handle.
						int count = Integer.parseInt(countS);
						for (i = 0; i < count; i++) {
							// see if it is a photo and if it isn't then throw it away
							String mediaType = getProperty("Resource@MediaType", i);
							if ("Image".equals(mediaType)) {
								// OK, it is a photo. Take the URL out
								String url = getProperty("Resource@URI", i);
								if (url != null) {
									// now, break the URL apart and get the extension
									String[] items = url.split("\\.");
									if (items != null && items.length > 1) {
										// Takes the text after the last dot and keeps its last
										// alphanumeric run as the extension; for "a/pic.JPG?x=1"
										// that is "JPG" and then "1", giving "1", while
										// "a/pic.JPG" gives "jpg".
										String[] comps = items[items.length - 1].split("[^a-zA-Z0-9]");
										String ext = comps[comps.length - 1];
										ext = ext.toLowerCase();
										
										// Excellent - we have a photo. Give it a go.
										String res = getProperty("Resource@Resolution", i);
										if (res != null) {
											// Resolution must be exactly "WxH", for example
											// "640x480" gives width 640 and height 480; any other
											// shape is skipped.
											String[] vals = res.split("x");
											if (vals.length == 2) {
												iconData.addVersion(url, ext, Integer.parseInt(vals[0]), Integer.parseInt(vals[1]));
												Log.v("NMCContext", "Photo version found: resolution=" + res + ", ext=" + ext + ", uri=" + url + ".");
											}
										}
									}
								}
							}
						}
						swPhoto.stop();
					}
				}
			}
		} catch (NMCException nme) {
			// nothing to do - results in what was collected so far
		}

		return iconData;
	}
	
	/** Make sure the native context has been filled. */
	public final int requireHandle() throws NMCException {
		// Zero means never created or already closed; the handle is never negative-checked
		// separately.
		if (contextHandle <= 0) {
			throw new NMCException("Context invalid (already deleted?)");
		}
		return contextHandle;
	}
	
	/** Obtain the native context associated with this object. Returns 0 if there is no such
	 * context (or it was closed). */
	public final int getHandle() {
		return contextHandle;
	}
	
	protected final void setPosition(String bookmark, int level) {
		this.bookmark = bookmark;
		this.level = level;
	}
	
	/** @return browse level as it was set on this context. May be less than 0 if
	 * no position has been set yet. */
	protected final int getBrowseLevel() {
		return level;
	}
	
	/** To add a key that is collected for every device. */
	public static void addDeviceKey(String key) {
		if (key != null && !deviceKeys.contains(key)) {
			deviceKeys.add(key);
		}
	}
	
	/** To add a key that is collected for every item. */
	public static void addItemKey(String key) {
		if (key != null && !itemKeys.contains(key)) {
			itemKeys.add(key);
		}
	}
	
	private Collection<String> getRequiredKeys() {
		// Base keys come first and duplicates are skipped, so order is base keys then
		// level-specific keys.
		LinkedList<String> keys = new LinkedList<String>(baseKeys);
		try {
			if (getLevel() > 0) {
				for (String key : itemKeys) {
					if (!keys.contains(key)) {
						keys.add(key);
					}
				}
			} else {
				for (String key : deviceKeys) {
					if (!keys.contains(key)) {
						keys.add(key);
					}
				}
			}
		} catch (NMCException e) {
			Log.e("NMCContext", "Exception getting required metadata: " + e + ".");
		}
		return keys;
	}
	
	public static Collection<String> getItemKeys() {
		Collection<String> keys = new LinkedList<String>();
		for (String key : baseKeys) {
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		for (String key : itemKeys) {
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}
	
	public static Collection<String> getDeviceKeys() {
		Collection<String> keys = new LinkedList<String>();
		for (String key : baseKeys) {
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		for (String key : deviceKeys) {
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}
	
	/** The keys of a WebDAV share row: the device keys and the share's name, type and URL. */
	public static Collection<String> getWebdavSharePaths() {
		Collection<String> keys = getDeviceKeys();
		for (String key : new String[] { "friendlyName", "ObjectType", "baseURL" }) {
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}
	
	/** Collects metadata delivered by native callbacks; waiting threads are notified
	 * on every callback. */
	protected final class MetadataFuture implements tm_nmc_metadataListenerInterface {
		private boolean done;
		private ImageCache2 metadata;
		private int lastIndex;
		
		public MetadataFuture() {
			done = false;
			lastIndex = 0;
			metadata = new ImageCache2();
		}
		
		/**
		 * State 0 records the index, 1 appends a key/value pair, 2 marks completion; every
		 * callback wakes one waiting thread, and true is always returned.
		 */
		public final synchronized boolean metadataCallback(int state, String key, String value, int index) {
	        switch(state) {
	        case 0:
	            lastIndex = index;
	            break;
	        // metadata information
	        case 1:
	            metadata.appendValue(key, value);
	            break;
	        // collection finished
	        case 2:
                done = true;
	            break;
	        }
	        // notify() rather than notifyAll(), so only one thread waiting on this future is woken
	        // per callback.
	        notify();
	        
	        return true;	        
		}
		
		public final synchronized boolean isDone() {
			return done;
		}
		
		public final synchronized ImageCache2 getMetadata() {
			return metadata;
		}
	}

	/** interface any object needs to implement to be notified of new state of the context. */
	public interface StateListener {
		/** Contact has been lost for the item.
		 * @param newDetectedItem the context that reports the change. */
		void onContactLost(DescriptorEvent newDetectedItem, String itemBookmark);
		
		/** An item has been detected.
		 * @param newDetectedItem the context that reports the change. */
		void onItemDetected(DescriptorEvent newDetectedItem, String itemBookmark);
	}
}
