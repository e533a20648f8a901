/*
 * Exercises renderer queues on two audio-only renderers, "Living Room" and "Kitchen", over a
 * temporary server folder of generated WAV files that load() builds afresh for each test. The
 * helpers build on one another: rendererBookmark waits for the renderer cursor and finds a row by
 * name, and renderer fetches that row's MUSIC queue and registers the recording observer. item
 * resolves a file into a ListItem through a download task, and queue combines these with autoplay
 * off. The observer turns play-state, position, track and error events into strings in heard. hear
 * waits for one of them by prefix and then clears the list, so each later wait sees only newer
 * events.
 */
package com.pv.twonkysdk;

import static com.pv.twonkysdk.SampleNetwork.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.pv.beam.BeamInfo;
import com.pv.rendererqueue.MiniPlayerHelper;
import com.pv.service.ServiceLoader;
import com.pv.task.Task;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.rendererqueue.IRenderer.RendererPlayState;
import com.pv.twonkysdk.rendererqueue.TransferQueueStatus;
import com.pv.twonkysdk.task.TaskManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Renderer queues and playback through TwonkySDK.rendererMgr, on the stand-in's renderers and a server of short songs. */
@RunWith(RobolectricTestRunner.class)
public class RendererQueueMgrTest {
	/**
	 * The queue assertions show that each file's title is its name without the extension.
	 */
	private static final String[] SONGS = {"A.wav", "B.wav", "C.wav", "Long.wav"};
	private File music;
	private ServiceLoader loader;
	/**
	 * Holds entries such as "RENDERER_PLAYING 0", "at 00:00:31" or "track 2". It is copy-on-write
	 * because hear scans it while the observer may append from another thread.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	/** Records what the renderer tells its observers. */
	private final IRenderer.QueueObserver observer = new IRenderer.QueueObserver() {
		// Metadata and volume changes are not recorded, so no test can wait on them.
		public void onMetadataChange(ListItem item) { }
		public void onPlayStateChange(int index, RendererPlayState state) { heard.add(state + " " + index); }
		public void onPlayPositionChange(String time, String duration, float progress) { heard.add("at " + time); }
		public void onTrackChange(int index) { heard.add("track " + index); }
		public void onVolumeChange(int volume) { }
		public void onError(IRenderer.RendererQueueError error) { heard.add("error " + error); }
	};
	/** A second observer, as the app registers several (its player handler and panels). */
	private final IRenderer.QueueObserver panel = (IRenderer.QueueObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {IRenderer.QueueObserver.class}, (proxy, method, args) -> null);

	/** Loads the SDK on a server "Home Media" whose Music folder holds three one-second songs and a long one. */
	@Before
	public void load() throws Exception {
				// A fresh temporary folder per test keeps written files, such as the exported
				// Evening.wpl, from carrying over into other tests.
				File network = Files.createTempDirectory("network").toFile();
		music = new File(network, "Home Media/Music");
		music.mkdirs();
		// Audio is 1000 samples per second, 8-bit mono, so one byte is one sample. The 1000-byte
		// songs play for one second and Long.wav's 60000 bytes play for 60 s, which is why seeks
		// to 00:00:30 and 00:00:58 fit inside it.
		AudioFormat format = new AudioFormat(1000, 8, 1, true, false);
		for (String song : SONGS) {
			byte[] pcm = new byte[song.startsWith("Long") ? 60000 : 1000];
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE,
					new File(music, song));
		}
		// Both renderers are given as name=MIME pattern pairs separated by semicolons, and both
		// accept audio only.
		loader = SampleNetwork.load(network.getPath(), "Living Room=audio/*;Kitchen=audio/*");
	}

	@After
	public void unload() {
		loader.unload(false);
	}

	private Enums.Bookmark rendererBookmark(String name) throws InterruptedException {
		final ListCursor cursor = TwonkySDK.renderers.getRendererCursor();
		// the two of the network and the phone's (My Phone, Local Photo)
		await(() -> cursor.getCount() == 4);
		// There is no upper bound, so callers must pass one of the four names the cursor lists.
		for (int i = 0;; i++) {
			cursor.moveToPosition(i);
			if (name.equals(cursor.getItemData().getProperty(Metadata.DEVICENAME)))
				return cursor.getItemData().getBookmark();
		}
	}

	private IRenderer renderer(String name) throws InterruptedException {
		// Every renderer handed out through this helper has the recording observer registered.
		IRenderer renderer = TwonkySDK.rendererMgr.getRenderer(rendererBookmark(name), Enums.QueueType.MUSIC);
		renderer.registerListener(observer);
		return renderer;
	}

	/**
	 * Returns the same task, so its result, such as getListItem or getUris, can be read in one
	 * expression once it has FINISHED.
	 */
	private <T extends Task> T run(T task) throws InterruptedException {
		assertTrue(TwonkySDK.taskManager.addTask(task, TaskManager.TaskType.DOWNLOAD));
		await(() -> task.getTaskStatus() == Task.TaskStatus.FINISHED);
		return task;
	}

	private ListItem item(String path) throws InterruptedException {
		// An empty path yields the Music folder itself, which queueAll and exportPlaylist use as
		// the folder item.
		return run(TwonkySDK.browse.getBookmarkResolver(Enums.createBookmark(new File(music, path).toURI().toString())))
				.getListItem();
	}

	/** The renderer with the songs queued one by one, none of them started. */
	private IRenderer queue(String renderer, String... songs) throws InterruptedException {
		final IRenderer r = renderer(renderer);
		// With autoplay off, adding items never starts playback, so each test decides when play
		// begins.
		r.allowAutoPlay(false);
		for (String song : songs)
			assertTrue(r.addToQueue(item(song), true));
		return r;
	}

	private static List<String> titles(IRenderer renderer) {
		List<String> titles = new ArrayList<String>();
		for (ListItem item : renderer.getQueueArray())
			titles.add(item.getProperty(Metadata.TITLE));
		return titles;
	}

	/** Waits for an event that starts with the given text, and forgets what came before. */
	private void hear(String event) throws InterruptedException {
		// Replaces await's bare failure with one that lists every event heard, to show what
		// arrived instead.
		try {
			await(() -> heard.stream().anyMatch(e -> e.startsWith(event)));
		} catch (AssertionError e) {
			throw new AssertionError(event + " not in " + heard);
		}
		// Clearing after a match also drops any events that came earlier, so the next hear starts
		// clean.
		heard.clear();
	}

	@Test
	public void aRendererIsHandedOutOncePerBookmarkAndItsQueueListedAndStopped() throws Throwable {
		IRenderer living = queue("Living Room", "A.wav", "Long.wav");
		// A second request with Living Room's bookmark returns the identical object, together with
		// its queue.
		assertSame(living, TwonkySDK.rendererMgr.getRenderer(rendererBookmark("Living Room"), Enums.QueueType.MUSIC));
		IRenderer kitchen = TwonkySDK.rendererMgr.getRenderer(rendererBookmark("Kitchen"), Enums.QueueType.MUSIC);
		assertNotSame(living, kitchen);
		// and the phone's music, video and photo queues
		assertEquals(5, TwonkySDK.rendererMgr.getCount());
		assertEquals("Living Room", living.getName());

		CellInfo cell = new CellInfo(android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1,
				new Enums.MetadataKey[] {Metadata.TITLE}, new int[] {android.R.id.text1});
		// init is called on the managed list before its count is compared with the two queued
		// items.
		ManagedList list = living.getQueueManagedList(new ListView(RuntimeEnvironment.getApplication()), cell, null, null, null);
		list.init();
		assertEquals(2, list.getCount());

		// Index 1 is Long.wav, which lasts 60 s, so it is still playing when stopAllRenderers
		// runs.
		assertTrue(living.play(1, false));
		hear("RENDERER_PLAYING");
		assertTrue(TwonkySDK.rendererMgr.stopAllRenderers(false));
		hear("RENDERER_STOPPED");
		assertEquals(RendererPlayState.RENDERER_STOPPED, living.getRendererDeviceState());
		// Kitchen was handed out but never given items.
		assertEquals(0, kitchen.getCount());
	}

	/** Songs that another app's provider shares at once are each copied to a file of their own. */
	@Test
	public void songsSharedAtOnceFromAnotherAppKeepTheirOwnContent() throws Throwable {
		ProviderInfo info = new ProviderInfo();
		info.authority = "other.app";
		Robolectric.buildContentProvider(SongProvider.class).create(info);
		String[] shared = {"A.wav", "Long.wav"};
		ArrayList<Uri> songs = new ArrayList<Uri>();
		for (String song : shared) {
			Uri uri = Uri.parse("content://other.app/" + song);
			songs.add(uri);
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
					Files.newInputStream(new File(music, song).toPath()));
		}
		// ACTION_SEND_MULTIPLE with EXTRA_STREAM is Android's intent for sharing several items;
		// the BeamInfo's getUris is read by index in the same order.
		BeamInfo beam = run(TwonkySDK.browse.getBeamInfo(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/x-wav")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, songs)));
		// A byte-for-byte comparison per index shows that the 1000-byte A.wav and the 60000-byte
		// Long.wav copies did not overwrite each other.
		for (int i = 0; i < 2; i++)
			assertArrayEquals(Files.readAllBytes(new File(music, shared[i]).toPath()), Files.readAllBytes(new File(beam.getUris().get(i)).toPath()));
	}

	/** Another app's provider of songs. */
	public static final class SongProvider extends ContentProvider {
		/**
		 * Only getType returns a real value; the other overrides return empty results.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "audio/x-wav"; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void itemsAFolderAndABeamAreQueuedMovedRemovedAndCleared() throws Throwable {
		IRenderer living = queue("Living Room");
		// Queues the Music folder starting at index 0. The returned task fills the queue in the
		// background, so the titles are read only after it finishes.
		Task all = living.queueAll(item(""), 0, IRenderer.RendererQueueMode.QUEUE_INDEX_WRAP_BEGINNING, false, true);
		await(() -> all.getTaskStatus() == Task.TaskStatus.FINISHED);
		assertEquals(asList("A", "B", "C", "Long"), titles(living));

		BeamInfo beam = run(TwonkySDK.browse.getBeamInfo(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(music, "B.wav")))));
		assertTrue(living.addToQueue(beam, true));
		// Beaming B.wav adds a second B at the end rather than merging it with the first.
		assertEquals(asList("A", "B", "C", "Long", "B"), titles(living));

		// the playing song keeps playing where a reorder puts it
		assertTrue(living.play(3, true));
		ArrayList<ListItem> reordered = living.getQueueArray();
		// Reversing [A, B, C, Long, B] gives [B, Long, C, B, A]. Long was playing at index 3 and
		// moves to index 1, which getPlayIndex must follow.
		Collections.reverse(reordered);
		assertTrue(living.setEditQueueList(reordered, true));
		assertEquals(asList("B", "Long", "C", "B", "A"), titles(living));
		assertEquals(1, living.getPlayIndex());
		assertEquals("Long", living.getTrackMetadata().getProperty(Metadata.TITLE));

		// Index 2 of the reversed list is C, so removing its bookmark leaves [B, Long, B, A].
		living.removeFromQueue(reordered.get(2).getBookmark(), true);
		assertEquals(asList("B", "Long", "B", "A"), titles(living));
		assertFalse(living.isItemInQueue(reordered.get(2).getBookmark()));
		assertTrue(living.clearQueue(true));
		assertEquals(0, living.getCount());
	}

	@Test
	public void transportReachesTheRendererAndItsStateAndPositionTheObservers() throws Throwable {
		IRenderer living = queue("Living Room", "Long.wav", "A.wav", "B.wav");
		// Long.wav at index 0 gives a minute to pause, seek and read positions before it ends.
		assertTrue(living.play(0, false));
		hear("RENDERER_PLAYING");
		assertTrue(living.pause(false));
		hear("RENDERER_PAUSED_PLAYBACK");
		String at = living.getCurrentPosition();
		// Waits 1.5 s of real time with playback paused; the reported position must not move.
		Thread.sleep(1500);
		assertEquals(at, living.getCurrentPosition());
		// Seeking resumes playback, and "at 00:00:3" matches any position from 30 to 39 seconds.
		assertTrue(living.seek("00:00:30", true));
		hear("RENDERER_PLAYING");
		hear("at 00:00:3");
		// paused, the position holds: a read a while later tells of no new one
		assertTrue(living.pause(false));
		hear("RENDERER_PAUSED_PLAYBACK");
		living.getRendererDeviceState();
		Thread.sleep(1500);
		// The clear discards anything the first read and the sleep produced, so the check below
		// covers only what arrives around the second read.
		heard.clear();
		living.getRendererDeviceState();
		assertFalse(heard.toString(), heard.stream().anyMatch(e -> e.startsWith("at ")));
		assertTrue(living.setVolumePercent(30));
		assertEquals(30, living.getVolumePercent());

		// Moves from Long at index 0 to A at index 1. A lasts one second, so the queue then moves
		// on its own to B at index 2.
		assertTrue(living.playNext(false));
		hear("track 1");
		// the song ends, and the queue goes on with the next one
		hear("track 2");
		assertTrue(living.playPrevious(false));
		hear("track 1");
		assertTrue(living.stop(false));
		hear("RENDERER_STOPPED");
		// a song's end is told as it comes, not when the queue next asks for the position
		assertTrue(living.play(0, false));
		hear("RENDERER_PLAYING");
		// Seeks to two seconds before Long.wav's 60 s end; the track change to index 1 must be
		// reported within await's five-second limit.
		assertTrue(living.seek("00:00:58", true));
		hear("track 1");
	}

	@Test
	public void aShuffleKeepsEveryItemAndRepeatGoesBackToTheStart() throws Throwable {
		IRenderer living = queue("Living Room", "A.wav", "B.wav", "C.wav", "Long.wav");
		// Shuffle order is random, so only the set of titles and the count are checked. unshuffle
		// must then restore the original order exactly.
		assertTrue(living.shuffleQueue(true));
		assertEquals(new HashSet<String>(asList("A", "B", "C", "Long")), new HashSet<String>(titles(living)));
		assertEquals(4, living.getCount());
		assertTrue(living.unshuffleQueue(true));
		assertEquals(asList("A", "B", "C", "Long"), titles(living));

		// Removing Long leaves only one-second songs. Playing C at index 2, the last one, wraps to
		// track 0 under REPEAT_QUEUE, while under REPEAT_NONE its end stops the renderer.
		living.removeFromQueue(living.getQueueArray().get(3).getBookmark(), true);
		assertTrue(living.setRepeat(IRenderer.RendererRepeatMode.REPEAT_QUEUE));
		assertTrue(living.play(2, false));
		hear("track 0");
		assertTrue(living.setRepeat(IRenderer.RendererRepeatMode.REPEAT_NONE));
		assertTrue(living.play(2, false));
		hear("RENDERER_STOPPED");
	}

	@Test
	public void aQueueIsExportedAsAPlaylistToTheServerAndImportedByAnotherRenderer() throws Throwable {
		IRenderer living = queue("Living Room", "A.wav", "C.wav");
		final List<TransferQueueStatus> done = new ArrayList<TransferQueueStatus>();
		// The Music folder's bookmark is the export target. The Observer receives one
		// TransferQueueStatus when the transfer ends.
		assertTrue(living.exportPlaylist("Evening", item("").getBookmark(), new Observer() {
			public void update(Observable o, Object status) { done.add((TransferQueueStatus) status); }
		}, false));
		await(() -> done.size() == 1);
		assertEquals(TransferQueueStatus.TransferStatusCode.TRANSFER_SUCCESS, done.get(0).mStatusCode);
		// The playlist is written into the Music folder as Evening.wpl. A.wav must come before
		// C.wav, which is the queue order.
		String playlist = new String(Files.readAllBytes(new File(music, "Evening.wpl").toPath()), "UTF-8");
		assertTrue(playlist, playlist.indexOf("A.wav") > 0 && playlist.indexOf("C.wav") > playlist.indexOf("A.wav"));

		// a beamed item, here a file that no server holds, goes over with its title
		Uri stream = Uri.fromFile(new File(music.getParentFile().getParentFile(), "Night News.mp3"));
		// Night News.mp3 lies two levels above Music in the temporary root, where load() creates
		// no file; its title is taken from the file name.
		assertTrue(living.addToQueue(run(TwonkySDK.browse.getBeamInfo(new Intent(Intent.ACTION_VIEW, stream))), true));
		IRenderer kitchen = renderer("Kitchen");
		// Kitchen copies Living Room's three items in order, including the beamed one.
		assertTrue(kitchen.importQueue(living, false, true));
		assertEquals(asList("A", "C", "Night News.mp3"), titles(kitchen));
	}

	@Test
	public void aPlayedSongIsRecordedInTheUsageStatistics() throws Throwable {
		IRenderer living = queue("Living Room", "Long.wav", "B.wav");
		// Reads B's play count before playing, so the check is relative to any count already
		// stored.
		ListItem b = living.getTrackMetadata(1);
		long plays = TwonkySDK.usageStatistics.getUsageStatTotalPlayCount(b.getHashCode(), b.getParentDevice());
		// The proxy returns null for every method, so this second observer does nothing. It is
		// registered alongside the recording one.
		living.registerListener(panel);
		assertTrue(living.play(1, false));
		hear("track 1");
		// Playing B once must add exactly one play to its count.
		assertEquals(plays + 1, TwonkySDK.usageStatistics.getUsageStatTotalPlayCount(b.getHashCode(), b.getParentDevice()));
	}

	@Test
	public void aNewMiniPlayerHelperTakesAPlayAtOnceAndTellsEveryListenerWhenOneLeaves() {
		final List<String> told = new ArrayList<String>();
		final MiniPlayerHelper helper = new MiniPlayerHelper();
		// Schedules a play 60 s ahead and cancels it at once, before any listener is added.
		helper.schedulePlay(60000);
		helper.cancelDelayedPlay();
		MiniPlayerHelper.MiniPlayerListener leaving = new MiniPlayerHelper.MiniPlayerListener() {
			// This listener removes itself while being notified, and the listener added after it
			// must still be told: the expected record is "leaving" then "staying".
			public void onMiniPlayerEvent(MiniPlayerHelper.MiniPlayerEvent e) { told.add("leaving"); helper.removeListener(this); }
		};
		MiniPlayerHelper.MiniPlayerListener staying = e -> told.add("staying");
		helper.addListener(leaving);
		helper.addListener(staying);
		helper.notifyListeners(new MiniPlayerHelper.MiniPlayerEvent(MiniPlayerHelper.MiniPlayerCallbackType.eTrackChange, 0));
		assertEquals(asList("leaving", "staying"), told);
	}
}
