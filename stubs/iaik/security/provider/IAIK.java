// Stand-in for iaik.security.provider.IAIK, a JCA provider (commercial crypto toolkit, not served):
// installs Bouncy Castle's provider, which has the algorithms the project asks for ("MD5/RSA").
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Installs the security provider.
 */
public final class IAIK {
    private IAIK() {
    }

    /**
     * Installs the provider once, after the JDK's own whatever
     * <code>first</code> says: the JDK serves the algorithms it has, Bouncy
     * Castle adds the others. (Bouncy Castle's RSA cipher throws an unchecked
     * exception for a block larger than the key's modulus, where callers
     * expect a BadPaddingException.)
     */
    public static synchronized void addAsProvider(boolean first) {
	// The argument is ignored, unlike IAIK's method, which puts its provider at the head of the
	// list when first is true.
	if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
	    Security.addProvider(new BouncyCastleProvider());
    }
}
