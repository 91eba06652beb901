/*
 * Holds one type's running tally, which Accumulator updates directly through the package-private
 * fields. It also supplies the fixed-width column formatting Accumulator uses for its rows.
 */
package com.zenvenix.tools;

/**
 * The tally of one type in an Accumulator: how many objects of the type were seen and how many
 * bytes of storage they take.
 */
public class AccumulatorEntry {
    String typeName;
    int count;
    /**
     * A long, since it sums many object sizes that each arrive as an int.
     */
    long bytes;

    AccumulatorEntry(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Returns s in a column of exactly width characters. A longer s is cut to its first width
     * characters; a shorter one is padded with spaces on the right when leftJustify is true, and
     * on the left when it is false.
     */
    public static String padOrTruncate(String s, int width, boolean leftJustify) {
        // A string exactly width long is returned as a substring equal to itself.
        if (s.length() >= width)
            return s.substring(0, width);
        StringBuffer pad = new StringBuffer(width);
        for (int i = s.length(); i < width; i++)
            pad.append(' ');
        // For example, padOrTruncate("42", 5, false) builds three spaces and returns "   42"; with
        // true it returns "42   ".
        return leftJustify ? s + pad : pad + s;
    }
}
