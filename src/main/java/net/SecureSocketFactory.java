/*
 * Serves as a TLS socket factory for Apache HttpClient that splits the work between two factories.
 * Sockets are created from a JSSE context set up with the trust manager from TrustManagers.
 * Connecting and the isSecure check go through HttpClient's SSLSocketFactory, with its hostname
 * verifier set to accept any host. The constructor throws if the TLS algorithm is unavailable or
 * the context cannot be set up.
 */
package net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

public final class SecureSocketFactory implements LayeredSocketFactory {

    private SSLSocketFactory sslSocketFactory;
    private org.apache.http.conn.ssl.SSLSocketFactory apacheSocketFactory;

    public SecureSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        final SSLContext sslCtx = SSLContext.getInstance("TLS");
        // Sockets from sslSocketFactory decide trust only through TrustManagers.getTrustManager().
        // The null key managers let the provider look up its default key manager.
        sslCtx.init(null, new TrustManager[] { TrustManagers.getTrustManager() }, new SecureRandom());
        sslSocketFactory = sslCtx.getSocketFactory();
        apacheSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        apacheSocketFactory.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
    }

    @Override
    public final Socket connectSocket(final Socket sock, final String host, final int port,
                                      final InetAddress localAddress, final int localPort,
                                      final HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        // Connecting and hostname checks are done by apacheSocketFactory, even for a socket that
        // came from createSocket.
        return apacheSocketFactory.connectSocket(sock, host, port, localAddress, localPort, params);
    }

    @Override
    public final Socket createSocket() throws IOException {
        return sslSocketFactory.createSocket();
    }

    @Override
    public final boolean isSecure(final Socket sock) throws IllegalArgumentException {
        return apacheSocketFactory.isSecure(sock);
    }

    @Override
    public final Socket createSocket(final Socket socket, final String host, final int port,
                                     final boolean autoClose) throws IOException, UnknownHostException {
        // Layers TLS to host:port over an already-connected socket. autoClose decides whether
        // closing the TLS socket also closes the one beneath it.
        return (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
    }
}
