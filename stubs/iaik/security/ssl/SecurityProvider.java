// Stand-in for the security provider that iaik.security.ssl.SSLContext
// (commercial SSL toolkit, not served) hands out: it parses certificates.
package iaik.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Makes the objects the SSL classes work with.
 */
public final class SecurityProvider {
    SecurityProvider() {
    }

    /** Parses an encoded certificate. */
    public X509Certificate getX509Certificate(byte[] encoded) throws CertificateException {
	return new iaik.x509.X509Certificate(encoded);
    }
}
