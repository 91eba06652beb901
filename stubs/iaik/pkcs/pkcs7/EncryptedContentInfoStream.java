// Stand-in for iaik.pkcs.pkcs7.EncryptedContentInfoStream (commercial crypto toolkit, not served):
// the encrypted-content part of enveloped data being read.
package iaik.pkcs.pkcs7;

/**
 * The encrypted content of enveloped data: its content-encryption algorithm.
 */
public final class EncryptedContentInfoStream {
    private final String contentEncryptionAlgorithm;

    EncryptedContentInfoStream(String contentEncryptionAlgorithm) {
	this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    }

    public String toString() {
	return "encrypted content, algorithm " + contentEncryptionAlgorithm;
    }
}
