/*
 * Class descriptor registered by BagOfObject; create returns an empty BagOfObject from its
 * no-argument constructor, and the Class object is resolved by name on first request and cached in
 * a static field.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

public class BagOfObjectClassInfo extends ClassInfo {

    static Class bagOfObjectClass;

    /**
     * A missing class surfaces as NoClassDefFoundError rather than the checked exception.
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
        return new BagOfObject();
    }

    public Class getClassDescriptor() throws ClassNotFoundException {
        loadClass : {
            if ( bagOfObjectClass!= null ) {
                break loadClass;
            }
            bagOfObjectClass = loadClass( "com.zenvenix.odmg.pro.BagOfObject" );
        }
        return bagOfObjectClass;
    }

    public Field[] getFields() {
        return null;
    }
}
