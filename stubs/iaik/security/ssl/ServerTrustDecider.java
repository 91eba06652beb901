// Stand-in for iaik.security.ssl.ServerTrustDecider (commercial SSL toolkit, not served):
// what a server context asks about a client's certificate.
package iaik.security.ssl;

/**
 * Decides, on the server side, whether a client is trusted.
 */
public interface ServerTrustDecider {
    /**
     * Returns true if the client's certificate chain is trusted; the
     * certificate is null when the client sent none.
     */
    boolean isTrustedPeer(SSLCertificate certificate);
}
