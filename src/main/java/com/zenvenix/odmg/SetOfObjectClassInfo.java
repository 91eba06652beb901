/*
 * Class info for SetOfObject: create builds an empty set, getClassDescriptor loads and caches the
 * class on first call, and getFields returns null.
 */
package com.zenvenix.odmg;

public class SetOfObjectClassInfo extends com.zenvenix.ClassInfo {
    static Class setOfObjectClass;
static Class loadClass(String cls) {
    try {
	return Class.forName(cls);
    }
    catch (ClassNotFoundException e) {
	throw new NoClassDefFoundError(e.getMessage());
    }
}
public com.zenvenix.IPersistent create() {
    return new SetOfObject();
    }
public Class getClassDescriptor() {
    return setOfObjectClass != null ? setOfObjectClass :
    (setOfObjectClass = loadClass("com.zenvenix.odmg.SetOfObject"));
    }
public com.zenvenix.Field[] getFields() { return null; }
}
