/*
 * Checks that the introduction shows on early starts and that the "times" count in the
 * "1.0_ShowHelpTime" preferences stops it afterwards. Each start points SSDP discovery at a stub
 * description through a system property, launches the app in an AppHost, and waits for the tab
 * activity. end() closes the last host and clears the property.
 */
package com.philips.airstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ViewFlipper;

import com.philips.simplyshare.IntroductionActivity;
import com.philips.simplyshare.MainActivity;
import com.philips.speakers.activity.ActivitySetupPage2;
import com.pv.twonkysdk.TwonkySDK;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroductionTest {
	/**
	 * Replaced on every start(), so a test that starts twice must end the first host itself.
	 */
	private AppHost host;

	private static SharedPreferences shown() {
		// Mode 0 is the private mode; the test reads and seeds the count through these
		// preferences.
		return RuntimeEnvironment.getApplication().getSharedPreferences("1.0_ShowHelpTime", 0);
	}

	@After
	public void end() {
		host.end();
		// Cleared so the stub device does not leak into later tests.
		System.clearProperty("ssdp.devices");
	}

	/** Starts the app on a network with the sample speaker; true when the introduction shows. */
	private boolean start() throws Exception {
		// The path is relative to the working directory and passed on as a file URI.
		System.setProperty("ssdp.devices", new File("stubs/ssdp/description.xml").toURI().toString());
		host = new AppHost();
		host.launch();
		// Waits up to 15 seconds for the tab activity and its current child.
		assertTrue(host.run(15000, () -> host.showing() instanceof TabActivity && ((TabActivity) host.showing()).getCurrentActivity() != null));
		return ((TabActivity) host.showing()).getCurrentActivity() instanceof IntroductionActivity;
	}

	private void fling(float fromX, float toX) throws InterruptedException {
		// The drag is split into five equal moves along y 200: 250 to 50 gives steps of -40
		// through 210, 170, 130 and 90.
		float step = (toX - fromX) / 5;
		host.touch(0, fromX, 200, fromX + step, 200, fromX + 2 * step, 200, fromX + 3 * step, 200, fromX + 4 * step, 200, toX, 200);
	}

	/** The first start shows the introduction; flings move through its three pages; Skip offers the speaker setup. */
	@Test
	public void firstStartShowsTheIntroductionAndSkipOffersSpeakerSetup() throws Exception {
		assertTrue(start());
		assertEquals(1, shown().getInt("times", 0));
		ViewFlipper pages = (ViewFlipper) ((TabActivity) host.showing()).getCurrentActivity().findViewById(R.id.viewFlipper);
		// A right-to-left fling shows the next page; the reverse fling goes back one.
		fling(250, 50);
		assertEquals(1, pages.getDisplayedChild());
		fling(250, 50);
		assertEquals(2, pages.getDisplayedChild());
		fling(50, 250);
		assertEquals(1, pages.getDisplayedChild());
		assertTrue(host.tap("skip"));
		assertTrue(host.run(5000, () -> host.showing() instanceof ActivitySetupPage2));
	}

	/** The count: the fifth start still shows the introduction, its Skip goes on to SimplyShare; the sixth start shows none. */
	@Test
	public void theIntroductionShowsOnTheFirstFiveStartsOnly() throws Exception {
		// Seeded at 4 so this start is the fifth.
		shown().edit().putInt("times", 4).commit();
		assertTrue(start());
		assertEquals(5, shown().getInt("times", 0));
		assertTrue(host.tap("skip"));
		assertTrue(host.run(5000, () -> ((TabActivity) host.showing()).getCurrentActivity() instanceof MainActivity));
		// The first host is ended before the second start replaces it.
		host.end();
		assertTrue(!start());
		assertTrue(((TabActivity) host.showing()).getCurrentActivity() instanceof MainActivity);
		// A start that skips the introduction leaves the count at 5.
		assertEquals(5, shown().getInt("times", 0));
		assertTrue(host.run(20000, TwonkySDK::isLoaded));
	}
}
