package com.seldevia.dam.ssl;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.security.cert.Certificate;

/**
 * SSLHelper: downloads the certificate of an SSL enabled server and stores it in a local keystore
 */
public class SSLHelper {
    /**
     * Static, so all instances share these sets. They hold host names without ports, so two ports
     * on one host share one entry.
     */
    private static Vector m_certifiedServer = new Vector();
    private static Vector m_failedServer = new Vector();

    private int m_intPort = 443;
    private String m_strSite;

    /**
     * String literals are interned, so any code that locks on the literal "dummy" shares this
     * monitor.
     */
    private static String m_dummy = "dummy"; // lock object for the constructor

    // register the SSL provider and set Java System properties
    public static void initEnvironment() {
        try {
            Security.addProvider(new Provider());
            System.setProperty("javax.net.ssl.trustStore", "./jssecacerts");
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
        } catch (Exception x) {
        }
    }

    // check if a certificate has been downloaded for this site before
    public static synchronized boolean siteAlreadyVerified(String site) {
        if (m_certifiedServer == null)
            m_certifiedServer = new Vector();
        return m_certifiedServer.contains(site);
    }

    // check if a certificate download failed for this site before
    public static boolean siteOnceFailed(String site) {
        if (m_failedServer == null)
            m_failedServer = new Vector();
        return m_failedServer.contains(site);
    }

    // Parse the host and port of the site (you must provide the full URL)
    public SSLHelper(String site) {
        synchronized (m_dummy) {
            try {
                int doubSl = site.indexOf("//");
                int singSl = site.indexOf("/", doubSl + 3);
                // With no path after the host, the rest of the string is used.
                if (singSl == -1) singSl = site.length();
                String serverAndPort = site.substring(doubSl + 2, singSl);
                if (serverAndPort.indexOf(":") != -1) {
                    int co = serverAndPort.indexOf(":");
                    String port = serverAndPort.substring(co + 1);
                    m_strSite = serverAndPort.substring(0, co);
                    // A non-numeric port throws here after m_strSite is already set, so the host
                    // is kept and the port stays 443.
                    m_intPort = Integer.parseInt(port);
                } else
                    m_strSite = serverAndPort;
            } catch (Exception x) {
            }
        }
    }

    // Call this to validate a certificate, the certificate can be accepted only if the
    // site has been parsed correctly by the constructor
    public boolean validateCertificate() {
        return validateCertificate(false);
    }

    /**
     * With force_retry the cache check is skipped and the site is not added to m_certifiedServer.
     * The result depends only on m_failedServer, not on whether the keystore was written.
     */
    public synchronized boolean validateCertificate(boolean force_retry) {
        // Used to store the validated server in a keystore
        String keyStore = "./jssecacerts";
        String keyStorePasswd = "";
        String keyStoreAlias = "keystorealias";

        // First we must set JDK14
        try {
            // Throws if the class is absent, and the catch then skips the javax.net.ssl setup.
            Class.forName("javax.net.ssl.HttpsURLConnection");
            JDK14TrustManagerHelper jdk14 = new JDK14TrustManagerHelper();
            jdk14.TrustALLManagerInJDK14();
        } catch (Exception exx) {
        }

        // Also sets the defaults on com.sun.net.ssl.HttpsURLConnection.
        createTrustALLManager();

        if (m_certifiedServer == null)
            m_certifiedServer = new Vector();

        // First check if the certificate has been downloaded for this site before

        if (!force_retry && m_certifiedServer.contains(m_strSite)) {
            // A cached site is answered from the failed set without connecting.
            if (m_failedServer != null && m_failedServer.contains(m_strSite))
                return false;
            else
                return true;
        }

        //Then download the certificate
        if (!force_retry) m_certifiedServer.addElement(m_strSite);
        // The site was recorded before this download. A first attempt that fails therefore returns
        // false on later calls without a retry, unless force_retry is passed.
        X509Certificate[] xc = getServerCert(m_strSite, m_intPort);

        if (xc != null) {
            // Index 0 is the first certificate of the peer chain. Example alias:
            // "keystorealias-host.example-8443-0".
            for (int i = 0; i < xc.length; i++) {
                // store each certificate of the server chain under its own alias
                addToKeyStore(keyStore, keyStorePasswd.toCharArray(), keyStoreAlias + "-" + m_strSite + "-" + m_intPort + "-" + i, xc[i]);
            }
        }

        // Return true or false depending on the verification
        if (m_failedServer != null && m_failedServer.contains(m_strSite))
            return false;
        else
            return true;
    }

    public void createTrustALLManager() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, m_trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }


    /**
     * Download the certificate from a given host and port number
     *
     * @param hostname host to connect to
     * @param port     port to connect to
     * @return array of Certificate, or null if the download failed
     */
    public X509Certificate[] getServerCert(String hostname, int port) {
        X509Certificate[] serverCerts = null;
        SSLSocket socket = null;
        try {
            SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
            socket = (SSLSocket) factory.createSocket(hostname, port);
            // Read timeout of 5000 ms for the handshake. createSocket sets no connect timeout
            // here.
            socket.setSoTimeout(5000);
            socket.startHandshake();
            serverCerts = (X509Certificate[]) socket.getSession().getPeerCertificates();
            socket.close();
            if (m_failedServer == null)
                m_failedServer = new Vector();
            // A success clears an earlier failure, so force_retry can bring a host back.
            if (m_failedServer.contains(hostname))
                m_failedServer.removeElement(hostname);
        } catch (Exception e) {
            if (m_failedServer == null)
                m_failedServer = new Vector();
            if (!m_failedServer.contains(hostname))
                m_failedServer.addElement(hostname);
            System.out.println("getServerCert(): Exception: " + e.toString() + "\n" + e.getMessage());
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception x) {
                }
            }
        }
        return serverCerts;
    }

    /**
     * Add a certificate to a keystore
     */
    public boolean addToKeyStore(String keystoreFile, char[] keystorePassword, String alias, Certificate cert) {
        boolean result = true;
        try {
            KeyStore keystore = KeyStore.getInstance("JKS");
            File theKeys = new File(keystoreFile);
            // On first use this creates an empty file, and length 0 then means a new keystore.
            theKeys.createNewFile();
            if (theKeys.length() != 0) {
                FileInputStream in = new FileInputStream(keystoreFile);
                try {
                    // A null password loads the keystore without an integrity check.
                    keystore.load(in, null);
                } finally {
                    in.close();
                }
            } else {
                keystore.load(null, null);
            }

            // add the certificate, converted to a java.security.cert.Certificate

            ByteArrayInputStream bais = new ByteArrayInputStream(cert.getEncoded());
            // initiate certificate factory
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate certP = null;
            // If several certificates were decoded, only the last is stored.
            while (bais.available() > 0) {
                certP = cf.generateCertificate(bais);
            }

            keystore.setCertificateEntry(alias, certP);

            // The whole file is rewritten for each certificate, so a chain of n certificates means
            // n loads and stores.
            FileOutputStream out = new FileOutputStream(keystoreFile);
            try {
                keystore.store(out, keystorePassword);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // validateCertificate ignores this result.
            result = false;
            System.out.println("addToKeyStore(): Exception: " + e.toString() + "\n" + e.getMessage());
        }
        return result;
    }

    class MyHostnameVerifier implements HostnameVerifier {
        /**
         * Accepts every host name pair.
         */
        public boolean verify(String urlHostname, String certHostname) {
            return true;
        }
    }

    // every certificate is trusted
    private TrustManager[] m_trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                    // Returns null instead of an array of accepted issuers.
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public boolean isClientTrusted(X509Certificate[] certs) {
                        return true;
                    }

                    public boolean isServerTrusted(X509Certificate[] certs) {
                        return true;
                    }
                }
    };
}
