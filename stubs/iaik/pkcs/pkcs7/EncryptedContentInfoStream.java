// Stand-in for iaik.pkcs.pkcs7.EncryptedContentInfoStream (commercial crypto toolkit, not served):
// the encrypted-content part of enveloped data being read.
package iaik.pkcs.pkcs7;

/**
 * The encrypted content of enveloped data; callers only hold it.
 */
public final class EncryptedContentInfoStream {
    EncryptedContentInfoStream() {
    }
}
