/*
 * Unordered collection that keeps duplicates, with bag algebra built by copying. difference and
 * union start from a clone of this bag and then remove or add the other bag's elements, while
 * intersection builds a fresh bag. The argument bag must be a BagOfObject, because its vector is
 * read directly after a cast.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.odmg.Bag;
import com.zenvenix.odmg.Collection;
import com.zenvenix.odmg.Database;
import com.zenvenix.util.OSVector;

public class BagOfObject extends CollectionImpl implements Bag {

    static ClassInfo BOOCI = ClassInfo.register( new BagOfObjectClassInfo() );

    /**
     * Builds a new in-memory bag through the Database constructor and re-adds each element, so
     * duplicates and order are kept and later changes to the copy leave this bag alone.
     */
    protected Object clone() {
        /* cloning a "clone only" object. */
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        Collection bo = new BagOfObject((Database) null);
        for ( int i=0; i<vect.size(); i++ ) {
            bo.add(vect.elementAt(i));
        }
        return bo;
    }

    public Bag difference(Bag bag) {
        BagOfObject bo = (BagOfObject) clone();
        ObjectStore.fetch( bag );
        ObjectStore.fetch( ((BagOfObject) bag).vect );
        for ( int i=0; i<((BagOfObject) bag).vect.size(); i++ ) {
            // remove drops only the first matching occurrence, so this [a,a,b] minus [a] gives
            // [a,b].
            bo.remove(((BagOfObject) bag).vect.elementAt(i));
        }
        return bo;
    }

    public Bag intersection(Bag bag) {
        BagOfObject bo = new BagOfObject((Database) null);
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        ObjectStore.fetch( bag );
        ObjectStore.fetch( ((BagOfObject) bag).vect );
        int limit=vect.size();
        for ( int i=0; i<limit; i++ ) {
            Object Ox = vect.elementAt(i);
            // Each matching element is added at most once: this [a,a,b] with bag [a,a] yields [a].
            if ( contains(Ox) && bag.contains(Ox) && bo.contains(Ox) == false) {
                bo.add(Ox);
            }
        }
        return bo;
    }

    public int occurences(Object o) {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        int count=0;
        for ( int i=0; i<vect.size(); i++ ) {
            // Counts by reference identity, not equals.
            if ( vect.elementAt(i)==o ) {
                count++;
            }
        }
        return count;
    }

    public Bag union(Bag bag) {
        BagOfObject bo = (BagOfObject) clone();
        ObjectStore.fetch( bag );
        ObjectStore.fetch( ((BagOfObject) bag).vect );
        for ( int i=0; i<((BagOfObject) bag).vect.size(); i++ ) {
            bo.add(((BagOfObject) bag).vect.elementAt(i));
        }
        return bo;
    }

    /**
     * Left empty for ClassInfo.create(); vect stays null until initializeContents assigns it.
     */
    public BagOfObject() {
    }

    /**
     * The Database argument is not used; this builds an empty vector, turns on duplicates and
     * fixes the stored hash code.
     */
    public BagOfObject(Database db) {
        vect = new OSVector();
        allowDuplicates = true;
        recomputeHashCode();
    }

    public BagOfObject(ClassInfo ci) {
    }
}
