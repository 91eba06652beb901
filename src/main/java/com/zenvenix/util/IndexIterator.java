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
	  * @param caseInsensitive
	  *        If <CODE>true</CODE>, match the substring ignoring case;
	  *        if <CODE>false</CODE>,
	  *        match it exactly.
	  * @return
	  *        <CODE>true</CODE> if the iterator was advanced to a matching
	  *        key; <CODE>false</CODE> otherwise.
	  */
	
	public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive);

	/**
	  * Return the result of a comparison of the current key against an object.
	  *
	  * @param  key
	  *         The object to compare against the current key.
	  *
	  * @return
	  *         An integer less than, equal to, or greater than zero if the
	  *         current key is less than, equal to, or greater than the
	  *         specified object.
	  */
	
	public int compareKey(Object key);
	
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
