/*
 * Drives the media service end to end through TmsHost and watches it through TMSMonitor. TmsHost
 * delivers intents and runs the looper, and Events records each monitor callback as a name and its
 * intent. setUp makes a media folder with 2 music files, 1 picture, 3 videos and a text file, then
 * joins HOME. The tests send actions, wait for named events, and check the scan counts, the share
 * settings kept per network, the RPC URL and the thumbnails. tearDown destroys the service and
 * stops the monitor, so each test starts with neither running.
 */
package com.pv.tmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pv.tmsutil.RpcClient;
import com.pv.tmsutil.ServiceActions;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.tmsutil.ShareSettingsHelper.ShareSettings;
import com.pv.tmsutil.TMSMonitor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelmelix.thumbnail.ThumbnailGenerator;

/**
 * TmsHost does the host's part; the media server is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TwonkyMobileServiceTest {
	/**
	 * Network BSSIDs passed to joinNetwork; share settings are saved and loaded under these keys.
	 */
	private static final String HOME = "02:00:00:00:00:01";
	private static final String OFFICE = "02:00:00:00:00:02";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Events events = new Events();
	private final TmsHost host = new TmsHost();
	private TMSMonitor monitor;
	private File media;

	@Before
	public void setUp() throws Exception {
		media = TmsHost.makeMedia();
		TmsHost.joinNetwork(HOME);
		monitor = new TMSMonitor(app);
		monitor.addListener(events);
	}

	@After
	public void tearDown() {
		host.destroy();
		monitor.stop();
	}

	@Test
	public void startAsksForShareSettingsScansTheSharedFolderMakesThumbnailsAndStops() throws Exception {
		TmsHost.installMediaStore();
		send(ServiceActions.getStartTmsAction(app));
		// With nothing saved for HOME, the service asks for share settings, and there is no
		// earlier contentdir to offer.
		await(() -> events.named("required").size() == 1);
		assertNull(events.named("required").get(0).getStringExtra("contentdir"));

		// Answers for HOME with remember set, so the choice is saved and loadSettings returns it
		// below.
		send(shareSettings("+A|" + media));
		await(() -> events.named("complete").size() == 1);

		Intent started = events.named("started").get(0);
		assertEquals("started", started.getStringExtra("startState"));
		String rpcUrl = TMSMonitor.getRpcUrl();
		assertEquals(started.getStringExtra("rpcUrl"), rpcUrl);
		assertEquals("+A|" + media, monitor.getSharedContent().toString());
		// With "+A", every media type counts: 2 music files, 1 picture and 3 videos, while
		// notes.txt is not counted.
		assertCounts("2", "1", "3", events.named("complete").get(0));
		assertTrue(new File(app.getApplicationInfo().dataDir, "tmsversion.txt").exists());
		assertEquals("+A|" + media, ShareSettingsHelper.loadSettings(app, HOME).toString());

		// The thumbnail folder is a private static field, read by reflection.
		Field thumbnails = ThumbnailGenerator.class.getDeclaredField("THUMBNAIL_FOLDER");
		thumbnails.setAccessible(true);
		String folder = (String) thumbnails.get(null);
		// The installed media store lists the files of media/video, and thumbnails for d.mp4 and
		// f.mkv are awaited.
		await(() -> new File(folder, "d.jpg").exists() && new File(folder, "f.jpg").exists());

		send(ServiceActions.getStopTmsAction(app));
		await(() -> events.named("stopped").size() == 1 && !host.isRunning());
		assertNull(TMSMonitor.getRpcUrl());
		// After the stop, the old RPC URL answers nothing within a single try.
		assertNull(RpcClient.sendRpcWithRetries(rpcUrl + "version/", 1000, 1));
	}

	@Test
	public void shareSettingsReachTheServerAndFollowTheNetwork() throws Exception {
		// Both networks have remembered settings, so start does not ask for them; "required" stays
		// empty.
		ShareSettingsHelper.saveSettings(app, HOME, new ShareSettings("+A|" + media), true);
		ShareSettingsHelper.saveSettings(app, OFFICE, new ShareSettings("+P|" + media), true);
		send(ServiceActions.getStartTmsAction(app));
		await(() -> events.named("complete").size() == 1);
		assertTrue(events.named("required").isEmpty());
		assertTrue(events.named("started").get(0).getBooleanExtra("remember", false));

		send(shareSettings("+M|" + media));
		await(() -> events.named("complete").size() == 2);
		assertEquals("+M|" + media, ShareSettingsHelper.fetchSettingsFromServer(TMSMonitor.getRpcUrl()).toString());
		assertEquals("+M|" + media, monitor.getSharedContent().toString());
		// "+M" keeps only the 2 music files, so pictures and videos count 0.
		assertCounts("2", "0", "0", events.named("complete").get(1));

		TmsHost.joinNetwork(OFFICE);
		// Tells the service that the network changed by broadcasting a state change that carries
		// the active network info.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
		await(() -> events.named("complete").size() == 3);
		assertEquals("+P|" + media, ShareSettingsHelper.fetchSettingsFromServer(TMSMonitor.getRpcUrl()).toString());
		// On OFFICE the saved "+P" applies, so the scan counts just the 1 picture.
		assertCounts("0", "1", "0", events.named("complete").get(2));
	}

	@Test
	public void restartKeepsTheSharesAndTheServerName() throws Exception {
		ShareSettingsHelper.saveSettings(app, HOME, new ShareSettings("+V|" + media), true);
		send(ServiceActions.getStartTmsAction(app));
		await(() -> events.named("complete").size() == 1);
		// Sets the server name over RPC before the restart, so that the test can check it
		// survives.
		assertTrue(ShareSettingsHelper.setFriendlyName(TMSMonitor.getRpcUrl(), "Living room"));

		send(ServiceActions.getRestartTmsAction(app));
		// Waits for the second start and for an RPC URL to be set again before any RPC is made.
		await(() -> events.named("started").size() == 2 && TMSMonitor.getRpcUrl() != null);
		// The name set before the restart travels in the restarting event.
		assertEquals("Living room", events.named("restarting").get(0).getStringExtra("friendlyname"));
		assertEquals("restarted", events.named("started").get(1).getStringExtra("startState"));
		String rpcUrl = TMSMonitor.getRpcUrl();
		assertEquals("Living room", ShareSettingsHelper.getFriendlyName(rpcUrl));
		assertEquals("+V|" + media, ShareSettingsHelper.fetchSettingsFromServer(rpcUrl).toString());
		await(() -> events.named("complete").size() == 2);
		// "+V" counts only the 3 videos.
		assertCounts("0", "0", "3", events.named("complete").get(1));
	}

	@Test
	public void scanStatusTellsAScanInProgressAndTheCounts() throws Exception {
		// Built directly rather than through send, and stored in the host so that tearDown
		// destroys it.
		TwonkyMobileService service = host.service = Robolectric.buildService(TwonkyMobileService.class).create().get();
		Method parse = TwonkyMobileService.class.getDeclaredMethod("parseScanStatus", String.class);
		parse.setAccessible(true);
		TwonkyMobileService.ScanStatus scanning = (TwonkyMobileService.ScanStatus) parse.invoke(service,
				"dbupdate|scanning...musictracks|12pictures|3videos|0licensestatus|none");
		TwonkyMobileService.ScanStatus done = (TwonkyMobileService.ScanStatus) parse.invoke(service,
				"dbupdate|Mon Jan 01musictracks|12pictures|3videos|0licensestatus|none");
		assertTrue(scanning.scanning);
		assertFalse(done.scanning);
		assertEquals("12", done.musicTracks);
		assertEquals("3", done.pictures);
		assertEquals("0", done.videos);

		// the monitor holds a scan's start that comes while the started report runs (held here by the listener's lock);
		// the scan's end, coming after the report, waits behind it
		synchronized (events) {
			app.sendBroadcast(new Intent(ServiceActions.getServerStartedAction(app)).putExtra("contentdir", "+A|" + media));
			app.sendBroadcast(new Intent(ServiceActions.getServerScanningAction(app)));
			shadowOf(Looper.getMainLooper()).idle();
		}
		Field report = TMSMonitor.class.getDeclaredField("startReport");
		report.setAccessible(true);
		((Thread) report.get(monitor)).join();
		app.sendBroadcast(new Intent(ServiceActions.getServerScanCompleteAction(app)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// The end of the scan, coming after the report, clears the scanning state.
		assertFalse(monitor.isScanning());
	}

	/**
	 * The counts are compared as strings, since that is how they are carried in the extras of the
	 * complete intent.
	 */
	private static void assertCounts(String music, String pictures, String videos, Intent complete) {
		assertEquals(music, complete.getStringExtra("music"));
		assertEquals(pictures, complete.getStringExtra("pictures"));
		assertEquals(videos, complete.getStringExtra("videos"));
	}

	/** The user's choice from the share settings screen, for the home network. */
	private Intent shareSettings(String contentdir) {
		// The extras give the network, the contentdir text and the remember flag; the bssid is
		// always HOME.
		Intent settings = new Intent(ServiceActions.getShareSettingsAvailableAction(app));
		settings.putExtra("bssid", HOME);
		settings.putExtra("contentdir", contentdir);
		settings.putExtra("remember", true);
		return settings;
	}

	private void send(String action) {
		host.send(new Intent(action));
	}

	private void send(Intent intent) {
		host.send(intent);
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Passing the event names makes a timeout message list every event seen so far.
		host.await(condition, events.names);
	}

	/**
	 * Records each callback as a name plus an intent in two lists with matching indexes; callbacks
	 * that carry no intent store an empty one so the lists stay aligned.
	 */
	private static final class Events implements TMSMonitor.Listener {
		private final List<String> names = new CopyOnWriteArrayList<String>();
		private final List<Intent> intents = new CopyOnWriteArrayList<Intent>();

		/**
		 * Synchronized with add, so both lists have the same length while they are read and index
		 * i pairs a name with its intent.
		 */
		synchronized List<Intent> named(String name) {
			List<Intent> found = new ArrayList<Intent>();
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equals(name)) found.add(intents.get(i));
			}
			return found;
		}

		private synchronized void add(String name, Intent intent) {
			intents.add(intent);
			names.add(name);
		}

		public void onServerStarted(Intent intent) { add("started", intent); }
		public void onServerStopped(Intent intent) { add("stopped", intent); }
		/**
		 * The name includes the code and the message, so an error never matches a name the tests
		 * wait for, but it still shows in a timeout message.
		 */
		public void onServerError(int errorCode, String errorMsg) { add("error " + errorCode + " " + errorMsg, new Intent()); }
		public void onServerRestarted(Intent intent) { add("restarting", intent); }
		public void onScanStarted2(Intent intent) { add("scanning", intent); }
		public void onScanComplete(Intent intent) { add("complete", intent); }
		public void onShareSettingsRequired2(String oldContent, boolean remember) {
			add("required", new Intent().putExtra("contentdir", oldContent));
		}
		public void onShareChanged(String contentPath, boolean remember) {
			add("changed", new Intent().putExtra("contentdir", contentPath));
		}
		public void onServiceRestarted() { add("ready", new Intent()); }
	}
}
