// Stand-in for iaik.pkcs.PKCSException (commercial crypto toolkit, not served):
// thrown when a PKCS structure cannot be built or read.
package iaik.pkcs;

/**
 * Thrown when a PKCS#7 or PKCS#12 structure cannot be built or read.
 */
public class PKCSException extends Exception {
    public PKCSException(String message) {
	super(message);
    }
}
