/*
 * Orders ImageCache2 entries by metadata keys, asking each KeyComparator in list order and
 * returning the first nonzero result, so later keys only break ties. Entries that hold a key sort
 * ahead of those that lack it, values compare case-insensitively, and any order string other than
 * "+" reverses the result.
 */
package com.pv.metadata.cache;

import java.util.Comparator;
import java.util.LinkedList;

import pelmelix.bitmapcache.ImageCache2;

public final class MetadataSortComparator implements Comparator {

	private static final class KeyComparator implements Comparator<ImageCache2> {
		private String key;
		private String sortOrder;

		@Override
		public final int compare(final ImageCache2 e1, final ImageCache2 e2) {
			int retval = 0;
			final boolean e1_has_key = (e1 != null && e1.contains(key));
			final boolean e2_has_key = (e2 != null && e2.contains(key));
			
			if (e1_has_key && e2_has_key) {
				retval = e1.getValue(key).compareToIgnoreCase(e2.getValue(key));
			} else if (e1_has_key) {
				retval = -1;
			} else if (e2_has_key) {
				retval = 1;
			}
			
			// The negation comes after the presence checks, so a descending key also moves entries
			// without the key to the front; for example, with "-" and only e1 holding the key, -1
			// becomes 1.
			if (!sortOrder.equals("+")) {
				retval = -retval;
			}
			return retval;
		}
		
		KeyComparator(final String key, final String sortOrder) {
			this.key = key;
			this.sortOrder = sortOrder;
		}

		@Override
		public final String toString() {
			return sortOrder + key;
		}

	};
	
	private LinkedList<KeyComparator> keyComparators = new LinkedList<KeyComparator>();

	@Override
	public final int compare(final Object _e1, final Object _e2) {
		final ImageCache2 e1 = (ImageCache2)_e1;
		final ImageCache2 e2 = (ImageCache2)_e2;
		int retval = 0;
		for (final KeyComparator comparator : keyComparators) {
			retval = comparator.compare(e1, e2);
			if (retval != 0) {
				break;
			}
		}
		return retval;
	}
	
	public MetadataSortComparator(final String key, final String sortOrder) {
		keyComparators.add(new KeyComparator(key, sortOrder));
	}

	@Override
	public final String toString() {
		String retval = new String();
		for (final KeyComparator comparator : keyComparators) {
			if (retval.length() > 0) {
				retval += ",";
			}
			retval += comparator.toString();
		}
		return retval;
	}
}
