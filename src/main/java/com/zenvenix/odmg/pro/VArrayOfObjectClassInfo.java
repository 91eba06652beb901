/*
 * Descriptor registered by VArrayOfObject: create gives an empty VArrayOfObject, getFields gives
 * null, and the Class object is resolved by name on first use.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

public class VArrayOfObjectClassInfo extends ClassInfo {

    static Class vArrayOfObjectClass;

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
        return new VArrayOfObject();
    }

    /**
     * Unlike the sibling descriptors, this declares no checked exception, since loadClass reports
     * failure as NoClassDefFoundError.
     */
    public Class getClassDescriptor() {
        loadClass : {
            if ( vArrayOfObjectClass!= null ) {
                break loadClass;
            }
            vArrayOfObjectClass = loadClass( "com.zenvenix.odmg.pro.VArrayOfObject" );
        }
        return vArrayOfObjectClass;
    }

    public Field[] getFields() {
        return null;
    }
}
