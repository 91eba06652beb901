/*
 * Class info for BagOfObject: create makes an empty bag, the class object is loaded by name on
 * first request and cached, and getFields returns null.
 */
package com.zenvenix.odmg;

public class BagOfObjectClassInfo extends com.zenvenix.ClassInfo {
    static Class bagOfObjectClass;
static Class loadClass(String cls) {
    try {
	return Class.forName(cls);
    }
    catch (ClassNotFoundException e) {
	throw new NoClassDefFoundError(e.getMessage());
    }
}
public com.zenvenix.IPersistent create() {
    return new BagOfObject();
    }
public Class getClassDescriptor() {
    return bagOfObjectClass != null ? bagOfObjectClass :
    (bagOfObjectClass = loadClass("com.zenvenix.odmg.BagOfObject"));
    }
public com.zenvenix.Field[] getFields() { return null; }
}
