/*
 * Checks that MetadataCache keeps a row that is still being fetched in its place when a sorted
 * insert shifts rows. Such a row is marked by a null entry in the item map. Inserting "A" in front
 * of B, C and D under an ascending title sort must carry that null marker along with the rows
 * after it.
 */
package com.pv.metadata.cache;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelmelix.bitmapcache.ImageCache2;

@RunWith(RobolectricTestRunner.class)
public class MetadataCacheTest {

	/**
	 * Builds an ImageCache2 with only a "Title" value, which is the one key the test's sort
	 * comparator reads.
	 */
	static ImageCache2 titled(String title) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("Title", title);
		return new ImageCache2(values);
	}

	/** A sorted insert moves a row still being fetched up with the rows after it. */
	@Test
	public void aSortedInsertMovesARowBeingFetchedUpWithTheRest() {
		MetadataCache cache = new MetadataCache();
		cache.loadItems(asList(titled("B"), titled("C"), titled("D")));
		// as a data fetcher marks the rows it fetches
		cache.getItemMap().put(1, null);
		cache.setSortComparator(new MetadataSortComparator("Title", "+"));

		// "A" sorts before "B", so it lands at index 0 and each later row moves up by one: B from
		// 0 to 1, the null marker from 1 to 2, and D from 2 to 3.
		cache.addItem(titled("A"));

		assertEquals("A", cache.getItemMap().get(0).getValue("Title"));
		assertEquals("B", cache.getItemMap().get(1).getValue("Title"));
		assertTrue(cache.getItemMap().containsKey(2));
		assertNull(cache.getItemMap().get(2));
		assertEquals("D", cache.getItemMap().get(3).getValue("Title"));
	}
}
