/*
 * Class descriptor registered by ArrayList: it resolves the ArrayList class by name and caches it,
 * while create and getFields both return null.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

public class ArrayListClassInfo extends ClassInfo {

    static Class arrayListClass;

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError with the same
     * message.
     */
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
        return null;
    }

    public Class getClassDescriptor() throws ClassNotFoundException {
        // The labeled block is left early once the class is cached, so Class.forName runs only
        // while the static field is null.
        loadClass : {
            if ( arrayListClass!= null ) {
                break loadClass;
            }
            arrayListClass = loadClass( "com.zenvenix.odmg.pro.ArrayList" );
        }
        return arrayListClass;
    }

    public Field[] getFields() {
        return null;
    }
}
