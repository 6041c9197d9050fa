/*
 * Drives SSLHelper against one shared TestServer. Validating a site stores the served certificate
 * in ./jssecacerts and records the host as verified or failed in static state, and later plain
 * calls answer from that record. getServerCert and addToKeyStore are also tested directly, and
 * initEnvironment is checked by a real handshake that uses the JDK's default trust managers.
 */
package com.seldevia.dam.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The verified and failed sites are static: each test keeps to its own host, or clears what it asserts. */
public class SSLHelperTest {
    private static HttpsServer server;
    private static int port;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
        port = server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void validateCertificateStoresTheServedCertificate() throws Exception {
        // The store is deleted first so that the aliases asserted below can only have been written
        // by this run.
        File store = new File("jssecacerts");
        store.delete();
        assertTrue(new SSLHelper("https://localhost:" + port + "/x").validateCertificate());
        assertTrue(SSLHelper.siteAlreadyVerified("localhost"));
        assertFalse(SSLHelper.siteOnceFailed("localhost"));
        assertTrue(new SSLHelper("https://127.0.0.1:" + port).validateCertificate(true));
        KeyStore stored = KeyStore.getInstance(store, new char[0]);
        // The alias is built from "keystorealias-", the host, the port and the certificate's index
        // in the chain, all joined by dashes; with port 40000 the served certificate at index 0 is
        // stored as keystorealias-localhost-40000-0.
        assertEquals(TestServer.keys().getCertificate("localhost"), stored.getCertificate("keystorealias-localhost-" + port + "-0"));
        assertEquals(TestServer.keys().getCertificate("localhost"), stored.getCertificate("keystorealias-127.0.0.1-" + port + "-0"));
    }

    @Test
    public void validateCertificateAnswersFromTheCacheUnlessForcedToRetry() throws Exception {
        // A separate server is used because it is stopped partway through, and the shared one must
        // stay up for the other tests.
        HttpsServer stopped = TestServer.start();
        SSLHelper helper = new SSLHelper("https://127.0.0.1:" + stopped.getAddress().getPort() + "/");
        assertTrue(helper.validateCertificate());
        stopped.stop(0);
        assertTrue(helper.validateCertificate());
        assertFalse(helper.validateCertificate(true));
        assertTrue(SSLHelper.siteOnceFailed("127.0.0.1"));
        assertFalse(helper.validateCertificate());
    }

    @Test
    public void getServerCertRecordsAFailedHost() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket again gives a port on which nothing listens, so
        // the connection below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SSLHelper helper = new SSLHelper("https://localhost/");
        helper.createTrustALLManager();
        // getServerCert returns the certificate or null, and a null result comes with the host
        // being recorded as failed.
        assertNotNull(helper.getServerCert("localhost", port));
        assertFalse(SSLHelper.siteOnceFailed("localhost"));
        assertNull(helper.getServerCert("localhost", closedPort));
        assertTrue(SSLHelper.siteOnceFailed("localhost"));
    }

    @Test
    public void addToKeyStoreKeepsEarlierEntries() throws Exception {
        KeyStore keys = TestServer.keys();
        String file = new File(folder.getRoot(), "ks").getPath();
        SSLHelper helper = new SSLHelper("https://localhost/");
        assertTrue(helper.addToKeyStore(file, new char[0], "one", keys.getCertificate("localhost")));
        // Adding a second entry to the same file keeps the first one, as the reload below shows.
        assertTrue(helper.addToKeyStore(file, new char[0], "two", keys.getCertificate("other")));
        KeyStore stored = KeyStore.getInstance(new File(file), new char[0]);
        assertEquals(keys.getCertificate("localhost"), stored.getCertificate("one"));
        assertEquals(keys.getCertificate("other"), stored.getCertificate("two"));
        // A directory path cannot be written as a keystore file, so the call returns false rather
        // than throwing.
        assertFalse(helper.addToKeyStore(folder.getRoot().getPath(), new char[0], "one", keys.getCertificate("other")));
    }

    @Test
    public void initEnvironmentTrustsTheStoredServer() throws Exception {
        assertTrue(new SSLHelper("https://localhost:" + port + "/").validateCertificate(true));
        SSLHelper.initEnvironment();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust material. The handshake
        // below completes only if initEnvironment has made the stored localhost certificate part
        // of that material.
        factory.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port)) {
            socket.startHandshake();
        }
    }
}
