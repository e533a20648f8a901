/*
 * Checks that ShareSettings survives its text form for every combination of the three media flags,
 * and that editing one item changes only the flag that was set. A second test checks that
 * ShareSettingsHelper keeps settings per network key and drops a network's entry when it is saved
 * with remember false, leaving other networks untouched.
 */
package com.pv.tmsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pv.tmsutil.ShareSettingsHelper.ShareSetting;
import com.pv.tmsutil.ShareSettingsHelper.ShareSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareSettingsHelperTest {

	@Test
	public void everyFlagCombinationSurvivesTheContentDirText() throws Exception {
		String music = Files.createTempDirectory("music").toString();
		String photos = Files.createTempDirectory("photos").toString();
		// Bit 1 is images, bit 2 is video and bit 4 is sound, so 0 to 7 covers all eight
		// combinations; for example, 5 means images and sound without video.
		for (int flags = 0; flags < 8; flags++) {
			boolean images = (flags & 1) != 0, video = (flags & 2) != 0, sound = (flags & 4) != 0;
			ShareSettings settings = new ShareSettings();
			settings.addItem(images, video, sound, music);
			settings.addItem(images, video, sound, photos);

			// Parses the text that toString produced, so equal text proves that the flags and both
			// paths round-trip.
			ShareSettings read = new ShareSettings(settings.toString());
			assertEquals(settings.toString(), read.toString());
			assertEquals(images, read.allowsImages());
			assertEquals(video, read.allowsVideo());
			assertEquals(sound, read.allowsMusic());
			assertEquals(photos, read.getItems().get(1).getPath());
			assertTrue(read.matchesAll(settings));

			ShareSetting item = read.getItems().get(0);
			// Flipping the music flag of the first item must leave its image and video flags and
			// its path as they were.
			item.setMusicFlag(!sound);
			assertEquals(images + " " + video + " " + !sound,
					item.allowsImages() + " " + item.allowsVideo() + " " + item.allowsMusic());
			assertEquals(music, item.getPath());
		}
	}

	@Test
	public void settingsAreKeptPerNetworkAndDroppedWhenNotRemembered() {
		Context context = RuntimeEnvironment.getApplication();
		ShareSettingsHelper.saveSettings(context, "02:00:00:00:00:01", new ShareSettings("+A|/sdcard"), true);
		ShareSettingsHelper.saveSettings(context, "02:00:00:00:00:02", new ShareSettings("+M|/sdcard/Music"), true);
		assertEquals("+A|/sdcard", ShareSettingsHelper.loadSettings(context, "02:00:00:00:00:01").toString());
		assertEquals("+M|/sdcard/Music", ShareSettingsHelper.loadSettings(context, "02:00:00:00:00:02").toString());

		// Saving with remember false leaves nothing for that network, so loadSettings returns
		// null, while the other network keeps "+M".
		ShareSettingsHelper.saveSettings(context, "02:00:00:00:00:01", new ShareSettings("+P|/sdcard"), false);
		assertNull(ShareSettingsHelper.loadSettings(context, "02:00:00:00:00:01"));
		assertEquals("+M|/sdcard/Music", ShareSettingsHelper.loadSettings(context, "02:00:00:00:00:02").toString());
	}
}
