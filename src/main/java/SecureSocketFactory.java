/*
 * Builds server and client sockets and decides per port whether each one is an IAIK SSL socket or
 * a plain java.net socket. Every factory method applies the same test: when security is on and the
 * port differs from unsecureport, it builds an SSL socket from a server or client context that
 * FTPx509 derives from the stored PKCS12 object. Otherwise it returns a plain socket. The
 * three-argument constructor sets the flag and the exempt port, and it prepares FTPx509 and keeps
 * the credential only when security is requested and a PKCS12 object is given.
 */
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.ssl.SSLServerSocket;
import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class encapsulates a server socket and a factory for client sockets
 * that handles the creation of securesockets used by both a client and server
 * while also allowing the user to decide to use ssl or not on a configuration
 * basis.
 *
 */

public class SecureSocketFactory
{
    /**
     * Stays false after the no-argument constructor, so in that case every factory method takes
     * the plain-socket branch.
     */
    boolean security = false;     // use secure sockets on all ports but the non secure one
    /**
     * Consulted only when security is true, and then it is the single port that gets a plain
     * socket. For client sockets the remote port is compared, never the local one.
     */
    int unsecureport;      // which port is the non secure one

    /**
     * Being final and true, the console message and (on most client paths) the SSL debug stream
     * are always enabled.
     */
    private final boolean debug = true;
    /**
     * Only handed to SSLSocket.setDebugStream; the "creating secure socket" lines go straight to
     * System.out instead.
     */
    private final PrintStream debugstream = System.out;
    /**
     * Assigned only in the three-argument constructor, and every SSL server and client context in
     * this class is derived from it.
     */
    private PKCS12 pk12cert;

    /**
     *create an instance of secure socket factory
     *
     */
    public SecureSocketFactory()
    { /* this constructor creates this object with no security*/
    }

    /**
     *create an instance of socket factory
     *
     *@param sec if true then use this pkcs12 object to establish secure
     *  connections
     *@param port the non secure port (and non secure only when security==true)
     */
    public SecureSocketFactory(boolean sec, int port, PKCS12 pk12crt)
    {
        this.security = sec;
        this.unsecureport = port;
        // The non-short-circuit & gives the same result as && here because both operands are plain
        // booleans. FTPx509.init runs here, so it has run before any factory method asks FTPx509
        // for a context.
        if (sec & (pk12crt != null))
        {
            FTPx509.init();
            pk12cert = pk12crt;
        }
    }

    /******************** create a socket to listen to client connection *******/

    /**
     * create a server socket to do secure connections with other host.  The
     * security will be used only when the port parameter is not unsecureport
     *
     *
     *@param port the port number of the server socket
     *@return a server socket secure or not depending on the port
     */
    public ServerSocket createServerSocket(int port) throws IOException
    {
        // Example: with security true and unsecureport 2000, createServerSocket(2000) returns a
        // plain ServerSocket, while createServerSocket(2001) returns an SSLServerSocket.
        if (security & (port != unsecureport))
        {
            if (debug) System.out.println("creating secure socket");
            // A new server context is derived from pk12cert on every call, so no context is shared
            // between sockets made by this factory.
            SSLServerSocket s = new SSLServerSocket(port,
                    FTPx509.ServerContext(pk12cert));
            return s;
        }
        else
        {
            return new ServerSocket(port);
        }
    }

    /**
     * create a server socket to do secure connections with other host.  The
     * security will be used only when the port parameter is not unsecureport
     *
     *@param port the port number of the server socket
     *@param backlog is the maximum length of the queue.
     *@return a server socket secure or not depending on the port
     */
    public ServerSocket createServerSocket(int port, int backlog)
            throws IOException
    {
        // Same port rule as the single-argument variant; backlog is passed unchanged to whichever
        // socket type is chosen.
        if (security & (port != unsecureport))
        {
            if (debug) System.out.println("creating secure socket");
            return new SSLServerSocket(port, backlog,
                    FTPx509.ServerContext(pk12cert));
        }
        else
        {
            return new ServerSocket(port, backlog);
        }
    }

    /**
     * create a server socket to do secure connections with other host.  The
     * security will be used only when the port parameter is not unsecureport
     *
     *@param port the port number of the server socket
     *@param backlog is the maximum length of the queue.
     *@param bindAddr the local InetAddress the server will bind to.
     *@return a server socket secure or not depending on the port
     */
    public ServerSocket createServerSocket(int port, int backlog,
                                           InetAddress bindAddr) throws IOException
    {
        // Same port rule again; bindAddr and backlog are forwarded to both the SSL and the plain
        // constructor.
        if (security & (port != unsecureport))
        {
            if (debug) System.out.println("creating secure socket");
            return new SSLServerSocket(port, backlog, bindAddr,
                    FTPx509.ServerContext(pk12cert));
        }
        else
        {
            return new ServerSocket(port, backlog, bindAddr);
        }
    }

    /******************* create a socket to connect with a server ***********/

    /**
     * Creates a stream socket and connects it to the specified port number on
     * the named host.
     *
     *@param host the host name
     *@param port the port number
     *@return the socket
     */
    public Socket createSocket(String host, int port)
            throws UnknownHostException, IOException
    {
        // On the client side the comparison uses the remote port, so connecting to the exempt port
        // on the peer yields a plain socket.
        if (security & (port != unsecureport))
        {
            if (debug) System.out.println("creating secure socket");
            SSLSocket s = new SSLSocket(host, port,
                    FTPx509.ClientContext(pk12cert));
            // Attaches the SSL library's diagnostic output to standard output, because debugstream
            // is System.out.
            if (debug) s.setDebugStream(this.debugstream);
            return s;
        }
        else
        {
            return new Socket(host, port);
        }
    }

    /**
     * Creates a socket and connects it to the specified remote host on the
     * specified remote port.  The Socket will also bind() to the local address
     * and port supplied.
     *
     *@param host the host name
     *@param port the port number
     *@param localAddr the local address the socket is bound to
     *@param localPort the local port the socket is bound to
     *@return the socket
     */
    public Socket createSocket(String host, int port, InetAddress localAddr,
                               int localPort) throws UnknownHostException, IOException
    {
        // Only the remote port decides the socket type; localPort plays no part in the choice.
        if (security & (port != unsecureport))
        {
            if (debug) System.out.println("creating secure socket");
            SSLSocket s = new SSLSocket(host, port, localAddr, localPort,
                    FTPx509.ClientContext(pk12cert));
            if (debug) s.setDebugStream(this.debugstream);
            return s;
        }
        else
        {
            return new Socket(host, port, localAddr, localPort);
        }
    }

    /**
     * Creates a stream socket and connects it to the specified port number at
     * the specified IP address.
     *
     *@param address the host name
     *@param port the port number
     *@return the socket
     */
    public Socket createSocket(InetAddress address, int port)
            throws IOException
    {
        // Same rule as the host-name variant, but the caller has already resolved the address.
        if (security & (port != unsecureport))
        {
            if (debug) System.out.println("creating secure socket");
            SSLSocket s = new SSLSocket(address, port,
                    FTPx509.ClientContext(pk12cert));
            if (debug) s.setDebugStream(debugstream);
            return s;
        }
        else
        {
            return new Socket(address, port);
        }
    }

    /**
     * Creates a socket and connects it to the specified address on the
     * specified port.  The Socket will also bind() to the local address and
     * port supplied.
     *
     *@param address the host address
     *@param port the port number
     *@param localAddr the local address the socket is bound to
     *@param localPort the local port the socket is bound to
     *@return the socket
     */
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddr, int localPort) throws IOException
    {
        // Same rule as the other client methods; here the SSL socket is returned without a debug
        // stream being set.
        if (security & (port != unsecureport))
        {
            if (debug) System.out.println("creating secure socket");
            SSLSocket s = new SSLSocket(address, port, localAddr, localPort,
                    FTPx509.ClientContext(pk12cert));
            return s;

        }
        else
        {
            return new Socket(address, port, localAddr, localPort);
        }
    }
}
