/*
 * Ordered collection allowing duplicates, adding append and concat on top of ArrayList's indexed
 * access. concat clones this list and appends the argument to the copy, so neither input changes;
 * the argument must be a ListOfObject.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.odmg.Collection;
import com.zenvenix.odmg.Database;
import com.zenvenix.odmg.List;
import com.zenvenix.util.OSVector;

public class ListOfObject extends ArrayList implements List {

    static ClassInfo LOOCI = ClassInfo.register( new ListOfObjectClassInfo() );

    public void append(com.zenvenix.odmg.List listObj) {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        ObjectStore.fetch( listObj );
        ObjectStore.fetch( ((ListOfObject) listObj).vect );
        // n is read once before the loop, so appending a list to itself adds exactly its original
        // elements instead of chasing the growing vector.
        for ( int i=0, n=((ListOfObject) listObj).vect.size(); i<n; i++ ) {
            add(((ListOfObject) listObj).vect.elementAt(i));
        }
    }

    protected Object clone() {
        /* cloning a "clone only" object */
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        Collection lo = new ListOfObject((Database) null);
        for ( int i=0; i<vect.size(); i++ ) {
            lo.add(vect.elementAt(i));
        }
        return lo;
    }

    public com.zenvenix.odmg.List concat(com.zenvenix.odmg.List listObj) {
        List listObj2 = (ListOfObject) clone();
        listObj2.append(listObj);
        return listObj2;
    }

    public ListOfObject() {
    }

    /**
     * Fresh empty list; the Database argument is not read.
     */
    public ListOfObject(Database db) {
        vect = new OSVector();
        allowDuplicates = true;
        recomputeHashCode();
    }

    public ListOfObject(ClassInfo ci) {
    }
}
