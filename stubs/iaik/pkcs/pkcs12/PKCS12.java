// Stand-in for iaik.pkcs.pkcs12.PKCS12 (commercial crypto toolkit, not served): a PKCS#12 file
// opened with Bouncy Castle's PKCS#12 classes, the certificate bags kept in file order.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * A PKCS#12 file: its certificate bags and its private key, readable once
 * {@link #decrypt(char[])} has checked the password.
 */
public final class PKCS12 {
    private static final Provider BC = new BouncyCastleProvider();

    private final byte[] encoded;
    private final List<CertificateBag> certificateBags = new ArrayList<>();
    private KeyBag keyBag;

    /** Reads the whole file from the stream. */
    public PKCS12(InputStream in) throws IOException {
	encoded = in.readAllBytes();
    }

    /**
     * Checks the integrity MAC with the password and opens the bags.
     *
     * @throws PKCSException if the password is wrong or the file cannot be read
     */
    public void decrypt(char[] password) throws PKCSException {
	try {
	    PKCS12PfxPdu pfx = new PKCS12PfxPdu(encoded);
	    if (pfx.hasMac() && !pfx.isMacValid(
		    new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password))
		throw new PKCSException("wrong password (MAC check failed)");
	    InputDecryptorProvider decryptor =
		new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password);
	    certificateBags.clear();
	    for (ContentInfo info : pfx.getContentInfos()) {
		PKCS12SafeBagFactory factory =
		    info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
		    ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
		for (PKCS12SafeBag bag : factory.getSafeBags()) {
		    Object value = bag.getBagValue();
		    if (value instanceof X509CertificateHolder) {
			byte[] cert = ((X509CertificateHolder) value).getEncoded();
			certificateBags.add(new CertificateBag(new X509Certificate(cert)));
		    } else if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
			keyBag = keyBag(((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor));
		    } else if (value instanceof PrivateKeyInfo) {
			keyBag = keyBag((PrivateKeyInfo) value);
		    }
		}
	    }
	} catch (PKCSException e) {
	    throw e;
	} catch (Exception e) {
	    PKCSException pe = new PKCSException("cannot read the PKCS#12 file: " + e.getMessage());
	    pe.initCause(e);
	    throw pe;
	}
    }

    private static KeyBag keyBag(PrivateKeyInfo info) throws IOException {
	return new KeyBag(new JcaPEMKeyConverter().getPrivateKey(info));
    }

    /** Returns the certificate bags in the order of the file. */
    public CertificateBag[] getCertificateBags() {
	return certificateBags.toArray(new CertificateBag[0]);
    }

    /** Returns the private-key bag, or null if the file has none. */
    public KeyBag getKeyBag() {
	return keyBag;
    }
}
