/*
 * Adds index-based insert, read, overwrite and remove to CollectionImpl's vector storage, and
 * ListOfObject and VArrayOfObject build on it. Each public method first runs checkIndex, then
 * fetches this object and its vector before touching the vector.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;

class ArrayList extends CollectionImpl {

    /**
     * Registers the class descriptor once, when this class is initialized.
     */
    static ClassInfo ALCI = ClassInfo.register( new ArrayListClassInfo() );

    /**
     * An insert position equal to size() fails checkIndex, so add only inserts before an existing
     * element.
     */
    public void add(int index, Object element) {
        checkIndex ( index );
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        vect.insertElementAt(element, index);
    }

    /**
     * Accepts only 0 <= index < size(): with three elements, index 3 or -1 throws.
     */
    public void checkIndex ( int index ) throws ArrayIndexOutOfBoundsException {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        if ( index<0 || index>=vect.size() ) {
            throw new ArrayIndexOutOfBoundsException( index+" is not within the array bounds of this list." );
        }
    }

    public Object get(int index)
        throws ArrayIndexOutOfBoundsException {
        checkIndex ( index );
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        return vect.elementAt(index);
    }

    public void put(int index, Object element) {
        checkIndex ( index );
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        vect.setElementAt(element, index);
    }

    public Object remove(int index)
        throws ArrayIndexOutOfBoundsException {
        checkIndex ( index );
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        Object ret = vect.elementAt(index);
        vect.removeElementAt(index);
        return ret;
    }
}
