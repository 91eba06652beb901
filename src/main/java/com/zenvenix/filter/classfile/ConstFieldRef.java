/*
 * Tag 9 member reference; owner and name-and-type handling come from ConstMemberRef.
 */
package com.zenvenix.filter.classfile;

/** A reference to a field, used by the instructions that name one. */
public class ConstFieldRef extends ConstMemberRef {
    ConstFieldRef(ConstClass owner, ConstNameAndType nameAndType) {
        super(9, owner, nameAndType);
    }
}
