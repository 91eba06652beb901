package com.zenvenix.odmg;

/**
 * Methods taking a String take a query predicate; implementations are persistent and cloneable.
 */
public abstract interface Collection extends com.zenvenix.IPersistent, Cloneable {

     void add(Object arg1);
     boolean contains(Object arg1);
     java.util.Enumeration elements();
     boolean existsElement(String arg1);
     boolean isEmpty();
     com.zenvenix.odmg.Collection query(String arg1);
     Object remove(Object arg1);
     java.util.Enumeration select(String arg1);
     Object selectElement(String arg1);
     int size();

}
