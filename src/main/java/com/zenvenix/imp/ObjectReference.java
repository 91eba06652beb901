/*
 * Declares the interface for a persistent object's reference: its placement, location, type code,
 * array shape, flag bits and transaction index, plus constants for the flag bits and for limits.
 */
package com.zenvenix.imp;

import com.zenvenix.Placement;

public interface ObjectReference
{

	boolean	equals(Object	comparand);

	boolean equals(Placement	place, int location, int AFTypeCode);

	int	getAFTypeCode();

	int getArrayDimensions();

	int getArrayElementCount();
	
	short getFlags();
	
	int getLocation();

	Placement	getPlacement();

	short	getTxnIndex();

	int 	hashCode();

	void 	restoreElement0(Object obj);

	void 	saveElement0(Object obj);

	void 	setFlags(short flags);

	void 	setTxnIndex(short txnIndex);

	/**
	 * Each flag is a separate single bit, so flags combine by OR. All of them fit in the low 8
	 * bits of the short used by getFlags and setFlags.
	 */
	interface Constants
	{
		// Flag bits
		public static final int
			RB_BIT = 0x01,
			WB_BIT = 0x02,
			STALE_BIT = 0x04,
			DESTROYED_BIT = 0x08,
			NEW_BIT = 0x10,
			NEWLY_EXPORTED_BIT = 0x20,
			HAS_EXPORTED_FORM_BIT = 0x40,
			CACHED_BIT = 0x80;

		/**
		 * 255 is above the largest byte value but fits in the short used by getTxnIndex and
		 * setTxnIndex.
		 */
		public static final short MAX_TXN_INDEX = (short) 255;

		public static final int SINGLETON_ARRAY_COUNT = -1;

		public static final String nullOIDString = "<null>";
	}

}
