/*
 * Declares a set collection with difference, intersection and union returning new sets, and four
 * tests, proper and not, for being a subset or superset of another set.
 */
package com.zenvenix.odmg;

public abstract interface Set extends com.zenvenix.odmg.Collection {

     com.zenvenix.odmg.Set difference(com.zenvenix.odmg.Set setObj);
     com.zenvenix.odmg.Set intersection(com.zenvenix.odmg.Set setObj);
     boolean properSubsetOf(com.zenvenix.odmg.Set setObj);
     boolean properSupersetOf(com.zenvenix.odmg.Set setObj);
     boolean subsetOf(com.zenvenix.odmg.Set setObj);
     boolean supersetOf(com.zenvenix.odmg.Set setObj);
     com.zenvenix.odmg.Set union(com.zenvenix.odmg.Set setObj);

}
