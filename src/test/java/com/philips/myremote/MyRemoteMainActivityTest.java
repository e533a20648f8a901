/*
 * Tests the MyRemote tab. It checks that speakers are listed from the SSDP description URLs in a
 * system property and that the list follows changes to that property. It also checks that a tapped
 * row opens a WebView page whose quit link, or Back, returns to the list. Each test opens the tab,
 * clicks its MyRemote button, and calls show to start the child the tab asked for. It then calls
 * await until the scan has found the expected number of devices. show fills in the
 * LocalActivityManager's record by reflection, so the tab's own code sees the child as started and
 * resumed.
 */
package com.philips.myremote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.SimplyshareApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import philips.myremote.services.ShadowSSDP;
import philips.myremote.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class MyRemoteMainActivityTest {
	private static final File SAMPLE = new File("stubs/ssdp/description.xml");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearNetwork() {
		System.clearProperty(ShadowSSDP.DEVICES_PROPERTY);
	}

	@Test
	public void listsTheSpeakersAndFollowsDiscoveryAndLoss() throws Exception {
		String livingRoom = SAMPLE.toURI().toString();
		File kitchenFile = folder.newFile("kitchen.xml");
		// The copy differs from the sample in both its name and the UDN ending, 0001 becoming
		// 0002, so the two descriptions read as separate speakers.
		Files.write(kitchenFile.toPath(), new String(Files.readAllBytes(SAMPLE.toPath()), UTF_8)
				.replace("Living Room", "Kitchen").replace("0001</UDN>", "0002</UDN>").getBytes(UTF_8));
		String kitchen = kitchenFile.toURI().toString();
		// The property holds the description URLs, separated by commas when there are several.
		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, livingRoom);

		TabActivity tab = openTab();
		tab.findViewById(R.id.tab_activity_btn_myremote).performClick();
		MyRemoteMainActivity myRemote = show(tab, MyRemoteMainActivity.class);
		ListView list = (ListView) myRemote.findViewById(R.id.deviceList);
		await(tab, 1);
		assertRows(list, "Living Room Speaker");

		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, livingRoom + "," + kitchen);
		// Advancing the main looper's clock by five seconds lets delayed scan tasks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, listedAfterChange(tab, list));
		assertRows(list, "Living Room Speaker", "Kitchen Speaker");

		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, kitchen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, listedAfterChange(tab, list));
		assertRows(list, "Kitchen Speaker");
	}

	@Test
	public void aTappedRowOpensTheSpeakersPageAndQuitOrBackReturnsToTheList() throws Exception {
		// Port 0 binds a free port. The handler serves files from the sample's folder by request
		// path, so /remote.html is read from stubs/ssdp/remote.html.
		HttpServer speaker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		speaker.createContext("/", x -> {
			byte[] body = Files.readAllBytes(new File(SAMPLE.getParentFile(), x.getRequestURI().getPath()).toPath());
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		speaker.start();
		String home = "http://127.0.0.1:" + speaker.getAddress().getPort() + "/";
		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, home + "description.xml");
		try {
			TabActivity tab = openTab();
			tab.findViewById(R.id.tab_activity_btn_myremote).performClick();
			show(tab, MyRemoteMainActivity.class);
			await(tab, 1);

			WebView page = openFirstRow(tab);
			assertEquals(home + "remote.html", shadowOf(page).getLastLoadedUrl());
			// The quit link is taken from the same page the speaker serves, and the group captures
			// the href that ends in action=quit.
			Matcher quit = Pattern.compile("href=\"([^\"]*action=quit)\"").matcher(Utils.getHTTP(new URL(home + "remote.html")));
			assertTrue(quit.find());
			// The tab's top bar is hidden while the speaker's page shows.
			assertEquals(View.GONE, tab.findViewById(R.id.tab_activity_top).getVisibility());
			// The relative href is resolved against home and handed to the page's client, as a
			// tapped link would be.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new URL(new URL(home), quit.group(1)).toString());
			assertRows(show(tab, MyRemoteMainActivity.class), "Living Room Speaker");
			assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_activity_top).getVisibility());

			openFirstRow(tab);
			// Both the down and up events are sent, as a key press gives them.
			tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertRows(show(tab, MyRemoteMainActivity.class), "Living Room Speaker");
			assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_activity_top).getVisibility());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			speaker.stop(0);
		}
	}

	private static WebView openFirstRow(TabActivity tab) {
		ListView list = (ListView) tab.getCurrentActivity().findViewById(R.id.deviceList);
		list.performItemClick(list.getChildAt(0), 0, 0);
		return (WebView) show(tab, BrowserActivity.class).findViewById(R.id.services_webview);
	}

	/** The tab host as the launcher leaves it once a speaker has been found. */
	private static TabActivity openTab() {
		((SimplyshareApplication) RuntimeEnvironment.getApplication()).setFoundPhilipsDevices(true);
		// setup runs the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(TabActivity.class).setup().get();
	}

	/**
	 * Does the host's part that LocalActivityManager can't do under Robolectric: starts the child
	 * that the tab's changeTab asked for, under the tab, and shows it in the tab's content. Each
	 * request is served once, so showing a child that the tab did not ask for fails.
	 */
	private static <T extends Activity> T show(TabActivity tab, Class<T> type) {
		LocalActivityManager manager = tab.getLocalActivityManager();
		// The manager's records are looked up by the child's class name.
		Object record = ReflectionHelpers.<Map<String, Object>>getField(manager, "mActivities").get(type.getName());
		Intent intent = record == null ? null : ReflectionHelpers.getField(record, "intent");
		assertNotNull("the tab asked for no new " + type.getSimpleName(), intent);
		// Clearing the intent marks the request as served, so a second show without a new request
		// from the tab fails at the assertion above.
		ReflectionHelpers.setField(record, "intent", null);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// Setting the parent makes the child's getParent answer the tab, as the platform does for
		// an embedded child.
		shadowOf(controller.get()).setParent(tab);
		T child = controller.create().start().postCreate(null).resume().get();
		ReflectionHelpers.setField(record, "activity", child);
		ReflectionHelpers.setField(record, "window", child.getWindow());
		// The record is marked RESUMED and made the manager's resumed one, so the tab's
		// getCurrentActivity answers this child.
		ReflectionHelpers.setField(record, "curState", ReflectionHelpers.getStaticField(LocalActivityManager.class, "RESUMED"));
		ReflectionHelpers.setField(manager, "mResumed", record);
		FrameLayout content = (FrameLayout) tab.findViewById(R.id.tab_activity_content);
		content.removeAllViews();
		// The child's decor view replaces whatever the content frame showed before.
		content.addView(child.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idle();
		return child;
	}

	/**
	 * Runs the main looper's tasks one at a time until the scan changes the tab's device list,
	 * and gives the count that the list view was told of in that same task.
	 */
	private static int listedAfterChange(TabActivity tab, ListView list) throws InterruptedException {
		int before = tab.getScanDeviceManager().getDeviceList().size();
		// There are at most 200 rounds. An idle looper sleeps 25 ms so that the background scan
		// can post its work. A busy looper runs exactly one task, so the count is checked right
		// after the task that changed the device list.
		for (int i = 0; i < 200 && tab.getScanDeviceManager().getDeviceList().size() == before; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(25);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// The list view's count at this point shows what its adapter was told in that same task.
		return list.getCount();
	}

	private static void await(TabActivity tab, int devices) throws InterruptedException {
		// The wait is bounded at 200 rounds of 25 ms plus the looper's idling, and the assertion
		// after it reports the count reached.
		for (int i = 0; i < 200 && tab.getScanDeviceManager().getDeviceList().size() != devices; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(devices, tab.getScanDeviceManager().getDeviceList().size());
	}

	private static void assertRows(MyRemoteMainActivity myRemote, String... names) {
		assertRows((ListView) myRemote.findViewById(R.id.deviceList), names);
	}

	private static void assertRows(ListView list, String... names) {
		shadowOf(Looper.getMainLooper()).idle();
		// The child count covers only the rows laid out, so idling first lets a pending list
		// update draw.
		assertEquals(names.length, list.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString());
			// Every speaker row is expected to show the same info text.
			assertEquals("Wireless speaker", ((TextView) list.getChildAt(i).findViewById(R.id.device_info)).getText().toString());
		}
	}
}
