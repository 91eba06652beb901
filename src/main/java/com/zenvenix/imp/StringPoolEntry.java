/*
 * Node in a doubly linked string pool pairing a string with an object reference; entries are equal
 * when strings match and placements are the same object.
 */
package com.zenvenix.imp;

import com.zenvenix.Placement;

class StringPoolEntry {

  StringPoolEntry() {
  }

  StringPoolEntry(String aString, ObjectReference anObjRef) {
    initialize(aString, anObjRef);
  }

  public boolean equals(Object obj) {
    StringPoolEntry thePse = (StringPoolEntry) obj ;
    // Placements are compared by identity; hashCode uses only the string, which stays consistent
    // with this.
    return ((string.equals(thePse.string)) && ((objRef.getPlacement())==(thePse.objRef.getPlacement())));
  }

  public int hashCode() {
    return string.hashCode();
  }
  
  void initialize(String aString, ObjectReference anObjRef) {
    string = aString;
    objRef = anObjRef;
    next = null ;
    prev = null ;
  }

  /**
   * Reuses the entry for a new string and placement; objRef must be a MutatingObjRef.
   */
  StringPoolEntry set(String aString, Placement newPlace) {
    string = aString;
    ((MutatingObjRef)objRef).place = newPlace;
    return this ;
  }

  String string;
  ObjectReference objRef;

  StringPoolEntry next;
  StringPoolEntry prev;
}
