/*
 * Holds the known versions of one image and picks the one best suited to a requested size. The
 * size is scaled to pixels by a static density shared by all instances. createFetcher returns a
 * BitmapFetcher for the chosen version, sets this object as its observer and marks the version as
 * fetching. The fetcher callbacks find the version by URL and then store the bitmap, clear the
 * mark, or mark it failed. The version list is locked on itself during searches and callbacks.
 */
package pelmelix.bitmapcache;

import android.graphics.Bitmap;

import com.pv.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

import fetch.BitmapFetcher;
import fetch.Fetcher;

public final class BitmapData implements Fetcher.Observer2 {
	public BitmapData(String aKey) {
		key = aKey;
		// -1 is the default flag value, passed unchanged to each fetcher made here.
		fetchFlags = -1;
	}

	public BitmapData(String aKey, int aFetchFlags) {
		key = aKey;
		fetchFlags = aFetchFlags;
	}

	@Override
	public final void onFinished(Fetcher f) {
		if (f instanceof BitmapFetcher) {
			BitmapFetcher mf = (BitmapFetcher) f;
			// Prefers the version marked fetching for this URL, then any version with that path;
			// with no match, the result is appended as a new version.
			BitmapVersion v = findFetching(mf.getUrl());
			if (v == null) {
				BitmapVersion nv = new BitmapVersion(mf.getUrl(), mf.getBitmap(), mf.getOriginalWidth(), mf.getOriginalHeight());
				synchronized (versions) {
					versions.add(nv);
				}
			} else {
				v.setBitmap(mf.getBitmap(), mf.getOriginalWidth(), mf.getOriginalHeight());
			}
		}
	}

	@Override
	public final void onCanceled(Fetcher f) {
		if (f instanceof BitmapFetcher) {
			BitmapFetcher bf = (BitmapFetcher) f;
			BitmapVersion v = findFetching(bf.getUrl());
			// Only the fetching mark is cleared, so the version stays valid and createFetcher may
			// fetch it again.
			v.stopFetch();
		}
	}

	@Override
	public final void onError(Fetcher f, Throwable e) {
		if (f instanceof BitmapFetcher) {
			BitmapFetcher bf = (BitmapFetcher) f;
			BitmapVersion v = findFetching(bf.getUrl());
			// A failed version stays in the list, but isValid is false from now on, so no new
			// fetch starts for it.
			v.markFailed();
		}
	}

	public final void setFetchFlags(int aFetchFlags) {
		fetchFlags = aFetchFlags;
	}

	public final void addVersion(String aPath, String aFormat, int aWidth, int aHeight) {
		// Duplicates are matched by path plus exact width and height, so one path may hold several
		// sizes.
		BitmapVersion bv = findExact(aPath, aWidth, aHeight);
		if (bv == null) {
			bv = new BitmapVersion(aPath, aFormat, aWidth, aHeight);
			versions.add(bv);
		}
	}

	public final void addKey(String aPath) {
		// A version added by path alone is 0x0 until its first bitmap sets the size.
		BitmapVersion bv = findByKey(aPath);
		if (bv == null) {
			bv = new BitmapVersion(aPath);
			versions.add(bv);
		}
	}

	public final void addBitmap(Bitmap aBitmap, int aOriginalWidth, int aOriginalHeight) {
		// A null path means this version is never fetched, since fetching requires a non-empty
		// path.
		BitmapVersion bv = new BitmapVersion(null, aBitmap, aOriginalWidth, aOriginalHeight);
		versions.add(bv);
	}

	public final Bitmap getBitmap(int aWidth, int aHeight) {
		Bitmap bm = null;
		BitmapVersion bv = findVersion(aWidth, aHeight);
		if (bv != null) bm = bv.getBitmap();
		return bm;
	}

	public final BitmapFetcher createFetcher(int aWidth, int aHeight) {
		BitmapVersion bv = findVersion(aWidth, aHeight);
		BitmapFetcher mf = null;
		// startFetch blocks further fetchers for this version until a callback arrives.
		if (bv != null && bv.isValid() && !bv.isFetching() && bv.getBitmap() == null && bv.getPath() != null && bv.getPath().length() > 0) {
			mf = new BitmapFetcher(bv.getPath(), fetchFlags, aWidth, aHeight);
			Log.v("BitmapData", "Created BitmapFetcher " + mf.hashCode() + " for " + bv.getPath() + ", size " + aWidth + "x" + aHeight + ".");
			mf.addObserver(this);
			bv.startFetch();
		} else if (bv != null && bv.getBitmap() != null) {
			Bitmap bm = bv.getBitmap();
			int width = (int)(density * aWidth);
			int height = (int)(density * aHeight);
			Log.d("BitmapData", "getBitmapFetcher bmp width is " + bm.getWidth());
			Log.d("BitmapData", "getBitmapFetcher version width is " + bv.getWidth());
			Log.d("BitmapData", "getBitmapFetcher bmp height is " + bm.getHeight());
			Log.d("BitmapData", "getBitmapFetcher version height is " + bv.getHeight());
			// Refetches only when the bitmap is below two-thirds of the pixel target in both axes
			// and the version's recorded size reaches that target. Example: density 2 and a
			// 300x200 request give 600x400; a 300x200 bitmap qualifies (450 < 600, 300 < 400) if
			// the version is at least 600x400.
			if (bm.getWidth() * 1.5 < width && bv.getWidth() >= width &&
				bm.getHeight() * 1.5 < height && bv.getHeight() >= height) {
				mf = new BitmapFetcher(bv.getPath(), fetchFlags, aWidth, aHeight);
				Log.i("BitmapData", "Created higher resolution BitmapFetcher " + mf.hashCode() + " for " + bv.getPath() + ": size " + width + "x" + height + " > " + bm.getWidth() + "x" + bm.getHeight() + ".");
				mf.addObserver(this);
			}
		}
		return mf;
	}

	public final boolean canFetch(int aWidth, int aHeight) {
		BitmapVersion bv = findVersion(aWidth, aHeight);
		return bv != null && bv.isValid() && !bv.isFetching() && bv.getBitmap() == null && bv.getPath() != null && bv.getPath().length() > 0;
	}

	public final long getTotalBytes() {
		long size = 0;
		synchronized (versions) {
			Iterator<BitmapVersion> i = versions.iterator();
			while (i.hasNext()) size += i.next().getBytes();
		}
		return size;
	}

	/**
	 * Each candidate replaces the pick if it is closer in width, or if it reaches the width when
	 * the pick falls short; the same tests then run on height, then on format. Example at density
	 * 1.5 with a 100x100 request (target 150x150) and versions 120 then 200 wide: 200 is farther
	 * (50 vs 30) but wins because 120 falls short of 150. An empty list yields null.
	 */
	public final BitmapVersion findVersion(int aWidth, int aHeight) {
		BitmapVersion bv = null;
		int width = (int)(density * aWidth);
		int height = (int)(density * aHeight);
		synchronized (versions) {
			Iterator<BitmapVersion> i = versions.iterator();

			// Go through all available versions
			while (i.hasNext()) {
				BitmapVersion c = i.next();
				boolean betterBitmap = false;
	
				// The first version becomes the initial pick
				if (bv == null) betterBitmap = true;
				else {
					// Pick whatever bitmap is closer in resolution to the ideal size
					if (Math.abs(width - c.getWidth()) < Math.abs(width - bv.getWidth())) {
						betterBitmap = true;
					} else {
						// If we have a choice between one bigger and one smaller, always go with bigger
						if (bv.getWidth() < width && c.getWidth() >= width) betterBitmap = true;
					}
					// Also check height, in case it's on the size that makes a bitmap optimal.
					if (! betterBitmap) {
						if (Math.abs(height - c.getHeight()) < Math.abs(height - bv.getHeight())) {
							betterBitmap = true;
						} else {
							// If we have a choice between one bigger and one smaller, always go with bigger
							if (bv.getHeight() < height && c.getHeight() >= height) betterBitmap = true;
						}
					}
					// Otherwise prefer a known format over none, and JPEG over anything else
					if (! betterBitmap) {
						String cFormat = c.getFormat();
						String bvFormat = bv.getFormat();
						// Formats were normalized by BitmapVersion, so JPEG arrives as "jpg"; a
						// JPEG candidate replaces even another JPEG pick.
						if ((cFormat != null && bvFormat == null)
							|| (cFormat != null && bvFormat != null
							&& (cFormat.equals("image/jpeg") || cFormat.equals("jpg") || cFormat.equals("jpeg")))) {
							betterBitmap = true;
						}
					}
				}
	
				if (betterBitmap) bv = c;
			}
		}
		return bv;
	}

	private BitmapVersion findByKey(String aPath) {
		BitmapVersion ver = null;
		synchronized (versions) {
			Iterator<BitmapVersion> i = versions.iterator();
			while (i.hasNext()) {
				BitmapVersion cv = i.next();
				if (cv.getPath() != null && cv.getPath().equals(aPath)) {
					ver = cv;
					break;
				}
			}
		}
		return ver;
	}

	private BitmapVersion findFetching(String aPath) {
		synchronized (versions) {
			Iterator<BitmapVersion> i = versions.iterator();
			while (i.hasNext()) {
				BitmapVersion cv = i.next();
				if (cv.isFetching() && cv.getPath() != null && cv.getPath().equals(aPath)) return cv;
			}
		}
		return findByKey(aPath);
	}

	/**
	 * Skips stored versions with a null path, as ones from addBitmap have.
	 */
	private BitmapVersion findExact(String aPath, int aWidth, int aHeight) {
		BitmapVersion ver = null;
		synchronized (versions) {
			Iterator<BitmapVersion> i = versions.iterator();
			while (i.hasNext()) {
				BitmapVersion cv = i.next();
				if (cv.getWidth() == aWidth && cv.getHeight() == aHeight
						&& cv.getPath() != null && cv.getPath().equals(aPath)) {
					ver = cv;
					break;
				}
			}
		}
		return ver;
	}

	public final static void setDensity(float aDensity) {
		Log.v("BitmapData", "Setting display density to " + aDensity + ".");
		density = aDensity;
	}

	public final static float getDensity() {
		return density;
	}

	/**
	 * 1.0 keeps requested sizes unchanged as pixel sizes.
	 */
	private static float density = 1.0f;

	private ArrayList<BitmapVersion> versions = new ArrayList<BitmapVersion>();
	private String key;
	private int fetchFlags = -1;
}
