/*
 * Defines the native server's client list: all element handling is inherited from the base class.
 * When the class loads, a dynamic class descriptor with no fields is registered under this class's
 * name. The constructors only forward their argument.
 */
package com.zenvenix.odmg.dbms;

import com.zenvenix.ClassInfo;
import com.zenvenix.odmg.Database;

/**
 * A list made by the native server's client.
 * It keeps its elements as the file back ends do, in a persistent vector that the server
 * stores like any other object.
 */
public class ListOfObject extends com.zenvenix.odmg.pro.ListOfObject {

    static final ClassInfo CLASS_INFO =
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.odmg.dbms.ListOfObject", new com.zenvenix.Field[0]));

    public ListOfObject() {
    }

    public ListOfObject(Database db) {
        super(db);
    }

    public ListOfObject(ClassInfo ci) {
        super(ci);
    }
}
