/*
 * Stand-in for the JSSE 1.0 class com.sun.net.ssl.HttpsURLConnection, which current JDKs dropped.
 * Its defaults hand on to javax.net.ssl.HttpsURLConnection, which does the real TLS work.
 */
package com.sun.net.ssl;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public abstract class HttpsURLConnection {
    /**
     * Takes null, unlike JSSE 1.0, which throws IllegalArgumentException.
     */
    public static void setDefaultHostnameVerifier(final HostnameVerifier verifier) {
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(new javax.net.ssl.HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return verifier.verify(hostname, session.getPeerHost());
            }
        });
    }

    public static void setDefaultSSLSocketFactory(SSLSocketFactory factory) {
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(factory);
    }

    public static SSLSocketFactory getDefaultSSLSocketFactory() {
        return javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
