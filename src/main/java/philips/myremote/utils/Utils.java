package philips.myremote.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Utils {
	private static final String LOG = "Utils";

	/**
	 * Blocking GET of url. Returns the body as UTF-8 text, or null when it can't be read.
	 */
	public static String getHTTP(URL url) {
		try {
			InputStream in = url.openStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the stream. With a non-empty buffer it blocks
				// rather than return 0.
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				// Decoded as UTF-8 whatever charset the response names.
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(LOG, "getHTTP " + url + " failed", e);
			return null;
		}
	}
}
