/*
 * Checks rules that separate SDK building blocks keep. These cover the thumbnail cache's purge, a
 * merge over one cursor, the native browse contexts a BrowseCache holds, a favourite's metadata,
 * concurrent bitmap-version access, and queue-all tasks ending on cancel or on a cache error.
 * Tests that need the services load the SDK through SampleNetwork with an audio-only Living Room
 * renderer and unload it in unload(). The cursor-merge and bitmap tests build their objects
 * directly and load nothing.
 */
package com.pv.twonkysdk;

import static com.pv.twonkysdk.SampleNetwork.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.NMCException;
import com.pv.rendererqueue.RendererQueue;
import com.pv.service.ServiceLoader;
import com.pv.task.BackgroundTask;
import com.pv.task.Task;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.browse.BookmarkResolver;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.task.TaskManager;

import fetch.BitmapFetcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelmelix.bitmapcache.BitmapData;
import pelmelix.bitmapcache.ImageCache2;
import pelmelix.browse.BrowseCache;
import pelmelix.cursor.CacheCursor;
import pelmelix.cursor.MergedMetadataCursor;
import pelmelix.cursor.MetadataCursor;
import pelmelix.queue.QueueAllTasks;

/** Rules the SDK's parts rest on: the thumbnail cache's purge, merged cursors, browse contexts, item summaries, bitmap versions and queue-alls. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
	/**
	 * Set only by the tests that load the SDK, hence the null check in unload.
	 */
	private ServiceLoader loader;

	@After
	public void unload() {
		if (loader != null)
			loader.unload(false);
	}

	/**
	 * Builds a 200×200 image of random opaque colours: the alpha byte is forced to full and the
	 * low 24 bits are random, so the pixels have no repeating pattern and each thumbnail is large.
	 */
	private static Bitmap noise(Random random) {
		int[] pixels = new int[200 * 200];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void aFullThumbnailCacheKeepsTheThumbnailsReadMostRecently() throws Throwable {
		// Startup data for the image cache is put in before the SDK loads.
		TwonkySDK.startupData().put(TwonkySDK.ServiceID.IMAGE_CACHE, new ImageCache.StartupData("purge", 2, 200, 200, 50));
		loader = SampleNetwork.load("Living Room=audio/*");
		ImageCache cache = TwonkySDK.imageCache;
		// The fixed seed makes the same image sequence on every run.
		Random random = new Random(1);
		int stored = 0;
		// Stores thumbnails until cacheBitmap refuses one.
		while (cache.cacheBitmap("thumb" + stored, Enums.ImageType.TYPE_PNG, noise(random))) {
			stored++;
			// The short sleeps place each write and each read of thumb0 at a later moment than the
			// step before it.
			Thread.sleep(2);
			// the first thumbnail is read again after each write
			assertTrue(cache.getBitmap("thumb0") != null);
			Thread.sleep(2);
		}
		// At least five thumbnails must have been stored before a write was refused.
		assertTrue(String.valueOf(stored), stored > 4);
		int kept = cache.getRecordCount();
		// At most half of the stored count plus one may remain; with 9 stored, for example, 9/2+1
		// allows 5.
		assertTrue(kept + " of " + stored, kept > 0 && kept <= stored / 2 + 1);
		// thumb0, read after every write, survives along with the newest thumbnail, while thumb1,
		// written early and never read again, is gone.
		assertTrue(cache.isCached("thumb0"));
		assertTrue(cache.isCached("thumb" + (stored - 1)));
		assertFalse(cache.isCached("thumb1"));
	}

	@Test
	public void aMergeOfOneCursorUsesThatCursor() throws Exception {
		// A single Title column and an empty list of items.
		MetadataCursor only = new MetadataCursor(new String[] {"Title"});
		only.addItems(new ArrayList<ImageCache2>());
		MergedMetadataCursor merged = new MergedMetadataCursor(new CacheCursor[] {only});
		// A merge over one cursor must expose that cursor's own cache object.
		assertSame(only.getCache(), merged.getCache());
		merged.close();
	}

	/** The native contexts the stand-in holds open. */
	private static int nativeContexts() {
		// Reads the private static map contexts by reflection. The size is read while holding the
		// class's monitor, the same lock that a static synchronized method of that class takes.
		try {
			Class<?> network = Class.forName("com.pv.nmc.NmcNetwork");
			Field contexts = network.getDeclaredField("contexts");
			contexts.setAccessible(true);
			synchronized (network) {
				return ((Map<?, ?>) contexts.get(null)).size();
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures become assertion failures.
			throw new AssertionError(e);
		}
	}

	@Test
	public void aBrowseReleasesTheContextThatLookedUpItsParent() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		final ListCursor servers = TwonkySDK.servers.getServerCursor();
		await(() -> servers.getCount() == 1);
		servers.moveToPosition(0);
		String server = servers.getItemData().getBookmark().toString();
		// The baseline is taken after the server list has appeared, so contexts opened during
		// discovery are not counted.
		int before = nativeContexts();

		final BrowseCache drilled = new BrowseCache();
		// drillInto takes the Music folder's bookmark string, while openBookmark takes the server
		// bookmark and a well-known bookmark.
		drilled.drillInto(SampleNetwork.bookmark("Music").toString());
		await(() -> drilled.getParentMetadata() != null);
		final BrowseCache opened = new BrowseCache();
		opened.openBookmark(server, Enums.WellKnownBookmark.MUSIC_ALL.toString());
		await(() -> opened.getParentMetadata() != null);
		// each cache keeps just the context it browses with
		await(() -> nativeContexts() == before + 2);
		drilled.destroy();
		opened.destroy();
	}

	@Test
	public void aFavouriteSongWithoutArtistKeepsItsDuration() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		final BookmarkResolver resolver = TwonkySDK.browse.getBookmarkResolver(SampleNetwork.bookmark("Music/Chime.wav"));
		assertTrue(TwonkySDK.taskManager.addTask(resolver, TaskManager.TaskType.DOWNLOAD));
		await(() -> resolver.getTaskStatus() == Task.TaskStatus.FINISHED);
		ListItem chime = resolver.getListItem();
		// addFavorite must return a positive value.
		assertTrue(TwonkySDK.favorites.addFavorite(chime) > 0);

		ListCursor music = TwonkySDK.favorites.getFavorites(Enums.WellKnownBookmark.MUSIC_FAVORITES, chime.getParentDevice());
		music.moveToPosition(0);
		// Chime has no artist, and the favourite row must still carry the resolved item's
		// duration.
		assertNull(music.getItemData().getProperty(Metadata.ARTIST));
		assertEquals(chime.getProperty(Metadata.RESOURCE_DURATION), music.getItemData().getProperty(Metadata.RESOURCE_DURATION));
	}

	@Test
	public void aVersionFetchedWhileAnotherThreadPicksOneIsKept() throws Throwable {
		final BitmapData data = new BitmapData("icon");
		final AtomicBoolean done = new AtomicBoolean();
		final Throwable[] failure = new Throwable[1];
		// The picker calls findVersion in a tight loop while this thread adds fetched versions,
		// each with its own URL. Any throwable from the picker is kept in failure.
		Thread picker = new Thread(() -> {
			try {
				while (!done.get())
					data.findVersion(72, 72);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		picker.start();
		// Adds up to 3000 versions and stops early once the picker has failed.
		for (int i = 0; i < 3000 && failure[0] == null; i++)
			data.onFinished(new BitmapFetcher("file:///icons/" + i + ".png", i, 72, 72));
		// done is set before join, so the picker's loop can exit.
		done.set(true);
		picker.join();
		assertNull(String.valueOf(failure[0]), failure[0]);
	}

	@Test
	public void aQueueAllWaitingForACacheRowEndsWhenCancelledOrWhenTheCacheFails() throws Throwable {
		loader = SampleNetwork.load("Living Room=audio/*");
		RendererQueue queue = new RendererQueue("Living Room", Enums.QueueType.MUSIC);
		// a plain cache fetches no rows, so the tasks wait for their first
		final MetadataCache cache = new MetadataCache();
		// The task takes a count of 2 from the cache's size and then waits for rows that a plain
		// cache never fetches.
		cache.setSize(2);
		final BackgroundTask cancelled = QueueAllTasks.queueAllCached(queue, "rows", 0, IRenderer.RendererQueueMode.QUEUE_NORMAL, cache, false, false);
		cancelled.start();
		await(() -> cancelled.getCount() == 2);
		// Cancelling while the task waits must end it as CANCELED.
		cancelled.cancel();
		await(() -> cancelled.getTaskStatus() == Task.TaskStatus.FINISHED);
		assertEquals(Task.TaskCompletion.CANCELED, cancelled.getTaskCompletion());

		final BackgroundTask failed = QueueAllTasks.queueAllCached(queue, "rows", 0, IRenderer.RendererQueueMode.QUEUE_NORMAL, cache, false, false);
		failed.start();
		await(() -> failed.getCount() == 2);
		// The same cache is reused, and a browse error reported through onError must end the
		// waiting task as ERROR rather than leave it blocked.
		cache.onError(null, new NMCException("Browse failed.", 7));
		await(() -> failed.getTaskStatus() == Task.TaskStatus.FINISHED);
		assertEquals(Task.TaskCompletion.ERROR, failed.getTaskCompletion());
	}
}
