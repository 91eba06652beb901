/*
 * Tag 1 entry keyed by its own text, so each distinct string is stored once.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_Utf8 entry: a name, a signature or the text of a string. */
public class ConstUtf8 extends ConstBasic {
    private final String value;

    ConstUtf8(String value) {
        super(1);
        this.value = value;
    }

    /** @return The string this entry holds. */
    public String asString() {
        return value;
    }

    String key() {
        return value;
    }

    void writeBody(DataOutputStream out) throws IOException {
        // writeUTF emits a two-byte length then modified UTF-8 and throws UTFDataFormatException
        // when the encoding passes 65535 bytes.
        out.writeUTF(value);
    }

    public String toString() {
        return value;
    }
}
