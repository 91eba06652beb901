/*
 * A field entry of a generated class; all encoding and printing come from ClassMember, written by
 * ClassFile in the order added.
 */
package com.zenvenix.filter.classfile;

/** A field of a class file. */
public class ClassField extends ClassMember {
    /**
     * @param access The ACC_ flags.
     * @param name The name of the field.
     * @param signature Its signature in VM form.
     * @param attributes Its attributes.
     */
    public ClassField(int access, ConstUtf8 name, ConstUtf8 signature, AttributeVector attributes) {
        super(access, name, signature, attributes);
    }
}
