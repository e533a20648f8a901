/*
 * Builds WebDAV clients from credentials and a security flag held in static fields that every
 * caller shares. Each create call stores its arguments in those fields before building a client,
 * and createFrom reuses whatever the latest create stored, so create must run first. createFrom
 * also carries over the listener and digest state from an existing client.
 */
package com.pv.contsync.webdav;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Factory creating and managing WebDAV Clients
 */
public final class WebdavClientFactory {

    /**
     * Overwritten on each create call, so the most recent caller's credentials apply to every
     * later createFrom.
     */
    private static String username;

    private static String password;

    private static boolean secure;

    private static final WebdavClientFactory instance = new WebdavClientFactory();

    private static SSLSocketFactory socketFactory;

    public static WebdavClient create(String username, String password, boolean secure)
            throws WebdavException {

        WebdavClientFactory.username = username;
        WebdavClientFactory.password = password;
        WebdavClientFactory.secure = secure;

        WebdavClient webdavClient = new WebdavClient(WebdavClientFactory.username,
                WebdavClientFactory.password, WebdavClientFactory.secure, WebdavClientFactory.socketFactory);

        return webdavClient;
    }

    /**
     * With a null existingClient, this returns a fresh client that has only the stored
     * credentials.
     */
    public static WebdavClient createFrom(WebdavClient existingClient) throws WebdavException {

        WebdavClient webdavClient = new WebdavClient(WebdavClientFactory.username, WebdavClientFactory.password, WebdavClientFactory.secure, WebdavClientFactory.socketFactory);

        //copy nonce and realm to the new instance

        if(existingClient != null) {
            //copy over the listener to the new instance
            webdavClient.setListener(existingClient.getListener());

            String nonce = existingClient.getNonce();
            // The null check keeps the new client's own nonce when the old client has none; realm
            // is handled the same way.
            if(nonce != null) {
                webdavClient.setNonce(nonce);
            }

            String realm = existingClient.getRealm();
            if(realm != null) {
                webdavClient.setRealm(realm);
            }

            // Copied without a null check, so a null qop is passed on as well.
            webdavClient.setQop(existingClient.getQop());
        }

        return webdavClient;
    }
}  // class WebdavClientFactory
