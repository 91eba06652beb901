/*
 * Base for constant-pool entries: each has a fixed tag byte, an index assigned by
 * ConstantPool.add, a slot count and a key for de-duplication. write puts the tag byte before the
 * subclass's body.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry of a constant pool.  Entries are made by the
 * add methods of ConstantPool, which give each its index.
 */
public abstract class ConstBasic {
    private final int tag;
    /** The index in the pool; set when the entry is added. */
    int index;

    ConstBasic(int tag) {
        this.tag = tag;
    }

    int tag() {
        return tag;
    }

    /** The number of pool slots taken: 2 for long and double, else 1. */
    int slots() {
        // ConstValue overrides this to return 2 for tags 5 and 6.
        return 1;
    }

    /**
     * The value the pool de-duplicates on: two entries with the
     * same tag and key are the same constant.
     */
    abstract String key();

    /** Writes the entry after its tag. */
    abstract void writeBody(DataOutputStream out) throws IOException;

    void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        writeBody(out);
    }
}
