/*
 * Tag 8 entry whose body is the index of the Utf8 holding the text; keyed by that index, so equal
 * literals share one entry and one Utf8.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_String entry: a String literal for ldc. */
public class ConstString extends ConstBasic {
    private final ConstUtf8 value;

    ConstString(ConstUtf8 value) {
        super(8);
        this.value = value;
    }

    String key() {
        return String.valueOf(value.index);
    }

    void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(value.index);
    }

    public String toString() {
        return "\"" + value.asString() + "\"";
    }
}
