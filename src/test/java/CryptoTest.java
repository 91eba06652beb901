/*
 * Exercises the crypto helpers against one CryptoFixture built once per class in a temporary
 * folder. FTPx509 is tested for reading PKCS#12 and DER files, signing and verifying challenges
 * and building client and server contexts. RSAEncryption is tested for file round trips,
 * StreamEncryption for enveloping data to a certificate's holder, and RandomSeeder for seeding a
 * generator. Most tests follow a success with a failing case, such as a wrong password, a wrong
 * key or a missing CA certificate.
 */
import static org.junit.Assert.*;

import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.PKCS12;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static CryptoFixture f;

    @BeforeClass
    public static void fixture() throws Exception {
	// The keys and files are made once and shared by all four tests, which only read them.
	f = new CryptoFixture(tmp.getRoot());
    }

    @Test
    public void ftpx509ReadsCertificatesAndSignsChallenges() throws Exception {
	FTPx509.init();
	// A wrong password is expected to give null rather than throw.
	assertNull(FTPx509.getPKCS12Certificat(f.p12, "wrong"));
	PKCS12 p12 = FTPx509.getPKCS12Certificat(f.p12, CryptoFixture.PASSWORD);
	PrivateKey key = FTPx509.getPrivateKeyFromCertificat(p12);
	PublicKey pub = FTPx509.getPublicKeyFromFile(f.der);
	// The public key from the DER file must match the fixture's server key in its encoded form.
	assertArrayEquals(f.server.getPublic().getEncoded(), pub.getEncoded());
	assertEquals(f.serverCert, FTPx509.getX509Certificate(f.der));
	String challenge = FTPx509.nextChallenge();
	// sign's output goes through parseFromSign to get the string form that verifySign takes.
	String sig = FTPx509.parseFromSign(FTPx509.sign(challenge, key));
	assertTrue(FTPx509.verifySign(challenge, pub, sig));
	// Appending one character to the challenge must make the same signature fail.
	assertFalse(FTPx509.verifySign(challenge + "0", pub, sig));
	// a 1024-bit key signs in 128 bytes
	KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
	g.initialize(1024);
	KeyPair big = g.generateKeyPair();
	// The fixture's 512-bit key gives 64-byte signatures (512/8), so this round trip covers the
	// 128-byte length as well.
	assertTrue(FTPx509.verifySign(challenge, big.getPublic(), FTPx509.parseFromSign(FTPx509.sign(challenge, big.getPrivate()))));
	assertNotNull(FTPx509.ClientContext(p12));
	assertNotNull(FTPx509.ServerContext(p12));
	// A null PKCS12 is expected to yield null, not an exception.
	assertNull(FTPx509.ServerContext(null));
	// a file without the CA's certificate gives no server context
	File single = f.pkcs12(tmp.newFile(), f.serverCert);
	// The file uses the same password and server key, so the missing CA certificate is its only
	// difference.
	assertNull(FTPx509.ServerContext(FTPx509.getPKCS12Certificat(single, CryptoFixture.PASSWORD)));
    }

    @Test
    public void rsaEncryptionRoundTripsAFile() throws Exception {
	RSAEncryption.init();
	// 300 bytes from a fixed seed, more than one 512-bit (64-byte) RSA block can hold, so the data
	// must be split over several blocks.
	byte[] data = new byte[300];
	new Random(1).nextBytes(data);
	// Output names are built from the temp file's path, so every output lands in the same folder.
	File plain = tmp.newFile(), enc = new File(plain + ".enc"), dec = new File(plain + ".dec");
	Files.write(plain.toPath(), data);
	// The helpers return 0 on success.
	assertEquals(0, RSAEncryption.encrypt(plain.getPath(), enc.getPath(), f.server.getPublic()));
	assertEquals(0, RSAEncryption.decrypt(enc.getPath(), dec.getPath(), f.server.getPrivate()));
	assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
	// The CA's private key does not match the server public key used to encrypt, so decrypt must
	// report -1.
	assertEquals(-1, RSAEncryption.decrypt(enc.getPath(), plain + ".bad", f.ca.getPrivate()));
	// a key of another size than the fixture's 512 bits: its blocks are longer
	KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
	g.initialize(1024);
	KeyPair big = g.generateKeyPair();
	assertEquals(0, RSAEncryption.encrypt(plain.getPath(), plain + ".enc2", big.getPublic()));
	assertEquals(0, RSAEncryption.decrypt(plain + ".enc2", plain + ".dec2", big.getPrivate()));
	assertArrayEquals(data, Files.readAllBytes(new File(plain + ".dec2").toPath()));
    }

    @Test
    public void streamEncryptionEnvelopesForTheRecipient() throws Exception {
	byte[] data = "a file sent to the server\n".repeat(20).getBytes();
	ByteArrayOutputStream enveloped = new ByteArrayOutputStream();
	// The envelope is addressed to the certificate read from the DER file, whose key is the
	// server's.
	StreamEncryption.createEnvelopedDataStream(new ByteArrayInputStream(data), enveloped,
	    FTPx509.getX509Certificate(f.der));
	InputStream in = StreamEncryption.getDecryptedInputStream(
	    new ByteArrayInputStream(enveloped.toByteArray()), f.server.getPrivate());
	assertArrayEquals(data, in.readAllBytes());
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// A second way of opening the same envelope bytes, writing the plaintext to a stream instead
	// of returning one.
	StreamEncryption.getEnvelopedDataStream(new ByteArrayInputStream(enveloped.toByteArray()), out,
	    f.server.getPrivate());
	assertArrayEquals(data, out.toByteArray());
	// The CA key is not a recipient of the envelope, so opening it must throw PKCSException.
	assertThrows(PKCSException.class, () -> StreamEncryption.getDecryptedInputStream(
	    new ByteArrayInputStream(enveloped.toByteArray()), f.ca.getPrivate()));
    }

    @Test
    public void randomSeederSeedsTheGenerator() throws Exception {
	// A one-element array, so the anonymous class can record the call from inside nextInt.
	boolean[] seeded = new boolean[1];
	// Overriding nextInt records that the seeder drew from this generator, while still returning
	// the normal value.
	SecureRandom random = new SecureRandom() {
	    public int nextInt() {
		seeded[0] = true;
		return super.nextInt();
	    }
	};
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	PrintStream out = System.out;
	// System.out is swapped to capture the seeder's message; the finally restores it even when
	// start or join throws.
	System.setOut(new PrintStream(printed, true));
	try {
	    RandomSeeder seeder = new RandomSeeder(random);
	    seeder.start();
	    // join waits for the thread to finish, so both assertions see its completed work.
	    seeder.join();
	} finally {
	    System.setOut(out);
	}
	assertTrue(seeded[0]);
	// trim drops the trailing line break around the single expected message.
	assertEquals("random number generator initialized...", printed.toString().trim());
    }
}
