package com.pv.twonkysdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pv.service.ServiceLoader;
import com.pv.twonkysdk.persistence.ImageCache;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule the SDK's thumbnail cache rests on: its purge. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
	private ServiceLoader loader;

	@After
	public void unload() {
		if (loader != null)
			loader.unload(false);
	}

	/**
	 * Random opaque pixels keep each 200×200 image from compressing well, so the cache fills after
	 * a few writes.
	 */
	private static Bitmap noise(Random random) {
		int[] pixels = new int[200 * 200];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void aFullThumbnailCacheKeepsTheThumbnailsReadMostRecently() throws Throwable {
		TwonkySDK.startupData().put(TwonkySDK.ServiceID.IMAGE_CACHE, new ImageCache.StartupData("purge", 2, 200, 200, 50));
		loader = SampleNetwork.load("Living Room=audio/*");
		ImageCache cache = TwonkySDK.imageCache;
		// A fixed seed gives the same images, and so the same stopping point, on every run.
		Random random = new Random(1);
		int stored = 0;
		// The loop ends at the first write the cache refuses.
		while (cache.cacheBitmap("thumb" + stored, Enums.ImageType.TYPE_PNG, noise(random))) {
			stored++;
			// These pauses keep each write and read apart in time, so their order is clear.
			Thread.sleep(2);
			// the first thumbnail is read again after each write
			assertTrue(cache.getBitmap("thumb0") != null);
			Thread.sleep(2);
		}
		assertTrue(String.valueOf(stored), stored > 4);
		int kept = cache.getRecordCount();
		// The purge keeps at most half of what was stored, plus one. For example, 9 stored allows
		// up to 5 kept.
		assertTrue(kept + " of " + stored, kept > 0 && kept <= stored / 2 + 1);
		assertTrue(cache.isCached("thumb0"));
		assertTrue(cache.isCached("thumb" + (stored - 1)));
		// thumb1 was written early and never read again, so it must be gone.
		assertFalse(cache.isCached("thumb1"));
	}
}
