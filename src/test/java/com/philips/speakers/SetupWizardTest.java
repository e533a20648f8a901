package com.philips.speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.db.FileDB;
import com.philips.speakers.activity.ActivitySetupPage1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import philips.myremote.services.ShadowSSDP;

/** The wizard's pages as the user walks them, each started as the page before it asks. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(FileDB.class, "instance", null);
	}

	@After
	public void clearNetwork() {
		System.clearProperty(ShadowSSDP.DEVICES_PROPERTY);
	}

	@Test
	public void launcherWithThePassFlagGoesStraightToTheTabs() {
		FileDB.init(app);
		FileDB.getInstance().saveFlagPass("isPass1.db", true);
		ActivitySetupPage1 page = Robolectric.buildActivity(ActivitySetupPage1.class).setup().get();
		assertStarted(TabActivity.class);
		assertTrue(page.isFinishing());
	}

	@Test
	public void launcherWaitsForADeviceThenGoesToTheTabsAndKeepsThePass() throws Exception {
		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, new File("stubs/ssdp/description.xml").toURI().toString());
		ActivitySetupPage1 page = Robolectric.buildActivity(ActivitySetupPage1.class).setup().get();
		assertEquals(View.VISIBLE, page.findViewById(R.id.page1_loading_page).getVisibility());
		Intent next = await(10);
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(page.isFinishing());
		assertTrue(FileDB.getInstance().isFlagPassed("isPass1.db", false));
	}

	@Test
	public void launcherWithNoDeviceOffersTheDemoAndRetriesUntilOneIsFound() throws Exception {
		ActivitySetupPage1 page = Robolectric.buildActivity(ActivitySetupPage1.class).setup().get();
		View content = page.findViewById(R.id.page1_content_page);
		for (int i = 0; i < 120 && content.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, content.getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());
		page.findViewById(R.id.setup1_view_demo).performClick();
		assertStarted(TabActivity.class);

		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, new File("stubs/ssdp/description.xml").toURI().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		page.findViewById(R.id.page1_retry).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.page1_loading_page).getVisibility());
		assertEquals(TabActivity.class.getName(), await(10).getComponent().getClassName());
	}

	private Intent await(int seconds) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < seconds * 10 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return next;
	}

	private void assertStarted(Class<? extends Activity> page) {
		assertEquals(page.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
