/*
 * Checks under Robolectric that the packaged resources match the generated R class, and that the
 * browse layout picks its panel class by screen size. The first test reads fixed strings and then
 * walks the fields of eight R classes. The other two tests share assertBrowsePanel, which compares
 * ComputeTool.isPad with the expected form and inflates browse_content_view to see which panel
 * class it builds.
 */
package com.philips.airstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.view.DragableLinearLayout;
import com.philips.simplyshare.view.DragableRelativeLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void packagedResourcesAnswerUnderTheFirstCommitsIds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The string checks read through the application context, so they pass only if the
		// generated ids and the packaged table agree.
		assertEquals("Do you want to exit?", context.getString(R.string.system_exit_text));
		assertEquals(0x7f0800b2, R.string.wifi_string_line);
		assertEquals("Wi-Fi is off. Turn it on in the Wi-Fi settings?", context.getString(R.string.wifi_string_line));

		// every resource that is written answers under the id R.java gives its name
		Resources res = context.getResources();
		int written = 0;
		for (Class<?> type : new Class<?>[] { R.anim.class, R.array.class, R.color.class, R.dimen.class,
				R.drawable.class, R.layout.class, R.string.class, R.style.class }) {
			for (Field field : type.getFields()) {
				String name;
				try {
					// getResourceEntryName throws NotFoundException for an id the table has no
					// entry for, so such fields are skipped and left out of the count.
					name = res.getResourceEntryName(field.getInt(null));
				} catch (Resources.NotFoundException notWritten) {
					continue;
				}
				// R turns dots in entry names into underscores, so an entry Theme.Dark is compared
				// with the field Theme_Dark; the R class's simple name labels a failure.
				assertEquals(type.getSimpleName(), field.getName(), name.replace('.', '_'));
				written++;
			}
		}
		// The lower bound keeps the loop from passing when most lookups throw and almost nothing
		// gets compared.
		assertTrue(written > 250);
	}

	@Test
	public void aPhoneGetsThePhoneFormOfTheBrowseView() {
		assertBrowsePanel(false, DragableRelativeLayout.class);
	}

	@Test
	@Config(qualifiers = "large")
	public void aLargeScreenIsATabletAndGetsTheTabletForm() {
		assertBrowsePanel(true, DragableLinearLayout.class);
	}

	private static void assertBrowsePanel(boolean isPad, Class<?> panelClass) {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(isPad, ComputeTool.isPad(context));
		View browse = LayoutInflater.from(context).inflate(R.layout.browse_content_view, new FrameLayout(context), false);
		assertEquals(panelClass, browse.findViewById(R.id.browse_context_view_panel).getClass());
	}
}
