package com.zenvenix.util;

/**
 * This interface describes the functionality exhibited by the index
 * objects that are used internally by collection objects.
 */

public interface IndexMap {

	 /**
		* <!-- begin-user-doc -->
		* This method is provided for internal use by the com.zenvenix.util package.
		* Programmers should not invoke this method directly.
		* <!-- end-user-doc -->
		*
		* Test for an ordered index.
		*
		* @return
		*         <CODE>true</CODE> if the index is ordered;
		*         <CODE>false</CODE> otherwise.
		*/

	 public boolean ordered();

	 /**
		* <!-- begin-user-doc -->
		* This method is provided for internal use by the com.zenvenix.util package.
		* Programmers should not invoke this method directly.
		* <!-- end-user-doc -->
		*
		* Test for an index that allows duplicate keys.
		*
		* @return
		*         <CODE>true</CODE> if the index allows duplicate keys;
		*         <CODE>false</CODE> otherwise.
		*/

	 public boolean duplicates();

	 /**
		* <!-- begin-user-doc -->
		* This method is provided for internal use by the com.zenvenix.util package.
		* Programmers should not invoke this method directly.
		* <!-- end-user-doc -->
		*
		* Get the index path.
		*
		* @return
		*         The index path.
		*/

	 public Path getPath();

	 /**
		* <!-- begin-user-doc -->
		* This method is provided for internal use by the com.zenvenix.util package.
		* Programmers should not invoke this method directly.
		* <!-- end-user-doc -->
		*
		* Get the value associated with a key.
		*
		* @param  key
		*         The key.
		*
		* @return
		*         The value associated with the specified key.
		*/

	 public Object get(Object key);
	 
	 /**
		* <!-- begin-user-doc -->
		* This method is provided for internal use by the com.zenvenix.util package.
		* Programmers should not invoke this method directly.
		* <!-- end-user-doc -->
		*
		* Put an object into the index.
		*
		* @param  value
		*         The object to insert.
		*/

	 public void put(Object value);

	 /**
		* <!-- begin-user-doc -->
		* This method is provided for internal use by the com.zenvenix.util package.
		* Programmers should not invoke this method directly.
		* <!-- end-user-doc -->
		*
		* Put a key/value pair into the index.
		*
		* @param  key
		*         The key.
		* @param  value
		*         The value.
		*
		*/

	 public void put(Object key, Object value);

	 /**
		* <!-- begin-user-doc -->
		* This method is provided for internal use by the com.zenvenix.util package.
		* Programmers should not invoke this method directly.
		* <!-- end-user-doc -->
		*
		* Put a collection of values into the index.
		*
		* @param  c
		*         The values to insert.
		*/

	 public void putAll(java.util.Collection c);

	 /**
		* Is the map empty?
		*
		* @return
		*         <CODE>true</CODE> if the map is empty; <CODE>false</CODE> otherwise.
		*/

	 public boolean isEmpty();

	 /**
		* Get an iterator over the values of the map.
		*
		* @return
		*         The iterator.
		*/

	 public IndexIterator iterator();

	 /**
		* Get an iterator over the values of the map with 
		* specified key.
		*
		* @param  key
		*         The key.
		*
		* @return
		*         The iterator.
		*/

	 public IndexIterator iterator(Object key);

	 /**
		* Get the number of entries in the map.
		*
		* @return
		*         The number of entries in the map.
		*/

	 public int size();

	 /**
		*  Remove all values from the index
		*/

	 public void clear();

	 /**
		*  Does the index contain the specified key?
		*
		* @param  key
		*         The key.
		*
		* @return
		*         <CODE>true</CODE> if the map contains the key; <CODE>false</CODE> otherwise.
		*/

	 public boolean containsKey(Object key);

	 /**
		* <!-- begin-user-doc -->
		* This method is provided for internal use by the com.zenvenix.util package.
		* Programmers should not invoke this method directly.
		* <!-- end-user-doc -->
		*
		* Remove a value from the index.
		*
		* @param  value
		*         The value to remove.
		*/

	 public void remove(Object value);
	 
	 /**
		* <!-- begin-user-doc -->
		* This method is provided for internal use by the com.zenvenix.util package.
		* Programmers should not invoke this method directly.
		* <!-- end-user-doc -->
		*
		* Remove a value from the index.
		*
		* @param  key
		*         The key at which the value is located
		* @param  value
		*         The value to be removed
		*/

	 public void remove(Object key, Object value);
}
