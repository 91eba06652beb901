// Stand-in for iaik.security.ssl.CipherSuite (commercial SSL toolkit, not served): a named
// cipher suite; the JDK's TLS carries out those of them it supports (see SSLServerContext).
package iaik.security.ssl;

/**
 * A cipher suite, known by its name. The constructor also takes its key exchange, bulk
 * cipher and MAC, its two identifier bytes and its key and IV lengths, which are not kept.
 */
public final class CipherSuite {
    public static final CipherSuite
	SSL_RSA_WITH_NULL_MD5 = new CipherSuite("SSL_RSA_WITH_NULL_MD5", "RSA", "NULL", "MD5", 0, 1, 0, 0),
	SSL_RSA_WITH_NULL_SHA = new CipherSuite("SSL_RSA_WITH_NULL_SHA", "RSA", "NULL", "SHA", 0, 2, 0, 0),
	SSL_RSA_EXPORT_WITH_RC4_40_MD5 = new CipherSuite("SSL_RSA_EXPORT_WITH_RC4_40_MD5",
	    "RSA_EXPORT", "RC4", "MD5", 0, 3, 5, 0),
	SSL_RSA_WITH_RC4_MD5 = new CipherSuite("SSL_RSA_WITH_RC4_128_MD5", "RSA", "RC4", "MD5", 0, 4, 16, 0),
	SSL_RSA_WITH_RC4_SHA = new CipherSuite("SSL_RSA_WITH_RC4_128_SHA", "RSA", "RC4", "SHA", 0, 5, 16, 0),
	SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = new CipherSuite("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
	    "RSA_EXPORT", "RC2/CBC/NoPadding", "MD5", 0, 6, 5, 8),
	SSL_RSA_WITH_IDEA_CBC_SHA = new CipherSuite("SSL_RSA_WITH_IDEA_CBC_SHA",
	    "RSA", "IDEA/CBC/NoPadding", "SHA", 0, 7, 16, 8),
	SSL_RSA_EXPORT_WITH_DES40_CBC_SHA = des40("RSA", 8),
	SSL_RSA_WITH_DES_CBC_SHA = des("RSA", 9),
	SSL_RSA_WITH_3DES_EDE_CBC_SHA = des3("RSA", 10),
	SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA = des40("DH_DSS", 11),
	SSL_DH_DSS_WITH_DES_CBC_SHA = des("DH_DSS", 12),
	SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA = des3("DH_DSS", 13),
	SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA = des40("DH_RSA", 14),
	SSL_DH_RSA_WITH_DES_CBC_SHA = des("DH_RSA", 15),
	SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA = des3("DH_RSA", 16),
	SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = des40("DHE_DSS", 17),
	SSL_DHE_DSS_WITH_DES_CBC_SHA = des("DHE_DSS", 18),
	SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = des3("DHE_DSS", 19),
	SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = des40("DHE_RSA", 20),
	SSL_DHE_RSA_WITH_DES_CBC_SHA = des("DHE_RSA", 21),
	SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = des3("DHE_RSA", 22),
	SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = new CipherSuite("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
	    "DH_anon_EXPORT", "RC4", "MD5", 0, 23, 5, 0),
	SSL_DH_anon_WITH_RC4_MD5 = new CipherSuite("SSL_DH_anon_WITH_RC4_128_MD5",
	    "DH_anon", "RC4", "MD5", 0, 24, 16, 0),
	SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA = des40("DH_anon", 25),
	SSL_DH_anon_WITH_DES_CBC_SHA = des("DH_anon", 26),
	SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = des3("DH_anon", 27);

    final String name;

    public CipherSuite(String name, String keyExchange, String cipher, String mac,
		       int id1, int id2, int keyLength, int ivLength) {
	this.name = name;
    }

    private static CipherSuite des40(String keyExchange, int id) {
	return new CipherSuite("SSL_" + keyExchange + "_EXPORT_WITH_DES40_CBC_SHA",
	    keyExchange + "_EXPORT", "DES/CBC/NoPadding", "SHA", 0, id, 5, 8);
    }

    private static CipherSuite des(String keyExchange, int id) {
	return new CipherSuite("SSL_" + keyExchange + "_WITH_DES_CBC_SHA",
	    keyExchange, "DES/CBC/NoPadding", "SHA", 0, id, 8, 8);
    }

    private static CipherSuite des3(String keyExchange, int id) {
	return new CipherSuite("SSL_" + keyExchange + "_WITH_3DES_EDE_CBC_SHA",
	    keyExchange, "DESede/CBC/NoPadding", "SHA", 0, id, 24, 8);
    }
}
