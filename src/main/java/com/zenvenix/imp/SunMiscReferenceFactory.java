package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

import sun.misc.Ref;

/**
 * This (subclass of) ObjectReferenceFactory uses the sun.misc.Ref class
 * to hold references to objects, which may be <strong>hollow</strong>.
 */
public class SunMiscReferenceFactory extends ObjectReferenceFactory {

    public SunMiscReferenceFactory(ObjectManager sv) { super(sv); }


    /**
     * Create the most efficient reference to an object for the given type.
     *
     * @param obj The object the reference will point to.
     * @param place The object's placement.
     * @param location The object's location.
     * @param AFTypeCode The object's AFType type code.
     * @param arrayElementCount If the object is an array, the length of the array,
     *    else -1.
     */
    final public ObjectReference create(Object obj,
					Placement place,
					int location,
					int AFTypeCode,
					int arrayElementCount) {
	int arrayDimensions = Utilities.arrayDimensions(AFTypeCode);
	// The count check must stay ahead of the one-dimensional branch: ArrayReference packs the
	// count into 24 bits, and anything above 16777215 would spill into its dimension bits.
	if(arrayDimensions == 0) {
	    // This is REALLY common.
	    return new CompactReference(obj,place,location,AFTypeCode);
	} else if (arrayElementCount > ArrayReference.MaximumElementCount) {
	    // Too many elements for the packed length field.
	    return new GeneralReference(obj,place,location,AFTypeCode,arrayElementCount,arrayDimensions);
	} else if(arrayDimensions == 1) {
	    int element_type = Utilities.arrayElementTypeCode(AFTypeCode);
	    // A utf8 array with more than 65535 elements cannot fit its count in the 16 AFType bits,
	    // so it falls through to the branches below.
	    if(element_type == TypeCodeConstants.FTC_osutf8 &&
	       arrayElementCount <= StringReference.MaximumElementCount) {
		// The element count fits where the AFType would go.
		return new StringReference(obj,place,location,AFTypeCode,arrayElementCount);
	    } else if(Utilities.isElementValidAsInt(element_type)) {
		return new IntArrayReference(obj,place,location,AFTypeCode,arrayElementCount);
	    } else if(Utilities.isElementValidAsLong(element_type)) {
		return new LongArrayReference(obj,place,location,AFTypeCode,arrayElementCount);
	    } else {
		return new ObjectArrayReference(obj,place,location,AFTypeCode,arrayElementCount);
	    }
	} else {
	    // Multi-dimensional arrays always hold their first element
	    // as an Object.
	    return new ObjectArrayReference(obj,place,location,AFTypeCode,arrayElementCount);
	}
    }


    /**
     * The most compact way to store a non-array reference
     * for a single object inside the ObjectHashTable.
     */
    private static class CompactReference extends BucketImpl
		 implements ObjectReference, ObjectReference.Constants {

	private final Placement place;
	private final int location;

	/** This is a bitfield of the following form:
	 * <pre>
	 * iiiiiiiiffffffffdddddddddddddddd
	 * </pre>
	 * where: i = bit of the TxnId,
	 *        f = bit of the flags,
	 *        d = bit of the AFType.
	 * You probably should not modify this directly.
	 * Use getFlags/setFlags instead.
	 */
	protected int TxnFlagsAFT;

	static final int AFTWidth = 16;
	static final int AFTOffset = 0;
	/**
	 * The resulting masks are AFT 0x0000FFFF, flags 0x00FF0000 and TxnId 0xFF000000.
	 */
	static final int AFTMask = ((1<<AFTWidth)-1) << AFTOffset;
	static final int FlagsWidth = 8;
	static final int FlagsOffset = AFTOffset + AFTWidth;
	static final int FlagsMask = ((1<<FlagsWidth)-1) << FlagsOffset;
	static final int TxnWidth = 8;
	static final int TxnOffset = FlagsOffset + FlagsWidth;
	static final int TxnMask = ~((1<<TxnOffset)-1);
	/**
	 * ORed onto an element type code to rebuild a one-dimensional array type code.
	 */
	final static int ArrayAFTBox = Utilities.makeArrayTypeCode(1,0);

	CompactReference(Object obj, Placement place,
			 int location, int AFTypeCode) {
	    super(obj);
	    this.place = place;
	    this.location = location;
	    // Flags and TxnId start at zero, and only the low 16 bits of AFTypeCode are kept.
	    TxnFlagsAFT = AFTypeCode & AFTMask; // begin with cleared flags
	}

	/**
	 * An efficient way of testing whether this object is equal to another
	 * ObjectReference.
	 */
	final public boolean equals(Placement place, int location, int AFTypeCode) {
	    // Placement is compared by identity, not by equals.
	    return this.place == place &&
		   this.location == location &&
		   getAFTypeCode() == AFTypeCode;
	}

	/**
	 * Another efficient way of testing whether this object is equal to
	 * another ObjectReference.
	 */
	final public boolean equals(Object obj) {
	    ObjectReference other;
	    try {
		other = (ObjectReference)obj;
	    } catch(ClassCastException e) {
		return false;
	    }
	    // Delegating to the other reference compares against its own reconstructed type code, so
	    // references of different subclasses can still match.
	    return other.equals(place,location, getAFTypeCode());
	}

	/**
	 * Return the object's AFType typecode.
	 */
	public int getAFTypeCode() { return TxnFlagsAFT & AFTMask; }

	public int getArrayDimensions() { return 0; }

	public int getArrayElementCount() { return -1; }

	final public short getFlags() {
	    return (short)((TxnFlagsAFT & FlagsMask) >>> FlagsOffset);
	}

	/**
	 * Return the object's AF.
	 */
	final public int getLocation() { return location; }

	final public Placement getPlacement() { return place; }

	final public short getTxnIndex() {
	    // The unsigned shift keeps an index with its top bit set from reading back negative: 0xFF
	    // stays 255.
	    return (short)((TxnFlagsAFT & TxnMask) >>> TxnOffset);
	}

	/**
	 * Placement is left out of the hash. References that are equal share location and type code,
	 * so they still hash alike.
	 */
	final public int hashCode() { return location ^ getAFTypeCode(); }

	public void restoreElement0(Object obj) { }

	public void saveElement0(Object obj) { }

	final public void setFlags(short flags) {
	    // Flags are not masked before the shift, so they must fit in 8 bits (0..255) or they
	    // overwrite the TxnId bits.
	    TxnFlagsAFT = (flags << FlagsOffset) | (TxnFlagsAFT & ~FlagsMask);
	}

	final public void setTxnIndex(short txnIndex) {
	    // Bits of txnIndex above the low 8 fall off the top of the int, so no mask is needed. A
	    // txnIndex of 0x1FF is stored and read back as 255.
	    TxnFlagsAFT = (txnIndex << TxnOffset) | (TxnFlagsAFT & ~TxnMask);
	}


    }


    private final static class StringReference extends CompactReference {

	/*
	 * for strings, the number of array elements is stored with
	 * the object's AFType, instead of the separate arrayElementCount
	 * field it would otherwise have.
	 */
	static final int MaximumElementCount = ArrayReference.ALengthMask &
			((CompactReference.AFTWidth == 16) ? (1<<16)-1
							   : ~(1<<16));

	StringReference(Object obj, Placement place, int location,
			int AFTypeCode, int arrayElementCount) {
	    // The element count is passed where the AFType would go, so it lands in the low 16 bits.
	    // create only takes this path for counts up to MaximumElementCount, 65535, so the
	    // constructor's mask loses nothing.
	    super(obj,place,location,arrayElementCount);
	}

	// Type code of a one-dimensional FTC_osutf8 array.
	public int getAFTypeCode() { return Utilities.stringTypeCode; }

	public int getArrayDimensions() { return 1; }

	/**
	 * Here the inherited AFType bits hold the element count, not a type code.
	 */
	public int getArrayElementCount() { return super.getAFTypeCode(); }

    }


    private static class ArrayReference extends CompactReference {

	/*
	 * element count and dimension count (the dimension count is used
	 * to compute the AFType).
	 */
	protected int ADimsLength;
	static final int ALengthWidth = 24;
	static final int ALengthOffset = 0;
	static final int ALengthMask = ((1<<ALengthWidth)-1) << ALengthOffset;
	static final int ADimsWidth = 8;
	static final int ADimsOffset = ALengthWidth;
	static final int ADimsMask = ~((1<<ADimsOffset)-1);

	static final int MaximumElementCount = ALengthMask;

	ArrayReference(Object obj, Placement place, int location,
		       int AFTypeCode, int arrayElementCount) {
	    // Only the element type code is kept in the inherited AFType bits. getAFTypeCode rebuilds
	    // the array code from it and the stored dimension count.
	    super(obj,place,location,Utilities.arrayElementTypeCode(AFTypeCode));
	    // Dimensions go in the top 8 bits and the count in the low 24. For example, 2 dimensions
	    // and 10 elements give 0x0200000A. A count above ALengthMask would overwrite the dimension
	    // bits, and create keeps such counts away from here.
	    ADimsLength = ((Utilities.arrayDimensions(AFTypeCode)) << ADimsOffset)
			  | arrayElementCount;
	}

	public int getAFTypeCode() {
	    int adims = (ADimsLength & ADimsMask) >>> ADimsOffset;
	    return (adims==1) ? (super.getAFTypeCode() | ArrayAFTBox) :
				 Utilities.makeArrayTypeCode(adims,
							    super.getAFTypeCode());
	}

	public int getArrayDimensions() {
	    return (ADimsLength & ADimsMask) >>> ADimsOffset;
	}

	public int getArrayElementCount() { return ADimsLength & ALengthMask; }

    }


    /**
     * This is a HashBucket that includes room for AF, AFType and element 0.
     */
    private static class IntArrayReference extends ArrayReference {

	protected int element0;

	IntArrayReference(Object obj, Placement place, int location,
			  int AFTypeCode, int arrayElementCount) {
	    super(obj,place,location,AFTypeCode,arrayElementCount);
	}

	public void restoreElement0(Object obj) {
	    // An empty array has no element 0, so nothing is saved or restored for it.
	    if(getArrayElementCount() != 0) {
		int element_type = Utilities.arrayElementTypeCode(getAFTypeCode());
		Utilities.setElement0FromInt(obj,element_type,element0);
	    }
	}

	public void saveElement0(Object obj) {
	    if(getArrayElementCount() != 0) {
		int element_type = Utilities.arrayElementTypeCode(getAFTypeCode());
		element0 = Utilities.getElement0AsInt(obj, element_type);
	    }
	}

    }


    /**
     * This is a HashBucket that includes room for AF, AFType and element 0.
     */
    private static class LongArrayReference extends ArrayReference {

	protected long element0;

	LongArrayReference(Object obj, Placement place, int location,
			  int AFTypeCode, int arrayElementCount) {
	    super(obj,place,location,AFTypeCode,arrayElementCount);
	}

	public void restoreElement0(Object obj) {
	    if(getArrayElementCount() != 0) {
		int element_type = Utilities.arrayElementTypeCode(getAFTypeCode());
		Utilities.setElement0FromLong(obj,element_type,element0);
	    }
	}

	public void saveElement0(Object obj) {
	    if(getArrayElementCount() != 0) {
		int element_type = Utilities.arrayElementTypeCode(getAFTypeCode());
		element0 = Utilities.getElement0AsLong(obj, element_type);
	    }
	}

    }


    /**
     * This is a HashBucket that includes room for AF, AFType and element 0.
     */
    private static class ObjectArrayReference extends ArrayReference {

	protected Object element0;

	ObjectArrayReference(Object obj, Placement place, int location,
			  int AFTypeCode, int arrayElementCount) {
	    super(obj,place,location,AFTypeCode,arrayElementCount);
	}

	public void restoreElement0(Object obj) {
	    Object[] arr = (Object[])obj;      
	    // An empty array has no element 0. This checks the array itself rather than the stored
	    // count.
	    if(arr.length != 0) {
		arr[0] = element0;
		element0 = null;
	    }
	}

	public void saveElement0(Object obj) {
	    Object[] arr = (Object[])obj;      
	    if(arr.length != 0) {
		// The slot is nulled after saving and the field is nulled after restoring, so exactly one
		// of the two holds element 0 at any time.
		element0 = arr[0];
		arr[0] = null;
	    }
	}

    }


    /**
     * General ObjectReference for arrays whose element count does not fit
     * in the packed length field of ArrayReference.
     */
    private final static class GeneralReference extends CompactReference {

	private final int arrayElementCount;
	private final int arrayDimensions;
	Object element0;

	GeneralReference(Object obj, Placement place, int location,
			 int AFTypeCode, int arrayElementCount, int arrayDimensions) {
	    // Count and dimensions are kept in full ints, so counts above
	    // ArrayReference.MaximumElementCount need no packing.
	    super(obj,place,location,AFTypeCode & CompactReference.AFTMask);
	    this.arrayElementCount = arrayElementCount;
	    this.arrayDimensions = arrayDimensions;
	}

	public int getAFTypeCode() {
	    return (arrayDimensions==1) ? (super.getAFTypeCode() | ArrayAFTBox) :
					  Utilities.makeArrayTypeCode(arrayDimensions,
								super.getAFTypeCode());
	}

	public int getArrayDimensions() { return arrayDimensions; }

	final public int getArrayElementCount() { return arrayElementCount; }

	public void restoreElement0(Object obj) {
	    Utilities.setElement0FromObject(obj,super.getAFTypeCode(),element0);
	}

	public void saveElement0(Object obj) {
	    element0 = Utilities.getElement0AsObject(obj, super.getAFTypeCode());
	}

    }

    /**
     * This HashBucket uses sun.misc.Ref to hold a reference to an object.
     */
    private static class BucketImpl extends Ref
			   implements HashBucket {
	
	private HashBucket next = null;
	private HashBucket next2 = null;


	public BucketImpl(Object obj) { super(); setThing(obj); }

	/**
	 * Added here as an optimization for the speed of makeHollow/makeWritable.
	 */
	private HashBucket nextInChain = null;

	/**
	 * Added here as an optimization for the speed of makeHollow/makeWritable.
	 */
	private HashBucket prevInChain = null;

	/**
	 * Strong reference that keeps the object alive while it is not hollow.
	 */
	Object strongRef = null;

	public final void clearWeakReference() {
	    setThing(null);
	}

	/**
	 * Null once the referent has been cleared, as after clearWeakReference.
	 */
	public final Object getElement() { return check(); }

	/**
	 * The bucket is its own key, so table look-ups go through the reference's equals and hashCode.
	 */
	public final Object getKey() { return this; }

	public final HashBucket getNext() { return next; }

	public final HashBucket getNext2() { return next2; }

	public final HashBucket getNextInChain() { return nextInChain; }

	public final HashBucket getPrevInChain() { return prevInChain; }

	/**
	 * Reads the weak reference and stores it in a strong reference, if
	 * none is held yet, to keep the object alive while it is NOT hollow.
	 * Then chains this bucket in front of the given bucket.
	 */
	public final void makeCached(HashBucket listTail) {
	    if(strongRef == null) {
		strongRef = check(); 
	    }
	    makeChainedAtTail(listTail);
	}

	private void makeChained(HashBucket listHead) {
	    // Unlinking first keeps the bucket out of two chains at once. It also means the listHead
	    // links read next are current even when this bucket was the listHead's neighbour.
	    unchain();
	    nextInChain = listHead.getNextInChain();
	    prevInChain = listHead;
	    listHead.setNextInChain(this);
	    if(nextInChain != null) nextInChain.setPrevInChain(this);
	}

	/**
	 * Inserts this bucket just before listTail, where makeChained inserts it just after.
	 */
	private void makeChainedAtTail(HashBucket listTail) {
	    unchain();
	    prevInChain = listTail.getPrevInChain();
	    nextInChain = listTail;
	    listTail.setPrevInChain(this);
	    if(prevInChain != null) prevInChain.setNextInChain(this);
	}

	/**
	 * Drops the strong reference, so that only a weak reference is held,
	 * making this a hollow object, and removes it from its chain.
	 */
	public final void makeHollow() {
	    // Once the strong reference is dropped, only the Ref keeps the object, so it may be
	    // collected.
	    strongRef = null;
	    unchain();
	}

	/**
	 * Recreates the strong reference if none is held, and chains this
	 * bucket after the given bucket.
	 */
	public final void makeReadable(HashBucket listHead) {
	    if(strongRef == null) {
		strongRef = check();
	    }
	    makeChained(listHead);
	}

	public final void makeWritable(HashBucket listHead) {
	    // Unlike makeReadable and makeCached, this refreshes the strong reference even when one is
	    // already held.
	    strongRef = check();
	    makeChained(listHead);
	}

	/**
	 * Not supported by this kind of bucket.
	 */
	public final Object reconstitute() {
	    throw new FatalInternalException("BucketImpl.reconstitute() is not supported");
	}

	public final void setNext(HashBucket bucket) {
	    // Only a direct self-link is rejected; setNext2 makes no such check.
	    if(bucket == this) {
		throw new FatalInternalException("circular next chain");
	    }
	    next = bucket;
	}

	public final void setNext2(HashBucket bucket) { next2 = bucket; }

	public final void setNextInChain(HashBucket bucket) {
	    nextInChain = bucket;
	}

	public final void setPrevInChain(HashBucket bucket) {
	    prevInChain = bucket;
	}

	public final void unchain() {
	    if(prevInChain != null) {
		prevInChain.setNextInChain(nextInChain);
	    }
	    if(nextInChain != null) {
		nextInChain.setPrevInChain(prevInChain);
	    }
	    prevInChain = nextInChain = null;
	}

    }


}
