package pelmelix.beam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pv.utils.HttpUtils;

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
		// Kept before stop, which clears it.
		String rpcUrl = proxy.getRpcUrl();
		assertNotNull(rpcUrl);

		proxy.stop(false);
		assertNull(proxy.getRpcUrl());
		// Nothing may answer at the old URL once the proxy has stopped; the request then gives
		// null.
		assertNull(HttpUtils.sendRequestWithRetry(rpcUrl + "/stop"));
	}
}
