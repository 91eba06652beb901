// Stand-in for iaik.pkcs.pkcs12.CertificateBag (commercial crypto toolkit, not served):
// a certificate bag of a PKCS#12 file.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/**
 * A certificate bag of a PKCS#12 file.
 */
public final class CertificateBag {
    private final X509Certificate certificate;

    CertificateBag(X509Certificate certificate) {
	this.certificate = certificate;
    }

    /** Returns the certificate in the bag. */
    public X509Certificate getCertificate() {
	return certificate;
    }
}
