import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.provider.IAIK;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLSocket;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class FTPx509 {

  private static Random random;

  static {
    random = new SecureRandom();
  }

  /**
   * Construct a SSLClient context that will use a special trust decider.
   */
  public static SSLClientContext ClientContext (PKCS12 pk12)   {
	SSLSocket s;

	// create a SSLClientContext,...
	s = null;
    SSLClientContext context = new SSLClientContext ();

    // create a private cipher suite
    CipherSuite myBlowfish = new CipherSuite ("PRIVATE_RSA_WITH_BLOWFISH_CBC_SHA", 
                                              "RSA", "Blowfish/CBC/NoPadding", 
                                              "SHA", 255, 35,
                                              16, 8);

    // create some cipher suites including the private one
    CipherSuite[] cs = new CipherSuite[] {
      myBlowfish,
      CipherSuite.SSL_RSA_WITH_NULL_MD5,
      CipherSuite.SSL_RSA_WITH_NULL_SHA,
      CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5,
      CipherSuite.SSL_RSA_WITH_RC4_MD5,
      CipherSuite.SSL_RSA_WITH_RC4_SHA,
      CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
      CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA,
      CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
      CipherSuite.SSL_RSA_WITH_DES_CBC_SHA,
      CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
      CipherSuite.SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA,
      CipherSuite.SSL_DH_DSS_WITH_DES_CBC_SHA,
      CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA,
      CipherSuite.SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA,
      CipherSuite.SSL_DH_RSA_WITH_DES_CBC_SHA,
      CipherSuite.SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA,
      CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
      CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA,
      CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
      CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
      CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA,
      CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
      CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,
      CipherSuite.SSL_DH_anon_WITH_RC4_MD5,
      CipherSuite.SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA,
      CipherSuite.SSL_DH_anon_WITH_DES_CBC_SHA,
      CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA
    };

    // set the trust decider
    JCommerceClientTrustDecider trustDecider =
      new JCommerceClientTrustDecider ();
    context.setTrustDecider (trustDecider);

	return context;
  }

/* Construit un context SSL cote serveur en se basant sur le certificat pkcs12
   qui contient le certificat du serveur, dispose des cles necessaires... */

	public static SSLServerContext ServerContext (PKCS12 pk12)
	{
		if (pk12 != null)
        {
        	SSLServerContext serverContext = 
    			new SSLServerContext ();	
	        JCommerceServerTrustDecider trustDecider =
    	        new JCommerceServerTrustDecider ();
		
        	trustDecider.setRequireCertificate (false);
    	    trustDecider.setRequireTrustedRoot (false);
			
        	serverContext.setTrustDecider (trustDecider);
            Vector cas = new Vector();    
			try
			{
				X509Certificate chain[] = new X509Certificate[2];
        		CertificateBag cb[] = pk12.getCertificateBags();
        		chain[1] = cb[0].getCertificate();
       			chain[0] = cb[1].getCertificate();            
        		serverContext.setRSACertificate(chain, pk12.getKeyBag().getPrivateKey());
            	Principal dn = trustDecider.addTrustedSigner(chain[1]);
            	cas.addElement(dn);
        	}
        	catch (Exception ex) 
        	{
         		ex.printStackTrace();
         		return null;
        	}
			
        	// build the list of cipher suites including the private one
        	CipherSuite myBlowfish = 
        		new CipherSuite ("PRIVATE_RSA_WITH_BLOWFISH_CBC_SHA", 
                    "RSA", "Blowfish/CBC/NoPadding", "SHA", 255, 35, 16, 8);
        	CipherSuite[] cs = new CipherSuite[] { myBlowfish,
          	   CipherSuite.SSL_RSA_WITH_RC4_MD5,
        	   CipherSuite.SSL_RSA_WITH_RC4_SHA,
 	           CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA,
 	           CipherSuite.SSL_RSA_WITH_DES_CBC_SHA,
    	       CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
        	   CipherSuite.SSL_DH_DSS_WITH_DES_CBC_SHA,
	           CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA,
        	   CipherSuite.SSL_DH_RSA_WITH_DES_CBC_SHA,
          	   CipherSuite.SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA,
           	   CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA,
           	   CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
  		       CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA,
   		       CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA };
	
        	// set the cipher suites for this SSLServerContext
        	serverContext.setEnabledCipherSuites(cs); 
	        serverContext.updateCipherSuites(); 	  

	        // list of the accepted certificate authorities
	        Name[] acceptedCAs = new Name[cas.size()];
    	    cas.copyInto(acceptedCAs);
    	    // certificate types: rsa_sign, dss_sign
        	byte[] types = new byte[] { 1, 2 };
			return serverContext;
		}
	    else
    	    System.err.println("there is no certificate installed.SSL will not be used");
		return null;
	}

/* Construit un PKCS12 contenant le certificat du server  et notamment la cle privee*/
    public static PKCS12 getPKCS12Certificat (File f, String password)
    {
        try 
        {
    	    if (f.exists() && f.isFile()) 
        	{
        		PKCS12 np12 = new PKCS12(new FileInputStream(f));
        		np12.decrypt(password.toCharArray());
			    return np12;
			}
    	    else
	   	    	return null;	
		} catch (Exception e) {
	        e.printStackTrace();
        	return null;
		}
    }

/* Retrieve the private key in the PKCS12 */
	public static PrivateKey getPrivateKeyFromCertificat (PKCS12 cert)
	{
		return cert.getKeyBag().getPrivateKey();
	}

/* Retrieve the public key in a certificate .X509 in a file given*/
	public static PublicKey getPublicKeyFromFile (File f)
    {
        try 
        {
    	    if (f.exists() && f.isFile()) 
        	{
	        	X509Certificate pki = new X509Certificate
				                      (new FileInputStream(f));
    	        PublicKey pub = pki.getPublicKey();
				return pub; 
			}
    	    else
	   	    	return null;	
		} catch (Exception e) {
	        e.printStackTrace();
        	return null;
		}
    }

/* Retrieve the X509 certificate of a file given*/
	public static X509Certificate getX509Certificate (File f)
    {
        try 
        {
    	    if (f.exists() && f.isFile()) 
        	{
	        	X509Certificate pki = new X509Certificate
				                      (new FileInputStream(f));
				return pki; 
			}
    	    else
	   	    	return null;	
		} catch (Exception e) {
	        e.printStackTrace();
        	return null;
		}
    }

/* Indispensable pour SSL */
    public static void init ()
    {
        IAIK.addAsProvider(false);
    }

/* Retourne un nombre aleatoire */
	protected static String nextChallenge()
	{
		random.setSeed(random.nextLong() + System.currentTimeMillis());
		long value = (random.nextLong() >> 8) + random.nextLong();
		return Long.toHexString(value);
	}

/* retourne un nombre aleatoire */
	public static long nextRandom ()
    {
        return random.nextLong();
    }

/* Transforme un tableau de byte contenant une signature en hexadecimal...

	basically, this function is used to convert a signature into some String
	so that the String can be sent through a socket.
	
*/    
	public static String parseFromSign (byte [] sig)
	{
		if (sig == null)
			return null;
		String s = "";
		for (int i=0;i<sig.length;i++)
		{
			s += Long.toHexString(sig[i] & 0xFF) + ":";
		}
		return s;
	}

/* Constraire un tableau de bytes contenant la signature a partir du String..

	basically, this function is used to convert a String which has been received
	through a socket, into a signature (byte [])
	
*/    
	public static byte [] parseToSign (String s)
	{
		if (s == null)
			return null;
		StringTokenizer tok = new StringTokenizer(s,":");
		byte result[] = new byte[tok.countTokens()];
		for(int i=0;i<result.length;i++)
			result[i] = (byte) Integer.parseInt(tok.nextToken(),16);
		return result;
	}

/* Effectue la signature de la sequence chal avec la clef privee 

	we use MD5/RSA.	
*/
	public static byte [] sign (String chal, PrivateKey skey)
	{
		if (chal == null)
			return null;
		try
		{
			Signature signature = Signature.getInstance("MD5/RSA");	
			signature.initSign(skey);
			char [] chars = chal.toCharArray();
			for (int i=0;i<chars.length;i++)
			{
				signature.update((byte)chars[i]);
			}
			byte []sig = signature.sign();
			return sig;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

/* Effectue la verification de la signature du String s (HEXADECIMAL!!!!)
   correspondant a la sequence chal avec la clef publique skey
   Return TRUE ou FALSE */
	public static boolean verifySign (String chal,PublicKey skey, String s)
	{
		if ( chal == null | skey == null)
			return false;
		try
		{
			byte sig[] = parseToSign(s);
			Signature signature = Signature.getInstance("MD5/RSA");
			signature.initVerify(skey);
			char [] chars = chal.toCharArray();
			for (int i=0;i<chars.length;i++)
			{
				signature.update((byte)chars[i]);
			}
			return signature.verify(sig); 
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
