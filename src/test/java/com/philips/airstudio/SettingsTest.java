/*
 * Robolectric tests that drive the SimplyShare settings dialog through AppHost and check what each
 * page saves: preference keys, FileDB flags, the SDK local server's running state and shares, and
 * the galleries after the restart that follows a save. Each test reaches the app through
 * ShellTest.simplyShare, and the @After method hands the same host to ShellTest.end, which also
 * clears the network system properties. open starts the app only on its first call and opens the
 * menu only when the page is not already listed. tick and row find a checkbox by the texts beside
 * it in its row.
 */
package com.philips.airstudio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.philips.airstudio.settings.views.ContentFolderView;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.ReStartActivity;
import com.philips.simplyshare.db.FileDB;
import com.philips.speakers.activity.ActivitySetupPage3;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.server.LocalShareSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The settings dialog of the SimplyShare tab, on the local media server and the galleries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Null until the first open call and replaced on a relaunch; end() receives whatever instance
	 * is current.
	 */
	private AppHost host;

	private static SharedPreferences config() {
		// Mode 0 is Context.MODE_PRIVATE; the tests read the keys the settings pages write here.
		return RuntimeEnvironment.getApplication().getSharedPreferences("systemConfig1", 0);
	}

	@After
	public void end() {
		ShellTest.end(host);
	}

	/** Starts at SimplyShare with the local server sharing, and opens a page of the settings. */
	private void open(String page) throws Exception {
		if (host == null) {
			host = ShellTest.simplyShare();
			// Only on the first call: waits for the local server to be running with at least one
			// share, so later checks on share 0 have something to read.
			assertTrue(host.run(20000, () -> TwonkySDK.localServer.isRunning() && shares().size() > 0));
		}
		// A page title already on screen means the dialog is open, so the menu is skipped;
		// otherwise a second menu tap could close or reopen the dialog.
		if (!host.texts().contains(page)) {
			assertTrue(host.tap("tab_activity_btn_menu"));
			assertTrue(host.tap("menu_context_btn_setting"));
		}
		assertTrue(host.run(2000, () -> host.texts().contains(page)));
		assertTrue(host.tapText(page));
	}

	/** The tick of the shown row whose text is this name; null if none is shown. */
	private CheckBox tick(String name) {
		for (View view : host.shown()) {
			// Returns the first shown checkbox whose row has a text exactly equal to name
			// (List.contains), in the order host.shown() gives.
			if (view instanceof CheckBox && row(view).contains(name)) {
				return (CheckBox) view;
			}
		}
		return null;
	}

	private static List<String> row(View view) {
		List<String> texts = new ArrayList<String>();
		// Assumes the checkbox's parent is a ViewGroup holding the row's labels.
		ViewGroup row = (ViewGroup) view.getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			// CheckBox is itself a TextView, so it is excluded, or the checkbox's own label would
			// be collected with the row's names.
			if (row.getChildAt(i) instanceof TextView && !(row.getChildAt(i) instanceof CheckBox)) {
				texts.add(((TextView) row.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	/** The local server's shares: their paths in lower case. */
	private static List<String> shares() {
		List<String> paths = new ArrayList<String>();
		LocalShareSettings settings = TwonkySDK.localServer.getCurrentShareSettings();
		for (int i = 0; i < settings.getShareCount(); i++) {
			// Lower-cased so callers can compare paths without caring how the server reports their
			// case; the list keeps share order, so an index here is a share index.
			paths.add(settings.getShare(i).getSharePath().toLowerCase());
		}
		return paths;
	}

	/** Photos shared on, saved and handed to the local server; sharing off is saved, stops the server and keeps it stopped at the next start. */
	@Test
	public void shareSettingsAreSavedAndGoToTheLocalServer() throws Exception {
		open("Share this phone's media");
		// Starting state: server running and pictures not shared on share 0, so the later true
		// value can only come from this save.
		assertTrue(host.run(10000, () -> TwonkySDK.localServer.isRunning() && !TwonkySDK.localServer.getCurrentShareSettings().getShare(0).arePicturesShared()));
		host.tap("setting_photo");
		assertTrue(host.tap("ok"));
		// The default false means a missing key fails this check as well as a stored false.
		assertTrue(config().getBoolean("LocalSourcePhoto", false));
		assertTrue(host.run(5000, () -> TwonkySDK.localServer.isRunning() && TwonkySDK.localServer.getCurrentShareSettings().getShare(0).arePicturesShared()));
		open("Share this phone's media");
		host.tap("off_radioButton");
		assertTrue(host.tap("ok"));
		// The default true makes the assertion need a stored false, not just a missing key.
		assertFalse(config().getBoolean("LocalSourceSwitch", true));
		assertFalse(FileDB.getInstance().isFlagPassed("isSetting.db", true));
		assertTrue(host.run(10000, () -> !TwonkySDK.localServer.isRunning()));
		// the next start reads the switch under the name it was saved: no local server
		host.end();
		host = ShellTest.simplyShare();
		// A condition that never holds makes run a plain wait: the relaunched app runs five
		// seconds before the server state is read.
		host.run(5000, () -> false);
		assertTrue(TwonkySDK.isLoaded());
		assertFalse(TwonkySDK.localServer.isRunning());
	}

	/** An unticked source is hidden from the SimplyShare galleries after the restart. */
	@Test
	public void anUntickedSourceLeavesTheGalleries() throws Exception {
		open("Show or hide devices");
		// Waits until both rows exist and both start ticked, so the single click below leaves
		// exactly Home Media unticked.
		assertTrue(host.run(5000, () -> tick("Home Media") != null && tick("Home Media").isChecked() && tick("Living Room") != null && tick("Living Room").isChecked()));
		tick("Home Media").performClick();
		assertTrue(host.tap("ok"));
		// Checked right after OK, before any run, so the restart screen must show at once.
		assertTrue(((TabActivity) host.showing()).getCurrentActivity() instanceof ReStartActivity);
		assertTrue(host.run(10000, () -> ((TabActivity) host.showing()).getCurrentActivity() instanceof MainActivity));
		assertTrue(host.run(20000, () -> host.texts().contains("Living Room")));
		// A three-second wait, so a Home Media entry that came late would have shown before the
		// absence is asserted.
		host.run(3000, () -> false);
		assertFalse(host.texts().contains("Home Media"));
	}

	/** The share flags read back: the ticked folders become the local server's shares, with the media types saved before. */
	@Test
	public void tickedFoldersBecomeTheSharesWithTheSavedTypes() throws Exception {
		// Mounts external storage so the folder page has a root to list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reads the view's private root so the test folders are made exactly where the page looks.
		File root = ReflectionHelpers.getStaticField(ContentFolderView.class, "SDCARD_ROOT");
		new File(root, "Music").mkdirs();
		new File(root, "Notes").mkdirs();
		open("Share this phone's media");
		host.tap("setting_photo");
		assertTrue(host.tap("ok"));
		open("Shared folders");
		assertTrue(host.run(2000, () -> host.texts().containsAll(Arrays.asList("Music", "Notes"))));
		// The two clicks below rely on Music starting ticked and Notes unticked, so they swap the
		// two.
		assertTrue(tick("Music").isChecked());
		assertFalse(tick("Notes").isChecked());
		tick("Music").performClick();
		tick("Notes").performClick();
		assertTrue(host.tap("ok"));
		// Built from lower-case names and lower-cased whole, so they match shares() output; for
		// example root/Music becomes ".../music".
		String music = new File(root, "music").getAbsolutePath().toLowerCase(), notes = new File(root, "notes").getAbsolutePath().toLowerCase();
		// the app restarts SimplyShare two seconds after the save: the shares are read once it is back
		boolean[] restarted = {false};
		// The |= keeps the flag once ReStartActivity was seen at any poll, so the wait ends only
		// on a MainActivity that came after a restart, not on the one shown before it.
		assertTrue(host.run(30000, () -> (restarted[0] |= ((TabActivity) host.showing()).getCurrentActivity() instanceof ReStartActivity)
				&& ((TabActivity) host.showing()).getCurrentActivity() instanceof MainActivity && TwonkySDK.isLoaded()
				&& TwonkySDK.localServer.isRunning() && shares().contains(notes)));
		assertFalse(shares().contains(music));
		LocalShareSettings settings = TwonkySDK.localServer.getCurrentShareSettings();
		// indexOf on the lower-cased list gives the share index because shares() keeps the
		// server's order.
		assertTrue(settings.getShare(shares().indexOf(notes)).arePicturesShared());
		open("Shared folders");
		assertTrue(host.run(2000, () -> host.texts().containsAll(Arrays.asList("Music", "Notes"))));
		// Reopened after the restart, the ticks must show what was saved: Music off, Notes on.
		assertFalse(tick("Music").isChecked());
		assertTrue(tick("Notes").isChecked());
	}

	/** The wireless speaker setup item opens the wizard's network page. */
	@Test
	public void speakerSetupOpensTheWizard() throws Exception {
		open("Wireless speaker setup");
		// The wizard page becomes the host's shown activity in place of the tab host.
		assertTrue(host.run(5000, () -> host.showing() instanceof ActivitySetupPage3));
	}
}
