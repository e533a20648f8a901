/*
 * Drives the SDK against a fake AirPlay device that runs entirely on loopback. Robolectric's Wi-Fi
 * shadow reports loopback as the phone's address, a JDK HttpServer on a free loopback port records
 * every request, and JmDNS announces that port as an _airplay._tcp service. The single test polls
 * the SDK's renderer cursor until the announced name appears and checks which MIME types the
 * renderer accepts. It then queues a resolved sample video and a photo URL, waits for the matching
 * HTTP requests, and finally withdraws the announcement and waits for the row to leave the same
 * cursor.
 */
package com.pv.twonkysdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pv.service.ServiceLoader;
import com.pv.task.Task;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.browse.BookmarkResolver;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.task.TaskManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * AirPlay devices as renderers, through TwonkySDK.proxyPlayer: the device is announced over mDNS on
 * this machine's loopback address (the phone's Wi-Fi address here), and its AirPlay HTTP service
 * answers on loopback too.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyPlayerTest {
	/**
	 * Holds each received request as "method URI body". It is copy-on-write because the server's
	 * handler thread appends while the test thread scans it in await conditions.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private ServiceLoader loader;
	private HttpServer device;
	private JmDNS announcer;

	/**
	 * Each teardown step is guarded by a null check, so a test that failed before creating some of
	 * these still releases the rest.
	 */
	@After
	public void stop() throws Exception {
		if (announcer != null)
			announcer.close();
		if (device != null)
			device.stop(0);
		if (loader != null)
			loader.unload(false);
	}

	/** Runs the main looper until the condition holds; fails after the given seconds. */
	private static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
		// Each round idles the main looper by 10 ms, which runs SDK callbacks posted to it, and
		// then sleeps 10 ms. For example, await(20, …) allows up to 1000 rounds, about 10 s of
		// sleep.
		for (int i = 0; i < seconds * 50 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		// Rechecks the condition after the loop, so a timeout fails here rather than passing
		// silently.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Scans every row and skips rows whose item data is still null. It returns null when no
	 * DEVICENAME matches, which the await conditions use to see the device arrive and leave.
	 */
	private static Enums.Bookmark renderer(ListCursor cursor, String name) {
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			if (cursor.getItemData() != null && name.equals(cursor.getItemData().getProperty(Metadata.DEVICENAME)))
				return cursor.getItemData().getBookmark();
		}
		return null;
	}

	@Test
	public void anAirPlayDeviceFoundOverMdnsIsARendererThatGetsTheItemAndGoesWhenItLeaves() throws Throwable {
		// The Wi-Fi address is set before the SDK loads, so the SDK looks for devices on the same
		// loopback address where the server and the announcement live.
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(loopback);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		loader = SampleNetwork.load("");

		// Port 0 picks a free port; the real port is read back from getAddress for the mDNS record
		// and the photo URL.
		device = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		device.createContext("/", x -> {
			// The body is read in full before replying, and a length of -1 sends a 200 with no
			// body. The play check below matches this exact joined format.
			requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		device.start();
		announcer = JmDNS.create(loopback, "appletv");
		// The service name "Den TV" becomes the renderer's DEVICENAME that every lookup here
		// searches for.
		ServiceInfo tv = ServiceInfo.create("_airplay._tcp.local.", "Den TV", device.getAddress().getPort(), 0, 0,
				Map.of("model", "AppleTV2,1", "deviceid", "58:55:CA:1A:E2:88"));
		announcer.registerService(tv);

		ListCursor renderers = TwonkySDK.renderers.getRendererCursor();
		await(20, () -> renderer(renderers, "Den TV") != null);
		// from Android 4.0 on AirTunes is left off: an Apple TV plays its videos and photos, no music
		assertTrue(TwonkySDK.renderers.isPlaybackSupported(renderer(renderers, "Den TV"), "video/mp4"));
		assertFalse(TwonkySDK.renderers.isPlaybackSupported(renderer(renderers, "Den TV"), "audio/mpeg"));
		IRenderer appleTv = TwonkySDK.rendererMgr.getRenderer(renderer(renderers, "Den TV"), Enums.QueueType.VIDEOS);
		BookmarkResolver video = TwonkySDK.browse.getBookmarkResolver(SampleNetwork.bookmark("Videos/Harbour.mp4"));
		// The bookmark must be resolved before it can be queued, because getListItem is read only
		// after the task has FINISHED.
		assertTrue(TwonkySDK.taskManager.addTask(video, TaskManager.TaskType.DOWNLOAD));
		await(5, () -> video.getTaskStatus() == Task.TaskStatus.FINISHED);
		assertTrue(appleTv.addToQueue(video.getListItem(), true));
		assertTrue(appleTv.play(0, false));
		String uri = new File(SampleNetwork.SERVER, "Videos/Harbour.mp4").toURI().toString();
		// The body must be exactly the sample file's URI and a start position of 0, each on its
		// own newline-ended line.
		await(5, () -> requests.contains("POST /play Content-Location: " + uri + "\nStart-Position: 0\n"));
		// a photo queued by its address goes as a picture
		assertTrue(appleTv.addMetadataToQueue("http://127.0.0.1:" + device.getAddress().getPort() + "/Lake.png", true));
		// Index 1 is the photo that was just appended after the video at index 0.
		assertTrue(appleTv.play(1, false));
		await(5, () -> requests.stream().anyMatch(r -> r.startsWith("PUT /photo")));

		announcer.unregisterService(tv);
		// Removal gets 30 rounds against discovery's 20.
		await(30, () -> renderer(renderers, "Den TV") == null);
	}
}
