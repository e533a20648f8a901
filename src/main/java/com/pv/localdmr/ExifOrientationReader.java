/*
 * Opens an image file with Android's ExifInterface and turns its orientation tag into a rotation
 * in degrees.
 */
package com.pv.localdmr;

import android.media.ExifInterface;

import com.pv.utils.Log;

import java.io.IOException;

public final class ExifOrientationReader {

	private String filePath;
    private final String tagName = "ExifInterfaceWrapper";

    public ExifOrientationReader(String imagePath) {
        this.filePath = imagePath;
    }

    public int getOrientation() {
    	int rotateBy = 0;

    	try {
    		ExifInterface exif = new ExifInterface(filePath);
    		int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    		Log.d(tagName, "ExifInterface orientation = " + exifOrientation);
    		// Values 6, 3 and 8 map to 90, 180 and 270. Any other value, a missing tag (read as
    		// the default 0) or an IOException while opening the file leaves 0.
    		switch (exifOrientation) {
    			case 6: rotateBy=90;break;
    			case 3: rotateBy=180;break;
    			case 8: rotateBy=270;break;
    		}
    	} catch (IOException e) {
    		Log.e(tagName, e.toString());
    	}
      
        return rotateBy;
    }
}
