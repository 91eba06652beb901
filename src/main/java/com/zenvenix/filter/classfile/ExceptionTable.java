/*
 * Collects exception ranges in the order they are added, which is the order the JVM searches them.
 * write emits a two-byte count and then lets each range write itself, and print lists one catch
 * line per range.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/** The exception table of a method's code, in the order of search. */
public class ExceptionTable {
    private final Vector<ExceptionRange> ranges = new Vector<ExceptionRange>();

    public void addElement(ExceptionRange range) {
        ranges.addElement(range);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeShort(ranges.size());
        for (ExceptionRange range : ranges) {
            range.write(out);
        }
    }

    void print(PrintStream out, String indent) {
        for (ExceptionRange range : ranges) {
            out.println(indent + "catch " + range);
        }
    }
}
