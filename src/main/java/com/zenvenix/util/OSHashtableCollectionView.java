package com.zenvenix.util;

import com.zenvenix.NoSessionException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** 
 * Creates a View over OSHashtable that is a collection
 * of keys, values or entries.
 */
class OSHashtableCollectionView extends OSAbstractCollection {
    
    /**
     * One of OSHashtable.KEYS, VALUES or ENTRIES. Every operation dispatches on it against the
     * live hashtable.
     */
    int viewWhat;
    OSHashtable hashtable;
                 
    OSHashtableCollectionView(OSHashtable hashtable, int viewWhat) {
        this.hashtable = hashtable;
        this.viewWhat = viewWhat;
    }
    
    public void clear() {
        hashtable.clear();
    }
        
    public synchronized boolean contains(Object o) {
        switch(viewWhat) {
            case OSHashtable.KEYS:
                // A null argument reaches OSHashtable's null check and throws NullPointerException
                // instead of returning false.
                return hashtable.containsKey(o);
            
            case OSHashtable.VALUES:
                return hashtable.contains(o);
                
            case OSHashtable.ENTRIES:
                if (!(o instanceof Map.Entry))
                    return false;
                Map.Entry e = (Map.Entry) o;
                // Matches only when the key is present and its stored value equals the entry's
                // value.
                return hashtable.containsKey(e.getKey()) && 
                    e.getValue().equals(hashtable.get(e.getKey()));
        }
        return false;
    }
    
    /**  Equal if the other collection has the same size as the
     *  hashtable and this view contains all of its elements.
    **/
    public synchronized boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Collection))
            return false;

        Collection c = (Collection)o;
        // Sizes are compared against the hashtable, then each element of c is looked up through
        // this view.
        return (c.size() == hashtable.size()) && containsAll(c);
    }
    
    /**
     * Returns the sum of the hash codes of the elements in this view.
     **/ 
    public synchronized int hashCode() {
        int sum = 0;
        try{
          for (Iterator i = iterator(); i.hasNext(); ) {
            // The sum wraps on overflow, as the Set hashCode rule allows.
            sum += i.next().hashCode();
          }
        }
        catch(NoSessionException e){
          // Re-thrown unless com.zenvenix.debugHashCodes is set, in which
          // case the partial sum is returned.
          if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) throw e;
        }
        return sum;
    }
    
    /**
     *  Returns an iterator over the elements of the collection view.
     **/
    public synchronized Iterator iterator() {
        return new OSHashtableIterator(hashtable, viewWhat);
    }
    
    public synchronized boolean remove(Object o) {
        switch(viewWhat) {
            case OSHashtable.KEYS:
                // put() rejects null values, so a non-null return means an entry was removed.
                return hashtable.remove(o) != null;
                
            case OSHashtable.VALUES:
                return hashtable.removeValue(o);

            case OSHashtable.ENTRIES:
                if (!(o instanceof Map.Entry))
                    return false;
                Map.Entry e = (Map.Entry) o;
                if (hashtable.containsKey(e.getKey()) && 
                    e.getValue().equals(hashtable.get(e.getKey())))
                {
                    hashtable.remove(e.getKey());
                    return true;
                }
        }
        return false;
    }
    
    public int size() {
        return hashtable.size();
    }
    
}
