// Stand-in for com.oroinc.net.SocketFactory (a network library, not served):
// the interface its network clients make their sockets through.
package com.oroinc.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Makes the client and server sockets a network client uses.
 */
public interface SocketFactory {
    Socket createSocket(String host, int port) throws UnknownHostException, IOException;

    Socket createSocket(InetAddress address, int port) throws IOException;

    Socket createSocket(String host, int port, InetAddress localAddr, int localPort)
	    throws UnknownHostException, IOException;

    Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort)
	    throws IOException;

    ServerSocket createServerSocket(int port) throws IOException;

    ServerSocket createServerSocket(int port, int backlog) throws IOException;

    ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException;
}
