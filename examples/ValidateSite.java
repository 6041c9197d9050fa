import com.seldevia.dam.ssl.SSLHelper;

/**
 * Downloads the certificate chain of the SSL server at the URL given, stores it in ./jssecacerts,
 * and prints the result with what SSLHelper remembers of the host.
 */
public class ValidateSite {
    public static void main(String[] args) {
        // With no argument this throws ArrayIndexOutOfBoundsException.
        String url = args[0];
        // The host is null for a URL that names none.
        String host = java.net.URI.create(url).getHost();
        SSLHelper.initEnvironment();
        System.out.println("validateCertificate(): " + new SSLHelper(url).validateCertificate());
        System.out.println("siteAlreadyVerified(" + host + "): " + SSLHelper.siteAlreadyVerified(host));
        System.out.println("siteOnceFailed(" + host + "): " + SSLHelper.siteOnceFailed(host));
    }
}
