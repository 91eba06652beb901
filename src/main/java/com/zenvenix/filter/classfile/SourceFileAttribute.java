/*
 * Holds the pool entry for a source file name. writeBody emits only its two-byte pool index as the
 * attribute body, and print shows the name after the given indent.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/** The SourceFile attribute of a class: the name of its source file. */
public class SourceFileAttribute extends ClassAttribute {
    private final ConstUtf8 fileName;

    /**
     * @param name The attribute name, "SourceFile".
     * @param fileName The name of the source file.
     */
    public SourceFileAttribute(ConstUtf8 name, ConstUtf8 fileName) {
        super(name);
        this.fileName = fileName;
    }

    void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(fileName.index);
    }

    void print(PrintStream out, String indent) {
        out.println(indent + "SourceFile " + fileName);
    }
}
