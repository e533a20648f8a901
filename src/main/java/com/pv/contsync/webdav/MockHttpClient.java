package com.pv.contsync.webdav;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The client WebdavClient takes instead of its own when MOCK_ENABLED is set. The flag is off, and
 * this is then the plain default client.
 */
final class MockHttpClient extends DefaultHttpClient {

    /**
     * A constant, so the choice between clients is fixed at build time.
     */
    static final boolean MOCK_ENABLED = false;
}
