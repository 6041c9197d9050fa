/*
 * Stand-in for the JSSE 1.0 class com.sun.net.ssl.X509TrustManager, which current JDKs dropped.
 * SSLContext hands it on to javax.net.ssl, which does the real TLS work.
 */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {
    X509Certificate[] getAcceptedIssuers();

    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);
}
