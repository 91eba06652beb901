/*
 * Class info for VArrayOfObject: create returns an empty instance, the class object is looked up
 * by name once and cached in a static field, getFields returns null and getName gives the class
 * name.
 */
package com.zenvenix.odmg;

public class VArrayOfObjectClassInfo extends com.zenvenix.ClassInfo {
    static Class vArrayOfObjectClass;
static Class loadClass(String cls) {
    try {
	return Class.forName(cls);
    }
    catch (ClassNotFoundException e) {
	throw new NoClassDefFoundError(e.getMessage());
    }
}
public com.zenvenix.IPersistent create() {
    return new VArrayOfObject();
    }
public Class getClassDescriptor() {
    return vArrayOfObjectClass != null ? vArrayOfObjectClass :
    (vArrayOfObjectClass = loadClass("com.zenvenix.odmg.VArrayOfObject"));
    }
public com.zenvenix.Field[] getFields() { return null; }
public String getName() { return "com.zenvenix.odmg.VArrayOfObject"; }
}
