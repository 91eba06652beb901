/*
 * Declares a forward-only walk over a sequence of bytes; subclasses hold the position and supply
 * hasNext and next.
 */
package com.zenvenix.imp;

/**
 * This class provides an iterator for walking through a sequence of
 * bytes, such as a key, and getting one byte value at a time.
 */
public abstract class ByteIterator
    {
    /**
     * Protected so that only subclasses create iterators; it sets up no state.
     */
    protected ByteIterator()
	{
	}

    /**
     * Returns true if there is at least one more byte in the sequence
     * being iterated on.
     */
    public abstract boolean hasNext();

    /**
     * returns the next byte in the sequence being iterated on. Typically, you
     * would first test hasNext() == true, and then call next.
     *
     * @exception java.util.NoSuchElementException if there are no more bytes
     * @see #hasNext
     */
    public abstract byte next();
    } // abstract class ByteIterator;
