/*
 * Base for class-file attributes: write builds the frame of name index and body length, and each
 * subclass writes only its body through writeBody.
 */
package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An attribute of a class, field, method or code: its name, then
 * the length of its body, then the body.
 */
public abstract class ClassAttribute {
    private final ConstUtf8 name;

    ClassAttribute(ConstUtf8 name) {
        this.name = name;
    }

    abstract void writeBody(DataOutputStream out) throws IOException;

    void write(DataOutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body goes to a buffer first because its byte length has to be written before it.
        writeBody(new DataOutputStream(body));
        out.writeShort(name.index);
        out.writeInt(body.size());
        body.writeTo(out);
    }

    void print(PrintStream out, String indent) {
        out.println(indent + name);
    }
}
