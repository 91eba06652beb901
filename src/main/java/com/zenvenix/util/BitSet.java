package com.zenvenix.util;

import java.io.Serializable;

/**
 * This class implements a growable bitset that also tracks a logical size.
 * Serializable and clonable are also implemented.
 */
public class BitSet implements Cloneable, Serializable
    {
    // Key instance members
    private java.util.BitSet bitSet;
    /**
     * The highest index passed to set or clear, not a count: after set(5) on an empty set,
     * length() is 5.
     */
    private int logicalSize;

    // Constructors

    /**
     * Constructs a newly allocated bit set with a logical size of 0.
     */
    public BitSet()
        {
        bitSet = new java.util.BitSet();
        logicalSize = 0;
        }

    /**
     * Constructs a newly allocated bit set with a logical size of 0 and an
     * initial bitSet size of Size bits.
     */
    public BitSet( int Size )
        {
        bitSet = new java.util.BitSet( Size );
        logicalSize = 0;
        }

    // Unique methods

    /**
     * Performs a logical and of this target bit set with the argument bit set.
     * The logical size becomes the larger of the two logical sizes.
     */
    public void and( BitSet Set )
        {
        // The larger logical size is kept even though and can only clear bits.
        logicalSize = Math.max( logicalSize, Set.logicalSize );
        bitSet.and( Set.bitSet );
        }

    /**
     * Sets the bit specified by the index to false. The logical size is
     * adjusted if index is greater than current size.
     */
    public void clear( int Index )
        {
        bitSet.clear( Index );
        // Clearing also extends the logical size, even when the bit was already false.
        if( Index > logicalSize )
            {
            logicalSize = Index;
            }
        }

    /**
     * Clones current instance.
     */
    public Object clone()
        {
        BitSet result;
        result = new BitSet();
        // The underlying bit set is cloned so the copy does not share bits with this one.
        result.bitSet = (java.util.BitSet) bitSet.clone();
        result.logicalSize = logicalSize;
        return result;
        }

    /**
     * Compares this object against the specified object.
     */
    public boolean equals( Object Obj )
        {
        if( Obj instanceof BitSet )
            {
            // Only the bits are compared; two sets with equal bits but different logical sizes are
            // equal.
            return bitSet.equals( ((BitSet) Obj).bitSet );
            }
        else
            {
            return false;
            }
        }

    /**
     * Returns a hash code consistent with equals.
     */
    public int hashCode()
        {
        return bitSet.hashCode();
        }

    /**
     * Returns the value of the bit with the specified index.
     */
    public boolean get( int Index )
        {
        return bitSet.get( Index );
        }

    /**
     * Returns the logical size of the bit set - the highest index set or
     * cleared so far.
     */
    public int length()
        {
        return logicalSize;
        }

    /**
     * Performs a logical or of this target bit set with the argument bit set.
     * The logical size becomes the larger of the two logical sizes.
     */
    public void or( BitSet Set )
        {
        logicalSize = Math.max( logicalSize, Set.logicalSize );
        bitSet.or( Set.bitSet );
        }

    /**
     * Sets the bit specified by the index to true. The logical size is
     * adjusted if necessary.
     */
    public void set( int Index )
        {
        bitSet.set( Index );
        if( Index > logicalSize )
            {
            logicalSize = Index;
            }
        }

    /**
     * Returns the number of bits of space actually in use by this BitSet to
     * represent bit values.
     */
    public int size()
        {
        // The allocated bit capacity, unrelated to length().
        return bitSet.size();
        }

    /**
     * Performs a logical xor of this target bit set with the argument bit set.
     * The logical size becomes the larger of the two logical sizes.
     */
    public void xor( BitSet Set )
        {
        logicalSize = Math.max( logicalSize, Set.logicalSize );
        bitSet.xor( Set.bitSet );
        }

    // Maintains serialization compatibility.
    static final long serialVersionUID = 2791362315121771548L;
} // class BitSet
