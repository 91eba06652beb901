// Stand-in for iaik.security.ssl.SSLSocket (commercial SSL toolkit, not served): a TLS socket;
// every Socket method hands on to a JDK javax.net.ssl.SSLSocket made from the context.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.util.Set;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A connected TLS socket. The handshake runs on the first read or write.
 */
public class SSLSocket extends Socket {
    private final javax.net.ssl.SSLSocket socket;

    /** Connects to a server. */
    public SSLSocket(String host, int port, SSLClientContext context) throws IOException {
	this(configured(context, (javax.net.ssl.SSLSocket) jsse(context).getSocketFactory().createSocket(host, port)));
    }

    /** Connects to a server from the given local address and port. */
    public SSLSocket(String host, int port, InetAddress localAddr, int localPort, SSLClientContext context)
	    throws IOException {
	this(configured(context, (javax.net.ssl.SSLSocket)
	    jsse(context).getSocketFactory().createSocket(host, port, localAddr, localPort)));
    }

    /** Connects to a server. */
    public SSLSocket(InetAddress address, int port, SSLClientContext context) throws IOException {
	this(configured(context, (javax.net.ssl.SSLSocket)
	    jsse(context).getSocketFactory().createSocket(address, port)));
    }

    /** Connects to a server from the given local address and port. */
    public SSLSocket(InetAddress address, int port, InetAddress localAddr, int localPort,
		     SSLClientContext context) throws IOException {
	this(configured(context, (javax.net.ssl.SSLSocket)
	    jsse(context).getSocketFactory().createSocket(address, port, localAddr, localPort)));
    }

    /** Wraps a JDK TLS socket. */
    SSLSocket(javax.net.ssl.SSLSocket socket) throws SocketException {
	super((java.net.SocketImpl) null);
	this.socket = socket;
    }

    static javax.net.ssl.SSLContext jsse(SSLContext context) throws IOException {
	if (context == null)
	    throw new IOException("no SSL context");
	return context.jsse();
    }

    static javax.net.ssl.SSLSocket configured(SSLContext context, javax.net.ssl.SSLSocket socket) {
	context.configure(socket);
	return socket;
    }

    /** Prints the protocol, cipher suite and peer of each completed handshake to the stream. */
    public void setDebugStream(PrintStream out) {
	if (out != null)
	    socket.addHandshakeCompletedListener((HandshakeCompletedEvent e) -> {
		String peer;
		try {
		    peer = e.getPeerPrincipal().getName();
		} catch (SSLPeerUnverifiedException ex) {
		    peer = "not authenticated";
		}
		out.println("SSL handshake done: " + e.getSession().getProtocol() + ", "
		    + e.getCipherSuite() + ", peer " + peer);
	    });
    }

    public void connect(SocketAddress endpoint) throws IOException { socket.connect(endpoint); }
    public void connect(SocketAddress endpoint, int timeout) throws IOException { socket.connect(endpoint, timeout); }
    public void bind(SocketAddress bindpoint) throws IOException { socket.bind(bindpoint); }
    public InetAddress getInetAddress() { return socket.getInetAddress(); }
    public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
    public int getPort() { return socket.getPort(); }
    public int getLocalPort() { return socket.getLocalPort(); }
    public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
    public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
    public SocketChannel getChannel() { return socket.getChannel(); }
    public InputStream getInputStream() throws IOException { return socket.getInputStream(); }
    public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
    public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
    public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
    public void setSoLinger(boolean on, int linger) throws SocketException { socket.setSoLinger(on, linger); }
    public int getSoLinger() throws SocketException { return socket.getSoLinger(); }
    public void sendUrgentData(int data) throws IOException { socket.sendUrgentData(data); }
    public void setOOBInline(boolean on) throws SocketException { socket.setOOBInline(on); }
    public boolean getOOBInline() throws SocketException { return socket.getOOBInline(); }
    public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
    public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
    public void setSendBufferSize(int size) throws SocketException { socket.setSendBufferSize(size); }
    public int getSendBufferSize() throws SocketException { return socket.getSendBufferSize(); }
    public void setReceiveBufferSize(int size) throws SocketException { socket.setReceiveBufferSize(size); }
    public int getReceiveBufferSize() throws SocketException { return socket.getReceiveBufferSize(); }
    public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
    public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
    public void setTrafficClass(int tc) throws SocketException { socket.setTrafficClass(tc); }
    public int getTrafficClass() throws SocketException { return socket.getTrafficClass(); }
    public void setReuseAddress(boolean on) throws SocketException { socket.setReuseAddress(on); }
    public boolean getReuseAddress() throws SocketException { return socket.getReuseAddress(); }
    public void close() throws IOException { socket.close(); }
    public void shutdownInput() throws IOException { socket.shutdownInput(); }
    public void shutdownOutput() throws IOException { socket.shutdownOutput(); }
    public String toString() { return socket.toString(); }
    public boolean isConnected() { return socket.isConnected(); }
    public boolean isBound() { return socket.isBound(); }
    public boolean isClosed() { return socket.isClosed(); }
    public boolean isInputShutdown() { return socket.isInputShutdown(); }
    public boolean isOutputShutdown() { return socket.isOutputShutdown(); }
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
	socket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }
    public <T> Socket setOption(SocketOption<T> name, T value) throws IOException {
	socket.setOption(name, value);
	return this;
    }
    public <T> T getOption(SocketOption<T> name) throws IOException { return socket.getOption(name); }
    public Set<SocketOption<?>> supportedOptions() { return socket.supportedOptions(); }
}
