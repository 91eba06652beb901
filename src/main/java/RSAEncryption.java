/*
 * File-to-file RSA encryption and decryption with PKCS#1 v1.5 padding through the JCE Cipher API,
 * using the IAIK provider that init registers. encrypt cuts the input into 32-byte chunks and
 * writes one RSA block per chunk, back to back. decrypt reads blocks of the key's modulus length
 * and writes each decrypted chunk, so output from encrypt decrypts only with the matching private
 * key. Both refuse to overwrite an existing output file and return 0 on success or -1 on a
 * cryptographic error.
 */
import iaik.security.provider.IAIK;
import iaik.security.random.SecRandom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

public class RSAEncryption {


  /**
   * Plaintext bytes per RSA block. PKCS#1 v1.5 padding adds at least 11 bytes, so the key needs a
   * modulus of at least 43 bytes; a 1024-bit key turns each 32-byte chunk into a 128-byte block.
   */
  private static final int DEC_BLOCKSIZE = 32;

  private static SecureRandom random;

  static {
    random =  SecRandom.getDefault();
  }


  // initialize IAIK-JCE
  public static void init() {
    IAIK.addAsProvider(true);
  }

/* Encrypt with the public key into a file. */
 public static int encrypt(String inputfile, String outputfile, PublicKey rsa_pub) throws IOException {
    try {

      File infile  = new File(inputfile);
      File outfile = new File(outputfile);
      // Checked before any stream is opened, so an existing file is never truncated; this
      // IOException reaches the caller instead of becoming -1.
      if (outfile.exists()) {
        throw new IOException("File "+outfile+"already exist");
      }

      // create a RSA Cipher object
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");

      // initialize the Cipher for encryption
      rsa.init(Cipher.ENCRYPT_MODE, rsa_pub);


      BufferedInputStream in = new BufferedInputStream(
        new FileInputStream(infile)
      );
      BufferedOutputStream out = new BufferedOutputStream(
        new FileOutputStream(outfile));

      // read the input stream block by block
      byte [] plain = new byte[DEC_BLOCKSIZE];
      int len;
      while (in.available() > 0) {
        len = in.read(plain);
        // Each chunk gets its own doFinal and therefore its own padding; the last chunk may be
        // shorter than 32 bytes.
        byte [] encrypted = rsa.doFinal(plain, 0, len);
        out.write(encrypted);
      }

      in.close();
      out.close();

    } catch (GeneralSecurityException e) {
      System.err.println(e.toString());
      return -1;
    }
    return 0;
  }

  /* Decrypt with the Private key into a file */
  public static int decrypt (String inputfile, String outputfile, PrivateKey rsa_priv) throws IOException {
    try {

      File infile  = new File(inputfile);
      File outfile = new File(outputfile);
      if (outfile.exists()) {
        throw new IOException("File "+outfile+"already exist");
      }

      // create a RSA Cipher object
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");

      // initialize the Cipher for decryption
      rsa.init(Cipher.DECRYPT_MODE, rsa_priv);


      BufferedInputStream in = new BufferedInputStream(
        new FileInputStream(infile)
      );
      BufferedOutputStream out = new BufferedOutputStream(
        new FileOutputStream(outfile));

      // read the input stream block by block
      byte [] encrypted = new byte[(((RSAKey) rsa_priv).getModulus().bitLength() + 7) / 8];
      int len;
      while (in.available() > 0) {
        len = in.read(encrypted);
        byte [] decrypted = rsa.doFinal(encrypted, 0, len);
        out.write(decrypted);
      }

      in.close();
      out.close();

    } catch (GeneralSecurityException e) {
      System.err.println(e.toString());
      return -1;
    }

    return 0;
  }

}
