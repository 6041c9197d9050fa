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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The verified and failed sites are static: each test keeps to its own host, or clears what it asserts. */
public class SSLHelperTest {
    private static HttpsServer server;
    private static int port;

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
        File store = new File("jssecacerts");
        store.delete();
        assertTrue(new SSLHelper("https://localhost:" + port + "/x").validateCertificate());
        assertTrue(SSLHelper.siteAlreadyVerified("localhost"));
        assertFalse(SSLHelper.siteOnceFailed("localhost"));
        assertEquals(TestServer.keys().getCertificate("localhost"),
                KeyStore.getInstance(store, new char[0]).getCertificate("keystorealias"));
    }

    @Test
    public void validateCertificateAnswersFromTheCacheUnlessForcedToRetry() throws Exception {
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
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SSLHelper helper = new SSLHelper("https://localhost/");
        helper.createTrustALLManager();
        assertNotNull(helper.getServerCert("localhost", port));
        assertFalse(SSLHelper.siteOnceFailed("localhost"));
        assertNull(helper.getServerCert("localhost", closedPort));
        assertTrue(SSLHelper.siteOnceFailed("localhost"));
    }
}
