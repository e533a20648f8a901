package com.philips.simplyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.philips.airstudio.AppHost;
import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.db.FileDB;
import com.philips.simplyshare.db.ShareListItemDao;
import com.philips.simplyshare.pojo.ShareListItem;
import com.philips.simplyshare.util.DeviceBlacklist;
import com.philips.simplyshare.view.DeviceItemView;
import com.philips.simplyshare.view.DragGalleryLayout;
import com.philips.simplyshare.view.MainLayout;
import com.philips.twonky.player.PlayerHandler;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.library.NavigationInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.twonkysdk.rendererqueue.IRenderer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pelmelix.bitmapcache.ImageCache2;

/** The SimplyShare tab's jobs on the stand-in network, from the launcher through the wizard's skip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimplyShareTest {
	private AppHost host;

	@After
	public void end() {
		// an ended process (System.exit) has no activities left to end
		if (host != null && !host.ended()) {
			host.end();
		}
		System.clearProperty("ssdp.devices");
		System.clearProperty("nmc.network");
		System.clearProperty("nmc.renderers");
	}

	/** A server "Home Media" with Music/All songs (three songs of a minute), Photos/All photos (two photos) and the photo Dune, and an empty folder. */
	static File network() throws Exception {
		File net = Files.createTempDirectory("network").toFile();
		File sample = new File("stubs/network/Home Media");
		File songs = new File(net, "Home Media/Music/All songs");
		File photos = new File(net, "Home Media/Photos/All photos");
		songs.mkdirs();
		photos.mkdirs();
		new File(net, "Home Media/Empty").mkdirs();
		Files.copy(new File(sample, "Photos/Garden.png").toPath(), new File(net, "Home Media/Photos/Dune.png").toPath());
		// a minute each, so that a song plays while it is looked at
		AudioFormat format = new AudioFormat(1000, 8, 1, true, false);
		for (String song : new String[] { "Chime", "Morning Walk", "Night Drive" }) {
			byte[] pcm = new byte[60000];
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, new File(songs, song + ".wav"));
		}
		for (String photo : new String[] { "Garden.png", "Lake.png" }) {
			Files.copy(new File(sample, "Photos/" + photo).toPath(), new File(photos, photo).toPath());
		}
		return net;
	}

	/** Launches the app on the network with these renderers, and goes through the introduction and the wizard to SimplyShare. */
	void start(String renderers, String... shown) throws Exception {
		System.setProperty("ssdp.devices", new File("stubs/ssdp/description.xml").toURI().toString());
		System.setProperty("nmc.network", network().getPath());
		System.setProperty("nmc.renderers", renderers);
		host = new AppHost();
		host.launch();
		tap("skip");
		tap("setup2_already_speaker");
		assertTrue(host.run(40000, () -> host.texts().containsAll(Arrays.asList(shown))));
	}

	/** The shown views with this id. */
	List<View> shown(int id) {
		List<View> views = new ArrayList<View>();
		for (View view : host.shown()) {
			if (view.getId() == id) {
				views.add(view);
			}
		}
		return views;
	}

	MainLayout layout() {
		return (MainLayout) ((TabActivity) host.showing()).getCurrentActivity().findViewById(R.id.mainLayout);
	}

	/** The device of this name in a gallery. */
	static DeviceItemView device(DragGalleryLayout gallery, String name) {
		for (int i = 0; i < gallery.getChildCount(); i++) {
			DeviceItemView view = (DeviceItemView) gallery.getChildAt(i);
			if (name.equals(((TextView) view.findViewById(R.id.deviceName)).getText().toString())) {
				return view;
			}
		}
		return null;
	}

	static float[] center(View v) {
		int[] l = new int[2];
		v.getLocationInWindow(l);
		return new float[] { l[0] + v.getWidth() / 2f, l[1] + v.getHeight() / 2f };
	}

	/** Drags the server onto the renderer as a finger does: holds it where it shows, then moves it up onto the renderer. */
	void pair(String server, String renderer) throws Exception {
		android.graphics.Rect shows = new android.graphics.Rect();
		device(layout().getServerGallery(), server).getGlobalVisibleRect(shows);
		float[] s = { shows.exactCenterX(), shows.exactCenterY() }, r = center(device(layout().getRenderGallery(), renderer));
		host.touch(300, s[0], s[1], s[0], s[1] - 40, (s[0] + r[0]) / 2, (s[1] + r[1]) / 2, r[0], r[1], r[0], r[1]);
	}

	/** The renderer of this name on the network. */
	static IRenderer renderer(MainLayout layout, String name) {
		return TwonkySDK.rendererMgr.getRenderer(device(layout.getRenderGallery(), name).getData().getListItem().getBookmark(), Enums.QueueType.UNKNOWN);
	}

	static String playing(IRenderer renderer) {
		return renderer.getRendererState() + " " + (renderer.getTrackMetadataFromRenderer() == null ? null : renderer.getTrackMetadataFromRenderer().getProperty(Enums.Metadata.TITLE));
	}

	/** Taps the view with this text once it shows (the app's AsyncTasks share one executor, so a list may take a while). */
	void tapText(String text) throws Exception {
		boolean[] tapped = { false };
		assertTrue(text, host.run(40000, () -> tapped[0] || (tapped[0] = host.tapText(text))));
	}

	/** Taps the view with this id name once it shows. */
	void tap(String id) throws Exception {
		boolean[] tapped = { false };
		assertTrue(id, host.run(40000, () -> tapped[0] || (tapped[0] = host.tap(id))));
	}

	/** Touches the shown view with this id in its middle, as a finger does. */
	void touch(int id) throws Exception {
		float[] c = center(shown(id).get(0));
		host.touch(0, c[0], c[1], c[0], c[1]);
	}

	/** Opens the folders of the browse view in turn, each once its list shows it. */
	void open(String... folders) throws Exception {
		for (String folder : folders) {
			tapText(folder);
		}
	}



	/** The renderers along the top and the servers along the bottom, with names and icons. */
	@Test
	public void galleriesShowTheRenderersAlongTheTopAndTheServersAlongTheBottom() throws Exception {
		start("Living Room=audio/*;Kitchen=audio/*", "Home Media");
		MainLayout layout = layout();
		assertTrue(host.run(30000, () -> layout.getRenderGallery().getCount() == 2));
		assertEquals(1, layout.getServerGallery().getCount());
		DeviceItemView server = device(layout.getServerGallery(), "Home Media");
		assertTrue(((android.widget.ImageView) server.findViewById(R.id.deviceIcon)).getDrawable() != null);
	}

	/** A server dragged onto a renderer pairs them and draws the link; the pair is saved; a fling across the link unpairs. */
	@Test
	public void dragPairsAServerWithARendererAndAFlingAcrossTheLinkUnpairs() throws Exception {
		start("Living Room=audio/*", "Living Room", "Home Media");
		pair("Home Media", "Living Room");
		MainLayout layout = layout();
		assertTrue(host.run(3000, () -> layout.isConnected()));
		assertEquals("Living Room", layout.getConnections().get(0).getRender().getListItem().getProperty(Enums.Metadata.DEVICENAME));
		assertEquals("Home Media", layout.getConnections().get(0).getServer().getListItem().getProperty(Enums.Metadata.DEVICENAME));
		String[] saved = FileDB.getInstance().getLastDevicePair();
		assertEquals(layout.getConnections().get(0).getRender().getListItem().getBookmark().toString(), saved[0]);
		// the server's folders open on the pair; Close shows the link again
		assertTrue(host.run(40000, () -> host.texts().contains("Music")));
		tap("browse_context_view_bottom");
		host.run(1000, () -> false);
		host.touch(0, 40, 211, 100, 211, 160, 211, 220, 211, 280, 211);
		assertTrue(host.run(3000, () -> !layout.isConnected()));
		assertEquals(null, FileDB.getInstance().getLastDevicePair());
	}

	/** A tapped server opens its folders level by level, back goes up, photos show in a grid, an empty folder says so. */
	@Test
	public void aTappedServerBrowsesItsFoldersLevelByLevel() throws Throwable {
		start("Living Room=audio/*", "Living Room", "Home Media");
		assertTrue(host.tapText("Home Media"));
		open("Music", "All songs");
		assertTrue(host.run(20000, () -> host.texts().containsAll(Arrays.asList("Chime", "Morning Walk", "Night Drive"))));
		assertTrue(host.tap("browse_content_view_back_btn"));
		assertTrue(host.run(20000, () -> host.texts().contains("All songs") && !host.texts().contains("Chime")));
		assertTrue(host.tap("browse_content_view_back_btn"));
		open("Photos", "All photos");
		assertTrue(host.run(20000, () -> shown(R.id.BrowseContent_Photo_GridView).size() == 1 && shown(R.id.BrowseContent_Photo_ImageView).size() == 2));
		assertTrue(host.tap("browse_content_view_back_btn"));
		assertTrue(host.run(20000, () -> shown(R.id.BrowseContent_Photo_GridView).isEmpty() && host.texts().contains("All photos")));
		// a photo right in a top folder opens as a folder, whose browse fails; Back lists the top folder again
		tapText("Dune");
		assertTrue(host.run(20000, () -> host.texts().contains("This folder is empty.")));
		assertTrue(host.tap("browse_content_view_back_btn"));
		assertTrue(host.run(20000, () -> host.texts().containsAll(Arrays.asList("All photos", "Dune"))));
		assertTrue(host.tap("browse_content_view_back_btn"));
		open("Empty");
		assertTrue(host.run(20000, () -> host.texts().contains("This folder is empty.")));
		// the view adds its observer to a folder's cursor after making it: one added once the fetch had time to fail still hears of the empty folder
		ListCursor empty = TwonkySDK.library.getLibraryCursor(new NavigationInfo(null, Enums.createBookmark(new File(System.getProperty("nmc.network"), "Home Media/Empty").toURI().toString()), -1));
		Thread.sleep(300);
		AtomicBoolean told = new AtomicBoolean();
		empty.getObservers().add(new ListCursor.CursorObserver() {
			public void onReady(ListCursor cursor) { }
			public void onError(ListCursor cursor, Throwable cause) { told.set(true); }
		});
		assertTrue(host.run(5000, told::get));
	}

	/** With a pair, a tapped song plays on the renderer paired with its server, not on that of a later pair (Play all: queueAllSongs). */
	@Test
	public void aTappedSongPlaysOnThePairedRenderer() throws Exception {
		start("Living Room=audio/*;Kitchen=audio/*", "Living Room", "Kitchen", "Home Media");
		// a second server comes on the network
		new File(System.getProperty("nmc.network"), "Attic NAS").mkdirs();
		pelmelix.control.NmcControls.rescanNetwork();
		assertTrue(host.run(20000, () -> host.texts().contains("Attic NAS")));
		pair("Home Media", "Kitchen");
		assertTrue(host.run(40000, () -> host.texts().contains("Music")));
		tap("browse_context_view_bottom");
		host.run(1200, () -> false);
		pair("Attic NAS", "Living Room");
		assertTrue(host.run(5000, () -> layout().getConnections().size() == 2));
		tap("browse_context_view_bottom");
		host.run(1200, () -> false);
		tapText("Home Media");
		open("Music", "All songs");
		tapText("Morning Walk");
		IRenderer renderer = renderer(layout(), "Kitchen");
		assertTrue(host.run(20000, () -> playing(renderer).equals("RENDERER_PLAYING Morning Walk")));
		assertEquals(1, renderer.getCount());
		assertEquals(0, renderer(layout(), "Living Room").getCount());
	}

	/** A song added with two renderers paired to its server goes, through ChoiceRenderDialog, to the one ticked. */
	@Test
	public void withTwoRenderersTheDialogAsksWhichGetsTheSong() throws Exception {
		start("Living Room=audio/*;Kitchen=audio/*", "Living Room", "Kitchen", "Home Media");
		pair("Home Media", "Living Room");
		assertTrue(host.run(40000, () -> host.texts().contains("Music")));
		tap("browse_context_view_bottom");
		host.run(1200, () -> false);
		pair("Home Media", "Kitchen");
		open("Music", "All songs");
		assertTrue(host.run(20000, () -> shown(R.id.BrowseContent_ListView_Item_AddButton).size() == 3));
		shown(R.id.BrowseContent_ListView_Item_AddButton).get(0).performClick();
		assertTrue(host.run(5000, () -> host.texts().containsAll(Arrays.asList("Living Room", "Kitchen")) && shown(R.id.ChoiceRenderDialog_Yes).size() == 1));
		for (View row : host.shown()) {
			if (row instanceof com.philips.simplyshare.view.ChoiceRenderDialogItem && ((TextView) row.findViewById(R.id.choise_render_item_name)).getText().toString().equals("Kitchen")) {
				row.performClick();
			}
		}
		tap("ChoiceRenderDialog_Yes");
		IRenderer kitchen = renderer(layout(), "Kitchen");
		assertTrue(host.run(20000, () -> kitchen.getCount() == 1));
		assertEquals(0, renderer(layout(), "Living Room").getCount());
	}

	/** Pairs Home Media with Living Room and queues its three songs there with Play all; returns the renderer. */
	IRenderer queueAllSongs() throws Exception {
		start("Living Room=audio/*", "Living Room", "Home Media");
		pair("Home Media", "Living Room");
		open("Music", "All songs");
		tap("browse_content_add_all");
		IRenderer renderer = renderer(layout(), "Living Room");
		assertTrue(host.run(40000, () -> renderer.getCount() == 3));
		return renderer;
	}

	/** The renderer's panel shows what it plays and drives it: pause, play, next, stop, mute, repeat. */
	@Test
	public void thePlayerPanelShowsAndDrivesThePairedRenderer() throws Exception {
		IRenderer renderer = queueAllSongs();
		tapText("Chime");
		assertTrue(host.run(20000, () -> playing(renderer).equals("RENDERER_PLAYING Chime")));
		assertTrue(host.tapText("Living Room"));
		assertTrue(host.run(5000, () -> ((TextView) shown(R.id.songNameText1).get(0)).getText().toString().equals("Chime")));
		// the panel takes no tap within half a second of the one before; a finger's taps, which a loading veil left up would take
		host.run(600, () -> false);
		touch(R.id.pause);
		assertTrue(host.run(5000, () -> renderer.getRendererState() == IRenderer.RendererPlayState.RENDERER_PAUSED_PLAYBACK));
		host.run(600, () -> false);
		touch(R.id.pause);
		assertTrue(host.run(5000, () -> renderer.getRendererState() == IRenderer.RendererPlayState.RENDERER_PLAYING));
		host.run(600, () -> false);
		touch(R.id.play_next);
		assertTrue(host.run(5000, () -> !playing(renderer).endsWith("Chime")));
		host.run(600, () -> false);
		touch(R.id.stop);
		assertTrue(host.run(5000, () -> renderer.getRendererState() == IRenderer.RendererPlayState.RENDERER_STOPPED));
		host.run(600, () -> false);
		touch(R.id.volumnIcon);
		assertTrue(host.run(5000, () -> renderer.getVolumePercent() == 0));
		host.run(600, () -> false);
		touch(R.id.repeatImage);
		assertTrue(host.run(5000, () -> renderer.getRepeat() == IRenderer.RendererRepeatMode.REPEAT_QUEUE));
	}

	/** A renderer that another controller plays, with no pair here, gets the reduced panel, which pauses it. */
	@Test
	public void aRendererPlayingWithoutAPairGetsTheUnconnectedPanel() throws Exception {
		start("Living Room=audio/*", "Living Room", "Home Media");
		IRenderer renderer = renderer(layout(), "Living Room");
		android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND).setType("audio/x-wav")
				.putExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File("stubs/network/Home Media/Music/Chime.wav").getAbsoluteFile()));
		com.pv.beam.BeamInfo song = TwonkySDK.browse.getBeamInfo(share);
		assertTrue(song.start());
		assertTrue(host.run(10000, () -> song.getTaskCompletion() == com.pv.task.Task.TaskCompletion.NORMAL));
		// the renderer plays a song added to its empty queue
		assertTrue(renderer.addToQueue(song, true));
		assertTrue(host.run(10000, () -> renderer.getRendererDeviceState() == IRenderer.RendererPlayState.RENDERER_PLAYING));
		assertFalse(layout().isConnected());
		assertTrue(host.tapText("Living Room"));
		android.view.ViewGroup popup = ((TabActivity) host.showing()).getCurrentActivity().findViewById(R.id.popupLayout);
		assertTrue(host.run(5000, () -> popup.getChildAt(0) instanceof com.philips.simplyshare.view.UnConnectPlayerPanel && !shown(R.id.pause).isEmpty()));
		tap("pause");
		assertTrue(host.run(5000, () -> renderer.getRendererState() == IRenderer.RendererPlayState.RENDERER_PAUSED_PLAYBACK));
	}

	/** The share list shows the renderer's queue, shuffled with it by the panel's shuffle; Remove all empties it. */
	@Test
	public void theShareListShowsTheQueueAndRemoveAllEmptiesIt() throws Exception {
		IRenderer renderer = queueAllSongs();
		assertTrue(host.tapText("Living Room"));
		host.run(600, () -> false);
		tap("randomImage");
		assertTrue(host.run(10000, () -> "The share list is shuffled.".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()))));
		assertTrue(titles(renderer).containsAll(Arrays.asList("Chime", "Morning Walk", "Night Drive")) && renderer.getCount() == 3);
		host.run(600, () -> false);
		tap("playing_panel_share_list");
		assertTrue(host.run(40000, () -> host.texts().containsAll(Arrays.asList("Chime", "Morning Walk", "Night Drive"))));
		host.run(600, () -> false);
		tap("sharelist_remove_all_btn");
		assertTrue(host.run(10000, () -> host.texts().contains("Total: 0 songs") && !host.texts().contains("Chime")));
		assertEquals(0, renderer.getCount());
	}

	/** A song dragged to the end of the share list moves there in the renderer's queue too; Remove takes one out. */
	@Test
	public void theShareListReordersTheQueueAndRemovesOne() throws Exception {
		IRenderer renderer = queueAllSongs();
		assertTrue(host.tapText("Living Room"));
		tap("playing_panel_share_list");
		assertTrue(host.run(40000, () -> host.texts().containsAll(Arrays.asList("Chime", "Morning Walk", "Night Drive"))));
		// a long press on the first song, dragged down onto the last
		float[] from = center(row("Chime")), to = center(row("Night Drive"));
		host.touch(800, from[0], from[1], from[0], (from[1] + to[1]) / 2, to[0], to[1], to[0], to[1]);
		assertTrue(host.run(10000, () -> titles(renderer).equals(Arrays.asList("Morning Walk", "Night Drive", "Chime"))));
		host.run(600, () -> false);
		shown(R.id.deleteStateIcon).get(0).performClick();
		assertTrue(host.run(10000, () -> titles(renderer).equals(Arrays.asList("Night Drive", "Chime"))));
	}

	/** A song added in the background that never reaches the queue (its file is gone) leaves no thread waiting for it. */
	@Test
	public void anAddThatFailsLeavesNoThreadWaitingForTheSong() throws Exception {
		start("Living Room=audio/*", "Living Room", "Home Media");
		HashMap<String, String> gone = new HashMap<String, String>();
		gone.put("nmc:bookmark", new File(System.getProperty("nmc.network"), "Home Media/Music/Gone.wav").toURI().toString());
		PlayerHandler.getInstance(renderer(layout(), "Living Room").getBookmark()).addToQueueAsyn(new ListItemImpl(new ImageCache2(gone)));
		assertTrue(host.run(2000, () -> playerHandlerThreads() > 0));
		assertTrue(host.run(6000, () -> playerHandlerThreads() == 0));
	}

	/** The threads running a job of PlayerHandler's. */
	static long playerHandlerThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().startsWith(PlayerHandler.class.getName() + "$") && f.getMethodName().equals("run"))).count();
	}

	/** The shown text view with this text. */
	View row(String text) {
		for (View view : host.shown()) {
			if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
				return view;
			}
		}
		return null;
	}

	static List<String> titles(IRenderer renderer) {
		List<String> titles = new ArrayList<String>();
		for (com.pv.twonkysdk.list.ListItem item : renderer.getQueueArray()) {
			titles.add(item.getProperty(Enums.Metadata.TITLE));
		}
		return titles;
	}

	/** Media shared from another app goes through ActivityFilter to MainActivity, and the filter ends the app's process. */
	@Test
	public void mediaSharedFromAnotherAppIsHandedToMainActivity() throws Exception {
		start("Living Room=audio/*", "Living Room", "Home Media");
		android.net.Uri song = android.net.Uri.fromFile(new File("stubs/network/Home Media/Music/Chime.wav").getAbsoluteFile());
		android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND).setType("audio/x-wav")
				.putExtra(android.content.Intent.EXTRA_STREAM, song).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		host.showing().startActivity(share);
		assertTrue(host.run(5000, () -> host.ended()));
		android.content.Intent handed = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
		assertEquals(android.content.Intent.ACTION_SEND, handed.getAction());
		assertEquals(song, handed.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
		// the ended app's shutdown thread (TwonkyManager.shutDown) unloads its SDK half a second after
		Thread.sleep(2500);
	}

	/** The pair saved at one start is restored at the next once the galleries show its devices. */
	@Test
	public void theSavedPairIsRestoredAtTheNextStart() throws Exception {
		start("Living Room=audio/*", "Living Room", "Home Media");
		pair("Home Media", "Living Room");
		assertTrue(host.run(3000, () -> layout().isConnected()));
		host.end();
		host = new AppHost();
		host.launch();
		tap("skip");
		assertTrue(host.run(40000, () -> host.texts().containsAll(Arrays.asList("Living Room", "Home Media"))));
		assertTrue(host.run(10000, () -> layout().isConnected()));
		assertEquals("Living Room", layout().getConnections().get(0).getRender().getListItem().getProperty(Enums.Metadata.DEVICENAME));
	}

	/** The share list's table comes with the app's database, so an item saved to it is read back. */
	@Test
	public void aShareListItemIsSavedAndReadBack() {
		ShareListItemDao dao = new ShareListItemDao(RuntimeEnvironment.getApplication());
		ShareListItem item = new ShareListItem();
		item.setListItemName("Chime");
		item.setIndex(0);
		dao.saveBookMark(item);
		assertEquals("Chime", dao.queryAllShareListItem().get(0).getListItemName());
	}

	/** The devices hidden in the settings (DeviceBlacklist, saved) are left out of the galleries from the next start on. */
	@Test
	public void hiddenDevicesAreLeftOutOfTheGalleriesAtTheNextStart() throws Exception {
		start("Living Room=audio/*;Kitchen=audio/*", "Home Media");
		assertTrue(host.run(30000, () -> device(layout().getRenderGallery(), "Kitchen") != null));
		DeviceBlacklist.getInstance().addDeviceToRendererBlackList(device(layout().getRenderGallery(), "Kitchen").getData().getListItem());
		assertTrue(DeviceBlacklist.getInstance().savePlayerBlacklist());
		assertFalse(DeviceBlacklist.getInstance().saveSourceBlacklist());
		host.end();
		host = new AppHost();
		host.launch();
		tap("skip");
		assertTrue(host.run(40000, () -> host.texts().containsAll(Arrays.asList("Living Room", "Home Media"))));
		host.run(2000, () -> false);
		assertEquals(1, layout().getRenderGallery().getChildCount());
		assertEquals(null, device(layout().getRenderGallery(), "Kitchen"));
	}
}
