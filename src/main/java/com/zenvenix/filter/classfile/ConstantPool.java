/*
 * Entries are made through the public add methods, which first add any Utf8, Class and NameAndType
 * parts the entry refers to, then pass the new entry to add. add keys each entry by tag and key,
 * returns the earlier entry if one exists, and otherwise gives it the next free index. Parts are
 * therefore always indexed before the entries that point to them. write emits the count and the
 * entries in index order; print lists them with their indexes.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * The constant pool of a class file.  Adding a constant that is
 * already in the pool returns the existing entry, so each
 * constant is written once and indexes stay small.
 */
public class ConstantPool {
    private final Vector<ConstBasic> entries = new Vector<ConstBasic>();
    private final HashMap<String, ConstBasic> byKey = new HashMap<String, ConstBasic>();
    /**
     * Always one past the last slot used; write emits it as the pool count.
     */
    private int nextIndex = 1;           // Index 0 is not used.

    @SuppressWarnings("unchecked")
    private <T extends ConstBasic> T add(T entry) {
        // A tag always belongs to the same entry class, so the cast holds.
        String key = entry.tag() + ":" + entry.key();
        ConstBasic old = byKey.get(key);
        if (old != null) {
            // The new entry is dropped with its index unset; only the returned one may be used.
            return (T)old;
        }
        entry.index = nextIndex;
        // A long at index 5 takes 5 and 6, so the next entry gets 7.
        nextIndex += entry.slots();
        entries.addElement(entry);
        byKey.put(key, entry);
        return entry;
    }

    public ConstUtf8 addUtf8(String value) {
        return add(new ConstUtf8(value));
    }

    public ConstString addString(String value) {
        return add(new ConstString(addUtf8(value)));
    }

    /** @param vmName The class name in VM form, e.g. java/lang/String. */
    public ConstClass addClass(String vmName) {
        return add(new ConstClass(addUtf8(vmName)));
    }

    public ConstValue addInteger(int value) {
        return add(new ConstValue(3, Integer.valueOf(value)));
    }

    public ConstValue addFloat(float value) {
        return add(new ConstValue(4, Float.valueOf(value)));
    }

    public ConstValue addLong(long value) {
        return add(new ConstValue(5, Long.valueOf(value)));
    }

    public ConstValue addDouble(double value) {
        return add(new ConstValue(6, Double.valueOf(value)));
    }

    /**
     * Reached only through the three reference methods below.
     */
    private ConstNameAndType addNameAndType(String name, String signature) {
        return add(new ConstNameAndType(addUtf8(name), addUtf8(signature)));
    }

    public ConstFieldRef addFieldRef(String vmClassName, String name, String signature) {
        return add(new ConstFieldRef(addClass(vmClassName), addNameAndType(name, signature)));
    }

    public ConstMethodRef addMethodRef(String vmClassName, String name, String signature) {
        return add(new ConstMethodRef(addClass(vmClassName), addNameAndType(name, signature)));
    }

    public ConstInterfaceMethodRef addInterfaceMethodRef(String vmClassName, String name, String signature) {
        return add(new ConstInterfaceMethodRef(addClass(vmClassName), addNameAndType(name, signature)));
    }

    void write(DataOutputStream out) throws IOException {
        // The count is an unsigned 16-bit field, and add never checks nextIndex, so the limit is
        // enforced here.
        if (nextIndex > 0xFFFF) {
            throw new IOException("Too many constants: " + nextIndex);
        }
        out.writeShort(nextIndex);
        for (ConstBasic entry : entries) {
            entry.write(out);
        }
    }

    void print(PrintStream out) {
        for (ConstBasic entry : entries) {
            out.println("  #" + entry.index + " = " + entry.getClass().getSimpleName() + " " + entry);
        }
    }
}
