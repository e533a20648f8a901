/*
 * Tests TwonkySDK.localPlayer, which presents the phone as renderers for audio, video and images,
 * on the sample network that each test loads. The queue observer writes state, position, volume
 * and error events into heard. hear() waits for an event with a given prefix and then clears the
 * list, so each check sees only later events. item() resolves a sample-server path into a ListItem
 * through a bookmark resolver task, and names() reads device names off a renderer cursor. unload()
 * stops the photo server and the SDK loader only when a test has set them.
 */
package com.pv.twonkysdk;

import static com.pv.twonkysdk.SampleNetwork.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.pv.pvpcsplayer.MediaPlayerControl;
import com.pv.pvpcsplayer.PVPCSPlayer;
import com.pv.service.ServiceException;
import com.pv.service.ServiceInfo;
import com.pv.service.ServiceLoader;
import com.pv.task.Task;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.browse.BookmarkResolver;
import com.pv.twonkysdk.devices.Renderers;
import com.pv.twonkysdk.dmr.LocalPlayer;
import com.pv.twonkysdk.dmr.SupportedProtocolBuilder;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.rendererqueue.IRenderer.RendererPlayState;
import com.pv.twonkysdk.task.TaskManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The phone as a renderer, through TwonkySDK.localPlayer on the stand-in's sample network. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write because renderer callbacks can arrive off the test thread while hear() scans
	 * the list.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * Filled by the MediaPlayer create listener, so the test can reach the player the phone
	 * creates.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ServiceLoader loader;
	private HttpServer photos;

	/**
	 * Metadata and track changes are ignored. A play state is recorded with its queue index, and a
	 * position with its time.
	 */
	private final IRenderer.QueueObserver observer = new IRenderer.QueueObserver() {
		public void onMetadataChange(ListItem item) { }
		public void onPlayStateChange(int index, RendererPlayState state) { heard.add(state + " " + index); }
		public void onPlayPositionChange(String time, String duration, float progress) { heard.add("at " + time); }
		public void onTrackChange(int index) { }
		public void onVolumeChange(int volume) { heard.add("volume " + volume); }
		public void onError(IRenderer.RendererQueueError error) { heard.add("error " + error); }
	};

	@After
	public void unload() {
		if (photos != null)
			photos.stop(0);
		if (loader != null)
			loader.unload(false);
	}

	/**
	 * On timeout it rethrows with the events heard so far. On success it clears them, so asking
	 * again for the same prefix needs a fresh event.
	 */
	private void hear(String event) throws InterruptedException {
		try {
			await(() -> heard.stream().anyMatch(e -> e.startsWith(event)));
		} catch (AssertionError e) {
			throw new AssertionError(event + " not in " + heard);
		}
		heard.clear();
	}

	/**
	 * A row with no item data yet gives a null entry, so the list keeps every cursor position.
	 */
	private static List<String> names(ListCursor cursor) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			names.add(cursor.getItemData() == null ? null : cursor.getItemData().getProperty(Metadata.DEVICENAME));
		}
		return names;
	}

	/**
	 * The resolver runs as a DOWNLOAD task, and its list item is read only once the task has
	 * finished.
	 */
	private ListItem item(String path) throws InterruptedException {
		BookmarkResolver task = TwonkySDK.browse.getBookmarkResolver(SampleNetwork.bookmark(path));
		assertTrue(TwonkySDK.taskManager.addTask(task, TaskManager.TaskType.DOWNLOAD));
		await(() -> task.getTaskStatus() == Task.TaskStatus.FINISHED);
		return task.getListItem();
	}

	@Test
	public void thePhoneJoinsTheRenderersPlaysMusicShowsAPhotoAndLeaves() throws Throwable {
		File chime = new File(SampleNetwork.SERVER, "Music/Chime.wav");
		// Every media source reports a duration of 2500 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Loads a network with a renderer named "Living Room", which must remain listed after the
		// phone leaves.
		loader = SampleNetwork.load("Living Room=audio/*");
		ListCursor renderers = TwonkySDK.renderers.getRendererCursor();
		await(() -> names(renderers).contains("My Phone"));

		// music plays on the phone's MediaPlayer; state, position and volume come back
		await(() -> TwonkySDK.localPlayer.getRenderer(Enums.ObjectType.AUDIO) != null);
		IRenderer phone = TwonkySDK.localPlayer.getRenderer(Enums.ObjectType.AUDIO);
		phone.registerListener(observer);
		// Two songs are queued and playback starts at index 0, which is Chime.wav.
		assertTrue(phone.addToQueue(item("Music/Chime.wav"), true));
		assertTrue(phone.addToQueue(item("Music/Morning Walk.mp3"), true));
		assertTrue(phone.play(0, false));
		hear("RENDERER_PLAYING");
		MediaPlayer player = players.get(0);
		await(() -> player.isPlaying());
		assertEquals(DataSource.toDataSource(context, Uri.parse(chime.toURI().toString())), shadowOf(player).getDataSource());
		await(() -> player.getCurrentPosition() >= 1000);
		// The prefix "at 00:00:0" matches any reported position below ten seconds.
		hear("at 00:00:0");
		assertTrue(phone.setVolumePercent(40));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The volume is 40 percent of the music stream's maximum with integer division: for
		// example, a maximum of 15 gives 15 * 40 / 100 = 6.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// the song plays on past the whole seconds of its 2.5 s, until the phone's player ends it
		await(() -> player.getCurrentPosition() >= 2100);
		assertEquals(DataSource.toDataSource(context, Uri.parse(chime.toURI().toString())), shadowOf(player).getDataSource());
		// the phone's player comes to the song's end, and the phone goes on with the next song
		player.seekTo(2400);
		File walk = new File(SampleNetwork.SERVER, "Music/Morning Walk.mp3");
		await(() -> DataSource.toDataSource(context, Uri.parse(walk.toURI().toString())).equals(shadowOf(player).getDataSource()) && player.isPlaying());
		assertTrue(phone.pause(false));
		hear("RENDERER_PAUSED_PLAYBACK");
		assertFalse(player.isPlaying());

		// a photo is fetched and shown
		photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] garden = Files.readAllBytes(new File(SampleNetwork.SERVER, "Photos/Garden.png").toPath());
		photos.createContext("/", x -> { x.sendResponseHeaders(200, garden.length); x.getResponseBody().write(garden); x.close(); });
		photos.start();
		ImageView view = new ImageView(context);
		final Bitmap[] shown = new Bitmap[1];
		TwonkySDK.localPlayer.setPhotoView(view);
		TwonkySDK.localPlayer.setImageRendererListener(new LocalPlayer.ImageRendererListener() {
			public void onImageLoadFailure() { }
			public void onImageDownloaded(Bitmap image) { shown[0] = image; }
		});
		IRenderer photo = TwonkySDK.localPlayer.getRenderer(Enums.ObjectType.IMAGE);
		assertTrue(photo.addMetadataToQueue("http://127.0.0.1:" + photos.getAddress().getPort() + "/Garden.png", true));
		assertTrue(photo.play(0, false));
		// The image renderer downloads the URL, passes the bitmap to the listener, and sets it on
		// the photo view.
		await(() -> shown[0] != null);
		assertEquals(64, shown[0].getWidth());
		assertNotNull(view.getDrawable());

		// stopped, the phone leaves the renderers (of a client that keeps the renderer list)
		ServiceLoader client = new ServiceLoader(context, new ServiceInfo(Renderers.class));
		final boolean[] loaded = new boolean[1];
		client.load(new ServiceLoader.Listener() {
			public void onServicesLoaded(ServiceLoader l) { loaded[0] = true; }
			public void onServicesFailed(ServiceLoader l, ServiceException e) { }
		}, false, true);
		await(() -> loaded[0]);
		ListCursor list = ((Renderers) client.getService()).getRendererCursor();
		await(() -> names(list).contains("My Phone"));
		// Setting loader to null keeps the @After method from unloading the main loader a second
		// time.
		loader.unload(false);
		loader = null;
		await(() -> !names(list).contains("My Phone"));
		assertTrue(names(list).contains("Living Room"));
		client.unload(false);
	}

	@Test
	public void thePhonePlaysTheAudioAndVideoItsStartupDataNamesAndItsPhotoRendererThePictures() throws Throwable {
		// The startup data must be in place before loading. It is removed in finally, so other
		// tests load the local player's defaults.
		TwonkySDK.startupData().put(TwonkySDK.ServiceID.LOCAL_PLAYER, new LocalPlayer.StartupData(null, null,
				new SupportedProtocolBuilder().addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_MPEG)
						.addImageProtocol(Enums.SupportedImageProtocols.IMAGE_JPEG)));
		try {
			loader = SampleNetwork.load("");
		} finally {
			TwonkySDK.startupData().remove(TwonkySDK.ServiceID.LOCAL_PLAYER);
		}
		// Both renderers must exist before their bookmarks are read.
		await(() -> TwonkySDK.localPlayer.getRenderer(Enums.ObjectType.AUDIO) != null
				&& TwonkySDK.localPlayer.getRenderer(Enums.ObjectType.IMAGE) != null);
		Enums.Bookmark phone = TwonkySDK.localPlayer.getRenderer(Enums.ObjectType.AUDIO).getBookmark();
		Enums.Bookmark photos = TwonkySDK.localPlayer.getRenderer(Enums.ObjectType.IMAGE).getBookmark();
		// The AV renderer accepts only audio/mpeg, and the image renderer accepts only image/jpeg,
		// as the startup data names them.
		assertTrue(TwonkySDK.renderers.isPlaybackSupported(phone, "audio/mpeg"));
		assertFalse(TwonkySDK.renderers.isPlaybackSupported(phone, "video/mp4"));
		assertFalse(TwonkySDK.renderers.isPlaybackSupported(phone, "image/jpeg"));
		assertTrue(TwonkySDK.renderers.isPlaybackSupported(photos, "image/jpeg"));
		assertFalse(TwonkySDK.renderers.isPlaybackSupported(photos, "image/png"));
		assertFalse(TwonkySDK.renderers.isPlaybackSupported(photos, "audio/mpeg"));
	}

	/** The PCS player (the phone's player for MPEG-TS) prepares on prepare() and pauses on pause(), as MediaPlayerControl names them. */
	@Test
	public void thePcsPlayerPreparesOnPrepareAndPausesOnPause() throws Throwable {
		// The player is created directly, with no SDK loaded.
		MediaPlayerControl pcs = PVPCSPlayer.create();
		boolean[] prepared = { false };
		pcs.setOnPreparedListener(mp -> prepared[0] = true);
		Bundle song = new Bundle();
		// The player reads the media location from this key of the metadata bundle.
		song.putString("PlayerSettingKey.URI_String", new File(SampleNetwork.SERVER, "Music/Chime.wav").toURI().toString());
		pcs.setMetadata(song);
		pcs.prepare();
		// Preparation completes asynchronously through the listener, so start() is called only
		// after it has fired.
		await(() -> prepared[0]);
		pcs.start();
		assertTrue(pcs.isPlaying());
		pcs.pause();
		assertFalse(pcs.isPlaying());
	}
}
