// Stand-in for iaik.asn1.structures.Name (commercial crypto toolkit, not served):
// a distinguished name, here held as a JDK X500Principal.
package iaik.asn1.structures;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * The distinguished name of a certificate's subject or issuer.
 */
public final class Name implements Principal {
    private final X500Principal principal;

    public Name(X500Principal principal) {
	this.principal = principal;
    }

    public String getName() {
	return principal.getName();
    }

    public boolean equals(Object o) {
	return o instanceof Name && principal.equals(((Name) o).principal);
    }

    public int hashCode() {
	return principal.hashCode();
    }

    public String toString() {
	return getName();
    }
}
