// Stand-in for iaik.security.random.SecRandom (commercial crypto toolkit, not served):
// hands out one shared JDK SecureRandom.
package iaik.security.random;

import java.security.SecureRandom;

/**
 * The default source of secure random numbers.
 */
public final class SecRandom {
    private static final SecureRandom DEFAULT = new SecureRandom();

    private SecRandom() {
    }

    /** Returns the shared SecureRandom. */
    public static SecureRandom getDefault() {
	return DEFAULT;
    }
}
