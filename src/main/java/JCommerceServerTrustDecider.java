/*
 * Server-side trust policy for client certificates: a table of trusted signer certificates keyed
 * by subject DN, plus two flags that decide the outcome when a client sends no certificate or an
 * untrusted chain. FTPx509.ServerContext fills the table through addTrustedSigner and sets both
 * flags before passing the decider to the SSL server context, which then calls isTrustedPeer for
 * each handshake. setTrustedSigners replaces the whole table.
 */
import iaik.security.ssl.SSLCertificate;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.ServerTrustDecider;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

public class JCommerceServerTrustDecider

/*
    This class implements the trust management for 
    incoming client certificates within a SSLServerContext.
 
*/ 

  implements ServerTrustDecider
{
    private final static boolean DEBUG = true;
    /**
     * Both default to false, so without the setters clients are accepted with or without a
     * certificate.
     */
    boolean require_certificate = false;
    boolean require_trusted_root = false;

	// only certificates for signers whose root issuer certificates are in this hashtable
	// will be trusted
	Hashtable signers = new Hashtable();
  
  /**
   * Adds a signer. And its root certificate authority in fact!
   */ 
  public Principal addTrustedSigner (Certificate certificate)
      throws CertificateException
  {
    X509Certificate x509Cert = null;
    // Other certificate types are re-parsed from their encoding by the SSL context's security
    // provider, so every stored entry is an X509Certificate, as hasTrustedRoot casts it.
    if (certificate instanceof X509Certificate)
      x509Cert = (X509Certificate) certificate;
    else {
      // re-parse the encoded certificate with the SSL security provider
      x509Cert = 
        SSLContext.getSecurityProvider().getX509Certificate (certificate.getEncoded());
    }
    Principal dn =  x509Cert.getSubjectDN();

    System.out.println ("Adding dn: " + dn);
    // Several certificates may share a subject DN, so each DN maps to a Vector that is created
    // with capacity 4 on first use. Adding the same certificate twice stores a duplicate, which
    // the equals lookup simply matches first.
    Vector certs = (Vector)signers.get(dn);

    if(certs == null)
      {
	certs = new Vector(4);
	signers.put(dn, certs);
      }
    certs.addElement(x509Cert);

    return dn;
  }

  /*
	Checks whether this certificate has a trusted root and returns
	true if the chain is terminated by a trusted certificate.
	Please note that if the last element of certificateChain
	is a self-signed certificate itself, its root signature is
	ignored.
  */

  private boolean hasTrustedRoot (X509Certificate[] certificateChain)
  {
    try
      {
	// Walks from the leaf upward. At each index it first verifies that the previous certificate
	// was signed by this one, then looks up this one's DN in signers and returns true on an equals
	// match. Example: with chain [client, ca] and ca registered, i=0 finds nothing; i=1 verifies
	// client under ca's key, finds ca and returns true. Signatures above the first trusted
	// certificate are never checked.
	for(int i=0; i<certificateChain.length; i++)
	  {
	    // verify the signature only if there is a signer above this one
	    if (i>0)
	      {
		// A bad signature throws, and the catch turns that into false.
		certificateChain[i-1].verify(certificateChain[i].getPublicKey());
	      }
	    Vector certs = (Vector)signers.get(
                  certificateChain[i].getSubjectDN());
            if(certs != null) { // is there a trusted signer?
		for(int j=0; j<certs.size(); j++)
	  	{
	    	    X509Certificate currentCert = (X509Certificate)certs.elementAt(j);
		    if (currentCert.equals(certificateChain[i]))
			return true;
		} // for
	    }
	  
	} // for
      }
    catch (Exception ex)
      {
	System.out.println("An " + ex.getClass().getName() + " occured: " + ex.getMessage());
	ex.printStackTrace();
	return false;
      }
    // Reached when no certificate in the chain matched, including an empty chain.
    return false;
  }

  /**
   * Checks the trust of the client certificate in the given certificate
   * chain. If no certificates are given, this function has to decide
   * whether the connection should be built or not. Right now, this is
   * done depending on the other two flags!
   */
  public boolean isTrustedPeer(SSLCertificate certificate)
  {
    System.out.println ("isTrustedPeer(..) from DemoServerTrustDecider called!");
    // A missing certificate and a missing chain get the same treatment.
    if (certificate == null) {
      System.out.println ("Client doesn't send a certificate. Connection " + 
                          (require_certificate ?
                           "refused." : "accepted."));
      return !require_certificate;
    }
    
    X509Certificate[] certificate_chain = certificate.getCertificateChain ();
    if (certificate_chain == null) {
      System.out.println ("Client doesn't send a certificate. Connection " + 
                          (require_certificate ?
                           "refused." : "accepted."));
      return !require_certificate;
    }
    
    if (hasTrustedRoot (certificate_chain)) {
      System.out.println ("Certificate has trusted root. Connection accepted.");
      return true;
    }
    System.out.println ("Certificate has NO trusted root. Connection " + 
                        (require_trusted_root ? 
                         "refused." : "accepted."));
    // With require_trusted_root false, as FTPx509.ServerContext sets it, an untrusted chain is
    // still accepted, and hasTrustedRoot then only affects the log message.
    return !require_trusted_root;
  }
  

  /**
   * Set the flag which determines whether a client has to 
   * send a certificate. 
   * @param required  <code>true</code> if a client must have a certificate.
   */
  public void setRequireCertificate (boolean required)
  {
    System.out.println ("setRequireCertificate to " + required);
    this.require_certificate = required;
  }


  /**
   * Set the flag which determines whether a certificate has
   * to have a trusted root.
   * @param required  <code>true</code> if a trusted root must be available.
   */
  public void setRequireTrustedRoot (boolean required)
  {
    System.out.println ("setRequireTrustedRoot to " + required);
    this.require_trusted_root = required;
  }
  
  public void setTrustedSigners (Certificate[] certificateList)
    throws CertificateException
  {
    // The old table is discarded before adding. If one entry throws, the exception propagates and
    // the table keeps only the certificates added before it.
    signers = new Hashtable ();
    for (int i = 0; i < certificateList.length; i++)
     addTrustedSigner (certificateList[i]);
  }
  
}
