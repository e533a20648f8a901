/*
 * Drives CSService end to end against a WebDAV test server. Each case saves targets through
 * Messenger messages (105 adds or edits, 106 deletes, 102 queues and 103 takes off the queue, as
 * the cases use them) and starts syncs through onStartCommand. It then checks the files on both
 * sides and in the target store. By default AsyncTask background work runs inline on the test
 * thread, and idling the main looper delivers what that work posted. One server serves the whole
 * class, and each case keeps to its own share and phone folder.
 */
package com.pv.contsync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;

import com.pv.contsync.WebdavTestServer;
import com.pv.twonkysdk.SampleNetwork;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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

import pelmelix.sync.SyncTargetStore;

/**
 * CSService running sync targets against the apache2 WebDAV server. The test does the host's part:
 * it creates the service, sends it the messages and start intents, and runs its background task,
 * whose progress reaches the service later, when the main looper comes to it.
 */
@RunWith(RobolectricTestRunner.class)
public class CSServiceTest {

	/**
	 * Started once for the class, so shares from earlier cases stay on it; every case uses a share
	 * name of its own.
	 */
	static WebdavTestServer server;
	CSService service;
	/**
	 * Canonical phone-side root; each target's local folder is the subfolder named after its
	 * share.
	 */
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
	public void createService() throws Exception {
		// Storage then answers as mounted, and StatFs queries on it report 100000 blocks in total,
		// free and available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		phone = new File(Environment.getExternalStorageDirectory(), "phone").getCanonicalFile();
		service = Robolectric.buildService(CSService.class).create().get();
		// Runs each AsyncTask's background work at once on the calling thread; the failure case
		// swaps in a real worker thread instead.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Adds a target through the service, the way the SDK's sync service does. */
	void addTarget(String alias, String share, int direction, String password) throws Exception {
		// The request's fields carry the values as follows: remote path holds the host, bssid the
		// port and share path, ssid the local folder, priority the direction (0 pull, 1 push, 2
		// both in these cases), file name the user and file type the password.
		SyncRequest target = new SyncRequest();
		target.setDescription(alias);
		target.setRemotePath("127.0.0.1");
		target.setBssid(":" + server.port + "/dav/" + share);
		target.setSsid(new File(phone, share).getPath());
		target.setPriority(direction);
		target.setFileName(WebdavTestServer.USER);
		target.setFileType(password);
		target.setDeleteAfter(true);
		Bundle data = new Bundle();
		data.putParcelable("SYNC_TARGET_INFO", target);
		// Mode 102 together with message 105 adds the target; targetsAreEditedAndDeleted instead
		// sends 105 with an alias to edit one.
		data.putInt("SYNC_TARGET_MODE", 102);
		send(105, data);
		new File(phone, share).mkdirs();
		server.folder("dav/" + share);
	}

	void send(int what, Bundle data) throws Exception {
		// The message has no target of its own: the Messenger built on the binder from onBind
		// routes it to the service's handler, and idling the main looper runs that handler before
		// send returns.
		Message message = Message.obtain(null, what);
		message.setData(data);
		new Messenger(service.onBind(new Intent())).send(message);
		ShadowLooper.idleMainLooper();
	}

	static Bundle alias(String alias) {
		Bundle data = new Bundle();
		data.putString("SYNC_ALIAS", alias);
		return data;
	}

	/** A listener that ignores every call; a case overrides the calls that it follows. */
	static class Listener implements SyncListener {
		public void onStart() { }
		public void onFileStart(String alias) { }
		public void onFileProgress(String alias, int percent) { }
		public void onError(String alias, int errorCode, String errorText) { }
		public void onResult(String alias, Bundle bundle) { }
		public void onFileDone(String alias, boolean errorCode) { }
		public void onFileSkipped(String alias) { }
		public void onProgress(String alias, int percent) { }
		public void onFinish(String alias) { }
	}

	/** Registers a listener that hands the alias of each sync that starts to the action. */
	static void onFileStart(final Consumer<String> action) {
		// CSService.addListener is static, and only the failure case removes its listener
		// afterwards.
		CSService.addListener(new Listener() {
			@Override
			public void onFileStart(String alias) { action.accept(alias); }
		});
	}

	void sync(String alias) {
		// Uses flags 0 and start id 1; the alias picks the target, and idling the looper runs
		// whatever the sync posted to the main thread.
		service.onStartCommand(new Intent().putExtra("SYNC_ALIAS", alias), 0, 1);
		ShadowLooper.idleMainLooper();
	}

	static String read(File file) throws Exception {
		// Decoded with the platform default charset, which is enough for the ASCII contents used
		// here.
		return new String(Files.readAllBytes(file.toPath()));
	}

	String lastSyncTime(String alias) {
		// Opens its own store on the service's context and closes it again, so each call reads the
		// saved time afresh.
		SyncTargetStore store = new SyncTargetStore(service).open();
		String time = store.getLastSyncTime(alias);
		store.close();
		return time;
	}

	@Test
	public void pullBringsTheShareToThePhone() throws Exception {
		// Direction 0 pulls: both share files, one of them in a subfolder, must arrive, and the
		// phone-only file must not be uploaded.
		addTarget("pull", "pull", 0, WebdavTestServer.PASSWORD);
		server.put("dav/pull/a.txt", "from the share");
		server.put("dav/pull/sub/b.txt", "below");
		WebdavTestServer.write(new File(phone, "pull/mine.txt"), "phone only");

		sync("pull");

		assertEquals("from the share", read(new File(phone, "pull/a.txt")));
		assertEquals("below", read(new File(phone, "pull/sub/b.txt")));
		assertFalse(server.file("dav/pull/mine.txt").exists());
		assertNotNull(lastSyncTime("pull"));
	}

	@Test
	public void withoutOverwriteOnlyWhatChangedSinceTheLastSyncIsPulled() throws Exception {
		addTarget("since", "since", 0, WebdavTestServer.PASSWORD);
		SyncTargetStore store = new SyncTargetStore(service).open();
		SyncRequest target = store.getTargetForAlias("since");
		// With overwrite off, the case expects only files modified after the last sync time to be
		// pulled; the first sync below, of an empty share, records that time.
		target.setOverwrite(false);
		store.updateTargetForAlias("since", target);
		store.close();
		sync("since");
		// saved again unchanged, the target keeps its last sync time
		store = new SyncTargetStore(service).open();
		store.updateTargetForAlias("since", store.getTargetForAlias("since"));
		store.close();
		// 3600000 ms puts old.txt an hour before now, before the recorded time, while new.txt is
		// stamped 10 s ahead, after it, so only new.txt qualifies.
		server.put("dav/since/old.txt", "old").setLastModified(System.currentTimeMillis() - 3600000);
		server.put("dav/since/new.txt", "new").setLastModified(System.currentTimeMillis() + 10000);

		sync("since");

		assertFalse(new File(phone, "since/old.txt").exists());
		assertEquals("new", read(new File(phone, "since/new.txt")));
	}

	/** A queued alias with no target is skipped, and the target behind it is synced once. */
	@Test
	public void aMissingTargetInTheQueueIsSkippedAndTheNextSyncedOnce() throws Exception {
		addTarget("first", "first", 0, WebdavTestServer.PASSWORD);
		addTarget("next", "next", 0, WebdavTestServer.PASSWORD);
		server.put("dav/first/f.txt", "first");
		server.put("dav/next/n.txt", "next");
		final List<String> started = new ArrayList<String>();
		// Records, in order, the alias of each sync that starts.
		onFileStart(started::add);

		// the two are queued while the first target syncs
		service.onStartCommand(new Intent().putExtra("SYNC_ALIAS", "first"), 0, 1);
		// Start id 2 queues an alias that has no saved target.
		service.onStartCommand(new Intent().putExtra("SYNC_ALIAS", "gone"), 0, 2);
		sync("next");

		// Only first and next start, each once, and next's file arrives.
		assertEquals(Arrays.asList("first", "next"), started);
		assertEquals("next", read(new File(phone, "next/n.txt")));
	}

	/** Targets taken off the queue or deleted while they sync are stopped, and each next one starts. */
	@Test
	public void targetsTakenAwayWhileTheySyncAreStoppedAndTheNextStarts() throws Exception {
		for (String alias : Arrays.asList("dropped", "deleted", "kept")) {
			addTarget(alias, alias, 0, WebdavTestServer.PASSWORD);
			// Message 102 with the alias puts each target on the queue.
			send(102, alias(alias));
		}
		// Late's file is put on the share before its target exists; the listener adds that target
		// later.
		server.put("dav/late/l.txt", "late");
		final List<String> started = new ArrayList<String>();
		// Each start takes its target away in a different way: dropped is taken off the queue
		// (103), deleted has its target deleted (106), and kept deletes all targets before late is
		// added and queued.
		onFileStart(alias -> {
			started.add(alias);
			try {
				if (alias.equals("dropped")) {
					send(103, alias(alias));
				} else if (alias.equals("deleted")) {
					send(106, alias(alias));
				} else if (alias.equals("kept")) {
					Bundle all = new Bundle();
					all.putBoolean("DELETE_ALL_TARGETS", true);
					send(106, all);
					addTarget("late", "late", 0, WebdavTestServer.PASSWORD);
					send(102, alias("late"));
				}
			} catch (Exception e) {
				// Consumer cannot throw checked exceptions, so those from send are rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		});

		// An intent with no alias starts on the queue built above.
		service.onStartCommand(new Intent(), 0, 1);
		ShadowLooper.idleMainLooper();
		// the stopped tasks ran on this thread, and their cancel interrupted it
		Thread.interrupted();

		// All three queued targets start in turn although each is taken away, and late, added
		// mid-run, syncs fully.
		assertEquals(Arrays.asList("dropped", "deleted", "kept", "late"), started);
		assertEquals("late", read(new File(phone, "late/l.txt")));
	}

	/** A restart with no intent finds nothing to do, and a sync that fails lets the wake lock go. */
	@Test
	public void aRestartWithNoIntentStopsAndAFailedSyncLetsTheWakeLockGo() throws Exception {
		// A null intent, as on a sticky restart, leaves the service nothing to do, so it stops
		// itself.
		service.onStartCommand(null, 0, 1);
		assertTrue(Shadows.shadowOf(service).isStoppedBySelf());

		// The wrong password makes the sync fail, and the wake lock must not be held afterwards.
		addTarget("denied", "denied", 0, "wrong");
		sync("denied");
		assertFalse(service.wakeLock.isHeld());
	}

	/** A sync that fails on its task's thread is reported on the main thread, which owns the queue and starts the next target. */
	@Test
	public void aFailureOnTheSyncThreadIsReportedOnTheMainThreadAndTheNextTargetSyncs() throws Exception {
		addTarget("refused", "refused", 0, "wrong");
		addTarget("after", "after", 0, WebdavTestServer.PASSWORD);
		server.put("dav/after/a.txt", "after");
		send(102, alias("refused"));
		send(102, alias("after"));
		final List<Thread> failedOn = new CopyOnWriteArrayList<Thread>();
		SyncListener listener = new Listener() {
			@Override
			public void onProgress(String alias, int code) { failedOn.add(Thread.currentThread()); }
		};
		CSService.addListener(listener);
		// A real single-thread worker replaces the inline executor, so background work runs off
		// the test thread while results still go through the main looper.
		ExecutorService worker = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(worker);

		service.onStartCommand(new Intent(), 0, 1);
		File synced = new File(phone, "after/a.txt");
		// Waits until the second target's file lands on the phone.
		SampleNetwork.await(synced::exists);
		// Shutting the worker down and waiting for it lets every background task finish before the
		// looper is idled.
		worker.shutdown();
		worker.awaitTermination(30, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		CSService.removeListener(listener);

		// A list holding only the test thread means onProgress came once, on the main thread and
		// not on the worker.
		assertEquals(Arrays.asList(Thread.currentThread()), failedOn);
		assertEquals("after", read(synced));
	}

	@Test
	public void pushBringsThePhoneToTheShare() throws Exception {
		// Direction 1 pushes: phone files, one of them in a subfolder, go up, and the share-only
		// file must not reach the phone.
		addTarget("push", "push", 1, WebdavTestServer.PASSWORD);
		WebdavTestServer.write(new File(phone, "push/photo.jpg"), "from the phone");
		WebdavTestServer.write(new File(phone, "push/2024/trip.jpg"), "trip");
		server.put("dav/push/theirs.txt", "share only");

		sync("push");

		assertEquals("from the phone", read(server.file("dav/push/photo.jpg")));
		assertEquals("trip", read(server.file("dav/push/2024/trip.jpg")));
		assertFalse(new File(phone, "push/theirs.txt").exists());
	}

	@Test
	public void twoWaySyncBringsEachSideTheOther() throws Exception {
		// Direction 2 copies each side's file to the other side.
		addTarget("both", "both", 2, WebdavTestServer.PASSWORD);
		server.put("dav/both/share.txt", "share");
		WebdavTestServer.write(new File(phone, "both/phone.txt"), "phone");

		sync("both");

		assertEquals("share", read(new File(phone, "both/share.txt")));
		assertEquals("phone", read(server.file("dav/both/phone.txt")));
	}

	@Test
	public void targetsAreEditedAndDeleted() throws Exception {
		addTarget("edit", "edit", 0, WebdavTestServer.PASSWORD);
		SyncTargetStore store = new SyncTargetStore(service).open();
		SyncRequest changed = store.getTargetForAlias("edit");
		// Only the share path changes; the request, read back from the store, keeps its other
		// fields.
		changed.setBssid(":" + server.port + "/dav/other");
		Bundle data = new Bundle();
		data.putParcelable("SYNC_TARGET_INFO", changed);
		// With an alias in the bundle, message 105 replaces that target instead of adding one.
		data.putString("SYNC_ALIAS", "edit");
		send(105, data);
		assertEquals(":" + server.port + "/dav/other", store.getTargetForAlias("edit").getBssid());
		assertEquals(WebdavTestServer.PASSWORD, store.getTargetForAlias("edit").getFileType());

		data = new Bundle();
		data.putString("SYNC_ALIAS", "edit");
		// Message 106 with only an alias deletes that single target.
		send(106, data);
		assertNull(store.getTargetForAlias("edit"));
		store.close();
	}

	@Test
	public void aPlaylistIsCarriedOverWithItsSongs() throws Exception {
		addTarget("lists", "lists", 0, WebdavTestServer.PASSWORD);
		// The entries are one relative path, one absolute Windows path whose tail lies under the
		// playlist's folder, and a URL.
		server.put("dav/lists/party.m3u", "#EXTM3U\nmusic/one.mp3\nC:/Users/me/lists/music/two.mp3\nhttp://radio.invalid/live\n");
		server.put("dav/lists/music/one.mp3", "one");
		server.put("dav/lists/music/two.mp3", "two");

		sync("lists");

		// Lines are rejoined with CRLF and no final line break; the absolute entry becomes
		// relative (C:/Users/me/lists/music/two.mp3 becomes music/two.mp3), and the URL is kept.
		assertEquals("#EXTM3U\r\nmusic/one.mp3\r\nmusic/two.mp3\r\nhttp://radio.invalid/live",
				read(new File(phone, "lists/party.m3u")));
		assertEquals("two", read(new File(phone, "lists/music/two.mp3")));
	}

	@Test
	public void pushedPlaylistEntriesBecomeRelativeToThePlaylist() throws Exception {
		addTarget("mix", "mix", 1, WebdavTestServer.PASSWORD);
		File track = new File(phone, "mix/tracks/a.mp3");
		WebdavTestServer.write(track, "a");
		// File1 holds the track's absolute phone path.
		WebdavTestServer.write(new File(phone, "mix/mix.pls"), "[playlist]\nFile1=" + track.getPath() + "\n");

		sync("mix");

		// After the push the entry is relative to the playlist's folder (tracks/a.mp3), with CRLF
		// and no final line break.
		assertEquals("[playlist]\r\nFile1=tracks/a.mp3", read(server.file("dav/mix/mix.pls")));
		assertEquals("a", read(server.file("dav/mix/tracks/a.mp3")));
	}

	@Test
	public void conflictsFollowTheChosenStrategy() throws Exception {
		// Strategies 0, 1 and 2 each get their own two-way target, and each strategy is set before
		// that target's syncs.
		for (int strategy = 0; strategy < 3; strategy++) {
			String alias = "conflict" + strategy;
			addTarget(alias, alias, 2, WebdavTestServer.PASSWORD);
			CSService.setConflictResolution(service, strategy);
			// Syncs once before either side has the file.
			sync(alias);
			// Both copies are stamped after that sync, the phone's copy 2 s later than the share's
			// (later + 2000), so each side has changed and the phone copy is newer.
			long later = System.currentTimeMillis() + 10000;
			server.put("dav/" + alias + "/song.txt", "share").setLastModified(later);
			File mine = new File(phone, alias + "/song.txt");
			WebdavTestServer.write(mine, "phone");
			mine.setLastModified(later + 2000);

			sync(alias);
		}
		// the newer copy wins
		assertEquals("phone", read(server.file("dav/conflict0/song.txt")));
		// both copies are kept, each side getting the other's under a conflict name
		assertEquals("share", read(server.file("dav/conflict1/song.txt")));
		// The suffix _tw_twonkymobile marks the phone's copy on the share, and _tw_twonkyserver
		// marks the share's copy on the phone.
		assertEquals("phone", read(server.file("dav/conflict1/song.txt_tw_twonkymobile")));
		assertEquals("phone", read(new File(phone, "conflict1/song.txt")));
		assertEquals("share", read(new File(phone, "conflict1/song.txt_tw_twonkyserver")));
		// the conflict is left alone
		assertEquals("share", read(server.file("dav/conflict2/song.txt")));
		assertEquals("phone", read(new File(phone, "conflict2/song.txt")));
	}

	/** Tells the app, as the system would, that Wi-Fi connected to the access point 00:11:22:33:44:55. */
	Intent wifiConnected() {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(wifi).setBSSID("00:11:22:33:44:55");
		// Code that asks WifiManager for the connection then sees this BSSID.
		Shadows.shadowOf((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// Sends a connected Wi-Fi NetworkInfo in NETWORK_STATE_CHANGED_ACTION, as the system does
		// on connecting; the idle that follows runs the registered receivers.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		ShadowLooper.idleMainLooper();
		// The next service start the app requested, or null if it requested none.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void noAutomaticSyncWhenItIsTurnedOff() throws Exception {
		// commit writes synchronously, so the setting is in place before the broadcast.
		service.getSharedPreferences("ContSync", Context.MODE_PRIVATE).edit().putBoolean("ENABLE_AUTO_SYNC", false).commit();

		// With auto sync off, the connection must start no service.
		assertNull(wifiConnected());
	}
}
