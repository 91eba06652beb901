/*
 * Declares a collection that counts occurrences of an element and combines with another bag by
 * difference, intersection and union, each returning a Bag.
 */
package com.zenvenix.odmg;

public abstract interface Bag extends com.zenvenix.odmg.Collection {

     com.zenvenix.odmg.Bag difference(com.zenvenix.odmg.Bag bag);
     com.zenvenix.odmg.Bag intersection(com.zenvenix.odmg.Bag bag);
     int occurences(Object o);
     com.zenvenix.odmg.Bag union(com.zenvenix.odmg.Bag bag);

}
