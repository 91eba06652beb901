/*
 * Collects a class's constant pool, access flags, this and super class, fields, methods and
 * attributes, then writes them in class-file order in getBytes. Callers take pool() to create the
 * names, signatures and references their members and code use; every index must come from this
 * same pool, since it is the only one written. The pool is written first, so all entries have to
 * be added before getBytes is called. print lists the same parts for reading.
 */
package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * A class being generated, written as a class file of version
 * 49.0.  That version needs no StackMapTable: the JVM checks such
 * classes with the type-inferencing verifier.
 */
public class ClassFile {
    private final ConstantPool pool = new ConstantPool();
    private final ConstClass thisClass;
    private final ConstClass superClass;
    private int accessFlags;
    private final Vector<ClassField> fields = new Vector<ClassField>();
    private final Vector<ClassMethod> methods = new Vector<ClassMethod>();
    private final AttributeVector attributes = new AttributeVector();

    /**
     * @param vmClassName The name of the class in VM form.
     * @param vmSuperName The name of its superclass in VM form.
     */
    public ClassFile(String vmClassName, String vmSuperName) {
        // With a new pool the class name gets Utf8 index 1 and its ConstClass 2, the superclass 3
        // and 4; equal names would reuse 1 and 2.
        thisClass = pool.addClass(vmClassName);
        superClass = pool.addClass(vmSuperName);
    }

    public void setAccessFlags(int accessFlags) {
        this.accessFlags = accessFlags;
    }

    public ConstantPool pool() {
        return pool;
    }

    public AttributeVector attributes() {
        return attributes;
    }

    public ConstClass className() {
        return thisClass;
    }

    /** @return The fields added so far, in order. */
    public Vector<ClassField> fields() {
        // Returns the live vector, not a copy, so elements added through it are also written by
        // getBytes.
        return fields;
    }

    public void addField(ClassField field) {
        fields.addElement(field);
    }

    /**
     * Methods, like fields, are written in the order they are added.
     */
    public void addMethod(ClassMethod method) {
        methods.addElement(method);
    }

    /**
     * @return The class file.
     * @exception IOException if a class-file limit is exceeded (code
     *     length, branch distance, pool size) or a branch names a
     *     label outside its method.
     */
    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xCAFEBABE);
        out.writeShort(0);              // minor version
        out.writeShort(49);             // major version
        pool.write(out);
        out.writeShort(accessFlags);
        out.writeShort(thisClass.index);
        out.writeShort(superClass.index);
        // The interface count is always zero, so a generated class cannot declare interfaces.
        out.writeShort(0);              // no interfaces
        out.writeShort(fields.size());
        for (ClassField field : fields) {
            field.write(out);
        }
        out.writeShort(methods.size());
        for (ClassMethod method : methods) {
            method.write(out);
        }
        attributes.write(out);
        return bytes.toByteArray();
    }

    /** Prints a listing of the class, for debugging. */
    public void print(PrintStream out) {
        out.println("class " + thisClass + " extends " + superClass + ", flags 0x" + Integer.toHexString(accessFlags));
        pool.print(out);
        out.println("fields:");
        for (ClassField field : fields) {
            field.print(out);
        }
        out.println("methods:");
        for (ClassMethod method : methods) {
            method.print(out);
        }
        attributes.print(out, "");
    }
}
