/*
 * Set of elements kept distinct by identity, with set algebra. union, difference and intersection
 * each clone this set and then add or remove elements on the copy, leaving both operands
 * unchanged; the argument must be a SetOfObject because its vector is read after a cast. The
 * subset tests rely on contains, and the superset tests swap the operands and delegate to the
 * other set.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.odmg.Database;
import com.zenvenix.odmg.Set;
import com.zenvenix.util.OSVector;

public class SetOfObject extends CollectionImpl implements Set {

    static ClassInfo SOOCI = ClassInfo.register( new SetOfObjectClassInfo() );

    protected Object clone() {
        /* cloning a "clone only" object. */
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        CollectionImpl so = new SetOfObject((Database) null);
        for ( int i=0; i<vect.size(); i++ ) {
            so.add(vect.elementAt(i));
        }
        return so;
    }

    public Set difference(Set setObj) {
        SetOfObject so = (SetOfObject) clone();
        ObjectStore.fetch( setObj );
        ObjectStore.fetch( ((SetOfObject) setObj).vect);
        for ( int i=0; i<((SetOfObject) setObj).vect.size(); i++ ) {
            so.remove(((SetOfObject) setObj).vect.elementAt(i));
        }
        return so;
    }

    public Set intersection(Set setObj) {
        SetOfObject so = (SetOfObject) clone();
        ObjectStore.fetch( setObj );
        ObjectStore.fetch( ((SetOfObject) setObj).vect );
        // Iterates this set's vector while removing from the clone, so the loop never walks a
        // vector it is shrinking. Example: {a,b,c} with {b} removes a and c, leaving {b}.
        for ( int i=0; i<vect.size(); i++ ) {
            Object iax = vect.elementAt(i);
            if (setObj.contains(iax) == false) {
                so.remove(iax);
            }
        }
        return so;
    }

    public boolean properSubsetOf(Set setObj) {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        boolean smaller=true;
        // Equal size plus subset means the sets match, so equal size rules out a proper subset:
        // {a} against {a,b} is true, {a,b} against {b,a} is false.
        if (size()==setObj.size()) {
            smaller=false;
        }
        return ((smaller==true) && (subsetOf(setObj)));
    }

    public boolean properSupersetOf(Set setObj) {
        return setObj.properSubsetOf(this);
    }

    public boolean subsetOf(Set setObj) {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        boolean r=true;
        for ( int i=0; i<vect.size(); i++ ) {
            // One missing element makes the result false; the loop still runs to the end.
            if (setObj.contains(vect.elementAt(i))==false) {
                r=false;
            }
        }
        return r;
    }

    public boolean supersetOf(Set setObj) {
        return setObj.subsetOf(this);
    }

    public Set union(Set setObj) {
        SetOfObject so = (SetOfObject) clone();
        ObjectStore.fetch( setObj );
        ObjectStore.fetch( ((SetOfObject) setObj).vect );
        for ( int i=0; i<((SetOfObject) setObj).vect.size(); i++ ) {
            so.add(((SetOfObject) setObj).vect.elementAt(i));
        }
        return so;
    }

    public SetOfObject() {
    }

    /**
     * Duplicates off, so add ignores elements already present.
     */
    public SetOfObject(Database db) {
        vect = new OSVector();
        allowDuplicates = false;
        recomputeHashCode();
    }

    public SetOfObject(ClassInfo ci) {
    }
}
