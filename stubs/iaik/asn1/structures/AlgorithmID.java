// Stand-in for iaik.asn1.structures.AlgorithmID (commercial crypto toolkit, not served):
// an algorithm's object identifier with the JCA transformation that carries it out.
package iaik.asn1.structures;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * An algorithm identifier: its object identifier and the JCA cipher for it.
 */
public final class AlgorithmID {
    /** Triple DES in CBC mode (PKCS#7 content encryption). */
    public static final AlgorithmID des_EDE3_CBC =
	new AlgorithmID("1.2.840.113549.3.7", "DESede/CBC/PKCS5Padding");
    /** RSA with PKCS#1 v1.5 padding (key transport). */
    public static final AlgorithmID rsaEncryption =
	new AlgorithmID("1.2.840.113549.1.1.1", "RSA/ECB/PKCS1Padding");

    private final String oid;
    private final String transformation;

    private AlgorithmID(String oid, String transformation) {
	this.oid = oid;
	this.transformation = transformation;
    }

    /** Returns the dotted object identifier. */
    public String getOid() {
	return oid;
    }

    /** Throws NoSuchAlgorithmException if no installed provider implements the algorithm. */
    public void checkAvailable() throws NoSuchAlgorithmException {
	try {
	    Cipher.getInstance(transformation);
	} catch (NoSuchPaddingException e) {
	    throw new NoSuchAlgorithmException(transformation);
	}
    }
}
