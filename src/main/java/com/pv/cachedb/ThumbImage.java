package com.pv.cachedb;

import android.graphics.Bitmap;

/**
 * A thumbnail row of {@link ThumbnailCache}: the bitmap, its hash code key (uri), its image type
 * and how often it has been read.
 */
final class ThumbImage {
	private final Bitmap bitmap;
	private final String uri;
	private final String type;
	/**
	 * The read count as stored in the table; 0 for a row not yet stored.
	 */
	private final long totalGetCount;

	/** A thumbnail that is about to be stored. */
	ThumbImage(Bitmap bitmap, String uri, String type) {
		// A new row: size, times and read count all start at 0.
		this(bitmap, uri, type, 0, 0, 0, 0);
	}

	/** A thumbnail read from the table, with its size, creation and last read times and read count. */
	ThumbImage(Bitmap bitmap, String uri, String type, long size, long created, long lastGet, long totalGetCount) {
		this.bitmap = bitmap;
		this.uri = uri;
		this.type = type;
		this.totalGetCount = totalGetCount;
	}

	Bitmap getBitmap() {
		return bitmap;
	}

	String getUri() {
		return uri;
	}

	String getType() {
		return type;
	}

	long getTotalGetCount() {
		return totalGetCount;
	}
}
