/*
 * Client-side trust and certificate selection for the IAIK SSL library. During the handshake the
 * library calls getCertificate with the key exchange name, and the method picks the RSA, DSA or DH
 * certificate by the name's prefix. It also stores the matching key in private_key, which
 * getPrivateKey returns afterwards, so the two calls depend on that order. isTrustedPeer checks
 * the server chain by verifying every signature up to a self-signed last certificate.
 */
import iaik.security.ssl.ClientTrustDecider;
import iaik.security.ssl.SSLCertificate;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class JCommerceClientTrustDecider 
  implements ClientTrustDecider
{

  private final static boolean DEBUG = true;

  private X509Certificate[] rsa_cert;
  private PrivateKey rsa_private_key;
  
  private X509Certificate[] dsa_cert;
  private PrivateKey dsa_private_key;

  private X509Certificate[] dh_cert;
  private PrivateKey dh_private_key;
  
  /**
   * Key picked by the most recent getCertificate call; it is null before the first call and is
   * shared by every handshake that uses this decider.
   */
  private PrivateKey private_key;


  public JCommerceClientTrustDecider ()
  {
  }

  public JCommerceClientTrustDecider (String keyStoreFileName)
  {
  }

  private final void debug (String s)
  {
    if (DEBUG)
      System.out.println (s);
  }
  
  
  public SSLCertificate getCertificate (byte[] certificateTypes, 
                        Principal[] certificateAuthorities,
                        String keyExchangeAlgorithm)
  {
    
    debug ("Key exchange algorithm: " + keyExchangeAlgorithm);
      
    debug ("Server accepts the following CAs:");
    // The CAs and certificate types are only logged; the choice below depends on
    // keyExchangeAlgorithm alone.
    for (int i=0; i<certificateAuthorities.length; i++) {
      debug (certificateAuthorities[i].toString());
    }

    debug ("Server requests the following certificate types:");
    for (int i=0; i<certificateTypes.length; i++) {
      switch (certificateTypes[i]) {
        case 1: 
	  debug ("rsa_sign");
	  break;
        case 2:           
	  debug ("dss_sign");
	  break;
        case 3: 
	  debug ("rsa_fixed_dh");
	  break;
        case 4:
	  debug ("dss_fixed_dh");
	  break;
        case 5:
	  debug ("rsa_ephemeral_dh");
	  break;
        case 6:  
	  debug ("dss_ephemeral_dh");
	  break;
        case 20:    
          debug ("fortezza_dms");
	  break;
      }                
    }
    
    // Checks run on prefixes: "DHE_RSA" selects RSA and "DHE_DSS" selects DSA, while "DH_RSA",
    // "DH_DSS" and "DH_anon" all match "DH_" and select DH. Any other name returns null, and
    // private_key then keeps its previous value.
    if (keyExchangeAlgorithm.startsWith ("RSA") ||
        keyExchangeAlgorithm.startsWith ("DHE_RSA")) {
       debug ("return RSA certificate...");
       private_key = rsa_private_key;
       return new SSLCertificate (rsa_cert);
    }

    if (keyExchangeAlgorithm.startsWith ("DHE_DSS")) {
       debug ("return DSA certificate...");
       private_key = dsa_private_key;
       return new SSLCertificate (dsa_cert);
    }
    
    if (keyExchangeAlgorithm.startsWith ("DH_")) {
       debug ("return DH certificate...");
       private_key = dh_private_key;
       return new SSLCertificate (dh_cert);
    }

    return null;
  }
  
  
  public PrivateKey getPrivateKey () // required by SSL
  {
    return private_key;
  }
  
  
  public boolean isTrustedPeer (SSLCertificate certificate)
  {

    // A server that sends no certificate is accepted.
    if (certificate == null) {
      return true;
    }
    
    X509Certificate[] certChain = certificate.getCertificateChain ();
    
    debug ("Server certificate chain");
    for (int i = 0; i < certChain.length; i++)
      debug (certChain[i].getSubjectDN().toString());
        
    return verifyCertificateChain (certChain);
  }
  

  public boolean verifyCertificateChain (X509Certificate[] chain)
  {
    // Verification runs from the top down: the last element must verify under its own key, then
    // each chain[i-1] under chain[i]'s key, so [leaf, ca] checks ca against itself and then leaf
    // against ca. An empty chain makes chain[len-1] throw inside the try and gives false.
    int len = chain.length;
    
    try {
      // first verify last self-signed root-CA certificate:

      chain[len-1].verify (chain[len-1].getPublicKey ());
      
      // verify all remaining certificates:
      
      for (int i=len-1; i > 0; i--) {
        chain[i-1].verify (chain[i].getPublicKey ());
      }      
    } catch (Exception ex) {
      return false;
    }
    return true;
  }


}
