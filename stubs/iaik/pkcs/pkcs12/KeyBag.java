// Stand-in for the key bag of a PKCS#12 file as the iaik.pkcs.pkcs12 package
// (commercial crypto toolkit, not served) returns it.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/**
 * The private-key bag of a PKCS#12 file, decrypted.
 */
public final class KeyBag {
    private final PrivateKey privateKey;

    KeyBag(PrivateKey privateKey) {
	this.privateKey = privateKey;
    }

    /** Returns the private key in the bag. */
    public PrivateKey getPrivateKey() {
	return privateKey;
    }
}
