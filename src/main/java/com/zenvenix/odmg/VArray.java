/*
 * Declares a resizable indexed collection: add, get, put and remove by index, which may throw
 * ArrayIndexOutOfBoundsException, plus resize.
 */
package com.zenvenix.odmg;

public abstract interface VArray extends com.zenvenix.odmg.Collection {

     void add(int index,Object element) throws ArrayIndexOutOfBoundsException;
     Object get(int index) throws ArrayIndexOutOfBoundsException;
     void put(int index,Object element) throws ArrayIndexOutOfBoundsException;
     Object remove(int index) throws ArrayIndexOutOfBoundsException;
     void resize(int size);

}
