package com.pv.twonkysdk.list.impl;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.cursor.CacheCursor;
import pelmelix.cursor.MetadataCursor;

/**
 * 
 * List item converter utility class. Converts between {@link ListItem} class
 * instances and TM SDK data.
 * 
 */
public final class ListItemConverter {

	/**
	 * Converts a list item to TM SDK metadata.
	 * 
	 * @param item ListItem to convert.
	 * @return Metadata holding the item's properties.
	 */
	public static ImageCache2 toMetadata(ListItem item) {
		// A null item fails fast here rather than later inside the metadata construction.
		if (item == null) {
			throw new NullPointerException("List item to convert can't be null.");
		}
		ImageCache2 metadata;
		// Items created by this package already wrap metadata, so it is returned directly instead
		// of being rebuilt.
		if (item instanceof ListItemImpl) {
			metadata = ((ListItemImpl) item).getMetadata();
		} else {
			// The property list is copied first, so the item's own list is never iterated directly
			// while its values are read.
			List<Enums.MetadataKey> propList = new ArrayList<Enums.MetadataKey>(item.getPropertyList());
			HashMap<String, String> metadataMap = new HashMap<String, String>();
			for (Enums.MetadataKey propKey : propList) {
				// Keys are stored by their string form, so two keys with the same string form
				// overwrite each other.
				metadataMap.put(propKey.toString(), item.getProperty(propKey));
			}
			metadata = new ImageCache2(metadataMap);
		}
		return metadata;
	}

	/**
	 * Converts list cursor to TM SDK cursor data.
	 * 
	 * @param cursor ListCursor to convert to TM SDK CacheCursor.
	 * @return CacheCursor corresponding to ListCursor content.
	 */
	public static CacheCursor toCursorData(ListCursor cursor) throws Exception {
		if (cursor == null) {
			throw new NullPointerException("List item to convert can't be null.");
		}
		CacheCursor cacheCursor = null;
		// A wrapper already holds the cache cursor it was built from, so no copy is made.
		if (cursor instanceof ListCursorWrapper) {
			cacheCursor = ((ListCursorWrapper) cursor).getCursor();
		} else {
			MetadataCursor metadataCursor = new MetadataCursor(cursor.getColumnNames());
			metadataCursor.reload();
			// This moves the source cursor through every row and leaves it on the last row, so
			// callers should not rely on its earlier position.
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// Each row's item is converted with toMetadata and passed to the metadata cursor
				// one at a time.
				metadataCursor.addItem(ListItemConverter.toMetadata(cursor.getItemData()));
			}
			cacheCursor = metadataCursor;
		}
		return cacheCursor;
	}

}
