/*
 * Runs the SDK's sync and WebDAV services inside Robolectric against one WebdavTestServer, which
 * is shared by the whole class. Before each test, load() mounts external storage and binds the
 * Robolectric-built CSService in place of the system's. It then loads the SDK through
 * SampleNetwork and reports Wi-Fi as connected. target() points a SyncTarget at a server folder
 * and a local folder of the same name, and its observer appends to events. host() feeds each
 * service start the app requested to the service and repeats until none is left. AsyncTasks run on
 * the calling thread unless a test swaps the executor, so most syncs finish before host() returns.
 */
package com.pv.twonkysdk;

import static com.pv.twonkysdk.SampleNetwork.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.pv.contsync.WebdavTestServer;
import com.pv.contsync.util.CSService;
import com.pv.service.ServiceLoader;
import com.pv.service.provider.ServiceConnection;
import com.pv.twonkysdk.sync.ContentSync;
import com.pv.twonkysdk.sync.SyncProgress;
import com.pv.twonkysdk.sync.SyncTarget;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.sync.WebDav;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * TwonkySDK.sync and TwonkySDK.webdav, loaded as the app loads the SDK, against the apache2 WebDAV server. The test does
 * the host's part: it binds the SDK to the sync service it creates and runs the service's start requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

	/**
	 * Created once before all tests and stopped after all of them, so every test shares its
	 * folders and port.
	 */
	static WebdavTestServer server;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write because callbacks can add to the list from another thread while the test
	 * thread polls its size.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	/** A sync's start is heard on its own thread, which waits there until resumed. */
	final CountDownLatch started = new CountDownLatch(1);
	/**
	 * A count of zero lets onSyncStarted return at once. Only aRunningSyncIsStopped replaces it
	 * with a count of one to hold a sync at its start.
	 */
	CountDownLatch resume = new CountDownLatch(0);
	ServiceLoader loader;
	CSService service;
	File phone;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new WebdavTestServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void load() throws Exception {
		// Storage is reported as mounted and given 100000 total, free and available blocks, so
		// code that checks storage state or space sees a usable volume.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// The canonical form is used, so paths built from it carry no relative or symbolic parts.
		phone = new File(Environment.getExternalStorageDirectory(), "phone").getCanonicalFile();
		// AsyncTasks run inline on the thread that executes them, so a sync started through host()
		// completes before host() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Any bindService to CSService is answered with this instance's binder, so the SDK talks
		// to the same service object that host() feeds start intents.
		service = Robolectric.buildService(CSService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CSService.class),
				service.onBind(new Intent()));
		// the SDK's services take the context of the application that first loads them
		ServiceConnection.setFactory(null);
		// The SDK is loaded with an empty network string, and then only the connectivity broadcast
		// is sent, without the Wi-Fi network-state one.
		loader = SampleNetwork.load("");
		connect(false);
	}

	@After
	public void unload() {
		// Unloads the SDK and then clears the factory again, leaving the same state that load()
		// starts from.
		loader.unload(false);
		ServiceConnection.setFactory(null);
	}

	/** Tells the app, as the system would, that Wi-Fi is connected; the network's own broadcast too when asked. */
	void connect(boolean network) {
		// The connection info gets an SSID and a BSSID, so code that reads the current Wi-Fi
		// connection sees a named network.
		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setSSID("Home");
		Shadows.shadowOf(info).setBSSID("00:11:22:33:44:55");
		Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Describes a connected, available Wi-Fi network with subtype 0.
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		// The connectivity broadcast is always sent. The Wi-Fi network-state broadcast is added
		// only when network is true, which the automatic-sync test relies on.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
		if (network)
			app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		// Idling the main looper lets the receivers handle the broadcasts before connect returns.
		ShadowLooper.idleMainLooper();
	}

	/** Runs what the app asked of the sync service. */
	void host() {
		// Runs queued main-thread work first, since that work may be what asks for a service
		// start.
		ShadowLooper.idleMainLooper();
		// Each start runs with flags 0 and start id 1. The looper is idled after each one, and any
		// further start it leads to is picked up by the same loop.
		for (Intent start; (start = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
			service.onStartCommand(start, 0, 1);
			ShadowLooper.idleMainLooper();
		}
	}

	/** A target for a folder of the share, recording what its observers hear. */
	SyncTarget target(String name, SyncTarget.SyncDirection direction) {
		// The name serves as the target's bookmark and as the folder name on the server and on the
		// phone.
		SyncTarget target = TwonkySDK.sync.createSyncTarget(Enums.createBookmark(name));
		target.setRemoteIP("127.0.0.1");
		// The remote path begins with the port. For example, port 8080 and name "photos" give
		// ":8080/dav/photos", alongside the remote IP 127.0.0.1.
		target.setRemotePath(":" + server.port + "/dav/" + name);
		target.setLocalPath(new File(phone, name).getPath());
		target.setUserName(WebdavTestServer.USER);
		target.setPassword(WebdavTestServer.PASSWORD);
		target.setSyncDirection(direction);
		// onSyncStarted runs on the sync's thread: it records the start, releases started, and
		// blocks until resume reaches zero. Progress and wake-on-LAN callbacks record nothing, so
		// they never show up in events.
		target.getSyncTargetObserver().add(new SyncTarget.SyncTargetObserver() {
			public void onSyncStarted(SyncTarget t) {
				events.add("started");
				started.countDown();
				try {
					resume.await();
				} catch (InterruptedException e) {
					// a stop cancels the sync's task
				}
			}
			public void onSyncAuthenticationReqd(SyncTarget t) { events.add("authentication"); }
			public void onSyncInterrupted(SyncTarget t, SyncTarget.SyncError e) { events.add("interrupted " + e); }
			public void onSyncAttemptingWakeOnLan(SyncTarget t) { }
			public void onSyncProgressUpdate(SyncTarget t, SyncProgress p) { }
			public void onSyncCompleted(SyncTarget t, int result) { events.add("completed " + result); }
			public void onSyncFailed(SyncTarget t, SyncTarget.SyncError e) { events.add("failed"); }
			public void onSaved(SyncTarget t) { events.add("saved " + t.getSyncDirection()); }
		});
		// Both ends of the target are created before it is saved or synced.
		new File(phone, name).mkdirs();
		server.folder("dav/" + name);
		return target;
	}

	/**
	 * Decodes with the platform's default charset, which matches how the test writes its short
	 * ASCII contents.
	 */
	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void findsTheSharesAnnouncedOnThisMachine() throws Throwable {
		// The server publishes a device description named "Loopback" whose location is the
		// /dav/music/ folder.
		server.put("webdav.xml", "<root><servername>Loopback</servername><location>http://127.0.0.1:" + server.port
				+ "/dav/music/</location></root>");
		// A UDP socket on a free loopback port answers the discovery search.
		final DatagramSocket responder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The SSDP-style reply's LOCATION points at the description above, and its ST names the
		// WebdavServer device type.
		final String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: http://127.0.0.1:" + server.port
				+ "/webdav.xml\r\nST: urn:pv-com:device:WebdavServer:1\r\nUSN: uuid:loopback::urn:pv-com:device:WebdavServer:1\r\n\r\n";
		// The thread receives one datagram and replies to its sender's address, so only the first
		// search gets an answer.
		new Thread() {
			public void run() {
				try {
					DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
					responder.receive(search);
					responder.send(new DatagramPacket(answer.getBytes(), answer.length(), search.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// Points ssdp.address at the responder before the share cursor is opened. The finally
		// block clears it so later tests do not inherit it.
		System.setProperty("ssdp.address", "127.0.0.1:" + responder.getLocalPort());
		final ListCursor shares = TwonkySDK.webdav.getWebDavShareCursor();
		try {
			// Polls until exactly one share is listed. BOOKMARK holds just the path, while BASEURL
			// holds host, port and path without a scheme.
			await(() -> shares.getCount() == 1);
			shares.moveToPosition(0);
			ListItem share = shares.getItemData();
			assertEquals("Loopback", share.getProperty(Metadata.DEVICENAME));
			assertEquals("/dav/music/", share.getProperty(Metadata.BOOKMARK));
			assertEquals("127.0.0.1:" + server.port + "/dav/music/", share.getProperty(Metadata.BASEURL));
			assertEquals(Enums.ObjectType.WEBDAV_SHARE, share.getType());
		} finally {
			shares.close();
			responder.close();
			System.clearProperty("ssdp.address");
		}
	}

	@Test
	public void listsTheFoldersOfAShareAndChecksCredentials() throws Throwable {
		// The share holds one file and one folder, so the listing should show one Item and one
		// Directory.
		server.put("dav/share/my song.mp3", "song");
		server.folder("dav/share/Albums");
		SyncTarget share = target("share", SyncTarget.SyncDirection.PULL);
		// Names are sorted before recording, so the order in which the server lists resources
		// cannot affect the assertion.
		TwonkySDK.webdav.getWebDAVObserver().add(new WebDav.WebDAVObserver() {
			public void onResourceList(Collection<ListItem> items, String uri) {
				List<String> names = new ArrayList<String>();
				for (ListItem item : items)
					names.add(item.getProperty(Metadata.BOOKMARK) + " " + item.getType());
				java.util.Collections.sort(names);
				events.add(names.toString());
			}
			public void onError(WebDav.WebDAVBrowseError error) { events.add(error.toString()); }
			public void onValidateWebDAVCredentials(String path, WebDav.WebDAVCredentialValidationError error) {
				events.add(error.toString());
			}
		});

		// The call returns true as soon as the request is taken, and the listing arrives later
		// through onResourceList. Each await waits for exactly one more event, so results are
		// recorded in the order the calls were made.
		assertTrue(TwonkySDK.webdav.getResourceList(share, server.url("share")));
		await(() -> events.size() == 1);
		TwonkySDK.webdav.validateWebDAVCredentials(server.url("share/"), WebdavTestServer.USER, WebdavTestServer.PASSWORD, false);
		await(() -> events.size() == 2);
		// The same user with a wrong password must be reported as ERR_INVALID_CREDS, after
		// ERR_SUCCESS for the right one.
		TwonkySDK.webdav.validateWebDAVCredentials(server.url("share/"), WebdavTestServer.USER, "wrong", false);
		await(() -> events.size() == 3);

		assertEquals(asList("[Albums Directory, my song.mp3 Item]", "ERR_SUCCESS", "ERR_INVALID_CREDS"), events);
	}

	@Test
	public void aTargetIsAddedSyncedEditedAndDeleted() throws Throwable {
		ContentSync sync = TwonkySDK.sync;
		final List<String> deleted = new ArrayList<String>();
		sync.getContentSyncObservers().add(new ContentSync.ContentSyncObserver() {
			public void onSyncQueueEmpty() { }
			public void onSyncTargetDeleted(Enums.Bookmark target) { deleted.add(target.toString()); }
		});
		SyncTarget photos = target("photos", SyncTarget.SyncDirection.PULL);
		server.put("dav/photos/beach.jpg", "beach");
		// Saving asks for a service start, and only once host() has run it does the target count
		// as available.
		assertTrue(photos.saveSyncTarget());
		host();
		assertTrue(sync.isAvailable(photos.getSyncTarget()));

		// A PULL copies beach.jpg from the server into the phone's folder and sets the last sync
		// time.
		assertTrue(photos.startSync());
		host();
		assertEquals("beach", read(new File(phone, "photos/beach.jpg")));
		assertNotNull(photos.getLastSyncTime());

		// The direction is switched to PUSH and saved again. A file written on the phone is then
		// uploaded by the next sync.
		photos.setSyncDirection(SyncTarget.SyncDirection.PUSH);
		assertTrue(photos.saveSyncTarget());
		host();
		WebdavTestServer.write(new File(phone, "photos/mine.jpg"), "mine");
		assertTrue(photos.startSync());
		host();
		assertEquals("mine", read(server.file("dav/photos/mine.jpg")));

		// Deleting also goes through the service. Afterwards the target is unavailable, the list
		// is empty, and the content-sync observer has heard its bookmark.
		assertTrue(sync.deleteSyncTarget(photos.getSyncTarget()));
		host();
		assertFalse(sync.isAvailable(photos.getSyncTarget()));
		assertTrue(sync.getSyncTargets().isEmpty());
		assertEquals(asList("photos"), deleted);
		// Each save records its direction, and each sync records its start and a completion result
		// of 1.
		assertEquals(asList("saved PULL", "started", "completed 1", "saved PUSH", "started", "completed 1"), events);
	}

	@Test
	public void aTargetWhoseNameHasPatternCharactersIsToldOfItsSync() throws Throwable {
		// The '+' appears in the bookmark, the remote path and the local folder alike.
		SyncTarget plus = target("photos+", SyncTarget.SyncDirection.PULL);
		server.put("dav/photos+/beach.jpg", "beach");
		assertTrue(plus.saveSyncTarget());
		host();
		assertTrue(plus.startSync());
		host();
		assertEquals("beach", read(new File(phone, "photos+/beach.jpg")));
		assertEquals(asList("saved PULL", "started", "completed 1"), events);
	}

	/** Once the SDK is unloaded, its sync service hears of no more syncs. */
	@Test
	public void anUnloadedSdkIsToldOfNoMoreSyncs() throws Throwable {
		SyncTarget left = target("left", SyncTarget.SyncDirection.PULL);
		server.put("dav/left/a.txt", "a");
		left.saveSyncTarget();
		host();
		// Reloading leaves the observers attached to the first load's target, so the sync below is
		// recorded by none of them.
		loader.unload(false);
		loader = SampleNetwork.load("");

		// Builds the start intent directly with the target's alias instead of going through
		// host(). The file still arrives, but events keep only the earlier save.
		service.onStartCommand(new Intent().putExtra("SYNC_ALIAS", "left"), 0, 1);
		ShadowLooper.idleMainLooper();

		assertEquals("a", read(new File(phone, "left/a.txt")));
		assertEquals(asList("saved PULL"), events);
	}

	@Test
	public void aRunningSyncIsStopped() throws Throwable {
		SyncTarget stopped = target("stopped", SyncTarget.SyncDirection.PULL);
		server.put("dav/stopped/a.txt", "a");
		stopped.saveSyncTarget();
		host();
		// A count of one holds the sync inside onSyncStarted until the test releases it.
		resume = new CountDownLatch(1);
		// Each task gets its own thread, so the test thread stays free to stop a sync that is
		// blocked.
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());

		stopped.startSync();
		host();
		// Waits until onSyncStarted has run on the sync's thread.
		started.await();
		// The stop is made while the sync is still held. Only then is it released, so it ends
		// interrupted and a.txt is never written.
		assertTrue(stopped.stopSync());
		ShadowLooper.idleMainLooper();
		resume.countDown();
		await(() -> events.size() == 3);

		assertEquals(asList("saved PULL", "started", "interrupted ERROR_USER_INTERUPT"), events);
		assertFalse(new File(phone, "stopped/a.txt").exists());
	}

	@Test
	public void anAuthenticationFailureReachesItsTarget() throws Throwable {
		SyncTarget locked = target("locked", SyncTarget.SyncDirection.PULL);
		// A wrong password makes the sync fail, and the failure is reported before the
		// authentication request.
		locked.setPassword("wrong");
		locked.saveSyncTarget();
		host();

		locked.startSync();
		host();

		assertEquals(asList("saved PULL", "failed", "authentication"), events);
		// the broadcast with the target's credentials goes to this app alone
		Intent sent = Shadows.shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "AUTHENTICATION_REQUIRED".equals(i.getAction())).findFirst().get();
		// The broadcast carries the app's own package name as its target.
		assertEquals(app.getPackageName(), sent.getPackage());
	}

	@Test
	public void wifiConnectingSyncsTheTargetsWithAutomaticSync() throws Throwable {
		SyncTarget auto = target("auto", SyncTarget.SyncDirection.PULL);
		// Only this target has automatic sync enabled. Both targets are saved and both server
		// files exist before Wi-Fi connects.
		auto.setEnableAutoSync(true);
		auto.saveSyncTarget();
		SyncTarget manual = target("manual", SyncTarget.SyncDirection.PULL);
		manual.saveSyncTarget();
		server.put("dav/auto/a.txt", "automatic");
		server.put("dav/manual/m.txt", "manual");
		host();

		// Sending both Wi-Fi broadcasts syncs the automatic target and leaves the manual one
		// untouched.
		connect(true);
		host();

		assertEquals("automatic", read(new File(phone, "auto/a.txt")));
		assertFalse(new File(phone, "manual/m.txt").exists());
	}
}
