/*
 * Converts index key values to byte arrays and back, and sorts key classes into the type codes
 * that decide how keys are stored. keyType maps a Class to a code, and fixedSizeKeys and keySize
 * report whether that code has a fixed width and how many bytes it takes. Each xToByteArray method
 * fills a caller buffer, reusing it when it is long enough, and the matching byteArrayToX method
 * reads it back. The numeric encodings are big-endian and arranged so that comparing bytes as
 * unsigned values, first byte first, orders them like the numbers. Strings carry a leading flag
 * byte, which ByteToCharIterator reads the same way.
 */
package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;

import java.util.NoSuchElementException;

class MapKeys {
    
    // Key types
    
    static final int BooleanKey = 1;
    /**
     * These codes are the switch labels in fixedSizeKeys and keySize; any other value makes both
     * throw IllegalArgumentException.
     */
    static final int CharacterKey = 2;
    static final int IntegerKey = 3;
    static final int FloatKey = 4;
    static final int LongKey = 5;
    static final int DoubleKey = 6;
    static final int StringKey = 7;
    static final int ByteArrayKey = 8;
    static final int LocationKey = 9;
    static final int LocationHashCodeKey = 10;
    /**
     * Wrapper and array classes that keyType caches on first use through classForName; each stays
     * null until keyType first needs it.
     */
    static Class booleanClass;
    static Class characterClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class stringClass;
    static Class byteArrayClass;

    /**
     * Reverses doubleToByteArray. A set high bit marks a non-negative key stored as the bits of
     * its negation, so the raw bits are decoded and negated; the shared zero encoding decodes to
     * -0.0 and comes back as 0.0.
     */
    static double byteArrayToDouble(byte[] bytes) {
	long result;
	if ((bytes[0] & 0x80) != 0) {
	    result = ((long)(bytes[0] & 0xFF) << 56)
			| ((long)(bytes[1] & 0xFF) << 48)
			| ((long)(bytes[2] & 0xFF) << 40)
			| ((long)(bytes[3] & 0xFF) << 32)
			| ((long)(bytes[4] & 0xFF) << 24)
			| ((bytes[5] & 0xFF) << 16)
			| ((bytes[6] & 0xFF) << 8)
			| (bytes[7] & 0xFF);
	    return -Double.longBitsToDouble(result);
	}
	// A clear high bit marks a negative key stored complemented, so every byte is inverted to
	// recover its original bits.
	result = ((long)((~bytes[0]) & 0xFF) << 56)
		    | ((long)((~bytes[1]) & 0xFF) << 48)
		    | ((long)((~bytes[2]) & 0xFF) << 40)
		    | ((long)((~bytes[3]) & 0xFF) << 32)
		    | ((long)((~bytes[4]) & 0xFF) << 24)
		    | (((~bytes[5]) & 0xFF) << 16)
		    | (((~bytes[6]) & 0xFF) << 8)
		    | ((~bytes[7]) & 0xFF);
	return Double.longBitsToDouble(result);
    }
    /**
     * The same scheme as byteArrayToDouble, over four bytes.
     */
    static float byteArrayToFloat(byte[] bytes) {
	int result;
	if ((bytes[0] & 0x80) != 0) {
	    result = ((bytes[0] & 0xFF) << 24)
			| ((bytes[1] & 0xFF) << 16)
			| ((bytes[2] & 0xFF) << 8)
			| (bytes[3] & 0xFF);
	    return -Float.intBitsToFloat(result);
	}
	result = (((~bytes[0]) & 0xFF) << 24)
			| (((~bytes[1]) & 0xFF) << 16)
			| (((~bytes[2]) & 0xFF) << 8)
			| ((~bytes[3]) & 0xFF);
	return Float.intBitsToFloat(result);
    }
    /**
     * The top byte needs no mask because its sign-extended bits shift out of the int.
     */
    static int byteArrayToInt(byte[] bytes) {
	int result = (bytes[0] << 24)
			| ((bytes[1] & 0xFF) << 16)
			| ((bytes[2] & 0xFF) << 8)
			| (bytes[3] & 0xFF);
	// Flipping the sign bit back undoes intToByteArray; for example, bytes 80 00 00 00 give
	// 0x80000000, which becomes 0.
	return result ^ 0x80000000;
    }
    static long byteArrayToLong(byte[] bytes) {
	long result = ((long)(bytes[0]) << 56)
		    | ((long)(bytes[1] & 0xFF) << 48)
		    | ((long)(bytes[2] & 0xFF) << 40)
		    | ((long)(bytes[3] & 0xFF) << 32)
		    | ((long)(bytes[4] & 0xFF) << 24)
		    | ((bytes[5] & 0xFF) << 16)
		    | ((bytes[6] & 0xFF) << 8)
		    | (bytes[7] & 0xFF);
	return result ^ 0x8000000000000000L;
    }
    /**
     * Reads a stringToByteArray layout: it finds the first zero byte, or the array end if there is
     * none, and decodes from index 1 with i - 1, the count of bytes between the flag and that
     * point. For bytes {1, 'a', 'b', 0} it passes 1 and 2.
     */
    static String byteArrayToString(byte[] bytes, char[] buffer) {
	int len = bytes.length;
	int i;
	for (i = 0; i < len; ++i) {
	    if (bytes[i] == 0)
		break;
	}
	// A zero first byte is the null flag, and an empty array also ends here, so both give null.
	if (i == 0) 
	    return null;
	return ObjectAccess.decodeString(bytes, 1, i - 1, buffer);
    }
    /**
     * Turns the checked ClassNotFoundException into an Error, so keyType can fill its caches
     * inside expressions.
     */
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
    /**
     * A positive key is stored as the bits of its negation, which sets the top bit. A negative key
     * is stored as the complement of its bits, which clears it. So every negative key sorts below
     * every non-negative one, and larger magnitudes sort outward on each side. Both 0.0 and -0.0
     * reach the last branch and share one encoding.
     */
    static byte[] doubleToByteArray(double keyValue, byte[] buffer) {
	long longValue;
	if (buffer == null || buffer.length < 8)
	    buffer = new byte[8];
	// NaN has no place in this order, so it is rejected instead of encoded.
	if (Double.isNaN(keyValue)) {
	    throw new IllegalArgumentException("Illegal floating point key (NaN) passed to OSMapKeys.doubleToByteArray");
	} else if (keyValue > 0.0) {
	    longValue = Double.doubleToLongBits(-keyValue);
	} else if (keyValue < 0.0) {
	    longValue = ~Double.doubleToLongBits(keyValue);
	} else	longValue = Double.doubleToLongBits(-0.0);
	buffer[0] = (byte)(longValue >>> 56);
	buffer[1] = (byte)(longValue >>> 48);
	buffer[2] = (byte)(longValue >>> 40);
	buffer[3] = (byte)(longValue >>> 32);
	buffer[4] = (byte)(longValue >>> 24);
	buffer[5] = (byte)(longValue >>> 16);
	buffer[6] = (byte)(longValue >>> 8);
	buffer[7] = (byte)longValue;
	return buffer;
    }
    /**
     * Only the string and byte-array codes are variable in size; unknown codes throw.
     */
    static boolean fixedSizeKeys(int keyType) {
	switch(keyType) {
	    case BooleanKey: // boolean or Boolean
	    case CharacterKey: // char or Character
	    case IntegerKey: // byte, short, int or corresponding scalar class
	    case FloatKey: // float or Float
	    case LongKey: // long or Long
	    case DoubleKey: // double or Double
	    case LocationKey:
	    case LocationHashCodeKey:
		return true;
	    case StringKey: // String
	    case ByteArrayKey: // byte[]
		return false;
	    default:
		throw new IllegalArgumentException("Unknown key class: " + keyType);
	}
    }
    /**
     * Uses the same ordering scheme as doubleToByteArray on four bytes; NaN is rejected and both
     * zeros share one encoding.
     */
    static byte[] floatToByteArray(float keyValue, byte[] buffer) {
	int intValue;
	if (buffer == null || buffer.length < 4)
	    buffer = new byte[4];
	if (Float.isNaN(keyValue)) {
	    throw new IllegalArgumentException("Illegal floating point key (NaN) passed to MapKeys.floatToByteArray");
	} else if (keyValue > 0) {
	    intValue = Float.floatToIntBits(-keyValue);
	} else if (keyValue < 0) {
	    intValue = ~Float.floatToIntBits(keyValue);
	} else  intValue = Float.floatToIntBits(-0.0f);
	buffer[0] = (byte)(intValue >>> 24);
	buffer[1] = (byte)(intValue >>> 16);
	buffer[2] = (byte)(intValue >>> 8);
	buffer[3] = (byte)intValue;
	return buffer;
    }
    /**
     * Flipping the sign bit makes unsigned byte order match signed order: -1 becomes 7F FF FF FF
     * and 0 becomes 80 00 00 00, so -1 sorts first.
     */
    static byte[] intToByteArray(int keyValue, byte[] buffer) {
	keyValue ^= 0x80000000;
	if (buffer == null || buffer.length < 4)
	    buffer = new byte[4];
	buffer[0] = (byte)(keyValue >>> 24);
	buffer[1] = (byte)(keyValue >>> 16);
	buffer[2] = (byte)(keyValue >>> 8);
	buffer[3] = (byte)keyValue;
	return buffer;
    }
    /**
     * The 4 and 8 match the buffer lengths the int, float, long and double encoders write; boolean
     * and char keys also take 4.
     */
    static int keySize(int keyType) {
	switch(keyType) {
	    case BooleanKey: // boolean or Boolean
	    case CharacterKey: // char or Character
	    case IntegerKey: // byte, short, int or corresponding scalar class
	    case FloatKey: // float or Float
		return 4;
	    case LongKey: // long or Long
	    case DoubleKey: // double or Double
		return 8;
	    case LocationKey:
	    case LocationHashCodeKey:
		return 4;
	    case StringKey: // String
	    case ByteArrayKey: // byte[]
		return 28;
	    default:
		throw new IllegalArgumentException("Unknown key class: " + keyType);
	}
    }
    /**
     * byte, short and int, primitive or boxed, all share IntegerKey. objectManager is read only
     * when keyClass matches none of the listed classes.
     */
    static int keyType(final Class keyClass, ObjectManager objectManager) {
	if (keyClass == boolean.class || keyClass == (booleanClass != null ? booleanClass : (booleanClass =  classForName("java.lang.Boolean"))))
	    return BooleanKey;
	if (keyClass == char.class || keyClass == (characterClass != null ? characterClass : (characterClass = classForName("java.lang.Character"))))
	    return CharacterKey;
	if (keyClass == byte.class
		|| keyClass == short.class
		|| keyClass == int.class
		|| keyClass == (byteClass != null ? byteClass : (byteClass = classForName("java.lang.Byte")))
		|| keyClass == (shortClass != null ? shortClass : (shortClass = classForName("java.lang.Short")))
		|| keyClass == (integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer"))))
	    return IntegerKey;
	if (keyClass == long.class || keyClass == (longClass != null ? longClass : (longClass = classForName("java.lang.Long"))))
	    return LongKey;
	if (keyClass == float.class || keyClass == (floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float"))))
	    return FloatKey;
	if (keyClass == double.class || keyClass == (doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double"))))
	    return DoubleKey;
	if (keyClass == (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))) 
	    return StringKey;
	if (keyClass == (byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B"))))
	    return ByteArrayKey;
	// Any other class becomes a location key, and the ObjectManager's lazy-reference support picks
	// which of the two kinds.
	if (!objectManager.supportsFullLazyReferences())
	    return LocationKey;
	return LocationHashCodeKey;
    }
    /**
     * Same sign-bit flip as intToByteArray, over eight bytes.
     */
    static byte[] longToByteArray(long keyValue, byte[] buffer) {
	keyValue ^= 0x8000000000000000L;
	if (buffer == null || buffer.length < 8)
	    buffer = new byte[8];
	buffer[0] = (byte)(keyValue >>> 56);
	buffer[1] = (byte)(keyValue >>> 48);
	buffer[2] = (byte)(keyValue >>> 40);
	buffer[3] = (byte)(keyValue >>> 32);
	buffer[4] = (byte)(keyValue >>> 24);
	buffer[5] = (byte)(keyValue >>> 16);
	buffer[6] = (byte)(keyValue >>> 8);
	buffer[7] = (byte)keyValue;
	return buffer;
    }
    /**
     * Produces flag byte 1, then the encoded chars from offset, in at least UTF8Length + 1 bytes.
     * A null string needs zero bytes and leaves any given buffer all zeros, which
     * byteArrayToString reads as null.
     */
    static byte[] stringToByteArray(char[] string, int offset, byte[] buffer) {
	int len;
	len = (string == null) ? 0 : ObjectAccess.UTF8Length(string, offset) + 1;
	if (buffer == null || buffer.length < len)
	    buffer = new byte[len];
	// Zeroing a longer buffer's tail clears data left from earlier use and gives byteArrayToString
	// the zero byte it stops at.
	if (buffer.length > len) {
	    for (int i = len; i < buffer.length; ++i)
		buffer[i] = 0;
	}
	if (string != null) {
	    ObjectAccess.encodeString(buffer, 1, string, offset);
	    buffer[0] = 1;
	}
	return buffer;
    }
    /**
     * Walks chars decoded from a stringToByteArray layout, keeping the next char read ahead so
     * that hasNext never has to decode.
     */
    static final class ByteToCharIterator extends CharIterator {
	private ByteIterator bytes;
	private char next;
	private boolean hasNext;
	private boolean isNull;
	
	ByteToCharIterator(ByteIterator bytes) {
	    reset(bytes);
	}
	/**
	 * Decoding a 0 char or running out of bytes both end the sequence.
	 */
	private void advance() {
	    try {
		next = ObjectAccess.decodeUTF8Bytes(bytes);
		hasNext = next != 0;
	    } catch (NoSuchElementException e) {
		hasNext = false;
	    }
	}
	public boolean hasNext() {
	    return hasNext;
	}
	public boolean isNull() {
	    return isNull;
	}
	public char next() {
	    if (!hasNext)
		throw new NoSuchElementException();
	    char result = next;
	    advance();
	    return result;
	}
	/**
	 * Resetting lets one instance be reused over new byte sources. The first decode consumes the
	 * flag, so a zero or missing flag marks the key as null; otherwise a second decode loads the
	 * first real char.
	 */
	public void reset(ByteIterator bytes) {
	    this.bytes = bytes;
	    advance();	// first byte is non-null flag
	    isNull = !hasNext;
	    if (hasNext)
		advance();
	}
    }
}
