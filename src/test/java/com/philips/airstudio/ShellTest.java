/*
 * Robolectric tests of the tab host, plus the shared start and teardown that SettingsTest also
 * uses. simplyShare sets the system properties that point the app's network layer at stub files,
 * presets the help counter and the wizard flag so the launch goes straight to SimplyShare, then
 * launches an AppHost and waits for both galleries. end must follow every such start: it ends the
 * host and clears the same three properties. The tests then tap tab, menu and dialog views by id
 * or text and check the tab's current activity, its help views and the activity intents sent.
 */
package com.philips.airstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.philips.myremote.MyRemoteMainActivity;
import com.philips.simplyshare.HelpActivity;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.ReStartActivity;
import com.philips.simplyshare.db.FileDB;
import com.pv.twonkysdk.TwonkySDK;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tab host: tabs, menu, help, restart, exit and the Wi-Fi dialog, from a start past the introduction and the wizard. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	private AppHost host;

	@After
	public void end() {
		end(host);
	}

	/** Ends the app that simplyShare started, and its network. */
	static void end(AppHost host) {
		host.end();
		// Cleared so the properties of one test do not reach the next start.
		System.clearProperty("ssdp.devices");
		System.clearProperty("nmc.network");
		System.clearProperty("nmc.renderers");
	}

	/** A later start (introduction shown five times, wizard passed) on the sample network, at the SimplyShare screen. */
	static AppHost simplyShare() throws Exception {
		// Given as a file URI string of the stub device description; the properties must be set
		// before launch for the app to read them.
		System.setProperty("ssdp.devices", new File("stubs/ssdp/description.xml").toURI().toString());
		System.setProperty("nmc.network", "stubs/network");
		// The renderer list as name=type; SimplyShareTest passes several entries joined by ";".
		System.setProperty("nmc.renderers", "Living Room=audio/*");
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the counter is stored before the app reads it at launch.
		app.getSharedPreferences("1.0_ShowHelpTime", 0).edit().putInt("times", 5).commit();
		new FileDB(app).saveFlagPass("isPass1.db", true);
		AppHost host = new AppHost();
		host.launch();
		// Waits up to 20 seconds for a renderer and a server name, the sign that both galleries
		// are filled.
		assertTrue(host.run(20000, () -> host.texts().containsAll(Arrays.asList("Living Room", "Home Media"))));
		return host;
	}

	private TabActivity tab() {
		// The host shows the tab activity; each tab's screen is its current child activity.
		return (TabActivity) host.showing();
	}

	/** Starts at SimplyShare and taps this item of the menu; returns the SimplyShare screen that showed. */
	private MainActivity menu(String item) throws Exception {
		host = simplyShare();
		// Kept before the menu tap so callers can check that the same instance comes back.
		MainActivity main = (MainActivity) tab().getCurrentActivity();
		assertTrue(host.tap("tab_activity_btn_menu"));
		assertTrue(host.tap(item));
		return main;
	}

	/** Each tab keeps its screen across a switch; Back asks to exit and Yes ends the app. */
	@Test
	public void tabsSwitchAndKeepTheirScreenAndBackExits() throws Exception {
		host = simplyShare();
		MainActivity main = (MainActivity) tab().getCurrentActivity();
		assertTrue(host.tap("tab_activity_btn_myremote"));
		assertTrue(tab().getCurrentActivity() instanceof MyRemoteMainActivity);
		assertTrue(host.run(10000, () -> host.texts().contains("Living Room Speaker")));
		assertTrue(host.tap("tab_activity_btn_simplyshare"));
		// assertSame shows the tab kept its MainActivity instance across the switch instead of
		// making a new one.
		assertSame(main, tab().getCurrentActivity());
		assertTrue(host.texts().containsAll(Arrays.asList("Living Room", "Home Media")));
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.texts().contains("Do you want to exit?"));
		assertTrue(host.tapText("Yes"));
		// Polls host::ended until the app has closed.
		assertTrue(host.run(5000, host::ended));
	}

	/** Help in the menu lays the help for the screen's state over it, the screen's or the settings'; a touch returns. */
	@Test
	public void helpShowsOverTheScreenAndATouchReturns() throws Exception {
		MainActivity main = menu("menu_context_btn_help");
		assertTrue(tab().getCurrentActivity() instanceof HelpActivity);
		// The help shown depends on the screen's state: the device-connect help shows and the
		// browser help does not.
		assertEquals(View.VISIBLE, tab().getCurrentActivity().findViewById(R.id.helpview_devices_connect).getVisibility());
		assertEquals(View.GONE, tab().getCurrentActivity().findViewById(R.id.helpview_browser).getVisibility());
		// A touch with no hold, down and up at (100, 300), dismisses the help overlay.
		host.touch(0, 100, 300, 100, 300);
		assertSame(main, tab().getCurrentActivity());
		// over the settings dialog, the help of the settings; a touch brings the dialog back
		assertTrue(host.tap("tab_activity_btn_menu"));
		assertTrue(host.tap("menu_context_btn_setting"));
		assertTrue(host.run(2000, () -> host.texts().contains("Shared folders")));
		assertTrue(host.tap("tab_activity_btn_menu"));
		assertTrue(host.tap("menu_context_btn_help"));
		// Opened over the settings dialog, the help shows its settings view.
		assertEquals(View.VISIBLE, tab().getCurrentActivity().findViewById(R.id.helpview_settings).getVisibility());
		host.touch(0, 100, 300, 100, 300);
		assertSame(main, tab().getCurrentActivity());
		// The dialog belongs to the tab host itself, so it is looked up there and must be shown
		// again.
		assertTrue(tab().findViewById(R.id.tab_settings_dialog).isShown());
	}

	/** Jobs 1 and 4: Refresh shows the restart screen, which unloads the SDK; SimplyShare then loads it again and finds the devices. */
	@Test
	public void refreshRestartsSimplyShareWithTheSdkReloaded() throws Exception {
		MainActivity main = menu("menu_context_btn_refresh");
		assertTrue(tab().getCurrentActivity() instanceof ReStartActivity);
		// The restart screen unloads the SDK before SimplyShare comes back.
		assertTrue(host.run(5000, () -> !TwonkySDK.isLoaded()));
		assertTrue(host.run(5000, () -> tab().getCurrentActivity() instanceof MainActivity));
		// The returning screen must be a new MainActivity, not the one kept before the refresh.
		assertFalse(main == tab().getCurrentActivity());
		assertTrue(host.run(20000, () -> TwonkySDK.isLoaded() && host.texts().containsAll(Arrays.asList("Living Room", "Home Media"))));
	}

	/** Wi-Fi off brings the dialog; Settings opens the Wi-Fi settings, Exit leaves. */
	@Test
	public void wifiOffOffersWifiSettingsOrLeaving() throws Exception {
		host = simplyShare();
		Application app = RuntimeEnvironment.getApplication();
		// The same Wi-Fi-disabled broadcast is sent twice, once for each choice in the dialog.
		Intent off = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
		app.sendBroadcast(off);
		// Half a second lets the receiver run and the dialog show.
		host.run(500, () -> false);
		assertTrue(host.texts().contains("Wi-Fi is off. Turn it on in the Wi-Fi settings?"));
		assertTrue(host.tapText("Settings"));
		// Idling the main looper lets the tap's startActivity be recorded before it is peeked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).peekNextStartedActivity().getAction());
		// Sent again since Settings closed the first dialog, so Exit has a dialog to tap.
		app.sendBroadcast(off);
		host.run(500, () -> false);
		// Taken before Exit so the same tab activity is checked once it is finishing.
		TabActivity tab = tab();
		assertTrue(host.tapText("Exit"));
		assertTrue(host.run(500, tab::isFinishing));
	}
}
