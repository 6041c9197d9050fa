/*
 * Runs a local HTTPS server for the tests and lets them switch HttpsURLConnection back to the
 * JVM's own defaults. keys() loads the PKCS12 resource. start() builds a TLS context from that key
 * and serves BODY on every path. get() fetches a URL through whichever default verifier and socket
 * factory are installed at the time, so its result depends on what the tests have set.
 */
package com.seldevia.dam.ssl;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTPS server in the test JVM, on 127.0.0.1, serving a self-signed certificate for CN=localhost.
 */
final class TestServer {
    static final String BODY = "hello";
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * These are read once, when the class is initialized, and setting new defaults later does not
     * change the saved copies. restoreJdkDefaults can therefore undo trust-all managers installed
     * after that.
     */
    private static final HostnameVerifier JDK_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    private static final SSLSocketFactory JDK_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** server.p12 holds the server's key under "localhost" and a second certificate under "other". */
    static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestServer.class.getResourceAsStream("/server.p12")) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    static HttpsServer start() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, because the server just presents its certificate. The null
        // trust managers and random source take the provider's defaults.
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which callers read back through getAddress(); a
        // backlog of 0 uses the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
            // The exact body length is announced before writing, and close() then ends the
            // exchange so the client's read finishes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Puts back the JDK's own HttpsURLConnection defaults, which trust neither the certificate nor 127.0.0.1. */
    static void restoreJdkDefaults() {
        HttpsURLConnection.setDefaultHostnameVerifier(JDK_VERIFIER);
        HttpsURLConnection.setDefaultSSLSocketFactory(JDK_FACTORY);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
