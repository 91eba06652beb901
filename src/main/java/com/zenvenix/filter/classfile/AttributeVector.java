/*
 * Holds attributes in insertion order and emits them as a class-file attribute list: a 16-bit
 * count, then each attribute's own encoding. print instead lists each attribute at the indent its
 * caller gives.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/** The attributes of a class, field, method or code attribute. */
public class AttributeVector {
    private final Vector<ClassAttribute> attributes = new Vector<ClassAttribute>();

    public void addElement(ClassAttribute attribute) {
        attributes.addElement(attribute);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeShort(attributes.size());
        for (ClassAttribute attribute : attributes) {
            attribute.write(out);
        }
    }

    void print(PrintStream out, String indent) {
        for (ClassAttribute attribute : attributes) {
            attribute.print(out, indent);
        }
    }
}
