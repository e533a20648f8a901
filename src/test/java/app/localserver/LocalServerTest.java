/*
 * Robolectric tests that drive the SDK's local server through its public calls and check what it
 * shares, counts and reports. setUp builds the media folder, joins HOME, loads the SDK, waits for
 * it and registers Events as the server's observer. Events records each callback by name in a
 * thread-safe list, and answers every request for share settings. Each test then waits on counts
 * of those names through await, which polls via host.await. tearDown stops a running server and
 * then unloads the SDK; the next test starts from nothing.
 */
package app.localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.pv.service.ServiceException;
import com.pv.service.ServiceLoader;
import com.pv.task.Task;
import com.pv.task.TaskQueue;
import com.pv.tmslib.TmsHost;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.server.LocalShareSettings;
import com.pv.twonkysdk.task.TaskManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelmelix.thumbnail.ThumbnailGenerator;

/**
 * The SDK is loaded as the app loads it, and its local server is driven through TwonkySDK.localServer;
 * TmsHost does the host's part for the media server service, and the media server is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
	/**
	 * HOME is joined before each load, so the server's first network is HOME; OFFICE is joined
	 * only inside a settings answer, when answerAfterLeaving is set.
	 */
	private static final String HOME = "02:00:00:00:00:01";
	private static final String OFFICE = "02:00:00:00:00:02";

	private final Application app = RuntimeEnvironment.getApplication();
	private final TmsHost host = new TmsHost();
	/**
	 * Shared by setUp, the tests and the observer callbacks, so all waits read one record of
	 * events.
	 */
	private final Events events = new Events();
	private ServiceLoader loader;
	private LocalServer server;
	private File media;

	@Before
	public void setUp() throws Exception {
		media = TmsHost.makeMedia();
		// Joining comes before the load so the SDK sees a network from its first start; the test
		// that reads getNetworkID expects HOME.
		TmsHost.joinNetwork(HOME);
		loader = new ServiceLoader(app, TwonkySDK.class);
		loader.load(new ServiceLoader.Listener() {
			public void onServicesLoaded(ServiceLoader loader) { events.add("loaded"); }
			public void onServicesFailed(ServiceLoader loader, ServiceException e) { events.add("failed " + e); }
		});
		// load() returns before the services are up; only after "loaded" is TwonkySDK.localServer
		// set.
		await(() -> events.count("loaded") == 1);
		server = TwonkySDK.localServer;
		server.getServerObservers().add(events);
	}

	@After
	public void tearDown() throws Exception {
		// a scan task ends when the server stops; left waiting, it would hold up the tasks after it
		int stops = events.count("stopped");
		// The stop count is taken before stopServer, so the wait needs a new "stopped". It waits
		// only when stopServer returns true; otherwise it would wait for an event that never
		// comes.
		if (server.isRunning() && server.stopServer()) await(() -> events.count("stopped") > stops);
		loader.unload(false);
		// unload(false) finishes on its own, so this waits both for the SDK to unload and for the
		// host's service to stop before host.destroy().
		await(() -> !TwonkySDK.isLoaded() && !host.isRunning());
		host.destroy();
	}

	@Test
	public void startsWithTheShareSettingsOfTheNetworkStopsAndRestarts() throws Exception {
		startSharing(media);
		// The first start on HOME has no stored settings, so it asks exactly once.
		assertEquals(1, events.count("required"));
		assertTrue(server.isRunning());
		assertNotNull(events.started.get(0).getStringExtra("rpcUrl"));
		assertEquals("+A|" + media, server.getContentDirectory());
		assertEquals(HOME, server.getCurrentShareSettings().getNetworkInfo().getNetworkID());

		assertTrue(server.stopServer());
		// Both the observer's event and the host's own state must show the stop; isRunning and
		// getContentDirectory are checked only after that.
		await(() -> events.count("stopped") == 1 && !host.isRunning());
		assertFalse(server.isRunning());
		assertNull(server.getContentDirectory());

		// the settings are remembered for this network: it starts without asking
		assertTrue(server.startServer());
		await(() -> events.count("started") == 2);
		// restartServer returns at once; isRestarting stays true until the third "started"
		// arrives.
		assertTrue(server.restartServer());
		assertTrue(server.isRestarting());
		await(() -> events.count("started") == 3);
		assertEquals(1, events.count("restart"));
		assertEquals("restarted", events.started.get(2).getStringExtra("startState"));
		assertFalse(server.isRestarting());
		// Still one request: the remembered settings served the second start and the restart.
		assertEquals(1, events.count("required"));
		assertEquals("+A|" + media, server.getContentDirectory());
	}

	@Test
	public void scanCountsTheSharedMediaInAScanTaskAndMakesVideoThumbnails() throws Exception {
		// The media store is installed before the start, so the first scan already counts what
		// makeMedia wrote.
		TmsHost.installMediaStore();
		startSharing(media);
		await(() -> events.count("completed") == 1);
		assertEquals(2, server.getMusicShareCount());
		assertEquals(1, server.getPhotoShareCount());
		assertEquals(3, server.getVideoShareCount());
		// THUMBNAIL_FOLDER is private and static, so reflection reads it with a null instance.
		Field thumbnails = ThumbnailGenerator.class.getDeclaredField("THUMBNAIL_FOLDER");
		thumbnails.setAccessible(true);
		String folder = (String) thumbnails.get(null);
		// Thumbnails are written after the scan completes, so their files are polled for too.
		await(() -> new File(folder, "d.jpg").exists() && new File(folder, "f.jpg").exists());

		new File(media, "music/g.mp3").createNewFile();
		// The count is taken before rescanServer, so a "scanning" event from an earlier scan
		// cannot satisfy the wait.
		int started = events.count("scanning");
		assertTrue(server.rescanServer());
		await(() -> events.count("scanning") > started);
		TaskQueue scans = TwonkySDK.taskManager.getTaskQueue(TaskManager.TaskType.SERVER_SCAN);
		// The scan task is taken while it runs; after completion it must have ended NORMAL and
		// left the queue empty.
		Task scan = scans.get(0);
		assertTrue(server.isScanning());
		await(() -> events.count("completed") == 2 && scan.getTaskCompletion() == Task.TaskCompletion.NORMAL);
		assertTrue(scans.isEmpty());
		assertFalse(server.isScanning());
		// The new file g.mp3 raises the music count from 2 to 3.
		assertEquals(3, server.getMusicShareCount());
	}

	@Test
	public void shareSettingsFoldersAndMediaSwitchesReachTheServer() throws Exception {
		// the SDK's Wi-Fi service has seen no connection: all is shared, and remembered
		assertTrue(server.getDefaultShareSettings().isNetworkRemembered());
		startSharing(media);
		LocalShareSettings current = server.getCurrentShareSettings();
		assertEquals(media.getPath(), current.getShare(0).getSharePath());
		assertTrue(current.isNetworkRemembered() && current.isAllMusicShared() && current.areAllVideosShared());

		// the content folders, as the settings screen's folder list gives them
		current.removeAllShares();
		current.addShare(new File(media, "music").getPath(), true, true, true);
		current.addShare(new File(media, "video").getPath(), true, true, true);
		assertTrue(server.saveShareSettings(current));
		await(() -> events.count("completed") == 2);
		assertEquals(2, server.getMusicShareCount());
		assertEquals(0, server.getPhotoShareCount());
		assertEquals(3, server.getVideoShareCount());

		// the music, photo and video switches
		current = server.getCurrentShareSettings();
		// Index 1 is the video folder. Share 0 is pointed at the media root with only videos on,
		// so the counts become 0, 0 and 3.
		current.removeShare(1);
		current.getShare(0).setPath(media.getPath());
		current.getShare(0).shareMusic(false);
		current.getShare(0).sharePictures(false);
		current.getShare(0).shareVideos(true);
		assertTrue(server.saveShareSettings(current));
		await(() -> events.count("completed") == 3);
		assertEquals("0 0 3", server.getMusicShareCount() + " " + server.getPhotoShareCount() + " " + server.getVideoShareCount());
		assertTrue(server.isSharingVideos());
		assertFalse(server.isSharingMusic() || server.isSharingPhotos());
		// The content directory is the same string as the settings stored for HOME.
		assertEquals(server.getContentDirectory(), ShareSettingsHelper.loadSettings(app, HOME).toString());

		// the plain switches, which share the phone's storage
		LocalServer.ShareSettings photos = server.createShareSettings(true, false, false, true);
		// Saving through the network info with these switch settings leaves photos as the only
		// media shared, as the next asserts check.
		assertTrue(server.saveShareSettings(server.getNetworkInfo(), photos, true));
		await(() -> events.count("completed") == 4);
		assertTrue(server.isSharingPhotos());
		assertFalse(server.isSharingMusic() || server.isSharingVideos());

		// a folder added to the shares
		current = server.getCurrentShareSettings();
		// Adding the music folder back to the shares restores its two songs.
		current.addShare(new File(media, "music").getPath(), true, true, true);
		assertTrue(server.saveShareSettings(current));
		await(() -> events.count("completed") == 5);
		assertEquals(2, server.getMusicShareCount());
	}

	@Test
	public void clientsAreListedBlockedAndLetInAgain() throws Exception {
		startSharing(media);
		// The devices are copied into a list so the first one can be taken by index.
		List<LocalServer.DiscoveredDevice> devices = new ArrayList<LocalServer.DiscoveredDevice>(server.getDiscoveredDevices());
		LocalServer.DiscoveredDevice phone = devices.get(0);
		// The first client listed is the phone itself, at the loopback address.
		assertEquals("127.0.0.1", phone.getIp());
		assertTrue(phone.isEnabled());
		assertEquals(devices.size(), server.getSupportedDevices().size());

		assertTrue(server.blockDeviceAccess(phone, true));
		assertFalse(server.getDiscoveredDevices().iterator().next().isEnabled());
		// Blocking works on the device object and unblocking on its IP; both reach the same entry.
		assertTrue(server.blockDeviceAccess(LocalServer.DeviceIdentifierType.IP, "127.0.0.1", false));
		assertTrue(server.getDiscoveredDevices().iterator().next().isEnabled());
	}

	@Test
	public void aLocalFileGetsAnObjectIdAndItsUrl() throws Exception {
		File song = new File(media, "music/a.mp3");
		// With no server running, a shared file has no object ID yet.
		assertNull(server.getLocalFileObjectID(song.getPath()));
		startSharing(media);
		String id = server.getLocalFileObjectID(song.getPath());
		assertNotNull(id);
		assertEquals(song.getPath(), server.getLocalFileUrl(id));
	}

	@Test
	public void settingsGivenForANetworkThePhoneHasLeftFailTheStart() throws Exception {
		// The settings answer joins OFFICE before it saves, so the saved settings name a network
		// the phone has left.
		events.answerAfterLeaving = true;
		assertTrue(server.startServer());
		await(() -> events.errors.size() == 1);
		assertEquals(LocalServer.ServerException.ErrorCode.LOCAL_SERVER_ERR_SHARE_SETTINGS,
				events.errors.get(0).getServerError());
		assertFalse(server.isRunning());
	}

	/** Starts the server, which asks for the share settings; the answer shares the folder, remembered. */
	private void startSharing(File folder) throws InterruptedException {
		events.share = folder;
		assertTrue(server.startServer());
		// Both counts must be exactly 1, so this helper serves only a test's first start.
		await(() -> events.count("started") == 1 && events.count("completed") == 1);
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		host.await(condition, events.names);
	}

	private final class Events implements LocalServer.ServerObserver {
		/**
		 * Callbacks arrive on other threads while await reads the names, hence the copy-on-write
		 * list.
		 */
		final List<String> names = new CopyOnWriteArrayList<String>();
		final List<Intent> started = new ArrayList<Intent>();
		final List<LocalServer.ServerException> errors = new ArrayList<LocalServer.ServerException>();
		File share;
		boolean answerAfterLeaving;

		void add(String name) { names.add(name); }

		int count(String name) {
			int count = 0;
			for (String each : names) {
				if (each.equals(name)) count++;
			}
			return count;
		}

		/**
		 * started and errors are plain lists, so their writers are synchronized.
		 */
		public synchronized void onStarted(LocalServer server, Intent intent) { started.add(intent); add("started"); }
		public void onStopped(LocalServer server, Intent intent) { add("stopped"); }
		public void onRestart(LocalServer server, Intent intent) { add("restart"); }
		public synchronized void onError(LocalServer server, LocalServer.ServerException e) { errors.add(e); add("error"); }
		public void onScanStarted(LocalServer server, Intent intent) { add("scanning"); }
		public void onScanCompleted(LocalServer server, Intent intent) { add("completed"); }
		public void onShareChange(LocalServer server, LocalServer.ShareSettings shares) { add("changed"); }
		public void onShareSettingsCanceled(LocalServer server) { add("canceled"); }

		/** Answers as the settings screen does, with the share settings of the network that asked. */
		public void onShareSettingsRequired(LocalServer server, LocalServer.ShareSettings shares) {
			add("required");
			LocalShareSettings settings = server.getCurrentShareSettings();
			settings.removeAllShares();
			// Shares the folder set by startSharing, or the whole media folder when none was set,
			// with all three media types on.
			settings.addShare((share != null ? share : media).getPath(), true, true, true);
			settings.rememberNetwork(true);
			// The network switch happens before saveShareSettings, so the save carries settings
			// for a network that is no longer current.
			if (answerAfterLeaving) TmsHost.joinNetwork(OFFICE);
			server.saveShareSettings(settings);
		}
	}
}
