/*
 * A method entry of a generated class; it adds nothing to ClassMember, and ClassFile writes
 * methods in the order added.
 */
package com.zenvenix.filter.classfile;

/** A method of a class file. */
public class ClassMethod extends ClassMember {
    /**
     * @param access The ACC_ flags.
     * @param name The name of the method.
     * @param signature Its signature in VM form.
     * @param attributes Its attributes.
     */
    public ClassMethod(int access, ConstUtf8 name, ConstUtf8 signature, AttributeVector attributes) {
        super(access, name, signature, attributes);
    }
}
