/*
 * Starts a BeamProxy for the app and checks that it reports an RPC URL. It also checks that the
 * program unpacked into the app's data directory cannot be written by other users. It then stops
 * the proxy and checks that the URL is cleared and the old stop endpoint no longer answers.
 */
package pelmelix.beam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pv.utils.HttpUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeamProxyTest {

	@Test
	public void proxyIsUnpackedFromItsAssetStartedAndStopped() throws Exception {
		BeamProxy proxy = new BeamProxy(RuntimeEnvironment.getApplication());
		assertTrue(proxy.start());
		String rpcUrl = proxy.getRpcUrl();
		assertNotNull(rpcUrl);
		// no other user may replace the program that the app runs
		File program = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "twonkyproxy");
		assertFalse(Files.getPosixFilePermissions(program.toPath()).contains(PosixFilePermission.OTHERS_WRITE));

		proxy.stop(false);
		assertNull(proxy.getRpcUrl());
		// A null result from the retried request shows that nothing answers at the old URL after
		// stop.
		assertNull(HttpUtils.sendRequestWithRetry(rpcUrl + "/stop"));
	}
}
