package com.zenvenix.util;

/**
  * This interface is used internally by the
  * com.zenvenix.util package.  Programs need not understand
  * or use this interface.
  */

public interface IndexIterator extends java.util.Iterator, java.util.Enumeration {

	/**
	  * Advance to the next position in the iterator.
	  */

	public void advance();
	
	/**
	  * Advance to the next position in the iterator that contains a string
	  * with a particular substring.
	  * @param substring
	  *        Substring to find.
	  * @param containsSubstring
	  *        If <CODE>true</CODE>, advance to a key containing the substring;
	  *        if <CODE>false</CODE>,
	  *        advance to a key not containing the substring.
	  * @return
	  *        <CODE>true</CODE> if the iterator was advanced to a matching
	  *        key; <CODE>false</CODE> otherwise.
	  */
	
	public boolean advanceToSubstringMatch(String substring, boolean containsSubstring);

	/**
	  * Return the result of a comparison of the current key against an object.
	  *
	  * @param  o
	  *         The object to compare against the current key.
	  *
	  * @return
	  *         An integer less than, equal to, or greater than zero if the
	  *         current key is less than, equal to, or greater than the
	  *         specified object.
	  */
	
	public int compareKey(Object o);
	
	/**
	  * Get the current iterator key.
	  *
	  * @return
	  *         The current iterator key.
	  */
	
	public Object currentKey();
		
	/**
	  * Get an iterator over the characters in the current key.
	  *
	  * @return
	  *         An iterator over the characters in the current key.
	  */
	
	public CharIterator currentStringKeyCharIterator();
		
	/**
	  * Get the current iterator value.
	  *
	  * @return
	  *         The current iterator value.
	  */
	
	public Object currentValue();
}
