/*
 * Robolectric tests walk the speaker setup wizard the way a user would. Each test builds one page
 * activity, clicks its views, and builds the next page from the intent the app recorded as
 * started, using follow and assertStarted. Network state is staged on the shadow WifiManager:
 * connectTo sets the current connection, scanResults sets what a scan returns, and
 * onTheSpeakersNetwork combines both with a DHCP gateway. Discovery results come from a system
 * property that ShadowSSDP reads. Background work in the pages is waited for with await, which
 * idles the main looper until a condition holds.
 */
package com.philips.speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.myremote.WebView;
import com.philips.simplyshare.SimplyshareApplication;
import com.philips.simplyshare.db.FileDB;
import com.philips.speakers.activity.ActivitySetupPage1;
import com.philips.speakers.activity.ActivitySetupPage2;
import com.philips.speakers.activity.ActivitySetupPage3;
import com.philips.speakers.activity.ActivitySetupPage4;
import com.philips.speakers.activity.ActivitySetupPage4_2;
import com.philips.speakers.activity.ActivitySetupPage4_3;
import com.philips.speakers.activity.ActivitySetupPage5;
import com.philips.speakers.activity.ActivitySetupPage5b;
import com.philips.speakers.activity.BrowserActivity;
import com.philips.speakers.activity.LEDExplanation;
import com.philips.speakers.activity.SpeakerConnect;
import com.philips.speakers.activity.SpeakerNotFoundHelp;
import com.philips.speakers.activity.TerminateInstall;
import com.philips.speakers.item.ItemSelector;
import com.philips.speakers.wifi.WifiUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import philips.myremote.services.ShadowSSDP;

/**
 * The wizard's pages as the user walks them, each built from the intent the page before it
 * started; the phone's Wi-Fi is Robolectric's WifiManager.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
	private Application app;
	private WifiManager wifi;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// FileDB keeps a static instance, so clearing it keeps flags saved by one test out of the
		// next. Tests that read FileDB without calling init depend on a page having initialised
		// it.
		ReflectionHelpers.setStaticField(FileDB.class, "instance", null);
	}

	@After
	public void clearNetwork() {
		// While this property is unset, discovery finds no device. Clearing it here means a later
		// test only finds a speaker if it sets the property itself.
		System.clearProperty(ShadowSSDP.DEVICES_PROPERTY);
	}

	@Test
	public void launcherWithThePassFlagGoesStraightToTheTabs() {
		FileDB.init(app);
		// With the pass flag already saved, the launcher skips discovery and starts the tabs
		// straight away.
		FileDB.getInstance().saveFlagPass("isPass1.db", true);
		ActivitySetupPage1 page = Robolectric.buildActivity(ActivitySetupPage1.class).setup().get();
		assertStarted(TabActivity.class);
		assertTrue(page.isFinishing());
	}

	@Test
	public void launcherWaitsForADeviceThenGoesToTheTabsAndKeepsThePass() throws Exception {
		// Points discovery at a stub device description, so the search finds one speaker.
		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, new File("stubs/ssdp/description.xml").toURI().toString());
		ActivitySetupPage1 page = Robolectric.buildActivity(ActivitySetupPage1.class).setup().get();
		// The loading view is shown while the search runs.
		assertEquals(View.VISIBLE, page.findViewById(R.id.page1_loading_page).getVisibility());
		// peek rather than get, so that assertStarted can still take the intent off the queue and
		// check it.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertStarted(TabActivity.class);
		assertTrue(page.isFinishing());
		// A found device saves the pass flag, which is what lets the next launch take the shortcut
		// shown in the first test.
		assertTrue(FileDB.getInstance().isFlagPassed("isPass1.db", false));
	}

	@Test
	public void launcherWithNoDeviceOffersTheDemoAndRetriesUntilOneIsFound() throws Exception {
		ActivitySetupPage1 page = Robolectric.buildActivity(ActivitySetupPage1.class).setup().get();
		View content = page.findViewById(R.id.page1_content_page);
		// With no property set, the search fails and the content page with the demo and retry
		// choices appears in place of the loading view.
		await(() -> content.getVisibility() == View.VISIBLE);
		assertNull(shadowOf(app).getNextStartedActivity());
		page.findViewById(R.id.setup1_view_demo).performClick();
		assertStarted(TabActivity.class);

		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, new File("stubs/ssdp/description.xml").toURI().toString());
		// Advances the looper clock by 5 s, so delayed work posted by the failed first search runs
		// before Retry is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		page.findViewById(R.id.page1_retry).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.page1_loading_page).getVisibility());
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertStarted(TabActivity.class);
	}

	@Test
	public void newSpeakerGoesOnOnlyFromAWifiNetwork() throws Exception {
		wifi.setWifiEnabled(false);
		ActivitySetupPage2 page = Robolectric.buildActivity(ActivitySetupPage2.class).setup().get();
		page.findViewById(R.id.setup2_new_speaker).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.not_connected_homework), shadowOf(dialog).getMessage().toString());
		// The dialog's neutral button sends the user to the system Wi-Fi settings. The idle lets
		// the click's posted handling run before the started intent is read.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// Wi-Fi on but joined to no network ("<unknown ssid>")
		wifi.setWifiEnabled(true);
		page.findViewById(R.id.setup2_new_speaker).performClick();
		// Wi-Fi is enabled but no network is joined, so the page stays put and starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		connectTo("Home", "192.168.1.20");
		page.findViewById(R.id.setup2_new_speaker).performClick();
		// Only once a connection with an SSID and address exists does New speaker move on to page
		// 3.
		assertStarted(ActivitySetupPage3.class);
	}

	@Test
	public void alreadyHaveOneRecordsTheSetupClosesTheWizardAndOpensTheTabs() {
		// Page 3 is opened first so the test can check that the already-have-one path also
		// finishes wizard pages opened before page 2.
		ActivitySetupPage3 open = Robolectric.buildActivity(ActivitySetupPage3.class).setup().get();
		ActivitySetupPage2 page = Robolectric.buildActivity(ActivitySetupPage2.class).setup().get();
		page.findViewById(R.id.setup2_already_speaker).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(open.isFinishing());
		assertTrue(page.isFinishing());
		// isSetting.db is the flag this path records. The NeedRefresh extra below tells the tabs
		// to reload.
		assertTrue(FileDB.getInstance().isFlagPassed("isSetting.db", false));
		assertTrue(assertStarted(TabActivity.class).getBooleanExtra("NeedRefresh", false));
	}

	@Test
	public void stepPagesLeadToTheSpeakerScanWithTheWpsHelpOnTheWay() {
		ActivitySetupPage3 page3 = Robolectric.buildActivity(ActivitySetupPage3.class).setup().get();
		page3.findViewById(R.id.steps_next_btn).performClick();
		ActivitySetupPage4 page4 = follow(ActivitySetupPage4.class);
		page4.findViewById(R.id.steps_next_btn).performClick();
		ActivitySetupPage4_3 page43 = follow(ActivitySetupPage4_3.class);
		page43.findViewById(R.id.wps_setup).performClick();
		ActivitySetupPage4_2 wps = follow(ActivitySetupPage4_2.class);
		// Choosing "not WPS" only closes the help page, which leaves page 4_3 on top to continue
		// with Next.
		wps.findViewById(R.id.not_wps_setup).performClick();
		assertTrue(wps.isFinishing());
		page43.findViewById(R.id.steps_next_btn).performClick();
		assertStarted(ActivitySetupPage5.class);
	}

	@Test
	public void speakerScanJoinsTheSetupNetworkOfASpeakerInSetupMode() throws Exception {
		connectTo("Home", "192.168.1.20");
		// The scan sees both the home network and the speaker's setup network, so page 5 has a
		// speaker to join.
		scanResults("Home", "Philips_Install");
		ActivitySetupPage5 page = Robolectric.buildActivity(ActivitySetupPage5.class).setup().get();
		connectTo("Home", "192.168.1.200"); // each read of the connection is a copy on a phone: the join changes this one
		TextView tip = page.findViewById(R.id.setup5_speaker_looking_tip);
		await(() -> tip.getText().toString().equals(page.getString(R.string.speaker_found_label)));
		// WifiInfo reports SSIDs in quotes, so the join to the setup network shows up as the
		// quoted name.
		assertEquals("\"Philips_Install\"", wifi.getConnectionInfo().getSSID());
		// Three seconds of looper time let the page's delayed move to page 5b fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ActivitySetupPage5b next = follow(ActivitySetupPage5b.class);
		// Page 5b shows the gateway address as read through WifiUtil, so both sides of the
		// comparison come from the same connection data.
		assertEquals("HiFi IP=" + new WifiUtil(app).getGateWayIP(), ((TextView) next.findViewById(R.id.url_info)).getText().toString());
	}

	@Test
	public void speakerNotFoundOffersTheThreeHelpPagesAndRetryFindsIt() throws Exception {
		connectTo("Home", "192.168.1.20");
		// The scan holds no setup network, so the search fails and the help button appears.
		scanResults("Home");
		ActivitySetupPage5 page = Robolectric.buildActivity(ActivitySetupPage5.class).setup().get();
		View help = page.findViewById(R.id.hifi_speaker_not_found_next);
		await(() -> help.getVisibility() == View.VISIBLE);
		assertEquals(page.getString(R.string.fail_to_connect_speaker),
				((TextView) page.findViewById(R.id.setup5_speaker_looking_tip)).getText().toString());
		help.performClick();

		SpeakerNotFoundHelp helpPage = follow(SpeakerNotFoundHelp.class);
		ViewGroup menu = helpPage.findViewById(R.id.menu_container);
		// The content container's first child is the view the help page swaps. The menu and each
		// help screen are placed in it in turn.
		ViewGroup shown = (ViewGroup) ((ViewGroup) helpPage.findViewById(R.id.TemplateMain_contentContainer)).getChildAt(0);
		String[] titles = helpPage.getResources().getStringArray(R.array.hifi_speaker_not_found_help_menu);
		assertEquals(3, menu.getChildCount());
		for (int i = 0; i < 3; i++) {
			menu.getChildAt(i).performClick();
			// Each menu entry puts its help screen into the container. That screen's first child's
			// first child is the title, taken from the same string array as the menu.
			assertEquals(titles[i], ((TextView) ((ViewGroup) shown.getChildAt(0)).getChildAt(0)).getText().toString());
			helpPage.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// Back puts the menu's parent back into the container, so the menu is shown again
			// after each entry.
			assertEquals(menu.getParent(), shown.getChildAt(0));
		}
		helpPage.findViewById(R.id.setup).performClick();
		// Setup returns to page 4 with CLEAR_TOP, so pages above it in the stack are dropped. The
		// mask tests only that flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, assertStarted(ActivitySetupPage4.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// a retry that fails again offers Retry again
		View retry = page.findViewById(R.id.btnRetry);
		// The scan is unchanged, so the first retry fails again and the Retry button comes back.
		retry.performClick();
		await(() -> retry.getVisibility() == View.VISIBLE);
		scanResults("Home", "Philips_Install");
		// Now that the setup network is in the scan, the second retry finds the speaker.
		retry.performClick();
		TextView tip = page.findViewById(R.id.setup5_speaker_looking_tip);
		await(() -> tip.getText().toString().equals(page.getString(R.string.speaker_found_label)));
	}

	@Test
	public void withTheHomeNetworkOutOfRangeNextWaitsForAChosenNetwork() throws Exception {
		// Only the setup network is in range, so the network list is empty and Next has nothing to
		// send.
		onTheSpeakersNetwork("Philips_Install");
		ActivitySetupPage5b page = Robolectric.buildActivity(ActivitySetupPage5b.class).setup().get();
		page.findViewById(R.id.steps_next_btn).performClick();
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void homeNetworkGoesToTheSpeakerPageThenThePhoneRejoinsItAndTheSetupIsRecorded() throws Exception {
		onTheSpeakersNetwork("Home", "Philips_Install", "Neighbour");
		ActivitySetupPage5b page = Robolectric.buildActivity(ActivitySetupPage5b.class).setup().get();
		ListView list = page.findViewById(R.id.network_select_list);
		// Before "show more" the list holds a single row, the home network, already checked.
		assertEquals(1, list.getAdapter().getCount());
		ItemSelector row = (ItemSelector) list.getAdapter().getView(0, null, list);
		assertEquals("Home", row.getItemTitle());
		assertTrue(row.isChecked());
		page.findViewById(R.id.steps_next_btn).performClick();

		Intent open = assertStarted(BrowserActivity.class);
		String url = open.getStringExtra("TerminateInstall");
		// The speaker's page is addressed at the DHCP gateway set in onTheSpeakersNetwork, port
		// 8889. It carries the chosen SSID and that gateway as numbered fields. Only the prefix is
		// fixed, because the rest of the URL depends on the device; the later URL test checks
		// those fields.
		assertTrue(url, url.startsWith("http://192.168.10.1:8889/Passphrase.html$01=Home;12=192.168.10.1;"));
		assertEquals("Home", open.getStringExtra("HomeWiFiName"));
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
		WebView web = browser.findViewById(R.id.hifi_webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Reaching the Finish page closes the browser and starts TerminateInstall.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://192.168.10.1:8889/Finish.html$20=1;");
		assertTrue(browser.isFinishing());

		TerminateInstall terminate = follow(TerminateInstall.class);
		// TerminateInstall has moved the phone back to the home network.
		assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
		assertEquals(page.getString(R.string.hifi_terminate_install_top_label).replace("#HomeWiFi#", "Home"),
				((TextView) terminate.findViewById(R.id.hifi_terminate_top_label)).getText().toString());
		// Ends the tips' waits so the page moves on without real 45 s delays; the await then waits
		// for the next page to be started.
		endTips();
		await(() -> shadowOf(app).peekNextStartedActivity() != null);

		SpeakerConnect connect = follow(SpeakerConnect.class);
		assertEquals(page.getString(R.string.hifi_setup_done_tip, "Home"),
				((TextView) connect.findViewById(R.id.hifi_setup_done_tip)).getText().toString());
		connect.findViewById(R.id.hifi_rock_n_roll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Rock'n'roll closes the wizard pages still open, records SpeakerSetup.db and opens the
		// tabs with a refresh.
		assertTrue(terminate.isFinishing());
		assertTrue(FileDB.getInstance().isFlagPassed("SpeakerSetup.db", false));
		assertTrue(assertStarted(TabActivity.class).getBooleanExtra("NeedRefresh", false));
	}

	@Test
	public void ledIconOfTheHeaderOpensTheLedExplanation() {
		ActivitySetupPage3 page = Robolectric.buildActivity(ActivitySetupPage3.class).setup().get();
		page.findViewById(R.id.hifi_led_ico).performClick();
		LEDExplanation led = follow(LEDExplanation.class);
		assertEquals(led.getString(R.string.hifi_led_title),
				((TextView) led.findViewById(R.id.ItemHeader_titleView)).getText().toString());
		((ViewGroup) led.findViewById(R.id.ItemHeader_rightContainer)).getChildAt(0).performClick();
		assertTrue(led.isFinishing());
	}

	@Test
	public void onTheSpeakersOwnNetworkThePageAsksForTheHomeNetworkAndDoesNotScan() throws Exception {
		// The phone is already on the speaker's setup network, so page 5 asks for the home network
		// and reports failure at once.
		connectTo("Philips_Install", "192.168.10.2");
		scanResults("Home", "Philips_Install");
		ActivitySetupPage5 page = Robolectric.buildActivity(ActivitySetupPage5.class).setup().get();
		assertEquals(page.getString(R.string.not_connected_homework),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(page.getString(R.string.fail_to_connect_speaker),
				((TextView) page.findViewById(R.id.setup5_speaker_looking_tip)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.hifi_speaker_not_found_next).getVisibility());
		Thread.sleep(500);
		// A real half-second sleep plus 5 s of looper time give any background search a chance to
		// finish and post. Nothing being started afterwards shows that none ran.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "de-rDE-land")
	public void speakerPageUrlCarriesTheChosenNetworkTheSpeakersGatewayAndThePhonesFields() throws Exception {
		onTheSpeakersNetwork("Home", "Philips_Install", "Caf\u00e9 & Bar");
		ActivitySetupPage5b page = Robolectric.buildActivity(ActivitySetupPage5b.class).setup().get();
		// "Show more" lists every scanned network, three rows here.
		page.findViewById(R.id.hifi_show_more_txt).performClick();
		ListView list = page.findViewById(R.id.network_select_list);
		assertEquals(3, list.getAdapter().getCount());
		// Row 2 is the third scanned name, the one with an accent, a space and an ampersand.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		page.findViewById(R.id.steps_next_btn).performClick();

		Intent open = assertStarted(BrowserActivity.class);
		assertEquals("Caf\u00e9 & Bar", open.getStringExtra("HomeWiFiName"));
		DisplayMetrics screen = page.getResources().getDisplayMetrics();
		String url = open.getStringExtra("TerminateInstall");
		// The SSID is form-encoded in UTF-8: é becomes %C3%A9, a space becomes +, and & becomes
		// %26. Field 19 may be any five digits. The remaining fields come from the locale,
		// Build.VERSION.RELEASE and the display metrics.
		assertTrue(url, url.matches(Pattern.quote("http://192.168.10.1:8889/Passphrase.html$01=Caf%C3%A9+%26+Bar;12=192.168.10.1;")
				+ "19=\\d{5};" + Pattern.quote("21=GER;25=And;26=" + Build.VERSION.RELEASE + ";31=" + screen.widthPixels
				+ ";32=" + screen.heightPixels + ";33=" + screen.densityDpi + ";35=" + Configuration.ORIENTATION_PORTRAIT + ";")));
	}

	@Test
	public void speakerPageLoadErrorOffersToReconnectAndItsEndMarkersCloseIt() throws Exception {
		onTheSpeakersNetwork("Home", "Philips_Install");
		ActivitySetupPage5b page = Robolectric.buildActivity(ActivitySetupPage5b.class).setup().get();
		page.findViewById(R.id.steps_next_btn).performClick();
		Intent open = assertStarted(BrowserActivity.class);
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
		WebView web = browser.findViewById(R.id.hifi_webview);
		// A load error on the first page finishes the browser with result code 1.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", open.getStringExtra("TerminateInstall"));
		assertTrue(browser.isFinishing());
		assertEquals(1, shadowOf(browser).getResultCode());

		// Feeding that result back to page 5b brings up the reconnect dialog, whose positive
		// button opens the browser again.
		shadowOf(page).receiveResult(open, 1, null);
		AlertDialog reconnect = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reconnect.isShowing());
		reconnect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		browser = Robolectric.buildActivity(BrowserActivity.class, assertStarted(BrowserActivity.class)).setup().get();
		web = browser.findViewById(R.id.hifi_webview);
		String failed = "http://192.168.10.1:8889/Status.html$20=2;";
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", failed);
		// An error on a page with an end marker in its URL does not close the browser. The page
		// finishing on that URL does close it, and it starts nothing.
		assertFalse(browser.isFinishing());
		shadowOf(web).getWebViewClient().onPageFinished(web, failed);
		assertTrue(browser.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * The phone has seen its home network (as page 2 and page 5 check it) and is now on the
	 * speaker's setup network, whose DHCP gateway is the speaker.
	 */
	private void onTheSpeakersNetwork(String... scan) throws Exception {
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		// A saved configuration for the home network, which the phone can return to later.
		wifi.addNetwork(home);
		connectTo("Home", "192.168.1.20");
		scanResults(scan);
		((SimplyshareApplication) app).getWifiService().checkBeforeConnecting();
		connectTo("Philips_Install", "192.168.10.2");
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x010aa8c0; // 192.168.10.1
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** The phone is on the given network with the given address. */
	private void connectTo(String ssid, String address) throws Exception {
		// A new WifiInfo on each call, so a page that read the connection earlier keeps the values
		// it read.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// COMPLETED makes the connection count as established, not as a join still in progress.
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName(address));
		shadowOf(wifi).setConnectionInfo(info);
	}

	private void scanResults(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			// The BSSID ends with the result's index, so up to ten results get distinct BSSIDs.
			// All results share one signal level and a 2.4 GHz frequency.
			results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:0" + results.size(), "[ESS]", -50, 2412));
		}
		shadowOf(wifi).setScanResults(results);
	}

	/** TerminateInstall's tips wait 45 s in all; an interrupt ends each wait. */
	private void endTips() throws InterruptedException {
		// Repeats the sweep 100 times, 20 ms apart, about 2 s in all. A wait that starts after an
		// earlier interrupt is ended by a later sweep.
		for (int i = 0; i < 100; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Any thread whose stack holds a TerminateInstall frame is taken to be running the
				// tips.
				if (Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals(TerminateInstall.class.getName()))) {
					t.interrupt();
				}
			}
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T follow(Class<T> page) {
		// Builds the page from the intent assertStarted consumed, so the page sees the extras and
		// flags the previous page set.
		return (T) Robolectric.buildActivity(page, assertStarted(page)).setup().get();
	}

	private Intent assertStarted(Class<? extends Activity> page) {
		// getNextStartedActivity removes the intent from the queue, so each started page is
		// checked only once and a later call sees the one after it.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started, expected " + page.getSimpleName(), next);
		assertEquals(page.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Runs the main looper until the condition holds, for up to 30 s: the pages' AsyncTasks queue
	 * on one executor behind any that an earlier test left running.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// 300 rounds of 100 ms give 30 s at most. The last assert fails the test if the condition
		// never held.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
