package pelmelix.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pv.contsync.WebdavTestServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SsdpDiscoveryTest {

	@Test
	public void findsAShareAnnouncedOnThisMachine() throws Exception {
		WebdavTestServer server = new WebdavTestServer();
		server.put("webdav.xml", "<root><servername>Loopback</servername><location>http://127.0.0.1:" + server.port
				+ "/dav/music/</location></root>");
		final DatagramSocket responder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		final String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: http://127.0.0.1:" + server.port
				+ "/webdav.xml\r\nST: urn:pv-com:device:WebdavServer:1\r\nUSN: uuid:loopback::urn:pv-com:device:WebdavServer:1\r\n\r\n";
		final BlockingQueue<String> searches = new ArrayBlockingQueue<String>(1);
		new Thread() {
			public void run() {
				try {
					DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
					responder.receive(search);
					searches.add(new String(search.getData(), 0, search.getLength()));
					responder.send(new DatagramPacket(answer.getBytes(), answer.length(), search.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		final BlockingQueue<DeviceInfo> found = new ArrayBlockingQueue<DeviceInfo>(1);
		Environment.getExternalStorageDirectory().mkdirs();
		System.setProperty("ssdp.address", "127.0.0.1:" + responder.getLocalPort());
		SsdpDiscovery discovery = new SsdpDiscovery();
		try {
			discovery.addServiceListener(new ServiceListener() {
				public void onServiceAdded(DeviceInfo deviceInfo) {
					found.add(deviceInfo);
				}

				public void onServiceRemoved(DeviceInfo deviceInfo) {
				}
			});
			discovery.start();

			DeviceInfo share = found.poll(10, TimeUnit.SECONDS);
			assertTrue(searches.poll().contains("ST:urn:pv-com:device:WebdavServer:1"));
			assertEquals("Loopback", share.serverName);
			assertEquals("127.0.0.1", share.hostName);
			assertEquals(Arrays.asList("/dav/music/"), share.sharePaths);
		} finally {
			System.clearProperty("ssdp.address");
			discovery.close();
			responder.close();
			server.stop();
		}
	}
}
