// Stand-in for iaik.security.ssl.ClientTrustDecider (commercial SSL toolkit, not served):
// what a client context asks about its own certificate and the server's.
package iaik.security.ssl;

import java.security.Principal;
import java.security.PrivateKey;

/**
 * Decides, on the client side, which certificate to send and whether the
 * server is trusted.
 */
public interface ClientTrustDecider {
    /**
     * Returns the client certificate to send for the server's request, or null.
     *
     * @param certificateTypes the types asked for: 1 rsa_sign, 2 dss_sign, 64 ecdsa_sign
     * @param certificateAuthorities the issuers the server accepts (may be empty)
     * @param keyExchangeAlgorithm the key exchange of the cipher suite, e.g. "ECDHE_RSA"
     */
    SSLCertificate getCertificate(byte[] certificateTypes, Principal[] certificateAuthorities,
				  String keyExchangeAlgorithm);

    /** Returns the private key of the certificate last returned. */
    PrivateKey getPrivateKey();

    /** Returns true if the server's certificate chain is trusted. */
    boolean isTrustedPeer(SSLCertificate certificate);
}
