package com.philips.myremote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.os.Looper;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import philips.myremote.services.ShadowSSDP;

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
		Files.write(kitchenFile.toPath(), new String(Files.readAllBytes(SAMPLE.toPath()), UTF_8)
				.replace("Living Room", "Kitchen").replace("0001</UDN>", "0002</UDN>").getBytes(UTF_8));
		String kitchen = kitchenFile.toURI().toString();
		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, livingRoom);

		TabActivity tab = openTab();
		tab.findViewById(R.id.tab_activity_btn_myremote).performClick();
		MyRemoteMainActivity myRemote = show(tab, MyRemoteMainActivity.class);
		ListView list = (ListView) myRemote.findViewById(R.id.deviceList);
		await(tab, 1);
		assertRows(list, "Living Room Speaker");

		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, livingRoom + "," + kitchen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, listedAfterChange(tab, list));
		assertRows(list, "Living Room Speaker", "Kitchen Speaker");

		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, kitchen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, listedAfterChange(tab, list));
		assertRows(list, "Kitchen Speaker");
	}

	/** The tab host as the launcher leaves it once a speaker has been found. */
	static TabActivity openTab() {
		((SimplyshareApplication) RuntimeEnvironment.getApplication()).setFoundPhilipsDevices(true);
		return Robolectric.buildActivity(TabActivity.class).setup().get();
	}

	/**
	 * Does the host's part that LocalActivityManager can't do under Robolectric: starts the child
	 * that the tab's changeTab asked for, under the tab, and shows it in the tab's content.
	 */
	static <T extends Activity> T show(TabActivity tab, Class<T> type) {
		LocalActivityManager manager = tab.getLocalActivityManager();
		Object record = ReflectionHelpers.<Map<String, Object>>getField(manager, "mActivities").get(type.getName());
		ActivityController<T> controller = Robolectric.buildActivity(type, ReflectionHelpers.getField(record, "intent"));
		shadowOf(controller.get()).setParent(tab);
		T child = controller.create().start().postCreate(null).resume().get();
		ReflectionHelpers.setField(record, "activity", child);
		ReflectionHelpers.setField(record, "window", child.getWindow());
		ReflectionHelpers.setField(manager, "mResumed", record);
		FrameLayout content = (FrameLayout) tab.findViewById(R.id.tab_activity_content);
		content.removeAllViews();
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
		for (int i = 0; i < 200 && tab.getScanDeviceManager().getDeviceList().size() == before; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(25);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		return list.getCount();
	}

	static void await(TabActivity tab, int devices) throws InterruptedException {
		for (int i = 0; i < 200 && tab.getScanDeviceManager().getDeviceList().size() != devices; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(devices, tab.getScanDeviceManager().getDeviceList().size());
	}

	private static void assertRows(ListView list, String... names) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(names.length, list.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString());
			assertEquals("Wireless speaker", ((TextView) list.getChildAt(i).findViewById(R.id.device_info)).getText().toString());
		}
	}
}
