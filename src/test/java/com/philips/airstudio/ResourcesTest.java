package com.philips.airstudio;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void packagedResourcesAnswerUnderTheFirstCommitsIds() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Do you want to exit?", context.getString(R.string.system_exit_text));
		assertEquals(0x7f0800b2, R.string.wifi_string_line);
		assertEquals("Wi-Fi is off. Turn it on in the Wi-Fi settings?", context.getString(R.string.wifi_string_line));
	}
}
