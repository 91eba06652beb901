// Stand-in for iaik.pkcs.pkcs7.RecipientInfo (commercial crypto toolkit, not served):
// a recipient of PKCS#7 enveloped data, whose public key transports the content key.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;

/**
 * A recipient of enveloped data: its certificate and the key-transport algorithm.
 */
public final class RecipientInfo {
    final X509Certificate certificate;
    final AlgorithmID keyEncryption;

    /**
     * @throws NoSuchAlgorithmException if the key-transport algorithm is not installed
     */
    public RecipientInfo(X509Certificate certificate, AlgorithmID keyEncryption)
	    throws NoSuchAlgorithmException {
	keyEncryption.checkAvailable();
	this.certificate = certificate;
	this.keyEncryption = keyEncryption;
    }
}
