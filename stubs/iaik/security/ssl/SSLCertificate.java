// Stand-in for iaik.security.ssl.SSLCertificate (commercial SSL toolkit, not served):
// a certificate chain as sent in a handshake.
package iaik.security.ssl;

import java.security.cert.X509Certificate;

/**
 * A certificate chain, the peer's own certificate first.
 */
public final class SSLCertificate {
    private final X509Certificate[] chain;

    public SSLCertificate(X509Certificate[] chain) {
	this.chain = chain;
    }

    public X509Certificate[] getCertificateChain() {
	return chain;
    }
}
