/*
 * Holds a fixed key and value, each of which may be null, and compares and hashes them by the
 * java.util.Map.Entry rules. setValue always throws UnsupportedOperationException.
 */
package com.zenvenix.util;

/** Package-private class which implements the Map.Entry interface
  * as an immutable key/value pair.
  */

class OSHashMapEntry
  implements java.util.Map.Entry
{
  Object theKey;
  Object theValue;

  OSHashMapEntry(Object key, Object value) {
    theKey = key;
    theValue = value;
  }

  public boolean equals(Object o) {
    if (o instanceof java.util.Map.Entry) {
      java.util.Map.Entry e = (java.util.Map.Entry)o;
      // A null key matches only a null key; any other key is compared with equals, and the value
      // is checked the same way.
      if (!(theKey == null ? e.getKey() == null
                           : theKey.equals(e.getKey()))) return false;
      if (!(theValue == null ? e.getValue() == null 
                             : theValue.equals(e.getValue()))) return false;
      return true;
    }
    return false;
  }

  public Object getKey() { return theKey; }
  
  public Object getValue() { return theValue; }

  public int hashCode() {
    // Equal entries get equal XOR hashes; key "a" with a null value hashes as "a".hashCode() ^ 0.
    return (theKey == null ? 0 : theKey.hashCode())
           ^ (theValue == null ? 0 : theValue.hashCode());
  }

  public Object setValue(Object value) {
    throw new UnsupportedOperationException("Map.Entry.setValue");
  }

}
