/*
 * Describes CollectionImpl's persistent layout as three fields, an int hash code, an OSVector and
 * a boolean, which CollectionImpl writes and reads by positions 1 to 3. The Class object is looked
 * up by name on the first getClassDescriptor call and cached.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

public class       CollectionImplClassInfo
extends ClassInfo {

    static Class loadClass(String pClassName) {
        Class cd;
	try {
		cd = Class.forName( pClassName );
	} catch (ClassNotFoundException e) {
		throw (new NoClassDefFoundError(e.getMessage()));
	}
        return cd;
    }

    public IPersistent create() {
        return new CollectionImpl();
    }

    public Class getClassDescriptor() throws ClassNotFoundException {
        loadClass : {
            if ( collectionImplClass != null ) {
                break loadClass;
            }
            collectionImplClass = loadClass( "com.zenvenix.odmg.pro.CollectionImpl" );
        }
        return collectionImplClass;
    }

    public Field[] getFields() {
        return fields;
    }

    /**
     * Order matters: reordering these entries would mismatch the slot numbers used in
     * CollectionImpl.
     */
    private static Field[] fields =
    {
        Field.createInt( "theHashCode" ),
        Field.createClass( "vect", "com.zenvenix.util.OSVector" ),
        Field.createBoolean( "allowDuplicates" ),
    };

    static Class collectionImplClass;
}
