// Stand-in for iaik.security.ssl.SSLServerSocket (commercial SSL toolkit, not served): a server
// socket whose accepted connections are layered with the JDK's TLS, server side.
package iaik.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A server socket that accepts TLS connections. {@link #accept()} returns
 * once the handshake is done and the client has been judged.
 */
public class SSLServerSocket extends ServerSocket {
    private final SSLServerContext context;

    public SSLServerSocket(int port, SSLServerContext context) throws IOException {
	this(port, 50, null, context);
    }

    public SSLServerSocket(int port, int backlog, SSLServerContext context) throws IOException {
	this(port, backlog, null, context);
    }

    /**
     * @throws IOException also if the context is null (no server certificate)
     */
    public SSLServerSocket(int port, int backlog, InetAddress bindAddr, SSLServerContext context)
	    throws IOException {
	super(port, backlog, bindAddr);
	if (context == null) {
	    close();
	    throw new IOException("no SSL server context");
	}
	this.context = context;
    }

    /**
     * Accepts a connection, runs the server side of the handshake and, if the
     * client sent no certificate, asks the trust decider whether to go on.
     */
    public Socket accept() throws IOException {
	Socket raw = new Socket();
	implAccept(raw);
	javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) context.jsse().getSocketFactory()
	    .createSocket(raw, raw.getInetAddress().getHostAddress(), raw.getPort(), true);
	s.setUseClientMode(false);
	context.configure(s);
	try {
	    s.startHandshake();
	    boolean certified;
	    try {
		certified = s.getSession().getPeerCertificates().length > 0;
	    } catch (SSLPeerUnverifiedException e) {
		certified = false;
	    }
	    if (!certified && !context.acceptsNoCertificate())
		throw new SSLHandshakeException("the client sent no certificate");
	} catch (IOException e) {
	    s.close();
	    throw e;
	}
	return new SSLSocket(s);
    }
}
