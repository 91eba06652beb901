/*
 * Tallies objects by type name as Accumulate is called, one entry per distinct name, then dump
 * prints them. Rows come in the TreeMap's sorted key order, and grand totals are summed during
 * that same pass.
 */
package com.zenvenix.tools;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Counts objects and their storage bytes per type name, for a segment dump, and prints the
 * totals in the dump's column layout.
 */
public class Accumulator {
    /** Type name to AccumulatorEntry, sorted by type name. */
    private TreeMap entries = new TreeMap();

    public Accumulator() {
    }

    /**
     * Adds one object of the given type and storage size in bytes.
     */
    public void Accumulate(String typeName, int size) {
        // The first sighting of a type name creates its entry, so a name is never counted before
        // it is stored.
        AccumulatorEntry e = (AccumulatorEntry) entries.get(typeName);
        if (e == null) {
            e = new AccumulatorEntry(typeName);
            entries.put(typeName, e);
        }
        e.count++;
        e.bytes += size;
    }

    /**
     * Prints one row per type, sorted by type name, under a header and followed by the totals.
     */
    public void dump(PrintStream s) {
        s.println(row("Count", "Bytes", "Type"));
        // The totals are longs because they add up every entry, and an int count across many types
        // could overflow.
        long count = 0;
        long bytes = 0;
        for (Iterator i = entries.values().iterator(); i.hasNext(); ) {
            AccumulatorEntry e = (AccumulatorEntry) i.next();
            s.println(row(Integer.toString(e.count), Long.toString(e.bytes), e.typeName));
            count += e.count;
            bytes += e.bytes;
        }
        s.println(row(Long.toString(count), Long.toString(bytes), "Total"));
    }

    private static String row(String count, String bytes, String type) {
        // Count and bytes are right-justified in 10-character columns, then two spaces and the
        // type name. For example, 3 objects of 48 bytes print as nine spaces and "3", then eight
        // spaces and "48". A number longer than 10 digits keeps only its first 10 characters.
        return AccumulatorEntry.padOrTruncate(count, 10, false)
            + AccumulatorEntry.padOrTruncate(bytes, 10, false) + "  " + type;
    }
}
