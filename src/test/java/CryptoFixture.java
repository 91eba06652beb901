/*
 * Builds RSA keys, certificates and files for the crypto tests, all derived in the constructor
 * from one directory. The constructor makes both key pairs first, because certificate signs with
 * the CA's private key and pkcs12 stores the server's private key. It then writes the DER file and
 * the PKCS#12 file. pkcs12 can still be called afterwards, so a test can write another file with a
 * different set of certificates under the same password and key.
 */
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * Test keys and files: a 512-bit RSA CA and a server certificate it signs, a
 * PKCS#12 file holding the CA bag, the server bag and the server key, and the
 * server certificate as a DER file.
 */
final class CryptoFixture {
    /**
     * Keys both the PBE encryption of the PKCS#12 bags and its integrity MAC; tests open the files
     * with it.
     */
    static final String PASSWORD = "secret";

    final KeyPair ca, server;
    final X509Certificate caCert, serverCert;
    final File p12, der;

    CryptoFixture(File dir) throws Exception {
	KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
	g.initialize(512);
	ca = g.generateKeyPair();
	server = g.generateKeyPair();
	// Both certificates name CN=Test CA as issuer and are signed with the CA key, so the CA
	// certificate is self-signed and the server certificate chains to it.
	caCert = certificate(1, "CN=Test CA", ca.getPublic(), true);
	serverCert = certificate(2, "CN=localhost", server.getPublic(), false);
	der = new File(dir, "server.der");
	Files.write(der.toPath(), serverCert.getEncoded());
	// The file holds the CA and server certificate bags in that order.
	p12 = pkcs12(new File(dir, "server.p12"), caCert, serverCert);
    }

    /** Writes a PKCS#12 file holding the given certificate bags and the server's key. */
    File pkcs12(File p12, X509Certificate... certificates) throws Exception {
	char[] pw = PASSWORD.toCharArray();
	BouncyCastleProvider bc = new BouncyCastleProvider();
	// One encryptor, SHA with 3-key triple DES in CBC mode keyed from the password, serves both
	// the certificate bags and the key bag.
	OutputEncryptor enc = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
	    .setProvider(bc).build(pw);
	PKCS12SafeBag[] bags = new PKCS12SafeBag[certificates.length];
	for (int i = 0; i < bags.length; i++)
	    bags[i] = new JcaPKCS12SafeBagBuilder(certificates[i]).build();
	PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
	pfx.addEncryptedData(enc, bags);
	// The key bag is added as plain data, but the builder given enc shrouds the private key
	// itself.
	pfx.addData(new JcaPKCS12SafeBagBuilder(server.getPrivate(), enc).build());
	// The MAC over the whole PFX is keyed from the same password.
	Files.write(p12.toPath(), pfx.build(new JcePKCS12MacCalculatorBuilder().setProvider(bc), pw).getEncoded(ASN1Encoding.DER));
	return p12;
    }

    private X509Certificate certificate(long serial, String subject, PublicKey key, boolean isCA) throws Exception {
	long now = System.currentTimeMillis();
	// Validity runs from one minute (60000 ms) before now to one day (86400000 ms) after, so a
	// fresh certificate is already valid even with a small clock skew.
	X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"),
	    BigInteger.valueOf(serial), new Date(now - 60000), new Date(now + 86400000), new X500Name(subject), key);
	// Marked critical; isCA is true only for the CA certificate.
	b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
	return new JcaX509CertificateConverter().getCertificate(
	    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
    }
}
