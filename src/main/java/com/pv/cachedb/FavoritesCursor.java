/*
 * Builds a favorites cache for one server by reading rows from Favorites2, keeping those whose
 * stored type matches the media type named by the bookmark, and turning each into an ImageCache2
 * item. loadFavorites stores the database, server and bookmark it was given. requeryFavorites,
 * rebuildCache and setQuery then reload from that stored state. After every load the cache is told
 * it is ready, even when no row matched.
 */
package com.pv.cachedb;

import android.database.Cursor;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.NMCException;
import com.pv.utils.Log;

import java.util.HashMap;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.browse.BrowseCache;
import pelmelix.cache2.BookmarkCacheTask;
import pelmelix.upnp.DescriptorEvent;

public final class FavoritesCursor extends BookmarkCacheTask {
	/**
	 * favoritesDb, server and bookmark2 are set by loadFavorites. Until it has run once with a
	 * non-null database and server, a requery only calls super.requery() and loads nothing.
	 */
	private Favorites2 favoritesDb;
	private String server;
	private String bookmark2;
	
	public FavoritesCursor(String[] columns) throws Exception {
		super(columns);
	}
	
	/**
	 * The reload runs before onChange(false), so observers notified by the change see the rebuilt
	 * items.
	 */
	public void rebuildCache() {
		requeryFavorites();
		super.onChange(false);
	}
	
	/**
	 * Returns false when the cursor is closed, when nothing was loaded before, or when
	 * loadFavorites throws. A failure is logged, not rethrown.
	 */
	private boolean requeryFavorites() {
		boolean success = false;
		if(!isClosed())
			{super.requery();
			if(favoritesDb!=null && server!=null) {
				try {
					loadFavorites(favoritesDb, server, bookmark2);
					success = true;			
				} catch (Exception e) {
					Log.e("FavoritesCursor", "Error requerying: " + e);
				}
			}
		}
		return success;
	}
	
	public void loadFavorites(Favorites2 db, String serverID,  String typeBookmark) throws Exception {
		favoritesDb = db;
		server = serverID;
		bookmark2 = typeBookmark;
		// The parent reload is called before any row is read, so the items added below follow it.
		super.reload();
		
		Cursor favorites = db.getFavorites(serverID);
		// Example: "MusicFavorites" maps to "Audio", so only rows whose type column is "Audio"
		// pass the check below. A null or unrecognized bookmark gives "Unknown", which admits
		// every row.
		String type = mediaTypeOf(typeBookmark);
		if(favorites!=null) {
			if(favorites.getCount()!=0){
				favorites.moveToFirst();
				do {
					// get the data needed to construct cache item
					String cacheType = favorites.getString(favorites.getColumnIndex("type"));
					String hashCode = null;
					//check if the current item qualifies to be added to the cache
					if(type.equals("Unknown") || type.equals(cacheType)){				
						ImageCache2 cacheItem = new ImageCache2(null);
						cacheItem.putValue("ObjectType", cacheType);
						boolean isDir = false;
						// Both "Directory" and "PlaylistDirectory" rows are marked as directories.
						// Every other type is marked "false".
						if(cacheType.equals("Directory") || cacheType.equals("PlaylistDirectory"))
							isDir = true;
						cacheItem.putValue("nmc:isDirectory",
								isDir? "true" : "false");
						hashCode = favorites.getString(favorites.getColumnIndex("hashcode"));
						// The hashcode column holds a summary that parseSummary splits into
						// fields. Title is always put, even if absent. The optional fields below
						// are copied only when present, so a missing field is left out instead of
						// being stored as null.
						HashMap<String,String> favData = DescriptorEvent.parseSummary(hashCode);
						String title = favData.get("Title");
						cacheItem.putValue("Title", title);
						
						if(favData.containsKey("ObjectClass"))
							cacheItem.putValue("ObjectClass", favData.get("ObjectClass"));
						
						if(favData.containsKey("Artist"))
							cacheItem.putValue("Artist", favData.get("Artist"));
						
						if(favData.containsKey("Date"))
							cacheItem.putValue("Date", favData.get("Date"));
						
						if(favData.containsKey("Resource@Size"))
							cacheItem.putValue("Resource@Size", 
											favData.get("Resource@Size"));
						
						if(favData.containsKey("Resource@Duration"))
							cacheItem.putValue("Resource@Duration", 
											favData.get("Resource@Duration"));
						
						cacheItem.putValue("nmc:hashCode", hashCode);
						cacheItem.putValue("nmc:bookmark", favorites.getString(favorites.getColumnIndex("bookmark")));
						cacheItem.putValue("nmc:serverHashCode", favorites.getString(favorites.getColumnIndex("server")));
						cacheItem.putValue("nmc:icon", favorites.getString(favorites.getColumnIndex("icon")));
					
						// id the parent device
						cacheItem.putValue("nmc:parentDevice", favorites.getString(favorites.getColumnIndex("server")));
						// offer the item to cache
						addItem(cacheItem);
					}
				} while(favorites.moveToNext());
			}
		}
		// The cursor is closed here whether or not it held rows.
		if(favorites != null)
			favorites.close();
		
		// Both calls run whatever the number of items added, including none, so an empty favorites
		// list is still signalled to the cache.
		getCache().allowEmptyReady();
		getCache().signalReady();
	}
	
	@Override
	public void setQuery(String bookmark) {
		// init again from db
		Log.d("FavoritesCursor", "goToBookmark");
		// The bookmark is stored before the reload so that requeryFavorites, and getSourceName,
		// use the new value together with the stored database and server.
		this.bookmark2 = bookmark;
		// set only a valid bookmark
		if(mediaTypeOf(bookmark)==null)
			notifyError(new NMCException("Invalid bookmark for Favorites", 9));
		else 
			requeryFavorites();
	}
	
	@Override
	protected MetadataCache createCache() throws Exception {
		MetadataCache cache = new MetadataCache();
		return cache;
	}
	
	@Override
	public String getSourceName() {
		// Returns the bookmark last set by loadFavorites or setQuery, or null before either has
		// run.
		return bookmark2;
	}
	
	public int getCacheType() {
		return 2; //favorites
	}
	/**
	 * Maps a bookmark name to the media type stored in the favorites type column. The match is
	 * exact and case-sensitive.
	 */
	private static String mediaTypeOf(String typeBookmark) {
		if(typeBookmark==null)
			return "Unknown";
		else if(typeBookmark.equals("MusicFavorites")) {
			return "Audio";
		}
		else if (typeBookmark.equals("VideoFavorites")) {
			return "Video";
		}
		else if(typeBookmark.equals("PhotoFavorites")) {
			return "Image";
		}
		return "Unknown";
	}
	
	@Override
	public BrowseCache getBrowseCache() {
		return null;
	}
	
	
}
