/*
 * Defines the native server's client variable-size array: all element handling is inherited from
 * the base class. When the class loads, a dynamic class descriptor with no fields is registered
 * under this class's name. Each constructor hands its argument to the matching base constructor.
 */
package com.zenvenix.odmg.dbms;

import com.zenvenix.ClassInfo;
import com.zenvenix.odmg.Database;

/**
 * A variable-size array made by the native server's client.
 * It keeps its elements as the file back ends do, in a persistent vector that the server
 * stores like any other object.
 */
public class VArrayOfObject extends com.zenvenix.odmg.pro.VArrayOfObject {

    static final ClassInfo CLASS_INFO =
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.odmg.dbms.VArrayOfObject", new com.zenvenix.Field[0]));

    public VArrayOfObject() {
    }

    public VArrayOfObject(Database db) {
        super(db);
    }

    public VArrayOfObject(ClassInfo ci) {
        super(ci);
    }
}
