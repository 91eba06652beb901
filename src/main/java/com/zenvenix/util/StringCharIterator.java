/*
 * Yields a string's characters one at a time from a reusable buffer; reset refills it so one
 * instance can scan many strings, and a null string yields no characters but sets isNull.
 */
package com.zenvenix.util;

import java.util.NoSuchElementException;

public final class StringCharIterator extends CharIterator {
	
	private char[] chars;
	private boolean isNull;
	private int pos;
	private int length;
	
	public StringCharIterator(String aString) {
		chars = new char[128];
		reset(aString);
	}
	
	public boolean hasNext() {
		return pos < length;
	}
	
	public boolean isNull() {
		return isNull;
	}
	
	public char next() {
		if (pos < length) return chars[pos++];
		throw new NoSuchElementException();
	}
	
	public void reset(String aString) {
		pos = 0;
		
		if (aString == null) {
			length = 0;
			isNull = true;
		} else {
			length = aString.length();
			isNull = false;
			
			// The buffer grows only when too small, rounded up to a multiple of 128; e.g. length
			// 200 gives (200 + 127) & ~127 = 256.
			if (length > chars.length)
			chars = new char[(length + 0x7F ) & ~0x7F];
			
			aString.getChars(0,length,chars,0);
		}
	}
}
