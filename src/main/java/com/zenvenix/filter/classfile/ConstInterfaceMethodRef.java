/*
 * Tag 11 member reference for interface methods; all encoding is inherited from ConstMemberRef.
 */
package com.zenvenix.filter.classfile;

/** A reference to an interface method, used by the instructions that name one. */
public class ConstInterfaceMethodRef extends ConstMemberRef {
    ConstInterfaceMethodRef(ConstClass owner, ConstNameAndType nameAndType) {
        super(11, owner, nameAndType);
    }
}
