// Stand-in for iaik.pkcs.pkcs7.EnvelopedDataStream (commercial crypto toolkit, not served):
// PKCS#7 enveloped data written and read as a stream with Bouncy Castle's CMS classes.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.security.random.SecRandom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * PKCS#7 enveloped data as a stream. Made with content and an algorithm, it
 * encrypts the content for its recipients in {@link #writeTo}; made with
 * encoded enveloped data, it decrypts the content for one recipient's key.
 */
public final class EnvelopedDataStream {
    private InputStream content;
    private AlgorithmID contentEncryption;
    private RecipientInfo[] recipients = new RecipientInfo[0];
    private CMSEnvelopedDataParser parser;
    private InputStream decrypted;

    /**
     * Prepares the content of the stream for encryption.
     *
     * @throws NoSuchAlgorithmException if the content-encryption algorithm is not installed
     */
    public EnvelopedDataStream(InputStream content, AlgorithmID contentEncryption)
	    throws NoSuchAlgorithmException {
	contentEncryption.checkAvailable();
	this.content = content;
	this.contentEncryption = contentEncryption;
    }

    /** Reads encoded enveloped data from the stream. */
    public EnvelopedDataStream(InputStream in) throws PKCSException, IOException {
	try {
	    parser = new CMSEnvelopedDataParser(in);
	} catch (CMSException e) {
	    throw new PKCSException("not enveloped data: " + e.getMessage());
	}
    }

    public void setRecipientInfos(RecipientInfo[] recipients) {
	this.recipients = recipients;
    }

    /** Encrypts the content and writes the enveloped data, in blocks of the given size. */
    public void writeTo(OutputStream os, int blockSize) throws PKCSException, IOException {
	try {
	    CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
	    generator.setBufferSize(blockSize);
	    for (RecipientInfo r : recipients)
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(r.certificate,
		    new AlgorithmIdentifier(new ASN1ObjectIdentifier(r.keyEncryption.getOid()), DERNull.INSTANCE)));
	    OutputStream out = generator.open(os, new JceCMSContentEncryptorBuilder(
		new ASN1ObjectIdentifier(contentEncryption.getOid())).setSecureRandom(SecRandom.getDefault()).build());
	    content.transferTo(out);
	    out.close();
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new PKCSException("cannot encrypt: " + e.getMessage());
	}
    }

    /** Returns the encrypted-content part of the data read. */
    public EncryptedContentInfoStream getEncryptedContentInfo() {
	// Returns a new empty holder on each call, carrying nothing of the data read, unlike the IAIK
	// class, whose EncryptedContentInfoStream describes the encrypted content.
	return new EncryptedContentInfoStream();
    }

    /**
     * Recovers the content key with the private key of the recipient at the
     * given index and sets up the decryption of the content.
     *
     * @throws InvalidKeyException if the key does not open the recipient's content key
     * @throws NoSuchAlgorithmException if the content-encryption algorithm is not installed
     */
    public void setupCipher(PrivateKey key, int recipientInfoIndex)
	    throws InvalidKeyException, NoSuchAlgorithmException {
	List<RecipientInformation> infos = new ArrayList<>(parser.getRecipientInfos().getRecipients());
	try {
	    decrypted = infos.get(recipientInfoIndex)
		.getContentStream(new JceKeyTransEnvelopedRecipient(key)).getContentStream();
	} catch (CMSException e) {
	    for (Throwable t = e; t != null; t = t.getCause())
		if (t instanceof NoSuchAlgorithmException)
		    throw (NoSuchAlgorithmException) t;
	    throw new InvalidKeyException(e.getMessage(), e);
	} catch (IOException e) {
	    throw new InvalidKeyException(e.getMessage(), e);
	}
    }

    /** Returns the decrypted content, once {@link #setupCipher} has run. */
    public InputStream getInputStream() {
	return decrypted;
    }
}
