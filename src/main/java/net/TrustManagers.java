/*
 * Builds X509 trust managers once, in a static initializer: one from a KeyStore.bks file in the
 * working directory and one from the platform's default trust store. getTrustManager then hands
 * out a manager that accepts every chain. The store-backed and system managers are only kept in
 * private fields here. Load failures are logged and leave those fields null, and class loading
 * still completes.
 */
package net;

import com.pv.contsync.util.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustManagers {

    /**
     * Logger.
     */
    private static final org.slf4j.Logger LOGGER;

    /**
     * Trust manager handed out to socket factories.
     */
    private static X509TrustManager trustManager;

    /**
     * X509 trust manager of the system trust store.
     */
    private static X509TrustManager systemTrustManager;

    /**
     * X509 trust manager backed by the KeyStore.bks file.
     */
    private static X509TrustManager defaultTrustManager;

    /**
     * X509 certs chain.
     */
    private static X509Certificate[] defaultChain;

    /**
     * KeyStore file.
     */
    private static File keyStoreFile;

    /**
     * Java KeyStore.
     */
    private static KeyStore keyStore;

    static {
        // The logger is created first so the catch blocks below can use it.
        LOGGER = new LoggerProvider(TrustManagers.class.getPackage().toString(),
                                    TrustManagers.class.getSimpleName())
                                        .createLogger(AppConstants.LOG_CONFIG);
        // Set before the try, so any failure inside leaves these null.
        defaultTrustManager = null;
        defaultChain = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
            // truststore loaded from KeyStore.bks
            keyStoreFile = new File("KeyStore.bks");
            // A file in a format this store type cannot read makes load fail, which lands in one
            // of the catches below.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream keyStoreStream = null;
            try {
                keyStoreStream = new FileInputStream(keyStoreFile);
            }
            catch (FileNotFoundException ex3) {
                // a missing file leaves the stream null, which loads an empty store
            }
            try {
                keyStore.load(keyStoreStream, "".toCharArray());
            }
            catch (IOException ioException) {
                LOGGER.error("KeyStore IOException while initializing TrustManagerFactory Ex : ", ioException);
                // A null store makes factory.init fall back to the platform's default trust
                // material, so defaultTrustManager then trusts the same roots as the system one.
                keyStore = null;
            }
            catch (CertificateException certificateException) {
                LOGGER.error("KeyStore CertificateException while initializing TrustManagerFactory Ex :", certificateException);
                keyStore = null;
            }
            factory.init(keyStore);
            final TrustManager[] trustManagers = factory.getTrustManagers();
            if (trustManagers != null) {
                // Only the first X509 manager is kept. If none is returned, the field stays null.
                for (final TrustManager trustManager : trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager) trustManager;
                        break;
                    }
                }
            }
            // system truststore
            factory = TrustManagerFactory.getInstance("X509");
            // The cast selects the KeyStore overload of init, and null asks for the platform's
            // default trust store.
            factory.init((KeyStore) null);
            final TrustManager[] system_trust_managers = factory.getTrustManagers();
            if (system_trust_managers != null) {
                for (final TrustManager trustManager : system_trust_managers) {
                    if (trustManager instanceof X509TrustManager) {
                        systemTrustManager = (X509TrustManager) trustManager;
                        break;
                    }
                }
            }
        }
        catch (NoSuchAlgorithmException ex) {
            LOGGER.error("Unable to get X509 Trust Manager Ex: ", ex);
        }
        catch (KeyStoreException ex2) {
            LOGGER.error("Key Store exception while initializing TrustManagerFactory Ex: ", ex2);
        }

        // Assigned outside the try, so getTrustManager returns a manager even when every load step
        // above failed.
        TrustManagers.trustManager = new TrustAllManager();
    }

    private TrustManagers() {
    }

    /**
     * Always returns the accept-all manager, never the store-backed or system one.
     */
    public static X509TrustManager getTrustManager() {
        return TrustManagers.trustManager;
    }

    /**
     * Accepts every certificate chain.
     */
    private static final class TrustAllManager implements X509TrustManager {
        @Override
        public final void checkClientTrusted(final X509Certificate[] arg0, final String arg1) throws CertificateException {
        }

        /**
         * Returns without throwing for any chain and auth type, so every server certificate
         * passes.
         */
        @Override
        public final void checkServerTrusted(final X509Certificate[] arg0, final String arg1) throws CertificateException {
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            // Returns null, so callers get no array of accepted issuers.
            return null;
        }
    }
}
