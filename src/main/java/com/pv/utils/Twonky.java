package com.pv.utils;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage: SDK data (transfers) and cached media.
 */
public final class Twonky {

	private Twonky() {
	}

	/** The folder for SDK data; created on first use. */
	public static String getTwonkyFolder() {
		return mkdirs(new File(Environment.getExternalStorageDirectory(), "Twonky"));
	}

	/** The folder for cached media (thumbnails, copied and downloaded files); created on first use. */
	public static String getTmsCacheFolder() {
		return mkdirs(new File(getTwonkyFolder(), "cache"));
	}

	private static String mkdirs(File folder) {
		// The result of mkdirs() is not checked: it is false also when the folder already exists,
		// so the path is returned either way.
		folder.mkdirs();
		return folder.getAbsolutePath();
	}
}
