/*
 * Variable-size array collection that adds resize to ArrayList's indexed access and allows
 * duplicates. clone copies the elements in order into a fresh in-memory VArrayOfObject.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.odmg.Collection;
import com.zenvenix.odmg.Database;
import com.zenvenix.odmg.VArray;
import com.zenvenix.util.OSVector;

public class VArrayOfObject extends ArrayList implements VArray {

    static ClassInfo VAOOCI = ClassInfo.register( new VArrayOfObjectClassInfo() );

    protected Object clone() {
        /* cloning a "clone only" object */
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        Collection vo= new VArrayOfObject((Database) null);
        for ( int i=0; i<vect.size(); i++ ) {
            vo.add(vect.elementAt(i));
        }
        return vo;
    }

    /**
     * Fetches this and the vector first, then leaves the growth or truncation to OSVector.setSize.
     */
    public void resize(int size) {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        vect.setSize(size);
    }

    public VArrayOfObject() {
    }

    /**
     * Builds an empty vector; the Database argument is ignored.
     */
    public VArrayOfObject(Database db) {
        vect = new OSVector();
        allowDuplicates = true;
        recomputeHashCode();
    }

    public VArrayOfObject(ClassInfo ci) {
    }
}
