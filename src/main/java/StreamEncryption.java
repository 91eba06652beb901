/*
 * Encrypts a stream for one recipient certificate as a PKCS#7 enveloped-data stream, and decrypts
 * such a stream with the matching private key. On the encrypting side the content is encrypted
 * with Triple-DES CBC under a content key, and that key is RSA-encrypted for the recipient. The
 * finished ASN.1 is then written to the output. Decryption comes in two forms: one returns a
 * stream that decrypts as it is read, and the other copies all the plaintext into a given output
 * stream. Both select recipient info 0, which matches the single recipient the encrypting side
 * writes.
 */
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.EncryptedContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.random.SecRandom;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 *  This class is responsible for the encryption and decryption of the stream this is what is actually used to transfer the files
 *
 */
public class StreamEncryption {


    private static SecureRandom random = SecRandom.getDefault();
    /**
     * Chunk size in bytes (4096) that writeTo uses when emitting the encoded enveloped data.
     */
    private static int BLOCK_SIZE = 0x1000;   /* 4kb */

    /**
     *  Creates a EnvelopedData object with an encrypted message from the a stream and encrypts it with the Triple-DES cipher.
     *  The content encryption key is encrypted with the recipient's public key. The finished enveloped-data stream (ASN.1)
     *  is written to the an OutputStream.
     */
    public static void createEnvelopedDataStream(InputStream is, OutputStream os, X509Certificate recipient) throws PKCSException, IOException {

    EnvelopedDataStream enveloped_data;
    try {
        enveloped_data =
            new EnvelopedDataStream(is, AlgorithmID.des_EDE3_CBC);
    } catch (NoSuchAlgorithmException e) {
        // Rewraps the missing-algorithm case so that callers only ever deal with PKCSException and
        // IOException.
        throw new PKCSException ("No implementation for Triple-DES-CBC.");
    }
    try {
        // set recipient info
        RecipientInfo recipients[] = new RecipientInfo[1];
        // Exactly one recipient is written; its public key from the certificate encrypts the
        // content key with RSA.
        recipients[0] = new RecipientInfo(recipient, AlgorithmID.rsaEncryption);
        enveloped_data.setRecipientInfos(recipients);
    } catch (NoSuchAlgorithmException e) {}
    // The input stream is consumed and encrypted here, while the output is written in BLOCK_SIZE
    // pieces.
    enveloped_data.writeTo(os, BLOCK_SIZE);
    }


   /**
     *  Create A single file stream given the recipients private key
     */
    public static  InputStream getDecryptedInputStream(InputStream is,PrivateKey privateKey) throws PKCSException, IOException {
     // Reads the enveloped-data header from the input; the encrypted content itself is read later
     // through the returned stream.
     EnvelopedDataStream enveloped_data = new EnvelopedDataStream(is);

    EncryptedContentInfoStream eci =(EncryptedContentInfoStream) enveloped_data.getEncryptedContentInfo();

        try {
            // the key belongs to the first recipient info
            enveloped_data.setupCipher(privateKey, 0);
            // The caller must finish reading this stream while the source stream is still open,
            // since plaintext is produced on demand.
            InputStream decrypted = enveloped_data.getInputStream();
            return decrypted;
        } catch (InvalidKeyException ex) {
            throw new PKCSException("Private key error: " + ex.getMessage());
        } catch (NoSuchAlgorithmException ex) {
            throw new PKCSException("Content encryption algorithm " + "not implemented: " + ex.getMessage());
        }

    }


    /**
     *  Create a stream given the recipients private key
     */
    public static void getEnvelopedDataStream(InputStream is, OutputStream os, PrivateKey privateKey) throws PKCSException, IOException {
     EnvelopedDataStream enveloped_data = new EnvelopedDataStream(is);

    EncryptedContentInfoStream eci =(EncryptedContentInfoStream) enveloped_data.getEncryptedContentInfo();

        try {
            // the key belongs to the first recipient info
            enveloped_data.setupCipher(privateKey, 0);
            InputStream decrypted = enveloped_data.getInputStream();
                 StreamCopier sc = new StreamCopier(decrypted ,os);
                 // Copies the whole decrypted content into os, so the method returns only after
                 // the source has been fully read.
                 sc.copyStream();
            } catch (InvalidKeyException ex) {
            throw new PKCSException("Private key error: " + ex.getMessage());
        } catch (NoSuchAlgorithmException ex) {
            throw new PKCSException("Content encryption algorithm " + "not implemented: " + ex.getMessage());
        }

    }

    }
