/*
 * Defines the native server's client set: all element handling is inherited from the base class.
 * When the class loads, a dynamic class descriptor with no fields is registered under this class's
 * name. The constructors only forward their argument.
 */
package com.zenvenix.odmg.dbms;

import com.zenvenix.ClassInfo;
import com.zenvenix.odmg.Database;

/**
 * A set made by the native server's client.
 * It keeps its elements as the file back ends do, in a persistent vector that the server
 * stores like any other object.
 */
public class SetOfObject extends com.zenvenix.odmg.pro.SetOfObject {

    static final ClassInfo CLASS_INFO =
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.odmg.dbms.SetOfObject", new com.zenvenix.Field[0]));

    public SetOfObject() {
    }

    public SetOfObject(Database db) {
        super(db);
    }

    public SetOfObject(ClassInfo ci) {
        super(ci);
    }
}
