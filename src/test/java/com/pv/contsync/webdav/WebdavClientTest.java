package com.pv.contsync.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pv.contsync.WebdavTestServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebdavClientTest {

	private static WebdavTestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new WebdavTestServer();
		server.put("dav/share/my song.mp3", "0123456789");
		server.file("dav/share/Albums").mkdirs();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void listsTheFoldersOfAShare() throws Exception {
		WebdavClient client = WebdavClientFactory.create(WebdavTestServer.USER, WebdavTestServer.PASSWORD, false);
		List<WebdavResource> resources = client.listDirectory(server.url("share/"));
		client.shutdown();

		assertEquals(3, resources.size());
		assertEquals("", resources.get(0).getName());
		for (WebdavResource resource : resources.subList(1, 3)) {
			if (resource.isCollection()) {
				assertEquals("Albums", resource.getName());
			} else {
				assertEquals("my song.mp3", resource.getName());
				assertEquals(Long.valueOf(10), resource.getContentLength());
				assertEquals(server.url("share/my%20song.mp3"), resource.getUrlPrefix() + resource.getUrlSuffix());
			}
		}
	}

	@Test
	public void checksTheCredentials() throws Exception {
		WebdavClient client = WebdavClientFactory.create(WebdavTestServer.USER, WebdavTestServer.PASSWORD, false);
		assertTrue(client.exists(server.url("share/my song.mp3")));
		assertFalse(client.exists(server.url("share/other.mp3")));
		client.shutdown();

		client = WebdavClientFactory.create(WebdavTestServer.USER, "wrong", false);
		try {
			client.exists(server.url("share/"));
			fail("a wrong password was taken");
		} catch (WebdavException e) {
			assertEquals(401, e.getErrorCode().getCode());
		} finally {
			client.shutdown();
		}
	}
}
