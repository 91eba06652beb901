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
     * Installs the provider once: first in the list if <code>first</code>,
     * else last.
     */
    public static synchronized void addAsProvider(boolean first) {
	String name = BouncyCastleProvider.PROVIDER_NAME;
	if (first) {
	    Security.removeProvider(name);
	    Security.insertProviderAt(new BouncyCastleProvider(), 1);
	} else if (Security.getProvider(name) == null) {
	    Security.addProvider(new BouncyCastleProvider());
	}
    }
}
