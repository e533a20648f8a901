package com.pv.twonkysdk;

import static com.pv.twonkysdk.SampleNetwork.await;
import static com.pv.twonkysdk.SampleNetwork.column;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pv.service.ServiceLoader;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.persistence.ImageCache;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the SDK's lists and caches rest on: device order, thumbnail purge. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
	private ServiceLoader loader;

	@After
	public void unload() {
		if (loader != null)
			loader.unload(false);
	}

	private static void rescan(String renderers) {
		System.setProperty("nmc.renderers", renderers);
		TwonkySDK.browse.rescanDevices();
	}

	@Test
	public void renderersStayInNameOrderAsTheyComeAndGo() throws Throwable {
		loader = SampleNetwork.load("Zeta=audio/*;Mid=audio/*");
		final ListCursor cursor = TwonkySDK.renderers.getRendererCursor();
		await(() -> cursor.getCount() == 2);
		assertEquals(asList("Mid", "Zeta"), column(cursor, Metadata.DEVICENAME));

		rescan("Zeta=audio/*;Mid=audio/*;Alpha=audio/*;Nu=audio/*");
		await(() -> cursor.getCount() == 4);
		assertEquals(asList("Alpha", "Mid", "Nu", "Zeta"), column(cursor, Metadata.DEVICENAME));

		rescan("Zeta=audio/*;Alpha=audio/*");
		await(() -> cursor.getCount() == 2);
		assertEquals(asList("Alpha", "Zeta"), column(cursor, Metadata.DEVICENAME));
	}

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
		Random random = new Random(1);
		int stored = 0;
		while (cache.cacheBitmap("thumb" + stored, Enums.ImageType.TYPE_PNG, noise(random))) {
			stored++;
			Thread.sleep(2);
			// the first thumbnail is read again after each write
			assertTrue(cache.getBitmap("thumb0") != null);
			Thread.sleep(2);
		}
		assertTrue(String.valueOf(stored), stored > 4);
		int kept = cache.getRecordCount();
		assertTrue(kept + " of " + stored, kept > 0 && kept <= stored / 2 + 1);
		assertTrue(cache.isCached("thumb0"));
		assertTrue(cache.isCached("thumb" + (stored - 1)));
		assertFalse(cache.isCached("thumb1"));
	}
}
