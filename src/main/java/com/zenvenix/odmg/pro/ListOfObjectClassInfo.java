/*
 * Descriptor registered by ListOfObject: create returns an empty ListOfObject, getFields returns
 * null, and getClassDescriptor resolves the class by name once, caching it in listOfObjectClass.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

public class ListOfObjectClassInfo extends ClassInfo {

    static Class listOfObjectClass;

    static Class loadClass(String pClassName) {
        Class cd;
	try {
		cd = Class.forName(pClassName);
	} catch (ClassNotFoundException e) {
		throw (new NoClassDefFoundError(e.getMessage()));
	}
        return cd;
    }

    public IPersistent create() {
        return new ListOfObject();
    }

    public Class getClassDescriptor() throws ClassNotFoundException {
        // Once listOfObjectClass is set, the break skips the lookup; a missing class raises
        // NoClassDefFoundError from loadClass.
        loadClass : {
            if ( listOfObjectClass!= null ) {
                break loadClass;
            }
            listOfObjectClass = loadClass( "com.zenvenix.odmg.pro.ListOfObject" );
        }
        return listOfObjectClass;
    }

    public Field[] getFields() {
        return null;
    }
}
