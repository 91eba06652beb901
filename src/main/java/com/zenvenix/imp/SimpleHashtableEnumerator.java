package com.zenvenix.imp;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A simple hashtable enumerator class.  The values can be
 * a Hashtable value or a Hashtable key.  See "keys" and "elements".
 */

class SimpleHashtableEnumerator implements Enumeration
{
  /**
   * Indicates whether the keys of the hash table should be 
   * enumerated.  If false, the values are enumerated.
   */
  boolean keys;

  /**
   * The current index into the hashtable array.
   */
  int index;

  /**
   * The hash table entries array.
   */
  HashtableEntry table[];

  /**
   * The current hash table entry being enumerated.
   */
  HashtableEntry entry;

    /**
     * Walks the slots from the last down to 0. The index starts at table.length and is decremented
     * before each read.
     */
    SimpleHashtableEnumerator(HashtableEntry table[], boolean keys)
      {
	this.table = table;
	this.keys = keys;
	this.index = table.length;
      }

  /**
   * Determines if the enumeration has more elements.
   * @return boolean  true if there are more elements left.
   */
  public boolean hasMoreElements()
    {
      // Caches the entry it finds, so the following nextElement returns it without rescanning.
      if (entry != null)
	return true;
      while (index-- > 0)
	if ((entry = table[index]) != null)
	  return true;
      return false;
    }

  /**
   * Gets the next element in the enumeration.
   * @return Object The object that is next in the enumeration.
   */
  public Object nextElement()
    {
      if (entry == null)
	while ((index-- > 0) && ((entry = table[index]) == null));

      if (entry != null)
	{
	  HashtableEntry e = entry;
	  // Advancing along the chain first lets the next call continue in the same slot.
	  entry = e.next;
	  // Keys come back as Integer wrappers of the stored int hash.
	  return keys ? new Integer(e.hash) : e.value;
	}
      throw new NoSuchElementException("SimpleHashtableEnumerator");
    }
}
