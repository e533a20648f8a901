/*
 * Checks ScanDeviceManager against ShadowSSDP, which reads the description URLs it announces from
 * a comma-separated system property. Altered copies of one sample, each under its own UDN, must
 * yield exactly two listed devices. When one URL is removed from the property, that device must
 * drop out once the main looper has advanced.
 */
package com.philips.myremote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import philips.myremote.Device;
import philips.myremote.services.SSDP;
import philips.myremote.services.ShadowSSDP;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceManagerTest {
	private static final File SAMPLE = new File("stubs/ssdp/description.xml");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearNetwork() {
		System.clearProperty(ShadowSSDP.DEVICES_PROPERTY);
	}

	@Test
	public void listsAnnouncedPhilipsDevicesButNoNmrAndDropsOneThatLeaves() throws Exception {
		String sample = new String(Files.readAllBytes(SAMPLE.toPath()), UTF_8);
		// A copy whose element text Philips becomes Acme, under a UDN ending 0002; the asserts
		// expect it to be left out.
		String other = write(sample.replace(">Philips<", ">Acme<"), 2);
		String nmr = write(sample.replace(">Wireless Speaker<", ">NMR-1<"), 3);
		String kitchen = write(sample.replace("Living Room", "Kitchen"), 4);
		String livingRoom = SAMPLE.toURI().toString();
		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, String.join(",", other, nmr, livingRoom, kitchen));

		ScanDeviceManager manager = new ScanDeviceManager(RuntimeEnvironment.getApplication());
		manager.start();
		List<Device> devices = manager.getDeviceList();
		// The list is read live, and await keeps idling the main looper until it holds exactly the
		// two expected devices.
		await(() -> devices.size() == 2);
		assertEquals("Living Room Speaker", devices.get(0).getFriendlyName());
		assertEquals("Wireless speaker", devices.get(0).getModelDescription());
		assertEquals(new File("stubs/ssdp/remote.html").toURI().toString(), devices.get(0).getPresentationURL());
		assertEquals("Kitchen Speaker", devices.get(1).getFriendlyName());

		System.setProperty(ShadowSSDP.DEVICES_PROPERTY, String.join(",", other, nmr, kitchen));
		// Moves the paused main looper's clock five seconds ahead, so that tasks posted with
		// delays of up to five seconds run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> devices.size() == 1);
		assertEquals("Kitchen Speaker", devices.get(0).getFriendlyName());
		manager.stop();
		// A split with limit -1 gives one more piece than there are matches, so 2 means the UDN
		// that write(..., 4) gave the Kitchen copy appears exactly once in SSDP.text.
		assertEquals(2, SSDP.text.split("uuid:5f1c3e2a-0000-4000-8000-000000000004<br>", -1).length);
	}

	/** A copy of the sample under its own UDN, as a file: URL. */
	private String write(String description, int n) throws Exception {
		File file = folder.newFile("description" + n + ".xml");
		// For example, n = 3 turns the sample's 0001</UDN> into 0003</UDN>; "000" + n keeps four
		// digits only for n below 10.
		Files.write(file.toPath(), description.replace("0001</UDN>", "000" + n + "</UDN>").getBytes(UTF_8));
		return file.toURI().toString();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 100 rounds of a 50 ms sleep and a looper idle, about five seconds, and
		// stops early once the condition holds; the final check fails the test if it never does.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
