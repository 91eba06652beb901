/*
 * Tag 7 entry pointing at the Utf8 that holds the class name. Its key is that Utf8's index, so two
 * requests for one name share an entry, because addUtf8 has already merged the name.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_Class entry, naming a class in VM form (java/lang/String). */
public class ConstClass extends ConstBasic {
    private final ConstUtf8 name;

    ConstClass(ConstUtf8 name) {
        super(7);
        this.name = name;
    }

    /** @return The VM name of the class. */
    public String asString() {
        return name.asString();
    }

    String key() {
        return String.valueOf(name.index);
    }

    void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(name.index);
    }

    public String toString() {
        return name.asString();
    }
}
