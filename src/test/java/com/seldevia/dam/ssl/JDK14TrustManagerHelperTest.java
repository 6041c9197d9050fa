/*
 * Checks that two ways of installing a trust-everything manager let HttpsURLConnection fetch from
 * the local TestServer, whose certificate names localhost while the URL names 127.0.0.1. Each test
 * first puts back the JDK defaults and proves the request fails, so a trust-all setting left by
 * the other test, or by another test class in the same JVM, cannot make it pass.
 */
package com.seldevia.dam.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JDK14TrustManagerHelperTest {
    private static HttpsServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Only an IOException counts as refusal; a successful fetch reaches fail(), whose
     * AssertionError is not caught here and so fails the test.
     */
    private static void assertRefusedWithJdkDefaults() throws Exception {
        TestServer.restoreJdkDefaults();
        try {
            TestServer.get(url);
            fail("the JDK's defaults trusted a self-signed certificate for another host");
        } catch (IOException expected) {
        }
    }

    @Test
    public void trustAllInJdk14LetsHttpsUrlConnectionThrough() throws Exception {
        assertRefusedWithJdkDefaults();
        new JDK14TrustManagerHelper().TrustALLManagerInJDK14();
        assertEquals(TestServer.BODY, TestServer.get(url));
    }

    @Test
    public void createTrustAllManagerLetsHttpsUrlConnectionThrough() throws Exception {
        assertRefusedWithJdkDefaults();
        new SSLHelper("https://127.0.0.1/").createTrustALLManager();
        assertEquals(TestServer.BODY, TestServer.get(url));
    }
}
