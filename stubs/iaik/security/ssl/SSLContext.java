// Stand-in for iaik.security.ssl.SSLContext (commercial SSL toolkit, not served): the settings
// of one side of a connection, carried out by a JDK javax.net.ssl.SSLContext built from them.
package iaik.security.ssl;

import iaik.security.random.SecRandom;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.function.Predicate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The settings shared by the connections of one side: keys and trust
 * decisions. The JDK context carrying them out is built on first use and
 * again after a change.
 */
public abstract class SSLContext {
    private static final SecurityProvider SECURITY_PROVIDER = new SecurityProvider();

    private javax.net.ssl.SSLContext jsse;

    /** Returns the provider that parses certificates for the SSL classes. */
    public static SecurityProvider getSecurityProvider() {
	return SECURITY_PROVIDER;
    }

    /** The key managers for the JDK context, or null for none. */
    abstract KeyManager[] keyManagers();

    /** The trust managers for the JDK context, or null for the JDK's default. */
    abstract TrustManager[] trustManagers();

    /** Applies the settings a socket of this side needs before its handshake. */
    abstract void configure(SSLSocket socket);

    /** Makes the next connection build the JDK context anew. */
    final synchronized void changed() {
	jsse = null;
    }

    /** Returns the JDK context for these settings. */
    final synchronized javax.net.ssl.SSLContext jsse() throws IOException {
	if (jsse == null) {
	    try {
		javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance("TLS");
		c.init(keyManagers(), trustManagers(), SecRandom.getDefault());
		jsse = c;
	    } catch (GeneralSecurityException e) {
		throw new IOException("cannot set up TLS: " + e.getMessage(), e);
	    }
	}
	return jsse;
    }

    /**
     * A trust manager that hands the peer's chain, each certificate as an
     * {@link iaik.x509.X509Certificate}, to a trust decider. Being an extended
     * trust manager, the JDK adds no checks of its own to the decision.
     */
    static final class DecidingTrustManager extends X509ExtendedTrustManager {
	private final Predicate<SSLCertificate> decider;

	DecidingTrustManager(Predicate<SSLCertificate> decider) {
	    this.decider = decider;
	}

	private void decide(X509Certificate[] chain) throws CertificateException {
	    X509Certificate[] peer = new X509Certificate[chain.length];
	    for (int i = 0; i < chain.length; i++)
		peer[i] = new iaik.x509.X509Certificate(chain[i].getEncoded());
	    if (!decider.test(new SSLCertificate(peer)))
		throw new CertificateException("peer not trusted: " + chain[0].getSubjectX500Principal());
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    decide(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    decide(chain);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s)
		throws CertificateException {
	    decide(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s)
		throws CertificateException {
	    decide(chain);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e)
		throws CertificateException {
	    decide(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e)
		throws CertificateException {
	    decide(chain);
	}

	public X509Certificate[] getAcceptedIssuers() {
	    return new X509Certificate[0];
	}
    }
}
