/*
 * Builds weak-reference buckets that describe stored objects by placement, location and a packed
 * type code, picking the leanest class that can hold the object's shape. Every bucket weakly
 * references the object, can pin it strongly, carries two separate hash-chain links and sits in a
 * doubly linked list moved by makeCached, makeReadable, makeWritable and makeHollow. Array
 * variants can move an array's first element into the bucket with saveElement0 and put it back
 * with restoreElement0.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

import java.lang.ref.WeakReference;

class WeakReferenceFactory extends ObjectReferenceFactory {
    public WeakReferenceFactory (ObjectManager om) {
	super (om);
    }

    /**
     * Non-arrays get CompactReference; arrays above the 24-bit count limit (16777215) get
     * GeneralReference; rank-1 osutf8 arrays of at most 65535 elements get StringReference; other
     * rank-1 arrays get the int, long or object variant by element type; every other array,
     * including any of rank two or more, gets ObjectArrayReference.
     */
    public final ObjectReference create (Object obj, Placement place, int location,
					 int AFTypeCode, int arrayElementCount) {
	int arrayDimensions = Utilities.arrayDimensions (AFTypeCode);
	if (arrayDimensions == 0) {
	    return new CompactReference (obj, place, location, AFTypeCode);
	}
	// Checked before the rank tests so no ArrayReference receives a count that would overflow its
	// 24-bit length field.
	if (arrayElementCount > ArrayReference.MaximumElementCount) {
	    return new GeneralReference (obj, place, location, AFTypeCode, arrayElementCount, arrayDimensions);
	}
	if (arrayDimensions == 1) {
	    int elementTypeCode = Utilities.arrayElementTypeCode (AFTypeCode);
	    // Type code FTC_osutf8 is stored as a string
	    if (elementTypeCode == TypeCodeConstants.FTC_osutf8 && arrayElementCount <= StringReference.MaximumElementCount) {
		return new StringReference (obj, place, location, AFTypeCode, arrayElementCount);
	    }
	    if (Utilities.isElementValidAsInt (elementTypeCode)) {
		return new IntArrayReference (obj, place, location, AFTypeCode, arrayElementCount);
	    }
	    if (Utilities.isElementValidAsLong (elementTypeCode)) {
		return new LongArrayReference (obj, place, location, AFTypeCode, arrayElementCount);
	    }
	}
	return new ObjectArrayReference (obj, place, location, AFTypeCode, arrayElementCount);
    }

    /**
     * Keeps only the element type code in the base field and packs rank into bits 24-31 and length
     * into bits 0-23 of ADimsLength; rank 2 with 10 elements packs to (2 << 24) | 10 = 33554442.
     */
    private static class ArrayReference extends CompactReference {
	static final int ALengthWidth = 24;
	static final int ALengthOffset = 0;
	static final int ALengthMask = (1 << ALengthWidth) - 1;
	protected int ADimsLength;	// ARank + ALength
	static final int ADimsWidth = 8;
	static final int ADimsOffset = ALengthOffset + ALengthWidth;
	static final int ADimsMask = ((1 << ADimsWidth) - 1) << ADimsOffset;
	static final int MaximumElementCount = ALengthMask;

	ArrayReference (Object obj, Placement place, int location,
			int AFTypeCode, int arrayElementCount) {
	    super (obj, place, location, Utilities.arrayElementTypeCode(AFTypeCode));
	    // arrayElementCount must not exceed MaximumElementCount, or it would corrupt the rank bits;
	    // create ensures this.
	    ADimsLength = ((Utilities.arrayDimensions(AFTypeCode) << ADimsOffset) |
			   (arrayElementCount << ALengthOffset));
	}
	/**
	 * Rebuilds the full array type code from the stored element code: rank 1 ORs in the shared
	 * rank-1 box, other ranks go through makeArrayTypeCode.
	 */
	public int getAFTypeCode () {
	    int rank = (ADimsLength & ADimsMask) >>> ADimsOffset;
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

    /**
     * Base bucket for non-array objects; TxnFlagsAFT packs a transaction index (bits 24-31), flags
     * (bits 16-23) and type code (bits 0-15), so index 3, flags 5 and type 0x0102 pack to
     * 0x03050102.
     */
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

	CompactReference (Object obj, Placement place, int location, int AFTypeCode) {
	    super (obj);
	    this.place = place;
	    this.location = location;
	    // Only the low 16 bits of AFTypeCode are kept, and flags and transaction index start at zero.
	    this.TxnFlagsAFT = (AFTypeCode & AFTMask);
	}
        public final boolean equals (Placement place, int location, int AFTypeCode) {
	    return this.place == place && this.location == location && getAFTypeCode() == AFTypeCode;
        }
	public final boolean equals (Object obj) {
	    ObjectReference ref;
	    // Anything that is not an ObjectReference is unequal; otherwise the other reference's
	    // three-field equals decides, with placement compared by identity.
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
         * Uses only location and type code, both part of equals, so equal references hash alike;
         * placement is left out.
         */
        public final int hashCode () {
	    return location ^ getAFTypeCode();
	}
	/**
	 * Non-array objects have no first element to move, so both hooks do nothing.
	 */
	public void restoreElement0 (Object obj) {
	}
	public void saveElement0 (Object obj) {
	}
	/**
	 * Clears bits 16-23 of the old word and ORs the shifted flags in; values 0-255 land exactly in
	 * the flag field, and setTxnIndex does the same for bits 24-31.
	 */
	public final void setFlags (short flags) {
	    this.TxnFlagsAFT =
		((flags << FlagsOffset) |
		 (this.TxnFlagsAFT & ~FlagsMask));
	}
	public final void setTxnIndex (short txnIndex) {
	    this.TxnFlagsAFT =
		((txnIndex << TxnOffset) |
		 (this.TxnFlagsAFT & ~TxnMask));
	}
    }

    private static class IntArrayReference extends ArrayReference {
	protected int element0;
	IntArrayReference (Object obj, Placement place, int location,
			   int AFTypeCode, int arrayElementCount) {
	    super (obj, place, location, AFTypeCode, arrayElementCount);
	}
	public void restoreElement0 (Object obj) {
	    // Empty arrays have no element 0, so nothing is restored; the element type comes from the
	    // rebuilt array type code.
	    if (getArrayElementCount() != 0)
		Utilities.setElement0FromInt (obj,
					      Utilities.arrayElementTypeCode (this.getAFTypeCode()),
					      element0);
	}
	public void saveElement0 (Object obj) {
	    // Copies element 0, read as an int according to the element type, into element0.
	    if (getArrayElementCount() != 0)
		element0 =
		    Utilities.getElement0AsInt (obj,
						Utilities.arrayElementTypeCode (this.getAFTypeCode()));
	}
    }

    private static class LongArrayReference extends ArrayReference {
	protected long element0;
	LongArrayReference (Object obj, Placement place, int location,
			   int AFTypeCode, int arrayElementCount) {
	    super (obj, place, location, AFTypeCode, arrayElementCount);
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
			   int AFTypeCode, int arrayElementCount) {
	    super (obj, place, location, AFTypeCode, arrayElementCount);
	}
	public void restoreElement0 (Object obj) {
	    Object[] a = (Object[]) obj;
	    if (a.length != 0) {
		a[0] = element0;
		element0 = null;
	    }
	}
	/**
	 * Moves a[0] into the bucket and nulls the slot, so while saved the array does not reference
	 * that object and the bucket holds it strongly; restoreElement0 puts it back and drops the
	 * bucket's copy.
	 */
	public void saveElement0 (Object obj) {
	    Object[] a = (Object[]) obj;
	    if (a.length != 0) {
		element0 = a[0];
		a[0] = null;
	    }
	}
    }

    /**
     * The char cast stores the element count, not a type code, in the 16-bit type field, so at
     * most 65535 elements fit; getArrayElementCount reads it back, while getAFTypeCode always
     * returns stringTypeCode.
     */
    private static final class StringReference extends CompactReference {
	static final int MaximumElementCount = (1 << CompactReference.AFTWidth) - 1;
	StringReference (Object obj, Placement place, int location,
			 int AFTypeCode, int arrayElementCount) {
	    super (obj, place, location, (char) arrayElementCount);
	}
	public int getAFTypeCode () {
	    return Utilities.stringTypeCode;
	}
	public int getArrayDimensions () {
	    return 1;
	}
	public int getArrayElementCount () {
	    return super.getAFTypeCode ();
	}
    }

    /**
     * Fallback for arrays too long for the 24-bit length field: rank and count live in full int
     * fields, and the base field keeps the low 16 bits of the given type code, which save and
     * restore pass to Utilities.
     */
    private static final class GeneralReference extends CompactReference {
	private final int arrayDimensions;
	private final int arrayElementCount;
	Object element0;

	GeneralReference (Object obj, Placement place, int location,
			  int AFTypeCode, int arrayElementCount, int arrayDimensions) {
	    super (obj, place, location, ((char) AFTypeCode));
	    this.arrayElementCount = arrayElementCount;
	    this.arrayDimensions = arrayDimensions;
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
     * strongRef has three states: null means the referent is reached only through get(), the
     * bucket itself marks a cleared entry whose element reads as null, and any other value pins
     * the referent strongly.
     */
    private static class BucketImpl extends WeakReference implements HashBucket {
	private HashBucket next = null;
	private HashBucket next2 = null;
	private HashBucket nextInChain = null;
	private HashBucket prevInChain = null;
	Object strongRef = null;	// Set to this once the weak reference is cleared

	protected BucketImpl (Object obj) {
	    super (obj);
	}

	public final void clearWeakReference () {
	    // Only a bucket with no pin and no cleared mark may be cleared; clearing twice or clearing
	    // a pinned bucket throws.
	    if (strongRef != null) throw new FatalInternalException ("Attempt to clear a strong reference");
	    strongRef = this;
	}

	public final Object getElement () {
	    if (strongRef == this) {
		return null;
	    } else if (strongRef != null) {
		return strongRef;
	    } else {
		return this.get ();	// Get data from weak reference
	    }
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
	 * Pins the referent unless it is already pinned or cleared, then moves the bucket to just
	 * before listTail.
	 */
	public final void makeCached (HashBucket listTail) {
	    // A pinned or cleared bucket keeps its state; an unpinned one is pinned with its current
	    // referent, which stays null if already collected.
	    if (strongRef == null) {
		strongRef = getElement ();
	    }
	    makeChainedAtTail (listTail);
	}

	/**
	 * Unchains first so the bucket is never linked into two places, then inserts it directly after
	 * listHead.
	 */
	private void makeChained (HashBucket listHead) {
	    unchain ();
	    nextInChain = listHead.getNextInChain ();
	    prevInChain = listHead;
	    listHead.setNextInChain (this);
	    if (nextInChain != null) {
		nextInChain.setPrevInChain (this);
	    }
	}
	
	/**
	 * Inserts the bucket between listTail and its current predecessor.
	 */
	private void makeChainedAtTail (HashBucket listTail) {
	    unchain ();
	    prevInChain = listTail.getPrevInChain ();
	    nextInChain = listTail;
	    listTail.setPrevInChain (this);
	    if (prevInChain != null) {
		prevInChain.setNextInChain (this);
	    }
	}
	
	public final void makeHollow () {
	    strongRef = null;
	    unchain ();
	}

	/**
	 * Drops any pin or cleared mark, leaving the referent weakly held, and moves the bucket to
	 * just after listHead.
	 */
	public final void makeReadable (HashBucket listHead) {
	    strongRef = null;
	    makeChained (listHead);
	}

	public final void makeWritable (HashBucket listHead) {
	    // A collected referent, or a cleared bucket whose element reads as null, cannot be pinned
	    // and is a fatal error.
	    strongRef = getElement ();
	    if (strongRef == null) {
		throw new FatalInternalException ("Attempt to make the object " +
						  ObjRefUtils.typedOIDString ((ObjectReference) this) +
						  " writable, but it has already been GC'd");
	    }
	    makeChained (listHead);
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
}
