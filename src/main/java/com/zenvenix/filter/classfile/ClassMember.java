/*
 * Shared encoding of fields and methods: write emits the access flags, the pool indexes of name
 * and signature, then the attribute list, the same layout for both. The name and signature have to
 * be entries of the pool of the ClassFile that writes the member.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/** The common part of a field and a method: flags, name, signature and attributes. */
abstract class ClassMember {
    private final int access;
    private final ConstUtf8 name;
    private final ConstUtf8 signature;
    private final AttributeVector attributes;

    ClassMember(int access, ConstUtf8 name, ConstUtf8 signature, AttributeVector attributes) {
        this.access = access;
        this.name = name;
        this.signature = signature;
        this.attributes = attributes;
    }

    /** @return The name of the member. */
    public ConstUtf8 name() {
        return name;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeShort(access);
        out.writeShort(name.index);
        out.writeShort(signature.index);
        attributes.write(out);
    }

    void print(PrintStream out) {
        // Indented two spaces, its attributes four, under the fields: or methods: heading that
        // ClassFile.print writes.
        out.println("  0x" + Integer.toHexString(access) + " " + name + " " + signature);
        attributes.print(out, "    ");
    }
}
