package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

/**
 * The reference factory used when weak references are disabled or no weak reference type is
 * known for the JVM. Its references have the same representations as WeakReferenceFactory's, but
 * their buckets hold the referent strongly.
 */
class NonWeakReferenceFactory extends ObjectReferenceFactory {
    public NonWeakReferenceFactory (ObjectManager om) {
	super (om);
    }

    /**
     * Picks the smallest representation that can hold the rank, the length and the element type
     * code.
     */
    public final ObjectReference create (Object obj, Placement place, int location,
					 int aftc, int len) {
	int rank = Utilities.arrayDimensions (aftc);
	if (rank == 0) {
	    return new CompactReference (obj, place, location, aftc);
	}
	// Lengths over 24 bits would spill into the rank byte of ArrayReference, so they get
	// full-width fields.
	if (len > ArrayReference.MaximumElementCount) {
	    return new GeneralReference (obj, place, location, aftc, len, rank);
	}
	if (rank == 1) {
	    int elementTypeCode = Utilities.arrayElementTypeCode (aftc);
	    // Type code 15 is stored as a string
	    if (elementTypeCode == 15 && len <= StringReference.MaximumElementCount) {
		return new StringReference (obj, place, location, aftc, len);
	    }
	    // Int- and long-typed element 0 is saved as a primitive rather than boxed.
	    if (Utilities.isElementValidAsInt (elementTypeCode)) {
		return new IntArrayReference (obj, place, location, aftc, len);
	    }
	    if (Utilities.isElementValidAsLong (elementTypeCode)) {
		return new LongArrayReference (obj, place, location, aftc, len);
	    }
	}
	return new ObjectArrayReference (obj, place, location, aftc, len);
    }

    private static class ArrayReference extends CompactReference {
	static final int ALengthWidth = 24;
	static final int ALengthOffset = 0;
	static final int ALengthMask = (1 << ALengthWidth) - 1;
	/**
	 * Rank sits in the top 8 bits and length in the low 24; for rank 2 and length 10, the value is
	 * (2 << 24) | 10.
	 */
	protected int ADimsLength;	// ARank + ALength
	static final int ADimsWidth = 8;
	static final int ADimsOffset = ALengthOffset + ALengthWidth;
	static final int ADimsMask = ((1 << ADimsWidth) - 1) << ADimsOffset;
	static final int MaximumElementCount = ALengthMask;

	ArrayReference (Object obj, Placement place, int location,
			int aftc, int len) {
	    super (obj, place, location, Utilities.arrayElementTypeCode(aftc));
	    // len must not exceed MaximumElementCount, or it would corrupt the rank bits; create
	    // ensures this.
	    ADimsLength = ((Utilities.arrayDimensions(aftc) << ADimsOffset) |
			   (len << ALengthOffset));
	}
	public int getAFTypeCode () {
	    int rank = (ADimsLength & ADimsMask) >>> ADimsOffset;
            // Rank 1 reuses the shared ArrayAFTBox bits instead of rebuilding the type code.
            if (rank == 1) {
		return super.getAFTypeCode () | ArrayAFTBox;
            } else {
		return Utilities.makeArrayTypeCode (rank, super.getAFTypeCode());
            }
	}
	public int getArrayDimensions () {
	    return (ADimsLength & ADimsMask) >>> ADimsOffset;
	}
	public int getArrayElementCount () {
	    return (ADimsLength & ALengthMask) >>> ALengthOffset;
	}
    }

    private static class CompactReference extends BucketImpl implements ObjectReference, ObjectReference.Constants {
        private final Placement place;
        private final int location;

	static final int AFTWidth = 16;
	static final int AFTOffset = 0;
	static final int AFTMask = (1 << AFTWidth) - 1;
	static final int FlagsWidth = 8;
	static final int FlagsOffset = AFTOffset + AFTWidth;
	static final int FlagsMask = ((1 << FlagsWidth) - 1) << FlagsOffset;
	static final int TxnWidth = 8;
	static final int TxnOffset = FlagsOffset + FlagsWidth;
	static final int TxnMask = ((1 << TxnWidth) - 1) << TxnOffset;
	protected int TxnFlagsAFT;	// TIndex:8, Flags:8, ATypeCode:16

	// Shared by all array types of rank 1
	static final int ArrayAFTBox = Utilities.makeArrayTypeCode (1, 0);

	CompactReference (Object obj, Placement place, int location, int aftc) {
	    super (obj);
	    this.place = place;
	    this.location = location;
	    // Only the low 16 bits of aftc are kept, and flags and transaction index start at zero.
	    this.TxnFlagsAFT = (aftc & AFTMask);
	}
        public final boolean equals (Placement p, int l, int aftc) {
	    return place == p && location == l && getAFTypeCode() == aftc;
        }
	public final boolean equals (Object obj) {
	    ObjectReference ref;
	    try {
		ref = (ObjectReference) obj;
	    } catch (ClassCastException e) {
		return false;
	    }
	    return ref.equals (place, location, getAFTypeCode ());
        }
	public int getAFTypeCode () {
	    return TxnFlagsAFT & AFTMask;
	}
	public int getArrayDimensions () {
	    return 0;
	}
	public int getArrayElementCount () {
	    return -1;
	}
	public final short getFlags () {
	    return (short) ((TxnFlagsAFT & FlagsMask) >>> FlagsOffset);
	}
	public final int getLocation () {
	    return location;
	}
	public final Placement getPlacement () {
	    return place;
	}
	public final short getTxnIndex () {
	    return (short) ((TxnFlagsAFT & TxnMask) >>> TxnOffset);
	}
        /**
         * Uses only fields that equals also compares, so equal references hash alike.
         */
        public final int hashCode () {
	    return location ^ getAFTypeCode();
	}
	/**
	 * A non-array has no element 0 to save or restore.
	 */
	public void restoreElement0 (Object obj) {
	}
	public void saveElement0 (Object obj) {
	}
	/**
	 * The transaction index and type-code bits are preserved.
	 */
	public final void setFlags (short f) {
	    this.TxnFlagsAFT =
		((f << FlagsOffset) |
		 (this.TxnFlagsAFT & ~FlagsMask));
	}
	public final void setTxnIndex (short t) {
	    this.TxnFlagsAFT =
		((t << TxnOffset) |
		 (this.TxnFlagsAFT & ~TxnMask));
	}
    }

    private static class IntArrayReference extends ArrayReference {
	protected int element0;
	IntArrayReference (Object obj, Placement place, int location,
			   int aftc, int len) {
	    super (obj, place, location, aftc, len);
	}
	public void restoreElement0 (Object obj) {
	    if (getArrayElementCount() != 0)
		Utilities.setElement0FromInt (obj,
					      Utilities.arrayElementTypeCode (this.getAFTypeCode()),
					      element0);
	}
	public void saveElement0 (Object obj) {
	    // An empty array has no element 0.
	    if (getArrayElementCount() != 0)
		element0 =
		    Utilities.getElement0AsInt (obj,
						Utilities.arrayElementTypeCode (this.getAFTypeCode()));
	}
    }

    private static class LongArrayReference extends ArrayReference {
	protected long element0;
	LongArrayReference (Object obj, Placement place, int location,
			   int aftc, int len) {
	    super (obj, place, location, aftc, len);
	}
	public void restoreElement0 (Object obj) {
	    if (getArrayElementCount() != 0)
		Utilities.setElement0FromLong (obj,
					       Utilities.arrayElementTypeCode(getAFTypeCode()),
					       element0);
	}
	public void saveElement0 (Object obj) {
	    if (getArrayElementCount() != 0)
		element0 =
		    Utilities.getElement0AsLong (obj,
						 Utilities.arrayElementTypeCode(getAFTypeCode()));
	}
    }

    private static class ObjectArrayReference extends ArrayReference {
	protected Object element0;
	ObjectArrayReference (Object obj, Placement place, int location,
			   int aftc, int len) {
	    super (obj, place, location, aftc, len);
	}
	public void restoreElement0 (Object obj) {
	    Object[] a = (Object[]) obj;
	    if (a.length != 0) {
		a[0] = element0;
		// Dropped so the reference stops holding the element once it is back in the array.
		element0 = null;
	    }
	}
	/**
	 * Element 0 is moved out of the array and held here until restoreElement0 puts it back.
	 */
	public void saveElement0 (Object obj) {
	    Object[] a = (Object[]) obj;
	    if (a.length != 0) {
		element0 = a[0];
		a[0] = null;
	    }
	}
    }

    private static final class StringReference extends CompactReference {
	static final int MaximumElementCount = (1 << CompactReference.AFTWidth) - 1;
	StringReference (Object obj, Placement place, int location,
			 int aftc, int len) {
	    // The length is stored in the type-code bits; getArrayElementCount reads it back from
	    // there.
	    super (obj, place, location, (char) len);
	}
	public int getAFTypeCode () {
	    return 12648463;
	}
	public int getArrayDimensions () {
	    return 1;
	}
	public int getArrayElementCount () {
	    return super.getAFTypeCode ();
	}
    }

    private static final class GeneralReference extends CompactReference {
	private final int arrayDimensions;
	private final int arrayElementCount;
	Object element0;

	GeneralReference (Object obj, Placement place, int location,
			  int aftc, int len, int rank) {
	    // Only the element type's low 16 bits go in the packed field, while rank and length get
	    // their own fields.
	    super (obj, place, location, ((char) aftc));
	    this.arrayElementCount = len;
	    this.arrayDimensions = rank;
	}
	public int getAFTypeCode () {
            if (arrayDimensions == 1) {
		return super.getAFTypeCode () | ArrayAFTBox;
            } else {
		return Utilities.makeArrayTypeCode (arrayDimensions,
						    super.getAFTypeCode());
            }
	}
	public int getArrayDimensions () {
	    return arrayDimensions;
	}
	public final int getArrayElementCount () {
	    return arrayElementCount;
	}
	public void restoreElement0 (Object obj) {
	    Utilities.setElement0FromObject (obj,
					     super.getAFTypeCode (),
					     element0);
	}
	public void saveElement0 (Object obj) {
	    element0 =
		Utilities.getElement0AsObject (obj,
					       super.getAFTypeCode ());
	}
    }

    /**
     * Holds its referent strongly for as long as it lives, so an entered object is never
     * collected while its bucket is in the object table. The make methods only move the bucket
     * between the chains.
     */
    private static class BucketImpl implements HashBucket {
	private HashBucket next = null;
	private HashBucket next2 = null;
	private HashBucket nextInChain = null;
	private HashBucket prevInChain = null;
	private Object element;

	protected BucketImpl (Object obj) {
	    element = obj;
	}

	/**
	 * After this, getElement reports null, as for a collected weak referent.
	 */
	public final void clearWeakReference () {
	    element = null;
	}

	public final Object getElement () {
	    return element;
	}

	public final Object getKey () {
	    return this;
	}

	public final HashBucket getNext () {
	    return next;
	}

	public final HashBucket getNext2 () {
	    return next2;
	}

	public final HashBucket getNextInChain () {
	    return nextInChain;
	}

	public final HashBucket getPrevInChain () {
	    return prevInChain;
	}

	/**
	 * Moves the bucket to just before tail.
	 */
	public final void makeCached (HashBucket tail) {
	    makeChainedAtTail (tail);
	}

	private void makeChained (HashBucket preceeding) {
	    // Unlinks first, so that a bucket already in a chain is never linked into it twice.
	    unchain ();
	    nextInChain = preceeding.getNextInChain ();
	    prevInChain = preceeding;
	    preceeding.setNextInChain (this);
	    if (nextInChain != null) {
		nextInChain.setPrevInChain (this);
	    }
	}

	/**
	 * Inserts the bucket between tail and its current predecessor.
	 */
	private void makeChainedAtTail (HashBucket tail) {
	    unchain ();
	    prevInChain = tail.getPrevInChain ();
	    nextInChain = tail;
	    tail.setPrevInChain (this);
	    if (prevInChain != null) {
		prevInChain.setNextInChain (this);
	    }
	}

	public final void makeHollow () {
	    unchain ();
	}

	public final void makeReadable (HashBucket preceeding) {
	    makeChained (preceeding);
	}

	/**
	 * This fails if the referent has been cleared.
	 */
	public final void makeWritable (HashBucket preceeding) {
	    if (element == null) {
		throw new FatalInternalException ("Attempt to make the object " +
						  ObjRefUtils.typedOIDString ((ObjectReference) this) +
						  " writable, but it has already been cleared");
	    }
	    makeChained (preceeding);
	}

	public final void setNext (HashBucket bucket) {
	    next = bucket;
	}

	public final void setNext2 (HashBucket bucket) {
	    next2 = bucket;
	}

	public final void setNextInChain (HashBucket bucket) {
	    nextInChain = bucket;
	}

	public final void setPrevInChain (HashBucket bucket) {
	    prevInChain = bucket;
	}

	public final void unchain () {
	    if (prevInChain != null) {
		prevInChain.setNextInChain (nextInChain);
	    }
	    if (nextInChain != null) {
		nextInChain.setPrevInChain (prevInChain);
	    }
	    nextInChain = null;
	    prevInChain = null;
	}
    }

    /**
     * Objects are held strongly, so the object table never releases them.
     */
    public boolean supportsWeakReference () {
	return false;
    }
}
