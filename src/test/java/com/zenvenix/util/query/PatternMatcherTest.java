/*
 * Checks PatternMatcher's pattern language: '*' matches any run of characters, '?' exactly one,
 * '&' makes the next character literal, and a leading "&i" turns off case (plain patterns keep it,
 * so "a*" rejects "ABC"). A malformed pattern throws InvalidPatternException, whose errorOffset
 * names the offending character.
 */
package com.zenvenix.util.query;

import static org.junit.Assert.*;

import org.junit.Test;

public class PatternMatcherTest {
    @Test
    public void matchesWildcardsEscapesAndCase() {
        assertTrue(new PatternMatcher("a*c").match("abc"));
        assertFalse(new PatternMatcher("a*c").match("ab"));
        assertTrue(new PatternMatcher("a?c").match("axc"));
        assertFalse(new PatternMatcher("a?c").match("ac"));
        assertTrue(new PatternMatcher("a&*").match("a*"));
        assertFalse(new PatternMatcher("a&*").match("ab"));
        assertTrue(new PatternMatcher("&ia*").match("ABC"));
        assertFalse(new PatternMatcher("a*").match("ABC"));
    }

    @Test
    public void invalidPatternsGiveTheirOffset() {
        // Each offset lands on a character: the '(' at 1, a trailing '&' at 2, the 'i' of an "&i"
        // that is not at the start at 3, and the unknown 'x' after '&' at 2.
        assertOffset("a(b", 1);
        assertOffset("ab&", 2);
        assertOffset("ab&i", 3);
        assertOffset("a&x", 2);
    }

    private static void assertOffset(String pattern, int offset) {
        try {
            new PatternMatcher(pattern);
            fail(pattern);
        } catch (InvalidPatternException e) {
            assertEquals(pattern, offset, e.errorOffset);
        }
    }
}
