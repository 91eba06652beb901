/*
 * Class info for ListOfObject: create returns an empty list through the package-private
 * constructor, the class object is loaded by name once and cached, getFields returns null and
 * getName gives the class name.
 */
package com.zenvenix.odmg;

public class ListOfObjectClassInfo extends com.zenvenix.ClassInfo {
static Class listOfObjectClass;
static Class loadClass(String cls) {
    try {
	return Class.forName(cls);
    } catch (ClassNotFoundException e) {
	throw new NoClassDefFoundError(e.getMessage());
    }
}
public com.zenvenix.IPersistent create() {
    return new com.zenvenix.odmg.ListOfObject();
}
public Class getClassDescriptor() {
    return listOfObjectClass != null ? listOfObjectClass :
    (listOfObjectClass = loadClass("com.zenvenix.odmg.ListOfObject"));
}
public com.zenvenix.Field[] getFields() { return null; }
public String getName() { return "com.zenvenix.odmg.ListOfObject"; }
}
