package com.zenvenix.odmg;

/**
 * Index-addressed collection whose length is changed through resize.
 */
public abstract interface VArray extends com.zenvenix.odmg.Collection {

     void add(int arg1,Object arg2) throws ArrayIndexOutOfBoundsException;
     Object get(int arg1) throws ArrayIndexOutOfBoundsException;
     void put(int arg1,Object arg2) throws ArrayIndexOutOfBoundsException;
     Object remove(int arg1) throws ArrayIndexOutOfBoundsException;
     void resize(int arg1);

}
