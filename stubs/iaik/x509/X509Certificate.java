// Stand-in for iaik.x509.X509Certificate (commercial crypto toolkit, not served): a certificate
// read by the JDK's CertificateFactory; every method hands on to it, the DNs come back as Name.
package iaik.x509;

import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate, DER or PEM encoded.
 */
public class X509Certificate extends java.security.cert.X509Certificate {
    private final java.security.cert.X509Certificate cert;

    /** Reads a certificate from a stream. */
    public X509Certificate(InputStream in) throws CertificateException {
	cert = (java.security.cert.X509Certificate)
	    CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /** Reads a certificate from its encoding. */
    public X509Certificate(byte[] encoded) throws CertificateException {
	this(new ByteArrayInputStream(encoded));
    }

    public Principal getSubjectDN() {
	return new Name(cert.getSubjectX500Principal());
    }

    public Principal getIssuerDN() {
	return new Name(cert.getIssuerX500Principal());
    }

    public PublicKey getPublicKey() {
	return cert.getPublicKey();
    }

    public byte[] getEncoded() throws java.security.cert.CertificateEncodingException {
	return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException,
	    NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
	cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
	    NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
	cert.verify(key, sigProvider);
    }

    public String toString() {
	return cert.toString();
    }

    public void checkValidity() throws java.security.cert.CertificateExpiredException,
	    java.security.cert.CertificateNotYetValidException {
	cert.checkValidity();
    }

    public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException,
	    java.security.cert.CertificateNotYetValidException {
	cert.checkValidity(date);
    }

    public int getVersion() {
	return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
	return cert.getSerialNumber();
    }

    public Date getNotBefore() {
	return cert.getNotBefore();
    }

    public Date getNotAfter() {
	return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
	return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
	return cert.getSignature();
    }

    public String getSigAlgName() {
	return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
	return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
	return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
	return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
	return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
	return cert.getKeyUsage();
    }

    public int getBasicConstraints() {
	return cert.getBasicConstraints();
    }

    public boolean hasUnsupportedCriticalExtension() {
	return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
	return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
	return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
	return cert.getExtensionValue(oid);
    }
}
