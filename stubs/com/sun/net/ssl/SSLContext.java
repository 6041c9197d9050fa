/*
 * Stand-in for the JSSE 1.0 class com.sun.net.ssl.SSLContext, which current JDKs dropped.
 * It hands on to javax.net.ssl.SSLContext, which does the real TLS work.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException {
        javax.net.ssl.TrustManager[] handedOn = null;
        if (trustManagers != null) {
            handedOn = new javax.net.ssl.TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++)
                handedOn[i] = handOn((X509TrustManager) trustManagers[i]);
        }
        context.init(keyManagers, handedOn, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    private static javax.net.ssl.X509TrustManager handOn(final X509TrustManager manager) {
        return new javax.net.ssl.X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!manager.isClientTrusted(chain))
                    throw new CertificateException("client certificate chain not trusted");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!manager.isServerTrusted(chain))
                    throw new CertificateException("server certificate chain not trusted");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return manager.getAcceptedIssuers();
            }
        };
    }
}
