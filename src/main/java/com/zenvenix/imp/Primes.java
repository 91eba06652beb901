/*
 * Finds primes by testing odd candidates upward by trial division; nextPrime is the only entry
 * point, and WeakCache uses it to pick the length of each grown table.
 */
package com.zenvenix.imp;

/**
 * Prime numbers for sizing hash tables.
 */
public final class Primes {

    private Primes() {
    }

    /**
     * Returns the smallest prime that is at least n, and 2 for any n up to 2. For example,
     * nextPrime(100) is 101 and nextPrime(101) is 101.
     */
    public static int nextPrime(int n) {
	// Every n of 2 or less, including zero and negatives, gets the smallest prime.
	if (n <= 2) {
	    return 2;
	}
	// Only odd candidates are tried. Integer.MAX_VALUE is itself prime, so the loop ends
	// before the candidate could overflow.
	for (int candidate = n | 1; ; candidate += 2) {
	    if (isPrime(candidate)) {
		return candidate;
	    }
	}
    }

    /**
     * Trial division by odd divisors up to the square root; n must be odd and at least 3.
     */
    private static boolean isPrime(int n) {
	// Testing d <= n / d instead of d * d <= n cannot overflow near Integer.MAX_VALUE; for 11, d =
	// 3 leaves a remainder, and d = 5 stops the loop because 11 / 5 is 2.
	for (int d = 3; d <= n / d; d += 2) {
	    if (n % d == 0) {
		return false;
	    }
	}
	return true;
    }
}
