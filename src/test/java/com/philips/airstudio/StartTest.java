/*
 * Drives the app from launch to the SimplyShare screen through an AppHost. Three system properties
 * set up discovery: they are set before the host is built and cleared after each test. Each step
 * waits with host.run, which takes a limit in milliseconds and a condition, then taps a view by
 * its id name.
 */
package com.philips.airstudio;

import static org.junit.Assert.assertTrue;

import com.philips.simplyshare.MainActivity;
import com.philips.speakers.activity.ActivitySetupPage2;
import com.pv.twonkysdk.TwonkySDK;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppHost host;

	@After
	public void end() {
		host.end();
		System.clearProperty("ssdp.devices");
		System.clearProperty("nmc.network");
		System.clearProperty("nmc.renderers");
	}

	/** Jobs 1 and 2: launcher, introduction, Skip, "already have one", then the SimplyShare screen with the sample devices; the local server runs. */
	@Test
	public void startReachesSimplyShareWithTheSampleServerAndRenderer() throws Exception {
		System.setProperty("ssdp.devices", new File("stubs/ssdp/description.xml").toURI().toString());
		System.setProperty("nmc.network", "stubs/network");
		// Each renderer is written as a name and a media type joined by "=".
		System.setProperty("nmc.renderers", "Living Room=audio/*");
		host = new AppHost();
		host.launch();
		assertTrue(host.run(15000, () -> host.texts().contains("Skip")));
		assertTrue(host.tap("skip"));
		assertTrue(host.run(5000, () -> host.showing() instanceof ActivitySetupPage2));
		assertTrue(host.tap("setup2_already_speaker"));
		assertTrue(host.run(20000, () -> host.texts().containsAll(Arrays.asList("Living Room", "Home Media"))));
		// SimplyShare is the tab host's current child, so the check goes through the TabActivity
		// that is showing.
		assertTrue(((TabActivity) host.showing()).getCurrentActivity() instanceof MainActivity);
		assertTrue(host.run(20000, () -> TwonkySDK.localServer.isRunning()));
	}
}
