/*
 * Stand-in for the JSSE 1.0 class com.sun.net.ssl.HostnameVerifier, which current JDKs dropped.
 * HttpsURLConnection hands it on to javax.net.ssl, which does the real TLS work.
 */
package com.sun.net.ssl;

public interface HostnameVerifier {
    boolean verify(String urlHostname, String certHostname);
}
