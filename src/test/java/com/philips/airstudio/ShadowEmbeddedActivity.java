package com.philips.airstudio;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's answer to getParent() for an activity that an ActivityGroup embeds: Robolectric's
 * ShadowActivity answers only the parent set through it, while the platform attaches the group
 * as the parent of each activity that its LocalActivityManager starts.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		// A parent set through the shadow wins; otherwise the field the platform's attach filled.
		Activity parent = super.getParent();
		return parent != null ? parent : ReflectionHelpers.<Activity>getField(activity, "mParent");
	}
}
