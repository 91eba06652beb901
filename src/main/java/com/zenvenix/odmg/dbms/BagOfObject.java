/*
 * Defines the native server's client bag: all element handling is inherited from the base class.
 * When the class loads, a dynamic class descriptor with no fields is registered under this class's
 * name. The constructors only forward their argument.
 */
package com.zenvenix.odmg.dbms;

import com.zenvenix.ClassInfo;
import com.zenvenix.odmg.Database;

/**
 * A bag made by the native server's client.
 * It keeps its elements as the file back ends do, in a persistent vector that the server
 * stores like any other object.
 */
public class BagOfObject extends com.zenvenix.odmg.pro.BagOfObject {

    static final ClassInfo CLASS_INFO =
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.odmg.dbms.BagOfObject", new com.zenvenix.Field[0]));

    public BagOfObject() {
    }

    public BagOfObject(Database db) {
        super(db);
    }

    public BagOfObject(ClassInfo ci) {
        super(ci);
    }
}
