/*
 * Tag 12 entry pairing a name Utf8 with a signature Utf8, keyed and written as their two indexes.
 * signature() feeds ConstMemberRef.signature, and toString gives name and signature separated by a
 * space.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_NameAndType entry: the name and signature of a member. */
public class ConstNameAndType extends ConstBasic {
    private final ConstUtf8 name;
    private final ConstUtf8 signature;

    ConstNameAndType(ConstUtf8 name, ConstUtf8 signature) {
        super(12);
        this.name = name;
        this.signature = signature;
    }

    String signature() {
        return signature.asString();
    }

    String key() {
        return name.index + " " + signature.index;
    }

    void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(name.index);
        out.writeShort(signature.index);
    }

    public String toString() {
        return name.asString() + " " + signature.asString();
    }
}
