/*
 * An IndexIterator over nothing: hasNext and hasMoreElements return false, and each advance or
 * fetch throws NoSuchElementException. Key, value and remove calls throw IllegalStateException, as
 * there is never a current entry.
 */
package com.zenvenix.util;

import java.util.NoSuchElementException;

class EmptyIterator implements IndexIterator {

    /**
     * The class has no instance fields, so this one instance, created once when the class loads,
     * can be shared by every caller.
     */
    static EmptyIterator theEmptyIterator;
    static {
        theEmptyIterator = new EmptyIterator();
    }

    public void advance() {
        throw new NoSuchElementException ("OSHashtableIterator");
    }

    /**
     * Throws rather than returning false, as if no position had been reached.
     */
    public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive) {
        throw new IllegalStateException ("OSHashtableIterator");
    }

    public int compareKey(Object key) {
        throw new IllegalStateException ("OSHashtableIterator");
    }

    public Object currentKey() {
        throw new IllegalStateException ("OSHashtableIterator");
    }

    public CharIterator currentStringKeyCharIterator() {
        throw new IllegalStateException ("OSHashtableIterator");
    }

    public Object currentValue() {
        throw new IllegalStateException ("OSHashtableIterator");
    }

    public boolean hasMoreElements() {
        return false;
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException ("OSHashtableIterator");
    }

    public Object nextElement() {
        throw new NoSuchElementException ("OSHashtableIterator");
    }

    public void remove() {
        throw new IllegalStateException ("OSHashtableIterator");
    }
}
