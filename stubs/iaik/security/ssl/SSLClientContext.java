// Stand-in for iaik.security.ssl.SSLClientContext (commercial SSL toolkit, not served): the
// client side's settings; its trust decider picks the client certificate and judges the server.
package iaik.security.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The settings of the client side of a connection.
 */
public class SSLClientContext extends SSLContext {
    private static final String ALIAS = "client";

    private ClientTrustDecider trustDecider;
    private volatile X509Certificate[] chain;
    private volatile PrivateKey key;

    public SSLClientContext() {
    }

    /** Sets the decider that picks the client certificate and judges the server's. */
    public void setTrustDecider(ClientTrustDecider trustDecider) {
	this.trustDecider = trustDecider;
	changed();
    }

    KeyManager[] keyManagers() {
	return trustDecider == null ? null : new KeyManager[] { new DeciderKeyManager() };
    }

    TrustManager[] trustManagers() {
	return trustDecider == null ? null
	    : new TrustManager[] { new DecidingTrustManager(trustDecider::isTrustedPeer) };
    }

    void configure(SSLSocket socket) {
    }

    /** The certificate types of TLS's CertificateRequest for the JDK's key types. */
    private static byte[] certificateTypes(String[] keyTypes) {
	byte[] types = new byte[keyTypes.length];
	int n = 0;
	for (String k : keyTypes) {
	    byte t = k.startsWith("RSA") ? 1 : k.equals("DSA") ? (byte) 2 : k.equals("EC") ? (byte) 64 : 0;
	    boolean seen = t == 0;
	    for (int i = 0; i < n && !seen; i++)
		seen = types[i] == t;
	    if (!seen)
		types[n++] = t;
	}
	return java.util.Arrays.copyOf(types, n);
    }

    /** The key exchange of the suite being negotiated, e.g. "ECDHE_RSA"; the key type under TLS 1.3. */
    private static String keyExchange(String[] keyTypes, Socket socket) {
	SSLSession session = socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null;
	String suite = session == null ? "" : session.getCipherSuite();
	int with = suite.indexOf("_WITH_");
	return with > 0 ? suite.substring(suite.indexOf('_') + 1, with) : keyTypes[0];
    }

    /** Sends the certificate the trust decider returns, or none. */
    private final class DeciderKeyManager extends X509ExtendedKeyManager {
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
	    SSLCertificate c = trustDecider.getCertificate(certificateTypes(keyTypes),
		issuers == null ? new Principal[0] : issuers, keyExchange(keyTypes, socket));
	    X509Certificate[] cs = c == null ? null : c.getCertificateChain();
	    if (cs == null || cs.length == 0)
		return null;
	    chain = cs;
	    key = trustDecider.getPrivateKey();
	    return ALIAS;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
	    return chain == null ? null : new String[] { ALIAS };
	}

	public X509Certificate[] getCertificateChain(String alias) {
	    return ALIAS.equals(alias) ? chain : null;
	}

	public PrivateKey getPrivateKey(String alias) {
	    return ALIAS.equals(alias) ? key : null;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
	    return null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
	    return null;
	}
    }
}
