/*
 * Stand-in for the JSSE 1.0 class com.sun.net.ssl.TrustManager, which current JDKs dropped.
 * The real TLS work is done by javax.net.ssl.
 */
package com.sun.net.ssl;

public interface TrustManager {
}
