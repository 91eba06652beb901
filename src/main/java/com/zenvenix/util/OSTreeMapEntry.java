/*
 * Holds one key-value pair for entry enumeration of the tree maps. Equality and hash follow the
 * Map.Entry rules: both key and value are compared, and null matches only null.
 */
package com.zenvenix.util;

import java.util.Map;

class OSTreeMapEntry implements Map.Entry {

    OSTreeMapEntry(Object key, Object value)
    {
	theKey = key;
	theValue = value;
    }

    public boolean equals(Object o) {
	if(o instanceof Map.Entry) {
	    Map.Entry entry = (Map.Entry) o;
	    if((theKey == null ? entry.getKey() == null : theKey.equals(entry.getKey())) &&
	       (theValue == null ? entry.getValue() == null : theValue.equals(entry.getValue())))
		return true;
	}
	return false;
    }

    public Object getKey() {
	return theKey;
    }

    public Object getValue() {
	return theValue;
    }

    public int hashCode()
    {
	return (theKey == null ? 0 : theKey.hashCode()) ^
	  (theValue == null ? 0 : theValue.hashCode());
    }

    /**
     * Entries are read-only, so any attempt to change the value throws instead of writing back to
     * the map.
     */
    public Object setValue(Object value)
    {
	throw new UnsupportedOperationException(
			"Map.Entry.setValue");
    }

    private Object theKey;
    private Object theValue;
}
