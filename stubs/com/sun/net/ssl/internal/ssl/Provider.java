/*
 * Stand-in for the JSSE 1.0 provider class com.sun.net.ssl.internal.ssl.Provider, which current JDKs dropped.
 * The provider it stood for, SunJSSE, is installed on current JDKs and does the real TLS work,
 * so Security.addProvider(new Provider()) leaves that one in place.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    /**
     * Registers no services, unlike the JSSE 1.0 provider.
     */
    public Provider() {
        super("SunJSSE", "1.0", "Stand-in for the JSSE 1.0 provider");
    }
}
