/*
 * Declares the base persistent collection contract: adding, removing and testing elements,
 * enumeration, size, and predicate strings for query, select, selectElement and existsElement.
 */
package com.zenvenix.odmg;

public abstract interface Collection extends com.zenvenix.IPersistent, Cloneable {

     void add(Object o);
     boolean contains(Object element);
     java.util.Enumeration elements();
     boolean existsElement(String predicate);
     boolean isEmpty();
     com.zenvenix.odmg.Collection query(String predicate);
     Object remove(Object o);
     java.util.Enumeration select(String predicate);
     Object selectElement(String predicate);
     int size();

}
