/*
 * Runs the TLS socket factories over the loopback interface, using the fixture's PKCS#12 file as
 * both client and server identity, and also checks the server trust decider on its own. The echo
 * test captures System.out to confirm that the handshake went through the trust deciders. The
 * PKCS#12 is loaded once per class and shared by both tests.
 */
import static org.junit.Assert.*;

import com.oroinc.net.SocketFactory;

import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.ssl.SSLCertificate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureSocketTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static CryptoFixture f;
    private static PKCS12 p12;

    @BeforeClass
    public static void fixture() throws Exception {
	f = new CryptoFixture(tmp.getRoot());
	p12 = FTPx509.getPKCS12Certificat(f.p12, CryptoFixture.PASSWORD);
    }

    @Test
    public void echoesALineOverTlsThroughTheTrustDeciders() throws Exception {
	InetAddress lo = InetAddress.getLoopbackAddress();
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	PrintStream out = System.out;
	System.setOut(new PrintStream(printed, true));
	// With 0 as the factory's second argument and port 0 requested, the test expects a plain
	// ServerSocket rather than a TLS one.
	try (ServerSocket plain = new SecureSocketFactory(true, 0, p12).createServerSocket(0, 5, lo)) {
	    assertEquals(ServerSocket.class, plain.getClass());
	    int unsecure = plain.getLocalPort();
	    // The client factory is given that plain socket's port; a connection to that port must
	    // stay a plain Socket, while one to another port goes through TLS.
	    SocketFactory factory = new SecureClientSocketFactory(true, unsecure, p12);
	    try (Socket s = factory.createSocket(lo, unsecure)) {
		assertEquals(Socket.class, s.getClass());
	    }
	    // This factory gets the plain port as its second argument and binds a different, ephemeral
	    // port, so the server it returns is expected to use TLS.
	    try (ServerSocket server = new SecureSocketFactory(true, unsecure, p12).createServerSocket(0, 5, lo)) {
		// The server side runs on another thread because accept and the client's handshake must
		// proceed at the same time; it echoes back one line.
		CompletableFuture<Void> echo = CompletableFuture.runAsync(() -> {
		    try (Socket s = server.accept()) {
			String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			new PrintWriter(s.getOutputStream(), true).println(line);
		    } catch (Exception e) {
			throw new RuntimeException(e);
		    }
		});
		try (Socket s = factory.createSocket(lo, server.getLocalPort())) {
		    new PrintWriter(s.getOutputStream(), true).println("hello");
		    assertEquals("hello", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
		// Waiting on the future rethrows any failure in the server thread, bounded at 30 seconds.
		echo.get(30, TimeUnit.SECONDS);
	    }
	} finally {
	    System.setOut(out);
	}
	// The captured output must show that the server chain reached the client's decider and that
	// the server accepted a client with no certificate.
	assertTrue(printed.toString(), printed.toString().contains("Server certificate chain"));
	assertTrue(printed.toString(), printed.toString().contains("Client doesn't send a certificate. Connection accepted."));
    }

    @Test
    public void serverTrustDeciderJudgesChains() throws Exception {
	JCommerceServerTrustDecider decider = new JCommerceServerTrustDecider();
	// The chain is the server certificate followed by the CA certificate that signed it.
	SSLCertificate chain = new SSLCertificate(new X509Certificate[] {
	    FTPx509.getX509Certificate(f.der), p12.getCertificateBags()[0].getCertificate() });
	decider.setRequireTrustedRoot(true);
	// With a trusted root required and no trusted signer added, the chain is refused; without that
	// requirement it is accepted.
	assertFalse(decider.isTrustedPeer(chain));
	decider.setRequireTrustedRoot(false);
	assertTrue(decider.isTrustedPeer(chain));
	decider.setRequireTrustedRoot(true);
	decider.addTrustedSigner(p12.getCertificateBags()[0].getCertificate());
	assertTrue(decider.isTrustedPeer(chain));
	// A missing chain is accepted until a certificate is required.
	assertTrue(decider.isTrustedPeer(null));
	decider.setRequireCertificate(true);
	assertFalse(decider.isTrustedPeer(null));
    }
}
