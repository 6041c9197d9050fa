/*
 * Sets process-wide HTTPS defaults through the legacy com.sun.net.ssl API. An SSL context gets one
 * trust manager that accepts every client and server chain, and a host name verifier accepts every
 * host. HttpsURLConnection instances created afterwards pick up both defaults.
 */
package com.seldevia.dam.ssl;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class JDK14TrustManagerHelper {
	public void TrustALLManagerInJDK14() {
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			TrustManager[] trustAllCerts = {new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public boolean isClientTrusted(X509Certificate[] certs) {
					return true;
				}

				public boolean isServerTrusted(X509Certificate[] certs) {
					return true;
				}

			}};

			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultHostnameVerifier(new JDK14MyHostnameVerifier());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception ex) {
			// Any exception skips the remaining steps, so a verifier set before the failure stays
			// in place.
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true without looking at the hostname or the session.
	 */
	class JDK14MyHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

}
