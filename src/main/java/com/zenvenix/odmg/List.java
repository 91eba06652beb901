package com.zenvenix.odmg;

/**
 * Ordered collection with index access; indexed methods declare ArrayIndexOutOfBoundsException.
 */
public abstract interface List extends com.zenvenix.odmg.Collection {

     void add(int arg1,Object arg2) throws ArrayIndexOutOfBoundsException;
     void append(com.zenvenix.odmg.List arg1);
     com.zenvenix.odmg.List concat(com.zenvenix.odmg.List arg1);
     Object get(int arg1) throws ArrayIndexOutOfBoundsException;
     void put(int arg1,Object arg2) throws ArrayIndexOutOfBoundsException;
     Object remove(int arg1) throws ArrayIndexOutOfBoundsException;

}
