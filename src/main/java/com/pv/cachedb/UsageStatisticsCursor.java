/*
 * Fills a cache with items built from DBusage rows for one parent device, taken either from its
 * most played or from its most recent list. The rows can be filtered by the object type parsed
 * from each row's summary. load stores its parameters so that requery can repeat it. rebuildCache
 * sets a flag, and the next requery reloads only when that flag is set.
 */
package com.pv.cachedb;

import android.database.Cursor;

import com.pv.utils.Log;

import java.util.HashMap;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.cache2.BookmarkCacheTask;
import pelmelix.upnp.DescriptorEvent;

public final class UsageStatisticsCursor extends BookmarkCacheTask {
	// query params
	private String typeFilter;
	private String parentDevice;
	private int limit; 
	private DBusage.Query query;
	/**
	 * Must be set before load. If it is null, no query runs and load returns false.
	 */
	DBusage usageDb; 
	// requery flag
	private boolean needsRequery = false;
	
	public UsageStatisticsCursor(String[] columns) throws Exception {
		super(columns);
	}

    /** 
     * loads the custom cursor after querying DBusage
     * 
     * @param type
     * @param device
     * @param items
     * @param queryType
     */
	public boolean load(String type, String device, int items, 
				DBusage.Query queryType) {
		Log.d("UsageStatisticsCursor", "init");
		if(device==null)
			throw new NullPointerException("Parent device can not be null!");
		if(queryType==null)
			Log.d("UsageStatisticsCursor", "Internal Error! Query can not be null");
		boolean reloaded = false;
		parentDevice = device;
		limit = items;
		query = queryType;
		// With a type filter, the DBusage query gets 0 instead of items, and items instead caps
		// the number of matching items added. Example: type "Audio", items 10 means the loop stops
		// once getCount() reaches 10. Without a filter, items is passed to the query and nothing
		// caps the loop.
		int limit2 = 0;
		if(type!=null) {
			limit2 = limit;
			limit = 0;
		}
			
		Cursor topDb = null;
		if(usageDb!=null) {
			switch (query) {
			case TOP_PLAYED:
				topDb = usageDb.getMostPlayed(limit, parentDevice);
				break;
			case MOST_RECENT:
				topDb = usageDb.getMostRecent(limit, parentDevice);
				break;
			default:
				break;
			}
		}
		
		// Restores the caller's value so that a later requery repeats the load with the same item
		// count.
		this.limit = items; // restore limit
		// When no rows come back, nothing is reloaded, the type filter is left unchanged, and
		// false is returned.
		if(topDb!=null){
			typeFilter = type;
			try {
				reload();
			} catch (Exception e) {
				Log.e("UsageStatisticsCursor", "Error resetting items: " + e);
				return false;
			}
			for(int i=0; i<topDb.getCount(); i++) {
				if(limit2>0) {
					if(getCount()>=limit2)
						break;
				}
				topDb.moveToPosition(i);
				HashMap<String, String> map = DescriptorEvent.parseSummary(topDb.getString(topDb.getColumnIndex("hashcode")));
				String itemType = map.get("ObjectType");
				// A null type admits every row. "Unknown" admits any row with a non-null
				// ObjectType. Any other type must equal the row's ObjectType exactly.
				if(type==null || (itemType!=null && (itemType.equals(type) || "Unknown".equals(type)))) {
				map.put("nmc:hashCode", topDb.getString(topDb.getColumnIndex("hashcode")));
				map.put("nmc:bookmark", topDb.getString(topDb.getColumnIndex("bookmark")));
				map.put("nmc:serverHashCode", topDb.getString(topDb.getColumnIndex("server")));
				map.put("nmc:icon", topDb.getString(topDb.getColumnIndex("icon")));
				// Only an ObjectType of "Directory" marks a directory here.
				map.put("nmc:isDirectory", "Directory".equals(itemType) ? "true" : "false");
				// id the parent device
				map.put("nmc:parentDevice", topDb.getString(topDb.getColumnIndex("server")));
				// offer the item to cache
					addItem(new ImageCache2(map));
					reloaded = true;
				}
			}
			topDb.close();
		}

		// True only if at least one item was added.
		return reloaded;
	}
	
	@Override
	public boolean requery() {
		super.requery();
		Log.d("UsageStatisticsCursor", "requery");
		// The flag is cleared after a reload whatever its result. Without the flag this returns
		// true and loads nothing.
		if(needsRequery) {
			boolean loaded = load(
					typeFilter, 
					parentDevice, 
					limit, 
					query);
			needsRequery = false;
			return loaded;
		} else 
			return true;
	}
	

	public void rebuildCache() {
		// The flag is set before onChange so that a requery made in response to the change reloads
		// the items.
		needsRequery = true;
		onChange(true);
		
	}
}
