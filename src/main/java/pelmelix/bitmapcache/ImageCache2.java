/*
 * Maps image keys to lists of source strings and builds a BitmapData per key from its first source
 * on first request. Bitmap, drawable, fetcher and path queries are then answered through that
 * BitmapData. Keys missing from the map can be answered by static AliasResolvers. A static
 * DrawableCache listener can veto fetching and supply fallback drawables. Drawable lookups go from
 * a matching bitmap version to a registered drawable and then to the listener.
 */
package pelmelix.bitmapcache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pv.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import pelmelix.drawable.DrawableCache;
import fetch.BitmapFetcher;

public final class ImageCache2 {
	public static interface AliasResolver {
		public String[] getKeys();
		public String resolve(String aKey, ImageCache2 aCache);
	}

	public ImageCache2() {
	}

	/**
	 * Each map entry becomes a one-element source list.
	 */
	public ImageCache2(HashMap<String, String> aList) {
		if (aList != null) {
			Iterator<String> i = aList.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				List<String> l = new ArrayList<String>();
				l.add(aList.get(key));
				values.put(key, l);
			}
		}
	}

	public final boolean contains(String aKey) {
		boolean found = (values.containsKey(aKey));
		if (! found) {
			for (AliasResolver r : resolvers) {
				String[] keys = r.getKeys();
				for (int i = 0; i < keys.length; i++) {
					// Alias keys count as present even with no value entry.
					if (keys[i].equals(aKey)) return true;
				}
			}
		}
		return found;
	}

	public final String getValue(String aKey) {
		return getValueAt(aKey, 0);
	}

	public final String getValueAt(String aKey, int aIndex) {
		String r = null;
		if (! values.containsKey(aKey)) {
			for (AliasResolver res : resolvers) {
				String[] keys = res.getKeys();
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].equals(aKey)) {
						// For alias keys the index is ignored and the resolver's single answer is
						// returned.
						return res.resolve(aKey, this);
					}
				}
			}
		} else {
			List<String> l = values.get(aKey);
			if (l != null && aIndex >= 0 && aIndex < l.size()) r = l.get(aIndex);
		}
		return r;
	}

	public final int countValues(String aKey) {
		int found = 0;
		if (values.containsKey(aKey)) {
			List<String> l = values.get(aKey);
			if (l != null) found = l.size();
		}
		return found;
	}

	/**
	 * Replaces any existing list, unlike appendValue.
	 */
	public final void putValue(String aKey, String aSrc) {
		ArrayList<String> l = new ArrayList<String>();
		l.add(aSrc);
		values.put(aKey, l);
	}

	public final void appendValue(String aKey, String aSrc) {
		List<String> l = values.get(aKey);
		if (l == null) {
			l = new ArrayList<String>();
			values.put(aKey, l);
		}
		l.add(aSrc);
	}

	public final Set<String> keys() {
		return values.keySet();
	}

	public final Bitmap getBitmap2(String aKey, int aWidth, int aHeight) {
		Bitmap b = null;
		BitmapData bf = getBitmapData(aKey);
		if (bf != null) b = bf.getBitmap(aWidth, aHeight);
		if (b == null) {
			Drawable d = getDrawable(aKey, aWidth, aHeight);
			// Only drawables that wrap a bitmap are used, including ones the listener creates.
			if (d != null && d instanceof BitmapDrawable) {
				b = ((BitmapDrawable)d).getBitmap();
			}
		}
		return b;
	}

	public final Drawable getDrawable(String aKey, int aWidth, int aHeight) {
		Drawable d = null;
		BitmapData bf = getBitmapData(aKey);
		if (bf != null) {
			Bitmap b = bf.getBitmap(aWidth, aHeight);
			if (b != null) d = new BitmapDrawable(b);
		}
		if (d == null) {
			DrawableHolder h = drawables.get(aKey);
			if (h != null) d = h.getDrawable();
		}
		if (d != null) return d;
		// The listener is asked only when neither a bitmap nor a registered drawable exists.
		if (listener != null) return listener.createDrawable(this, aKey, aWidth, aHeight);
		return null;
	}

	public final Bitmap fetchBitmap(String aKey, int aWidth, int aHeight, boolean aBlocking) throws Throwable {
		Bitmap b = getBitmap2(aKey, aWidth, aHeight);
		BitmapFetcher bf = getFetcher(aKey, aWidth, aHeight);
		if (bf != null) {
			Log.d("MetadataRecord", "fetch from cache is " + bf.isFinished());
			// A blocking call runs an unfinished fetcher on the calling thread; otherwise the new
			// fetcher is not run here.
			if (! bf.isFinished() && aBlocking) bf.run();
			// A fetched bitmap takes precedence over the cached one.
			if (bf.getBitmap() != null) b = bf.getBitmap();
		}
		return b;
	}

	public final BitmapFetcher getFetcher(String aKey, int aWidth, int aHeight) {
		BitmapFetcher f = null;
		// With no listener every key may be drawn; otherwise canDraw can veto before any fetcher
		// is created.
		if (listener == null || listener.canDraw(this, aKey, aWidth, aHeight)) {
			BitmapData bf = getBitmapData(aKey);
			if (bf != null) f = bf.createFetcher(aWidth, aHeight);
		}
		return f;
	}

	public final boolean hasBitmap(String aKey, int aWidth, int aHeight) {
		boolean r = false;
		if (listener == null || listener.canDraw(this, aKey, aWidth, aHeight)) {
			BitmapData bf = getBitmapData(aKey);
			if (bf != null) r = bf.canFetch(aWidth, aHeight);
		}
		return r;
	}

	public final String getPath(String aKey, int aWidth, int aHeight) {
		String p = null;
		BitmapData bf = getBitmapData(aKey);
		if (bf != null) {
			BitmapVersion bv = bf.findVersion(aWidth, aHeight);
			if (bv != null) p = bv.getPath();
		}
		return p;
	}

	public final BitmapData getBitmapData(String aKey) {
		// Created lazily only for keys with a non-empty first value; later changes to that value
		// leave an existing BitmapData untouched.
		if (! bitmaps.containsKey(aKey) && contains(aKey) && getValueAt(aKey, 0) != null && getValueAt(aKey, 0).length() > 0) {
			String s = getValueAt(aKey, 0);
			if (s != null && s.length() > 0) {
				// The density field is passed as the new BitmapData's fetch flags.
				BitmapData bf = new BitmapData(aKey, density);
				bf.addKey(s);
				bitmaps.put(aKey, bf);
			}
		}
		return bitmaps.get(aKey);
	}

	public final void setValue(String aKey, String aSrc) {
		BitmapData bf = null;
		if (bitmaps.containsKey(aKey)) bf = bitmaps.get(aKey);
		else {
			bf = new BitmapData(aKey, density);
			bitmaps.put(aKey, bf);
		}
		// Unlike putValue, this adds a path version to the BitmapData and leaves the value lists
		// unchanged.
		bf.addKey(aSrc);
	}

	public final void putBitmap(String aKey, Bitmap aBitmap) {
		BitmapData bm = new BitmapData(aKey);
		// aBitmap must be non-null; its own size is recorded as the original size.
		bm.addBitmap(aBitmap, aBitmap.getWidth(), aBitmap.getHeight());
		putBitmapData(aKey, bm);
	}

	public final void putBitmapData(String aKey, BitmapData bFetcher) {
		// Overwrites the flags of any given BitmapData with this cache's density field, so the -1
		// default from putBitmap is replaced.
		bFetcher.setFetchFlags(density);
		bitmaps.put(aKey, bFetcher);
	}

	public final void putDrawable(String aKey, Drawable aDrawable) {
		drawables.put(aKey, new DrawableHolder(aDrawable));
	}

	public final void setDensity(int aDensity) {
		// Existing entries get the new value here, and entries made later pick it up from the
		// field.
		density = aDensity;
		Iterator<BitmapData> i = bitmaps.values().iterator();
		while (i.hasNext()) i.next().setFetchFlags(aDensity);
	}

	public final long getTotalBytes() {
		long size = 0;
		synchronized (bitmaps) {
			Iterator<String> i = bitmaps.keySet().iterator();
			while (i.hasNext()) size += bitmaps.get(i.next()).getTotalBytes();
		}
		return size;
	}

	public final void putTag(int aKey, Object aValue) {
		tags.put(aKey, aValue);
	}

	public final void setUserData(Object aValue) {
		tag = aValue;
	}

	public final Object getTag(int aKey) {
		return tags.get(aKey);
	}

	public final Object getUserData() {
		return tag;
	}

	public final static void setListener(DrawableCache aListener) {
		listener = aListener;
	}

	public final static DrawableCache getListener() {
		return listener;
	}

	public final static void addResolver(AliasResolver ar) {
		resolvers.add(ar);
	}

	/**
	 * Example: key a with sources x and null prints as [ a="x",null ].
	 */
	public final String toString() {
		String s = "[ ";
		Iterator<String> keys = values.keySet().iterator();
		while (keys.hasNext()) {
			String k = keys.next();
			List<String> l = values.get(k);
			if (l != null) {
				s += k + "=";
				Iterator<String> i = l.iterator();
				while (i.hasNext()) {
					String v = i.next();
					if (v != null) s += "\"" + v + "\"";
					else s += "null";
					if (i.hasNext()) s += ",";
				}
			} else s += "null";
			if (keys.hasNext()) s += ", ";
		}
		s += " ]";
		return s;
	}

	/**
	 * Static, so the listener and resolvers apply to every ImageCache2 instance.
	 */
	private static DrawableCache listener;
	private static LinkedList<AliasResolver> resolvers = new LinkedList<AliasResolver>();

	private HashMap<String, List<String>> values = new HashMap<String, List<String>>();
	private HashMap<String, BitmapData> bitmaps = new HashMap<String, BitmapData>();
	private HashMap<String, DrawableHolder> drawables = new HashMap<String, DrawableHolder>();
	private HashMap<Integer, Object> tags = new HashMap<Integer, Object>();
	private Object tag;

	/**
	 * Stays -1 until setDensity is called; it is only forwarded as fetch flags and not used for
	 * scaling here.
	 */
	private int density = -1;
}
