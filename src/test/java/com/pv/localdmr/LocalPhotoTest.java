package com.pv.localdmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pelmelix.dmr.ImageLdmr;

/** How the photo renderer's LocalPhoto fits a photo to the 320 x 470 screen and turns it upright. */
@RunWith(RobolectricTestRunner.class)
public class LocalPhotoTest {
	private Bitmap shown;

	/** Plays the photo file on an ImageLdmr whose listener is a LocalPhoto, and returns the bitmap it loads. */
	private Bitmap show(File photo) throws Exception {
		shown = null;
		LocalPhoto localPhoto = new LocalPhoto(RuntimeEnvironment.getApplication(), new LocalPhoto.PhotoCallback() {
			public void onBitmapLoaded(Bitmap bitmap) { shown = bitmap; }
			public void onBitmapFailed() { }
		});
		ImageLdmr renderer = new ImageLdmr(localPhoto, "Local Photo", "Local Photo", null);
		renderer.setPlayinfo(photo.getPath(), "");
		assertEquals(0, renderer.play());
		// Decoding happens off the main thread and the callback arrives through the looper. This
		// polls at most 500 rounds of 10 ms looper time plus a 10 ms sleep.
		for (int i = 0; i < 500 && shown == null; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(shown != null);
		return shown;
	}

	private static File image(int width, int height, String format) throws Exception {
		// The file ends in the format name; ImageIO picks its writer by that same name.
		File f = Files.createTempFile("photo", "." + format).toFile();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, f);
		return f;
	}

	@Test
	public void aLargePhotoIsSampledDownToTheScreenAndARotatedOneTurnedUpright() throws Exception {
		// 300 x 200 already fits 320 x 470, so it is not sampled.
		Bitmap small = show(image(300, 200, "png"));
		assertEquals(300, small.getWidth());
		// 1000 wide needs a fourth of it to fit 320; 900 high a half to fit 470: the larger step wins
		Bitmap large = show(image(1000, 900, "png"));
		// Both sides shrink by the same factor: 1000 / 4 = 250 and 900 / 4 = 225.
		assertEquals(250, large.getWidth());
		assertEquals(225, large.getHeight());

		File rotated = image(200, 100, "jpg");
		ExifInterface exif = new ExifInterface(rotated.getPath());
		// A 90 degree EXIF turn swaps the sides: the 200 x 100 file shows as 100 x 200.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Bitmap upright = show(rotated);
		assertEquals(100, upright.getWidth());
		assertEquals(200, upright.getHeight());
	}
}
