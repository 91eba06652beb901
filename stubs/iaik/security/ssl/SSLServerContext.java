// Stand-in for iaik.security.ssl.SSLServerContext (commercial SSL toolkit, not served): the
// server side's settings: its RSA certificate and key, its trust decider, its cipher suites.
package iaik.security.ssl;

import java.math.BigInteger;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The settings of the server side of a connection.
 */
public class SSLServerContext extends SSLContext {
    private static final String ALIAS = "rsa";

    private ServerTrustDecider trustDecider;
    private X509Certificate[] chain;
    private PrivateKey key;
    private CipherSuite[] enabledSuites = new CipherSuite[0];
    private String[] suites;

    public SSLServerContext() {
    }

    /** Sets the decider that judges client certificates; a client is then asked for one. */
    public void setTrustDecider(ServerTrustDecider trustDecider) {
	this.trustDecider = trustDecider;
	changed();
    }

    /**
     * Sets the server's RSA certificate chain and private key. The chain may
     * come in any order: it is put in TLS order, the certificate of the key
     * first, then its issuers.
     */
    public void setRSACertificate(X509Certificate[] certificates, PrivateKey privateKey) {
	BigInteger modulus = ((RSAKey) privateKey).getModulus();
	X509Certificate last = null;
	for (X509Certificate c : certificates)
	    if (last == null && c.getPublicKey() instanceof RSAKey
		&& ((RSAKey) c.getPublicKey()).getModulus().equals(modulus))
		last = c;
	List<X509Certificate> rest = new ArrayList<>(Arrays.asList(certificates));
	List<X509Certificate> ordered = new ArrayList<>();
	while (last != null) {
	    ordered.add(last);
	    rest.remove(last);
	    X509Certificate issuer = null;
	    for (X509Certificate c : rest)
		if (issuer == null && c.getSubjectX500Principal().equals(last.getIssuerX500Principal()))
		    issuer = c;
	    last = issuer;
	}
	chain = ordered.isEmpty() ? certificates : ordered.toArray(new X509Certificate[0]);
	key = privateKey;
	changed();
    }

    /** Sets the cipher suites to prefer; {@link #updateCipherSuites()} makes them take effect. */
    public void setEnabledCipherSuites(CipherSuite[] cipherSuites) {
	enabledSuites = cipherSuites;
    }

    /**
     * Makes the enabled cipher suites the preference: those of them the JDK
     * supports come first, then the JDK's default suites.
     */
    public void updateCipherSuites() {
	SSLServerSocketFactory f = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
	Set<String> supported = new LinkedHashSet<>(Arrays.asList(f.getSupportedCipherSuites()));
	Set<String> names = new LinkedHashSet<>();
	for (CipherSuite s : enabledSuites)
	    if (supported.contains(s.name))
		names.add(s.name);
	names.addAll(Arrays.asList(f.getDefaultCipherSuites()));
	suites = names.toArray(new String[0]);
    }

    KeyManager[] keyManagers() {
	return chain == null ? null : new KeyManager[] { new RSAKeyManager(chain, key) };
    }

    TrustManager[] trustManagers() {
	return trustDecider == null ? null
	    : new TrustManager[] { new DecidingTrustManager(trustDecider::isTrustedPeer) };
    }

    /**
     * TLS 1.3 signs only with RSA-PSS, which needs a modulus of 528 bits or
     * more: a smaller key gets TLS 1.2.
     */
    void configure(SSLSocket socket) {
	if (key instanceof RSAKey && ((RSAKey) key).getModulus().bitLength() < 528)
	    socket.setEnabledProtocols(new String[] { "TLSv1.2" });
	if (suites != null)
	    socket.setEnabledCipherSuites(suites);
	if (trustDecider != null)
	    socket.setWantClientAuth(true);
    }

    /** Returns true if a client that sent no certificate may go on. */
    boolean acceptsNoCertificate() {
	return trustDecider == null || trustDecider.isTrustedPeer(null);
    }

    /** Hands the server's chain and key to the JDK for RSA key types. */
    private static final class RSAKeyManager extends X509ExtendedKeyManager {
	private final X509Certificate[] chain;
	private final PrivateKey key;

	RSAKeyManager(X509Certificate[] chain, PrivateKey key) {
	    this.chain = chain;
	    this.key = key;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
	    return key.getAlgorithm().equals(keyType) ? ALIAS : null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
	    return key.getAlgorithm().equals(keyType) ? new String[] { ALIAS } : null;
	}

	public X509Certificate[] getCertificateChain(String alias) {
	    return ALIAS.equals(alias) ? chain : null;
	}

	public PrivateKey getPrivateKey(String alias) {
	    return ALIAS.equals(alias) ? key : null;
	}

	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
	    return null;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
	    return null;
	}
    }
}
