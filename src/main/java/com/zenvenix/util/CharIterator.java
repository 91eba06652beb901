package com.zenvenix.util;

/**
 * This class provides an iterator for walking through a string and
 * getting one char value at a time.
 */
public abstract class CharIterator
    {
    /**
     * Returns true if the string being iterated on is null.
     */
    public abstract boolean isNull();

    /**
     * Returns true if there is at least one more character in the string
     * being iterated on.
     */
    public abstract boolean hasNext();

    /**
     * returns the next char in the string being iterated on. Typically, you
     * would first test hasNext() == true, and then call next. This would
     * allow you to handle end-of-string conditions.
     *
     * @see #hasNext
     */
    public abstract char next();
    } // abstract class CharIterator;
