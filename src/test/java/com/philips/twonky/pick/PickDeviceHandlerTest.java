/*
 * Checks that PickServerHandler.showAlert, called on a resumed activity, ends in exactly one shown
 * dialog once the main looper runs.
 */
package com.philips.twonky.pick;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.philips.twonky.pick.device.PickServerHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PickDeviceHandlerTest {

	/** An alert that a device handler raises shows once. */
	@Test
	public void anAlertShowsOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new PickServerHandler(activity).showAlert("Sources", "No source found");
		// The alert may be posted to the main looper, and idling runs it before the dialogs are
		// counted.
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
