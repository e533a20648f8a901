package com.pv.twonkysdk;

import static com.pv.twonkysdk.SampleNetwork.await;
import static com.pv.twonkysdk.SampleNetwork.bookmark;
import static com.pv.twonkysdk.SampleNetwork.column;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pv.metadata.cache.MetadataSortComparator;
import com.pv.service.ServiceLoader;
import com.pv.task.Task;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.browse.BookmarkResolver;
import com.pv.twonkysdk.library.LibraryQuery;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.persistence.ImageCache;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelmelix.cache2.BookmarkCacheTask;
import pelmelix.library.LibraryQueryImpl;
import pelmelix.library.LibraryService;

/** The rules the SDK's lists and caches rest on: device order, browse and search order, thumbnail purge. */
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

	/** Reads every row, waiting for the rows still being fetched. */
	private static void awaitRows(final ListCursor cursor, int count) throws InterruptedException {
		await(() -> cursor.getCount() == count && !column(cursor, Metadata.TITLE).contains(null));
	}

	@Test
	public void aFolderListsItsItemsAndASearchSortsItsHits() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		final BookmarkResolver resolver = TwonkySDK.browse.getBookmarkResolver(bookmark("Music"));
		resolver.start();
		await(() -> resolver.getTaskStatus() == Task.TaskStatus.FINISHED);
		ListItem music = resolver.getListItem();

		BookmarkCacheTask folder = new BookmarkCacheTask(LibraryService.getMetadataKeys());
		folder.loadBookmark(music.getBookmark().toString());
		ListCursor items = new ListCursorWrapper(folder);
		awaitRows(items, 3);
		assertEquals(asList("Chime", "Morning Walk", "Night Drive"), column(items, Metadata.TITLE));
		assertEquals(asList("The Placeholders", "The Placeholders"), column(items, Metadata.ARTIST).subList(1, 3));

		BookmarkCacheTask search = new BookmarkCacheTask(LibraryService.getMetadataKeys());
		LibraryQueryImpl query = new LibraryQueryImpl(Metadata.OBJECTCLASS, LibraryQuery.Operator.DERIVED_FROM, "object.item.audioItem");
		query.and(Metadata.TITLE, LibraryQuery.Operator.DOES_NOT_CONTAIN, "Chime");
		search.loadFiltered(music.getParentDevice().toString(), query.getQuery(), new MetadataSortComparator("Title", "-"));
		ListCursor hits = new ListCursorWrapper(search);
		// The hits are fetched off the main thread. The stand-in announces its servers to each new
		// context, and a browse cache that is still empty re-navigates its context on such an
		// announcement, so the main looper runs only once the hits are in.
		for (int i = 0; i < 500 && !search.isLoaded(); i++)
			Thread.sleep(10);
		awaitRows(hits, 2);
		assertEquals(asList("Night Drive", "Morning Walk"), column(hits, Metadata.TITLE));
		folder.close();
		search.close();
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
