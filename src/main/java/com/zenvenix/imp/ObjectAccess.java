/*
 * Converts field values of persistent objects to and from big-endian bytes in byte arrays, and
 * converts strings to and from a UTF-8 form that encodes char 0 in two bytes and uses at most
 * three bytes per char. Static helpers handle one primitive at a time. The array codecs walk an
 * object's rep buffer from a start location, one element-size step per element. Reference,
 * immediate-value and null layouts are abstract, so a subclass fixes their format and sets
 * referenceSize. The array codecs need referenceSize set before they handle arrays of references.
 * Whether strings may be stored as immediate references is decided once per instance, in the
 * constructor.
 */
package com.zenvenix.imp;

/**
 * Encoding and decoding of the field representations of persistent objects.
 * Representation-independent encoders and decoders are implemented here on
 * byte arrays; the representation-dependent ones are abstract and supplied
 * by subclasses.
 */
public abstract class ObjectAccess implements TypeCodeConstants {
	/**
	 * Byte widths used as offset steps by the array codecs; each matches the number of bytes its
	 * single-value encoder writes, for example longSize 8 for encodeLong's two 4-byte writes.
	 */
	public static final byte byteSize = 1, charSize = 2, shortSize = 2, intSize = 4, longSize = 8, floatSize = 4,
			doubleSize = 8, booleanSize = 1, lazyReferenceSize = 4;

	/**
	 * Stored as the four bytes FF FF FF FF, the same bytes that encodeIntMinusOne writes.
	 */
	public static final int nullLocalLazyReference = 0xFFFFFFFF;

	/**
	 * Equal to Integer.MIN_VALUE, so its bytes are 80 00 00 00; isOldLazyNull is the only reader.
	 */
	private static final int oldNullLazyReference = -2147483648;

	/**
	 * Width of one encoded reference; it is used as the step for reference arrays and as the
	 * element size of non-primitive arrays, so a subclass must set it before either is used.
	 */
	public byte referenceSize;

	/**
	 * A value for the property on server.om overrides the argument, which only supplies the
	 * default. Boolean.valueOf yields true only for "true" in any letter case, so any other text
	 * turns immediate strings off.
	 */
	protected ObjectAccess(Server server, boolean useImmediateStrings) {
		sessionUsesImmediateStrings = Boolean.valueOf(server.om.getProperty("com.zenvenix.useImmediateStrings",
				useImmediateStrings ? "true" : "false"));
	}

	private boolean sessionUsesImmediateStrings;

	/**
	 * Computes the byte count that encodeString will write for the same chars, so a caller can
	 * size the buffer first. Example: 'A' counts 1, 0xE9 counts 2, 0x20AC counts 3.
	 */
	public static int UTF8Length(char[] charsToEncode, int numChars) {
		int utf8Length = 0;
		for (int i = 0; i < numChars; i++) {
			char c = charsToEncode[i];
			// Char 0 fails this test and falls to the two-byte branch, so it counts 2 bytes rather
			// than 1.
			if (c >= 0x01 && c <= 0x07F) {
				// 0xxxxxxx (00-7F)
				utf8Length += 1;
			} else if (c > 0x07FF) {
				// 1110xxxx 10xxxxxx 10xxxxxx (E0-EF 80-BF 80-BF)
				utf8Length += 3;
			} else {
				// 110xxxxx 10xxxxxx (C0-DF 80-BF)
				utf8Length += 2;
			}
		}
		return utf8Length;
	}

	/**
	 * Only one-dimensional arrays of a primitive type use the packed primitive width. Arrays of
	 * references and all multi-dimensional arrays use referenceSize, because their elements are
	 * stored as references.
	 */
	public int arrayElementSize(int tc) {
		int elemTc = Utilities.arrayElementTypeCode(tc);
		if ((Utilities.isPrimitiveTypeCode(elemTc)) && (Utilities.arrayDimensions(tc) == 1))
			return Utilities.primitiveLinearRepSize(elemTc);
		else
			return (int) referenceSize;
	}

	/**
	 * The first byte is not masked, so its sign extends from bit 23. Example: FF FF FE gives
	 * 0xFFFFFFFE, which is -2. Only values from -2^23 to 2^23-1 survive a round trip with
	 * encode3ByteInt.
	 */
	public static int decode3ByteInt(byte bytes[], int offset) {
		return ((bytes[offset] << 16) | ((bytes[offset + 1] & 0xFF) << 8) | (bytes[offset + 2] & 0xFF));
	}

	/**
	 * Chooses the codec from the runtime component type of destArray. The array's length sets how
	 * many elements are read, and anything that is not a primitive array is handled as an Object[]
	 * of references.
	 */
	void decodeArrayContents(GenericObject obj, int location, Object destArray) {
		Class nodeClass = destArray.getClass().getComponentType();

		if (nodeClass == byte.class)
			decodeByteArray(obj, location, (byte[]) destArray);
		else if (nodeClass == char.class)
			decodeCharArray(obj, location, (char[]) destArray);
		else if (nodeClass == short.class)
			decodeShortArray(obj, location, (short[]) destArray);
		else if (nodeClass == int.class)
			decodeIntArray(obj, location, (int[]) destArray);
		else if (nodeClass == long.class)
			decodeLongArray(obj, location, (long[]) destArray);
		else if (nodeClass == float.class)
			decodeFloatArray(obj, location, (float[]) destArray);
		else if (nodeClass == double.class)
			decodeDoubleArray(obj, location, (double[]) destArray);
		else if (nodeClass == boolean.class)
			decodeBooleanArray(obj, location, (boolean[]) destArray);
		else
			decodeObjectReferenceArray(obj, location, (Object[]) destArray);
	}

	/**
	 * Same as the three-argument form with the contents starting at offset 0 of obj.rep.
	 */
	void decodeArrayContents(GenericObject obj, Object destArray) {
		decodeArrayContents(obj, 0, destArray);
	}

	public static boolean decodeBoolean(byte bytes[], int offset) {
		// Any non-zero byte reads as true, while encodeBoolean writes only 1 or 0.
		return (bytes[offset] != 0);
	}

	/**
	 * Like every array decoder here, it returns at once for a zero-length array, fills indexes 1
	 * through size-1 first, and reads element 0 from location last.
	 */
	private static void decodeBooleanArray(GenericObject obj, int location, boolean dest[]) {
		int size = dest.length;
		if (size == 0)
			return;

		byte pb[] = obj.rep;
		// Element 1 starts one element width past location; the loop below moves by the same width
		// each step.
		int i = location + booleanSize;
		for (int nextIndex = 1; nextIndex < size; i++, nextIndex++)
			dest[nextIndex] = decodeBoolean(pb, i);

		dest[0] = decodeBoolean(pb, location);
	}

	public static byte decodeByte(byte bytes[], int offset) {
		return bytes[offset];
	}

	private static void decodeByteArray(GenericObject obj, int location, byte dest[]) {
		if (dest.length == 0)
			return;

		// Copies elements 1 through n-1 in one call, then sets element 0 on its own, keeping the
		// element-0-last order of the other decoders.
		System.arraycopy(obj.rep, location + 1, dest, 1, dest.length - 1);
		dest[0] = obj.rep[location];
	}

	public static char decodeChar(byte bytes[], int offset) {
		// The short's 16 bits are reused as an unsigned char. Example: FF FF decodes to 0xFFFF,
		// not -1.
		return (char) decodeShort(bytes, offset);
	}

	private static void decodeCharArray(GenericObject obj, int location, char dest[]) {
		int size = dest.length;
		if (size == 0)
			return;

		byte pb[] = obj.rep;
		int i = location + charSize;
		for (int nextIndex = 1; nextIndex < size; i += charSize, nextIndex++)
			dest[nextIndex] = decodeChar(pb, i);

		dest[0] = decodeChar(pb, location);
	}

	public static double decodeDouble(byte bytes[], int offset) {
		// Reads the 8 bytes as a long and reinterprets its bits, so a value written by
		// encodeDouble is restored bit for bit, NaN payloads included.
		return Double.longBitsToDouble(decodeLong(bytes, offset));
	}

	private static void decodeDoubleArray(GenericObject obj, int location, double dest[]) {
		int size = dest.length;
		if (size == 0)
			return;

		byte pb[] = obj.rep;
		int i = location + doubleSize;
		for (int nextIndex = 1; nextIndex < size; i += doubleSize, nextIndex++)
			dest[nextIndex] = decodeDouble(pb, i);

		dest[0] = decodeDouble(pb, location);
	}

	public static float decodeFloat(byte bytes[], int offset) {
		return Float.intBitsToFloat(decodeInt(bytes, offset));
	}

	private static void decodeFloatArray(GenericObject obj, int location, float dest[]) {
		int size = dest.length;
		if (size == 0)
			return;

		byte pb[] = obj.rep;
		int i = location + floatSize;
		for (int nextIndex = 1; nextIndex < size; i += floatSize, nextIndex++)
			dest[nextIndex] = decodeFloat(pb, i);

		dest[0] = decodeFloat(pb, location);
	}

	public abstract boolean decodeImmBooleanRef(byte bytes[], int index);

	public abstract byte decodeImmByteRef(byte bytes[], int index);

	public abstract char decodeImmCharRef(byte bytes[], int index);

	public abstract double decodeImmDoubleRef(byte bytes[], int index);

	public abstract float decodeImmFloatRef(byte bytes[], int index);

	public abstract int decodeImmIntegerRef(byte bytes[], int index);

	public abstract long decodeImmLongRef(byte bytes[], int index);

	public abstract short decodeImmShortRef(byte bytes[], int index);

	public abstract String decodeImmStringRef(byte bytes[], int index);

	public static int decodeInt(byte bytes[], int offset) {
		// Only the lowest byte keeps its sign, and it lands in the top 8 bits, which gives correct
		// two's-complement results. The other three bytes are masked with 0xFF so that sign
		// extension cannot set high bits.
		return ((bytes[offset] << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF));
	}

	private static void decodeIntArray(GenericObject obj, int location, int dest[]) {
		int size = dest.length;
		if (size == 0)
			return;

		byte pb[] = obj.rep;
		int i = location + intSize;
		for (int nextIndex = 1; nextIndex < size; i += intSize, nextIndex++)
			dest[nextIndex] = decodeInt(pb, i);

		dest[0] = decodeInt(pb, location);
	}

	public static long decodeLong(byte bytes[], int offset) {
		// The low word is masked to 32 bits; without the mask a negative low int would set every
		// upper bit. Example: bytes 00 00 00 01 FF FF FF FF give 0x1FFFFFFFF.
		return ((long) (decodeInt(bytes, offset)) << 32) | (decodeInt(bytes, offset + 4) & 0x00000000FFFFFFFFL);
	}

	private static void decodeLongArray(GenericObject obj, int location, long dest[]) {
		int size = dest.length;
		if (size == 0)
			return;

		byte pb[] = obj.rep;
		int i = location + longSize;
		for (int nextIndex = 1; nextIndex < size; i += longSize, nextIndex++)
			dest[nextIndex] = decodeLong(pb, i);

		dest[0] = decodeLong(pb, location);
	}

	/*
	 *	Object reference portion decoders.
	 */

	public abstract int decodeObjRefArrayElementCount(byte rep[], int location);

	public abstract int decodeObjRefClusterId(byte rep[], int location);

	public abstract int decodeObjRefDatabaseId(byte rep[], int location);

	public abstract int decodeObjRefLocation(byte rep[], int location);

	public abstract int decodeObjRefSegmentId(byte rep[], int location);

	public abstract int decodeObjRefTypeCode(byte rep[], int location);

	private void decodeObjectReferenceArray(GenericObject obj, int location, Object dest[]) {
		// Fetched before the empty check, so even a zero-length array needs a current
		// ObjectManager.
		ObjectManager om = ObjectManager.assureCurrent();

		int size = dest.length;
		if (size == 0)
			return;

		byte pb[] = obj.rep;
		// Steps by referenceSize, so the field must match the width that the subclass's reference
		// decoding reads.
		int i = location + referenceSize;
		for (int nextIndex = 1; nextIndex < size; i += referenceSize, nextIndex++)
			dest[nextIndex] = om.getJavaReference(pb, i);

		dest[0] = om.getJavaReference(pb, location);
	}

	public static short decodeShort(byte bytes[], int offset) {
		// The cast keeps the low 16 bits of the combined value, so the sign of the first byte
		// carries into the short's sign.
		return (short) ((bytes[offset] << 8) | (bytes[offset + 1] & 0xFF));
	}

	private static void decodeShortArray(GenericObject obj, int location, short dest[]) {
		int size = dest.length;
		if (size == 0)
			return;

		byte pb[] = obj.rep;
		int i = location + shortSize;
		for (int nextIndex = 1; nextIndex < size; i += shortSize, nextIndex++)
			dest[nextIndex] = decodeShort(pb, i);

		dest[0] = decodeShort(pb, location);
	}

	/**
	 * result must hold at least length chars, since each char uses one or more bytes. The method
	 * returns a String of only the chars decoded, and it throws FatalInternalException on a stray
	 * trailer byte, a truncated sequence or a lead byte of F0 or above.
	 */
	public static String decodeString(byte bytes[], int offset, int length, char result[]) {
		int pc = 0;
		byte c;
		int pb = offset;
		int end = offset + length;
		while (pb < end) {
			c = bytes[pb++];

			// First bit is always 0 if not unicode.
			if ((c & 0x80) == 0) {
				// A single byte 00 decodes to char 0 here, although encodeString never writes char
				// 0 as one byte.
				result[pc++] = (char) (c & 0x7F);
			} else {
				// Get the unicode number of bytes.  Get the high bits only by shifting.
				// The mask removes the sign extension of the byte.
				byte c2, c3;
				// The mask turns the sign-extended byte back into 0-255 before the shift, so the
				// switch sees the top four bits as a value from 8 to F.
				switch ((c & 0xFF) >>> 4) {
					case 0xC : // 1100
					case 0xD : // 1101
						// There needs to be at least 1 byte more in order to be
						// well formed.  If I don't get one, throw an exception,
						// for we reached here because the first 3 bits were 110x.
						if (pb >= end)
							throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding.  Encountered a truncated utf8 string.");
						if (((c2 = bytes[pb++]) & 0xC0) != 0x80)
							throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
						// Five payload bits from the lead byte and six from the trailer. Example:
						// C3 A9 gives (0x03<<6)|0x29 = 0xE9.
						result[pc++] = (char) (((c2 & 0x3F)) | ((0x1F & c) << 6));
						break;
					case 0xE : // 1110
						// Two more bytes are needed, at pb and pb+1, so pb+1 must still be below
						// end.
						if (pb + 1 >= end)
							throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding");

						c2 = bytes[pb++];
						c3 = bytes[pb++];
						if ((c2 & 0xC0) == 0x80 && (c3 & 0xC0) == 0x80)
							result[pc++] = (char) (((0xF & c) << 12) | ((0x3F & c2) << 6) | (c3 & 0x3F));
						else
							throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
						break;
					case 0x8 : // 1000
					case 0x9 : // 1001
					case 0xA : // 1010
					case 0xB : // 1011
						throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding.  Out of sequence trailer byte encountered.");

					// Only lead bytes F0 through FF reach this branch, because every other top
					// nibble is handled above.
					default :
						throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding. A byte encoding exceeding three bytes was detected.");

				}
			}

		}
		return new String(result, 0, pc);
	}

	/**
	 * Decodes exactly one char, taking one to three bytes from src. A sequence that ends early is
	 * detected when src.next() throws NoSuchElementException, and that exception is rethrown as
	 * FatalInternalException. The bit layout and the error cases match decodeString.
	 */
	public static char decodeUTF8Bytes(ByteIterator src) {
		byte c = src.next();

		// First bit is always 0 if not unicode.
		if ((c & 0x80) == 0) {
			return (char) (c & 0x7F);
		} else {
			// Get the unicode number of bytes.  Get the high bits only by shifting.
			// The mask removes the sign extension of the byte.
			byte c2, c3;
			switch ((c & 0xFF) >>> 4) {
				case 0xC : // 1100
				case 0xD : // 1101
					// There needs to be at least 1 byte more in order to be
					// well formed.  If I don't get one, throw an exception,
					// for we reached here because the first 3 bits were 110x.
					try {
						c2 = src.next();
					} catch (java.util.NoSuchElementException e) {
						throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding.  Encountered a truncated utf8 string.");
					}
					if ((c2 & 0xC0) != 0x80)
						throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
					return (char) (((c2 & 0x3F)) | ((0x1F & c) << 6));

				case 0xE : // 1110 
					try {
						c2 = src.next();
						c3 = src.next();
					} catch (java.util.NoSuchElementException e) {
						throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding");
					}
					if ((c2 & 0xC0) == 0x80 && (c3 & 0xC0) == 0x80)
						return (char) (((0xF & c) << 12) | ((0x3F & c2) << 6) | (c3 & 0x3F));
					else
						throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");

				case 0x8 : // 1000
				case 0x9 : // 1001
				case 0xA : // 1010
				case 0xB : // 1011
					throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding.  Out of sequence trailer byte encountered.");

				default :
					throw new com.zenvenix.FatalInternalException("Invalid UTF8 encoding. A byte encoding exceeding three bytes was detected.");
			}
		}
	}

	/**
	 * Writes only the low 24 bits, most significant byte first; any higher bits of value are
	 * dropped.
	 */
	public static void encode3ByteInt(byte bytes[], int offset, int value) {
		bytes[offset++] = (byte) (value >>> 16);
		bytes[offset++] = (byte) (value >>> 8);
		bytes[offset] = (byte) (value);
	}

	/**
	 * Mirror of decodeArrayContents: it dispatches on the runtime component type, and the whole
	 * array, at its full length, is written starting at location.
	 */
	void encodeArrayContents(GenericObject obj, int location, Object srcArray) {
		Class nodeClass = srcArray.getClass().getComponentType();

		if (nodeClass == byte.class)
			encodeByteArray(obj, location, (byte[]) srcArray);
		else if (nodeClass == char.class)
			encodeCharArray(obj, location, (char[]) srcArray);
		else if (nodeClass == short.class)
			encodeShortArray(obj, location, (short[]) srcArray);
		else if (nodeClass == int.class)
			encodeIntArray(obj, location, (int[]) srcArray);
		else if (nodeClass == long.class)
			encodeLongArray(obj, location, (long[]) srcArray);
		else if (nodeClass == float.class)
			encodeFloatArray(obj, location, (float[]) srcArray);
		else if (nodeClass == double.class)
			encodeDoubleArray(obj, location, (double[]) srcArray);
		else if (nodeClass == boolean.class)
			encodeBooleanArray(obj, location, (boolean[]) srcArray);
		else
			encodeObjectReferenceArray(obj, location, (Object[]) srcArray);
	}

	void encodeArrayContents(GenericObject obj, Object srcArray) {
		encodeArrayContents(obj, 0, srcArray);
	}

	public static void encodeBoolean(byte bytes[], int offset, boolean value) {
		// Always writes exactly 1 or 0, so decodeBoolean returns the value that was stored.
		bytes[offset] = (value ? (byte) 1 : (byte) 0);
	}

	private static void encodeBooleanArray(GenericObject obj, int location, boolean src[]) {
		int size = src.length;
		byte pb[] = obj.rep;
		int i = location;
		for (int srcIndex = 0; srcIndex < size; i++, srcIndex++)
			encodeBoolean(pb, i, src[srcIndex]);
	}

	public static void encodeByte(byte bytes[], int offset, byte value) {
		bytes[offset] = value;
	}

	private static void encodeByteArray(GenericObject obj, int location, byte src[]) {
		// Raw bytes need no conversion, so one bulk copy is enough. obj.rep must have room for
		// src.length bytes starting at location.
		System.arraycopy(src, 0, obj.rep, location, src.length);
	}

	public static void encodeChar(byte bytes[], int offset, char value) {
		// The cast keeps all 16 bits, so decodeChar restores the char without loss.
		encodeShort(bytes, offset, (short) value);
	}

	private static void encodeCharArray(GenericObject obj, int location, char src[]) {
		int size = src.length;
		byte pb[] = obj.rep;
		int i = location;
		for (int srcIndex = 0; srcIndex < size; i += charSize, srcIndex++)
			encodeChar(pb, i, src[srcIndex]);
	}

	public static void encodeDouble(byte bytes[], int offset, double value) {
		// doubleToLongBits folds every NaN to one canonical bit pattern, so NaN payloads are not
		// kept on encode.
		encodeLong(bytes, offset, Double.doubleToLongBits(value));
	}

	private static void encodeDoubleArray(GenericObject obj, int location, double src[]) {
		int size = src.length;
		byte pb[] = obj.rep;
		int i = location;
		for (int srcIndex = 0; srcIndex < size; i += doubleSize, srcIndex++)
			encodeDouble(pb, i, src[srcIndex]);
	}

	public static void encodeFloat(byte bytes[], int offset, float value) {
		// floatToIntBits folds every NaN to one canonical bit pattern.
		encodeInt(bytes, offset, Float.floatToIntBits(value));
	}

	private static void encodeFloatArray(GenericObject obj, int location, float src[]) {
		int size = src.length;
		byte pb[] = obj.rep;
		int i = location;
		for (int srcIndex = 0; srcIndex < size; i += floatSize, srcIndex++)
			encodeFloat(pb, i, src[srcIndex]);
	}

	public abstract void encodeImmBooleanRef(byte bytes[], int index, boolean value);

	public abstract void encodeImmByteRef(byte bytes[], int index, byte value);

	public abstract void encodeImmCharRef(byte bytes[], int index, char value);

	public abstract void encodeImmDoubleRef(byte bytes[], int index, double value);

	public abstract void encodeImmFloatRef(byte bytes[], int index, float value);

	public abstract void encodeImmIntegerRef(byte bytes[], int index, int value);

	public abstract void encodeImmLongRef(byte bytes[], int index, long value);

	public abstract void encodeImmShortRef(byte bytes[], int index, short value);

	public abstract void encodeImmStringRef(byte bytes[], int index, String value);

	public static void encodeInt(byte bytes[], int offset, int value) {
		// Big-endian order, high byte first, which is the order decodeInt reads back. The unsigned
		// shifts and byte casts keep only the 8 bits each slot needs.
		bytes[offset++] = (byte) (value >>> 24);
		bytes[offset++] = (byte) (value >>> 16);
		bytes[offset++] = (byte) (value >>> 8);
		bytes[offset] = (byte) (value);
	}

	private static void encodeIntArray(GenericObject obj, int location, int src[]) {
		int size = src.length;
		byte pb[] = obj.rep;
		int i = location;
		for (int srcIndex = 0; srcIndex < size; i += intSize, srcIndex++)
			encodeInt(pb, i, src[srcIndex]);
	}

	/**
	 * Sets all four bytes to FF, the int -1, which has the same bytes as nullLocalLazyReference.
	 */
	protected static void encodeIntMinusOne(byte rep[], int location) {
		rep[location + 3] = (byte) 0xFF;
		rep[location + 2] = (byte) 0xFF;
		rep[location + 1] = (byte) 0xFF;
		rep[location] = (byte) 0xFF;
	}

	protected static void encodeIntZero(byte rep[], int location) {
		rep[location + 3] = (byte) 0x00;
		rep[location + 2] = (byte) 0x00;
		rep[location + 1] = (byte) 0x00;
		rep[location] = (byte) 0x00;
	}

	public void encodeLocalLazyNull(byte[] rep, int offset) {
		// Writes the four FF bytes that isLocalLazyNull tests for.
		encodeInt(rep, offset, nullLocalLazyReference);
	}

	public static void encodeLong(byte bytes[], int offset, long value) {
		// The high word goes first and the low word at offset+4, which matches decodeLong.
		encodeInt(bytes, offset, (int) (value >>> 32));
		encodeInt(bytes, offset + 4, (int) value);
	}

	private static void encodeLongArray(GenericObject obj, int location, long array[]) {
		int size = array.length;
		// Will the rep ever be null?
		byte pb[] = obj.rep;
		int i = location;
		for (int srcIndex = 0; srcIndex < size; i += longSize, srcIndex++)
			encodeLong(pb, i, array[srcIndex]);
	}

	/*
	 *	Object reference portion encoders.
	 */
	public abstract void encodeNull(byte bytes[], int index);

	public abstract void encodeObjRef(byte bytes[], int index, ObjectReference objRef);

	private void encodeObjectReferenceArray(GenericObject obj, int location, Object src[]) {
		// Every element is encoded against the cluster of the containing object's reference.
		ObjectManager om = ObjectManager.assureCurrent();
		Cluster c = ObjRefUtils.getCluster(obj.objRef);

		int size = src.length;
		// Will the rep ever be null?
		byte pb[] = obj.rep;
		int i = location;
		for (int srcIndex = 0; srcIndex < size; srcIndex++) {
			// Each element goes through the ObjectManager, which writes one reference at slot i; i
			// then moves by referenceSize.
			om.putJavaReference(pb, i, src[srcIndex], c, true);
			i += referenceSize;
		}
	}

	public static void encodeShort(byte bytes[], int offset, short value) {
		bytes[offset++] = (byte) (value >>> 8);
		bytes[offset] = (byte) (value);
	}

	private static void encodeShortArray(GenericObject obj, int location, short src[]) {
		int size = src.length;
		// What about a null rep?
		byte pb[] = obj.rep;
		int i = location;
		for (int srcIndex = 0; srcIndex < size; i += shortSize, srcIndex++)
			encodeShort(pb, i, src[srcIndex]);
	}

	/**
	 * Returns the offset just past the last byte written, not the byte count; subtract offset to
	 * get the length. bytes must hold UTF8Length(charsToEncode, numChars) bytes from offset on.
	 */
	public static int encodeString(byte bytes[], int offset, char[] charsToEncode, int numChars) {
		int ps = offset;
		for (int ps0 = 0; ps0 < numChars; ps0++) {
			char c = charsToEncode[ps0];
			// Char 0 is excluded here, so it is written as the two bytes C0 80 and no zero byte
			// appears in the output.
			if (c >= 0x01 && c <= 0x07F) {
				// 0xxxxxxx (00-7F)
				bytes[ps++] = (byte) c;
			} else if (c > 0x07FF) {
				// 1110xxxx 10xxxxxx 10xxxxxx (E0-EF 80-BF 80-BF)
				bytes[ps++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				bytes[ps++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytes[ps++] = (byte) (0x80 | ((c) & 0x3F));
			} else {
				// 110xxxxx 10xxxxxx (C0-DF 80-BF)
				bytes[ps++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				bytes[ps++] = (byte) (0x80 | ((c) & 0x3F));
			}
		}

		return ps;
	}

	/*
	 *	Misc. checker methods.
	 */
	protected abstract boolean isImmRefEncodable(int typeCode);

	/**
	 * Checks whether or not the given object can be encoded as an immediate reference.
	 * Strings qualify only when the session uses immediate strings and allowStrings is set.
	 */
	public final boolean isImmRefEncodable(Object o, boolean allowStrings) {
		// A String is checked first and never takes the primitive-wrapper path. It needs the
		// session setting, the caller's flag and the subclass's string check to all agree.
		if (o instanceof String)
			return sessionUsesImmediateStrings && allowStrings && isImmRefEncodable((String) o);

		// Any other object qualifies only if it is a known primitive wrapper whose type code the
		// subclass accepts.
		JavaPrimInfo i = Utilities.findPrimitiveWrapperInfo(o);
		return (i != null && isImmRefEncodable(i.typeCode));
	}

	protected abstract boolean isImmRefEncodable(String str);

	/**
	 * Checks whether or not the field representation of the specified object is an immediate reference.
	 */
	public abstract boolean isImmediateObject(byte[] fieldRep, int offset);

	public abstract boolean isImmediateString(byte[] fieldRep, int offset);

	/**
	 * Checks whether or not the field representation of the specified object has the value 0xFFFFFFFF.
	 */
	public boolean isLocalLazyNull(byte[] fieldRep, int offset) {
		// Compares all four bytes as one int against -1, so only FF FF FF FF matches.
		return decodeInt(fieldRep, offset) == nullLocalLazyReference;

	}

	/**
	 * Checks whether or not the field representation of the specified object is an immediate reference
	 * storing a null reference.
	 */
	public abstract boolean isNull(byte[] fieldRep, int offset);

	public boolean isOldLazyNull(byte[] fieldRep, int offset) {
		// Matches only the exact bytes 80 00 00 00.
		return decodeInt(fieldRep, offset) == oldNullLazyReference;
	}

	public boolean isRawLocation(final byte rep[], final int index) {
		// 16 is the type code of a raw location
		return decodeObjRefTypeCode(rep, index) == 16;
	}

} // end of class
