/*
 * Class info for CollectionImpl: it creates empty instances, loads the class object lazily and
 * describes the two persistent fields, theHashCode as an int and coll as a Collection reference.
 */
package com.zenvenix.odmg;

public class CollectionImplClassInfo extends com.zenvenix.ClassInfo {
    static Class collectionImplClass;
/**
 * A missing class is turned into NoClassDefFoundError, an unchecked error, keeping the message of
 * the original exception.
 */
static Class loadClass(String cls) {
    try {
	return Class.forName(cls);
    }
    catch (ClassNotFoundException e) {
	throw new NoClassDefFoundError(e.getMessage());
    }
}
public com.zenvenix.IPersistent create() {
    return new CollectionImpl();
    }
public Class getClassDescriptor() {
    return collectionImplClass != null ? collectionImplClass :
    (collectionImplClass = loadClass("com.zenvenix.odmg.CollectionImpl"));
    }
/**
 * Listed in the same order as fields 1 and 2 written by flushContents and read by
 * initializeContents.
 */
private static com.zenvenix.Field[] fields = {
com.zenvenix.Field.createInt("theHashCode"),
    com.zenvenix.Field.createClass("coll","com.zenvenix.odmg.Collection")
    };
public com.zenvenix.Field[] getFields() { return fields; }
public String getName() { return "com.zenvenix.odmg.CollectionImpl"; }
}
