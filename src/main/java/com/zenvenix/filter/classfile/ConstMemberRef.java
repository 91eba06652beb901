/*
 * Body of two pool indexes, owner class then name-and-type. The key joins them, for example "4
 * 12", and the subclass's tag keeps a field and a method with equal parts apart.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The common part of the field, method and interface method
 * references: a class and a name and type.
 */
public abstract class ConstMemberRef extends ConstBasic {
    private final ConstClass owner;
    private final ConstNameAndType nameAndType;

    ConstMemberRef(int tag, ConstClass owner, ConstNameAndType nameAndType) {
        super(tag);
        this.owner = owner;
        this.nameAndType = nameAndType;
    }

    /** @return The signature of the member. */
    String signature() {
        return nameAndType.signature();
    }

    String key() {
        // Both parts must already be in the pool, since their indexes are read here.
        return owner.index + " " + nameAndType.index;
    }

    void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(owner.index);
        out.writeShort(nameAndType.index);
    }

    public String toString() {
        return owner + "." + nameAndType;
    }
}
