package com.pv.tmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.pv.tmsutil.ServiceActions;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does the host's part for TwonkyMobileService in the tests: builds the service, hands it the
 * intents that the app and the service itself start, and destroys it when it stops itself.
 */
public final class TmsHost {
	private final Application app = RuntimeEnvironment.getApplication();
	TwonkyMobileService service;
	/**
	 * Rises with each delivered intent, as the system's start ids do.
	 */
	private int startId = 0;

	/** Delivers an intent as the system would: to the service the manifest names for it. */
	public void send(Intent intent) {
		// Resolving through the package manager makes an action the manifest does not declare fail
		// the test.
		ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
		assertNotNull("no service for " + intent.getAction(), target);
		assertEquals(TwonkyMobileService.class.getName(), target.serviceInfo.name);
		if (intent.getAction().equals(ServiceActions.getShutdownAction(app))) {
			// The service ends its own process here (System.exit), which would end the tests too.
			destroy();
			return;
		}
		// Created on the first intent, and again after destroy.
		if (service == null) service = Robolectric.buildService(TwonkyMobileService.class).create().get();
		// Only intents that resolve to TwonkyMobileService reach this point, since the checks
		// above fail for anything else.
		service.onStartCommand(intent, 0, ++startId);
	}

	/** Runs the main looper, its clock going on as it does, and the services started meanwhile until the condition holds. */
	public void await(BooleanSupplier condition, Object events) throws InterruptedException {
		// At most 500 rounds, each giving the looper 20 ms of clock time and the service's other
		// threads a 20 ms sleep.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			// Advancing the clock lets delayed messages run as well as due ones.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent started;
			// Drains every service started during the idle; only those resolving to
			// TwonkyMobileService are delivered.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				ResolveInfo target = app.getPackageManager().resolveService(started, 0);
				if (target != null && TwonkyMobileService.class.getName().equals(target.serviceInfo.name)) {
					send(started); // other services (content sync on a Wi-Fi change) are not under test
				}
			}
			Thread.sleep(20);
		}
		// The event names in the failure message show how far the service got.
		assertTrue("timed out; events " + events, condition.getAsBoolean());
	}

	/** The folder of media files made for the run: 2 music files, a picture, 3 videos and a text. */
	public static File makeMedia() throws IOException {
		File media = new File(Environment.getExternalStorageDirectory(), "media");
		// Counted as media: 2 music, 1 picture and 3 videos; notes.txt is none of these. The files
		// are empty.
		for (String name : new String[] { "music/a.mp3", "music/b.m4a", "photos/c.jpg", "video/d.mp4", "video/e.3gp",
				"video/f.mkv", "notes.txt" }) {
			File file = new File(media, name);
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		return media;
	}

	public static void joinNetwork(String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		// Only sets the connection info; no broadcast is sent.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	public boolean isRunning() {
		return service != null;
	}

	public void destroy() {
		// Cleared, so isRunning turns false and the next send builds a new service.
		if (service != null) service.onDestroy();
		service = null;
	}

	/** The platform's media store, which lists the videos of media/video on external storage, and its thumbnails. */
	public static void installMediaStore() {
		ProviderInfo mediaStore = new ProviderInfo();
		mediaStore.authority = MediaStore.AUTHORITY;
		// Registered under the media store authority, so media store queries reach Videos.
		Robolectric.buildContentProvider(Videos.class).create(mediaStore);
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	public static final class Videos extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every row claims video/mp4, whatever the extension, and ids start at 1.
			MatrixCursor videos = new MatrixCursor(new String[] { "_id", "_data", "title", "mime_type" });
			File[] files = new File(Environment.getExternalStorageDirectory(), "media/video").listFiles();
			for (int i = 0; i < files.length; i++) {
				videos.addRow(new Object[] { i + 1, files[i].getPath(), files[i].getName(), "video/mp4" });
			}
			return videos;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
