/*
 * Tag 10 member reference for class methods; everything else is in ConstMemberRef.
 */
package com.zenvenix.filter.classfile;

/** A reference to a method, used by the instructions that name one. */
public class ConstMethodRef extends ConstMemberRef {
    ConstMethodRef(ConstClass owner, ConstNameAndType nameAndType) {
        super(10, owner, nameAndType);
    }
}
