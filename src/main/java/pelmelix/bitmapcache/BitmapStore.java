/*
 * Declares storage keyed by URL that loads, saves and checks for bitmaps and reports maximum width
 * and height.
 */
package pelmelix.bitmapcache;

import android.graphics.Bitmap;

public interface BitmapStore {
	Bitmap loadBitmap(String aUrl) throws Throwable;
	boolean saveBitmap(String aUrl, String aFm, Bitmap aBm) throws Throwable;
	boolean exists(String aUrl) throws Throwable;
	public int getWidthLimit();
	public int getHeightLimit();
}
