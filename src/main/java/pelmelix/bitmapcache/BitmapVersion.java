/*
 * Describes one variant of an image: its path, normalized format, nominal size, fetch state and,
 * once loaded, its bitmap. setBitmap and release keep a static byte total shared by all instances,
 * computed from pixel count and config, and record it as a statistic.
 */
package pelmelix.bitmapcache;

import android.graphics.Bitmap;

import com.pv.utils.Instrumentation;
import com.pv.utils.Log;

public final class BitmapVersion {
	public BitmapVersion(String aPath, String aFormat, int aWidth, int aHeight) {
		path = aPath;
		normalizeFormat(aFormat);
		width = aWidth;
		height = aHeight;
		bitmap = null;
	}

	public BitmapVersion(String aPath) {
		path = aPath;
		// The format is taken from the path, so "images/Photo.JPEG" yields "jpg".
		normalizeFormat(aPath);
		width = 0;
		height = 0;
		bitmap = null;
	}

	public BitmapVersion(String aPath, Bitmap aBitmap, int aOriginalWidth, int aOriginalHeight) {
		path = aPath;
		normalizeFormat(aPath);
		setBitmap(aBitmap, aOriginalWidth, aOriginalHeight);
	}

	public static final long getTotalBytes() {
		return totalBytes;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	final void startFetch() {
		fetching = true;
	}

	public final boolean isFetching() {
		return fetching;
	}

	final void stopFetch() {
		fetching = false;
	}

	final void markFailed() {
		valid = false;
		fetching = false;
	}

	final void setBitmap(Bitmap aBitmap, int aOriginalWidth, int aOriginalHeight) {
		// The old size is removed before the new bitmap is counted, so the shared total moves by
		// the difference; a null bitmap only removes.
		totalBytes -= computeBytes();
		Instrumentation.getInstance().getStatistics("Bitmap bytes used").record(totalBytes);
		fetching = false;
		bitmap = aBitmap;
		if (bitmap != null) {
			synchronized (bitmap) {
				// Sizes are filled only while still 0, from the original size if positive and
				// otherwise from the bitmap, so a size given at construction is kept.
				if (width == 0) width = (aOriginalWidth > 0 ? aOriginalWidth : bitmap.getWidth());
				if (height == 0) height = (aOriginalHeight > 0 ? aOriginalHeight : bitmap.getHeight());
				totalBytes += computeBytes();
				Instrumentation.getInstance().getStatistics("Bitmap bytes used").record(totalBytes);
				Log.v("BitmapVersion", "Bitmap version loaded: original size=" + aOriginalWidth + "x" + aOriginalHeight + ", scaled size = " + aBitmap.getWidth() + "x" + aBitmap.getHeight() + ", total bytes used = " + totalBytes + ".");
			}
		}
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final String getPath() {
		return path;
	}

	public final String getFormat() {
		return format;
	}

	public final long getBytes() {
		if (bitmap == null || path == null || path.length() <= 0) return 0;
		return release();
	}

	public final boolean isValid() {
		return valid;
	}

	/**
	 * Requires a non-null bitmap, as getBytes checks; subtracts its size from the shared total,
	 * drops the reference and returns the bytes removed.
	 */
	private long release() {
		long size = 0;
		synchronized (bitmap) {
			size = computeBytes();
			totalBytes -= size;
			Instrumentation.getInstance().getStatistics("Bitmap bytes used").record(totalBytes);
			Log.v("BitmapVersion", "Bitmap version cleared. Total bytes used = " + totalBytes + ".");
			bitmap = null;
		}
		return size;
	}

	private int computeBytes() {
		int size = 0;
		if (fixedSize == 0) {
			if (bitmap != null) {
				synchronized (bitmap) {
					Bitmap.Config config = bitmap.getConfig();
					if (config != null) {
						int bits;
						switch (config) {
						case ALPHA_8: bits = 8; break;
						case RGB_565:
						case ARGB_4444: bits = 16; break;
						default: bits = 32;
						}
						// Example: ARGB_8888 at 100x50 is 32*5000/8 = 20000 bytes; a null config
						// counts as 0.
						size = bits * (bitmap.getWidth() * bitmap.getHeight()) / 8;
					}
				}
			}
		} else {
			size = fixedSize;
		}
		return size;
	}

	private void normalizeFormat(String aFormat) {
		if (aFormat != null && aFormat.length() > 0) {
			if (aFormat.contains("/")) {
				// Keeps what follows the last slash, then what follows the last dot, so
				// "image/jpeg" becomes "jpeg" and then "jpg".
				String[] s = aFormat.split("\\/");
				aFormat = s[s.length - 1];
			}
			if (aFormat.contains(".")) {
				String[] s = aFormat.split("\\.");
				aFormat = s[s.length - 1];
			}
			aFormat = aFormat.toLowerCase();
			if (aFormat.equals("jpeg")) aFormat = "jpg";
		}
		format = aFormat;
	}

	private static long totalBytes = 0;

	private Bitmap bitmap;
	private String path;
	private String format;
	private int width;
	private int height;
	private boolean fetching = false;
	/**
	 * Only markFailed clears this, and nothing sets it back.
	 */
	private boolean valid = true;
	private int fixedSize = 0;
}
