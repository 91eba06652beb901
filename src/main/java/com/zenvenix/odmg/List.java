/*
 * Declares an ordered collection with index-based insert, read, replace and removal that may throw
 * ArrayIndexOutOfBoundsException, plus append in place and concat returning a new list.
 */
package com.zenvenix.odmg;

public abstract interface List extends com.zenvenix.odmg.Collection {

     void add(int index,Object element) throws ArrayIndexOutOfBoundsException;
     void append(com.zenvenix.odmg.List listObj);
     com.zenvenix.odmg.List concat(com.zenvenix.odmg.List listObj);
     Object get(int index) throws ArrayIndexOutOfBoundsException;
     void put(int index,Object element) throws ArrayIndexOutOfBoundsException;
     Object remove(int index) throws ArrayIndexOutOfBoundsException;

}
