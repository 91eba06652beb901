/*
 * Reads and writes an 8-byte reference. Bytes 0-2 hold a 3-byte location, bytes 3-5 a 3-byte type
 * code and bytes 6-7 an unsigned 16-bit array count. Immediate values reuse the same 8 bytes:
 * bytes 0-2 all 0xFF with a different byte 3 mark an immediate scalar, whose type code is byte 3
 * and whose value lies in bytes 4-7. The top bit of byte 4 marks an immediate string of up to
 * eight characters, and a null sets bytes 0-3 to 0xFF. Counts too large for 16 bits are saturated
 * and read back through the object table, so setObjectTable must be called before such a count is
 * decoded.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;

public final class ObjectAccess8ByteObjRefFormat extends ObjectAccess {

    private static final int OIDOffset = 0;
    private static final int OIDMask = 0x00FFFFFF;
    private static final int OIDShift = 8;
    private static final int typeCodeOffset = 3;
    private static final int typeCodeMask = 0x00FFFFFF;
    private static final int typeCodeShift = 8;
    private static final int immStringFlagOffset = 4;
    /**
     * Top bit of byte 4, the same byte that holds the eighth character of an immediate string, so
     * that character must stay below 127 (see isImmRefEncodable(String)).
     */
    private static final int immStringFlagMask = 0x80;
    private static final int immTypeCodeOffset = 3;
    private static final int immTypeCodeMask = 0x00FF;
    private static final int countOffset = 6;
    private static final int countMask = 0xFFFF;
    private static final int countShift = 0;
    /**
     * Sentinel stored when a count does not fit; decodeObjRefArrayElementCount then asks the
     * object table for the real value.
     */
    private static final int countMax = 65535;
    private static final int immValueOffset = 4;
    private static final byte proReferenceSize = 8;
    private static final int immValueWidth = proReferenceSize - immValueOffset;
    /**
     * Byte and boolean values sit right-aligned at offset 7, short and char at offset 6, and int
     * and float fill bytes 4-7.
     */
    private static final int immRefByteOffset = immValueOffset + immValueWidth - 1;
    private static final int immRefShortOffset = immValueOffset + immValueWidth - 2;
    private static final int immRefCharOffset = immValueOffset + immValueWidth - 2;
    private static final int immRefIntOffset = immValueOffset;
    private static final int immRefLongOffset = 0;
    private static final int immRefFloatOffset = immValueOffset;
    private static final int immRefDoubleOffset = 0;
    private static final int immRefBooleanOffset = immValueOffset + immValueWidth - 1;
    private static final int MAX_IMM_STRING_LENGTH = proReferenceSize;
    /**
     * Scratch buffer reused by each decodeImmStringRef call; the returned String copies only its
     * first j characters.
     */
    final char[] stringBuffer = new char[MAX_IMM_STRING_LENGTH];
    Server sv;
    byte[] typeSizes;
    ObjectTable objectTable;

    ObjectAccess8ByteObjRefFormat(Server server) {
        super(server, true);
        sv = server;
        referenceSize = proReferenceSize;
        // Indexed by the type character itself, so 111 slots reach 'n' (110). Reference kinds get
        // the full 8 bytes, and characters not listed keep size 0.
        typeSizes = new byte[111];
        typeSizes[83] = referenceSize; // 'S'
        typeSizes[84] = referenceSize; // 'T'
        typeSizes[79] = referenceSize; // 'O'
        typeSizes[80] = referenceSize; // 'P'
        typeSizes[87] = referenceSize; // 'W'
        typeSizes[91] = referenceSize; // '['
        typeSizes[76] = 4; // 'L'
        typeSizes[98] = 1; // 'b'
        typeSizes[100] = 2; // 'd'
        typeSizes[102] = 4; // 'f'
        typeSizes[104] = 8; // 'h'
        typeSizes[107] = 1; // 'k'
        typeSizes[108] = 2; // 'l'
        typeSizes[109] = 4; // 'm'
        typeSizes[110] = 8; // 'n'
    }

    public boolean decodeImmBooleanRef(byte bytes[], int i) {
        return decodeBoolean(bytes, i + immRefBooleanOffset);
    }

    public byte decodeImmByteRef(byte bytes[], int i) {
        return decodeByte(bytes, i + immRefByteOffset);
    }

    public char decodeImmCharRef(byte bytes[], int i) {
        return decodeChar(bytes, i + immRefCharOffset);
    }

    public double decodeImmDoubleRef(byte bytes[], int i) {
        // A real array is rejected, matching encodeImmDoubleRef, which always throws; only a null
        // array yields 0.0.
        if (bytes != null) { // only a null byte array is accepted
            throw new FatalInternalException(
                    "Double immediate values are impossible.");
        } else {
            return 0.0D;
        }
    }

    public float decodeImmFloatRef(byte bytes[], int i) {
        return decodeFloat(bytes, i + immRefFloatOffset);
    }

    public int decodeImmIntegerRef(byte bytes[], int i) {
        return decodeInt(bytes, i + immRefIntOffset);
    }

    public long decodeImmLongRef(byte bytes[], int i) {
        // Same rule as for doubles: encodeImmLongRef always throws, so only a null array returns
        // 0.
        if (bytes != null) { // only a null byte array is accepted
            throw new FatalInternalException(
                    "Long immediate values are impossible.");
        } else {
            return 0L;
        }
    }

    public short decodeImmShortRef(byte bytes[], int i) {
        return decodeShort(bytes, i + immRefShortOffset);
    }

    public String decodeImmStringRef(byte bytes[], int i) {
        // Precondition: the flag bit must be set and bytes 0-2 must not all be 0xFF.
        if (!isImmediateString(bytes, i)) {
            throw new FatalInternalException("Not an immediate string Ref");
        }
        int j = 0;
        // Characters 0-2 come from bytes 5-7, and characters 3-7 wrap round to bytes 0-4, in the
        // same order encodeImmStringRef used.
        int k = immValueOffset + 1;
        do {
            if (j >= MAX_IMM_STRING_LENGTH) {
                break;
            }
            if (k == referenceSize) {
                k = OIDOffset;
            }
            byte b = bytes[i + k];
            // Byte 4 carries the string flag as well as a character, so the flag bit is cleared
            // before reading.
            if (k == immStringFlagOffset) {
                b &= ~immStringFlagMask;
            }
            // A zero byte is the terminator written for strings shorter than eight characters.
            if (b == 0) {
                break;
            }
            // Undoes the +1 applied on encode; for example, a stored 0x62 gives 'a' (0x61).
            stringBuffer[j] = (char) ((0xff & (b - 1)));
            j++;
            k++;
        } while (true);
        return new String(stringBuffer, OIDOffset, j);
    }

    public int decodeObjRefArrayElementCount(byte bytes[], int i) {
        // The mask drops sign extension, so the count is read as 0..65535.
        int j = decodeShort(bytes, i + countOffset) & countMask;
        // A saturated count is looked up in the object table by location and type code;
        // objectTable must already be set.
        if (j == countMax) {
            j = objectTable.getArrayElementCount(
                    decodeObjRefLocation(bytes, i),
                    decodeObjRefTypeCode(bytes, i));
        }
        return j;
    }

    public int decodeObjRefClusterId(byte bytes[], int i) {
        return 0;
    }

    public int decodeObjRefDatabaseId(byte bytes[], int i) {
        // Not read from the bytes; the value comes from the server's current database.
        return sv.currentDatabase.getDatabaseId();
    }

    public int decodeObjRefLocation(byte bytes[], int i) {
        return decode3ByteInt(bytes, i + OIDOffset) & OIDMask;
    }

    public int decodeObjRefSegmentId(byte bytes[], int i) {
        return 0;
    }

    public int decodeObjRefTypeCode(byte bytes[], int i) {
        // An immediate reference keeps its type code in the single byte at offset 3; any other
        // reference uses 3 bytes at offsets 3-5.
        return isImmediateObject(bytes, i) ? decodeByte(bytes, i
                + immTypeCodeOffset) & immTypeCodeMask : decode3ByteInt(bytes, i
                + typeCodeOffset)
                & typeCodeMask;
    }

    public void encodeImmBooleanRef(byte bytes[], int i, boolean flag) {
        // The tag word fills bytes 0-3 first, and the value then goes into bytes 4-7, so the two
        // never overlap.
        encodeInt(bytes, i + OIDOffset, -0xf5); // immediate boolean
        encodeBoolean(bytes, i + immRefBooleanOffset, flag);
    }

    public void encodeImmByteRef(byte bytes[], int i, byte value) {
        encodeInt(bytes, i + OIDOffset, -0xfe); // immediate byte
        encodeByte(bytes, i + immRefByteOffset, value);
    }

    public void encodeImmCharRef(byte bytes[], int i, char c) {
        encodeInt(bytes, i + OIDOffset, -0xf4); // immediate char
        encodeChar(bytes, i + immRefCharOffset, c);
    }

    public void encodeImmDoubleRef(byte bytes[], int i, double d) {
        throw new FatalInternalException(
                "Immediate OOP encoding of a long cannot be supported.");
    }

    public void encodeImmFloatRef(byte bytes[], int i, float f) {
        encodeInt(bytes, i + OIDOffset, -0xf3); // immediate float
        encodeFloat(bytes, i + immRefFloatOffset, f);
    }

    public void encodeImmIntegerRef(byte bytes[], int i, int j) {
        encodeInt(bytes, i + OIDOffset, -0xfa); // immediate signed int
        encodeInt(bytes, i + immRefIntOffset, j);
    }

    public void encodeImmLongRef(byte bytes[], int i, long l) {
        throw new FatalInternalException(
                "Immediate OOP encoding of a long cannot be supported.");
    }

    public void encodeImmShortRef(byte bytes[], int i, short value) {
        encodeInt(bytes, i + OIDOffset, -0xfc); // immediate signed short
        encodeShort(bytes, i + immRefShortOffset, value);
    }

    public void encodeImmStringRef(byte bytes[], int i, String s) {
        int j = s.length();
        int k = immValueOffset + 1;
        // Example: "ab" writes 0x62 to byte 5 and 0x63 to byte 6, then the terminator 0 goes to
        // byte 7 and the flag is set on byte 4.
        for (int l = 0; l < j; l++) {
            if (k == referenceSize) {
                k = OIDOffset;
            }
            encodeByte(bytes, i + k, (byte) (s.charAt(l) + 1));
            k++;
        }

        // An eight-character string needs no terminator, because decoding stops after the eighth
        // character.
        if (j < MAX_IMM_STRING_LENGTH) {
            if (k == referenceSize) {
                k = OIDOffset;
            }
            encodeByte(bytes, i + k, (byte) 0);
        }
        int stringFlagOffset = i + immStringFlagOffset;
        // The flag is ORed in last, because byte 4 may already hold the eighth character.
        bytes[stringFlagOffset] |= immStringFlagMask;
        // With fewer than three characters, bytes 0-2 stay untouched and could all be 0xFF, which
        // isImmediateString treats as not a string; zeroing byte 0 prevents that. With three
        // characters byte 0 already holds the terminator, and with more it holds a character byte
        // below 0xFF.
        if (j < 3) {
            encodeByte(bytes, i, (byte) 0);
        }
    }

    public void encodeNull(byte bytes[], int i) {
        // Only bytes 0-3 are written, and isNull tests exactly those four.
        int j = OIDOffset + i;
        bytes[j++] = -1;
        bytes[j++] = -1;
        bytes[j++] = -1;
        bytes[j] = -1;
    }

    public void encodeObjRef(byte bytes[], int i, ObjectReference objectref) {
        encode3ByteInt(bytes, i + OIDOffset, objectref.getLocation());
        encode3ByteInt(bytes, i + typeCodeOffset, objectref
                .getAFTypeCode());
        int count = objectref.getArrayElementCount();
        // For example, 70000 elements are stored as 65535 and recovered from the object table on
        // decode.
        if (count > countMax) {
            count = countMax;
        }
        encodeShort(bytes, i + countOffset, (short) count); // count
    }

    protected boolean isImmRefEncodable(int typecode) {
        // Accepts two contiguous ranges of the superclass type-code constants.
        return typecode >= FTC_os1u && typecode <= FTC_os4s || typecode >= FTC_osbool
                && typecode <= FTC_IEEEsp;
    }

    protected boolean isImmRefEncodable(String s) {
        // Cases fall through from the string's length down to case 0, so every character is
        // checked, and lengths over eight are rejected. Character 7 shares byte 4 with the flag,
        // so it must stay below 127; the others stay below 254, so each stored value plus one is
        // at most 0xFE.
        switch (s.length()) {
            case 8:
                if (s.charAt(7) >= 127) {
                    return false;
                }
            case 7:
                if (s.charAt(6) >= 254) {
                    return false;
                }
            case 6:
                if (s.charAt(5) >= 254) {
                    return false;
                }
            case 5:
                if (s.charAt(4) >= 254) {
                    return false;
                }
            case 4:
                if (s.charAt(3) >= 254) {
                    return false;
                }
            case 3:
                if (s.charAt(2) >= 254) {
                    return false;
                }
            case 2:
                if (s.charAt(1) >= 254) {
                    return false;
                }
            case 1:
                if (s.charAt(0) >= 254) {
                    return false;
                }
                // fall through
            case 0:
                return true;

            default:
                return false;
        }
    }

    public boolean isImmediateObject(byte bytes[], int i) {
        // A set flag bit means an immediate string.
        if ((bytes[i + immStringFlagOffset] & immStringFlagMask) != 0) {
            return true;
        }
        // A scalar has bytes 0-2 all 0xFF while byte 3 is not, which tells it apart from null.
        if ((bytes[i] & bytes[i + 1]) != -1 || (bytes[i + 2] != -1)
                || bytes[i + 3] == -1) {
            return false;
        }
        return true;
    }

    public boolean isImmediateString(byte bytes[], int i) {
        // Bytes 0-2 not all being 0xFF rules out null and immediate scalars before the flag bit is
        // trusted.
        return (bytes[i + OIDOffset] & bytes[i + 1] & bytes[i + 2]) != -1
                && (bytes[i + immStringFlagOffset] & immStringFlagMask) != 0;
    }

    public boolean isNull(byte bytes[], int i) {
        return (bytes[i + OIDOffset] & bytes[i + 1] & bytes[i + 2] & bytes[i + 3]) == -1;
    }

    static boolean isObject(int i) {
        // 0x00FFFFFF is the location decoded from a null reference's all-0xFF bytes.
        return i != OIDMask;
    }

    public void setObjectTable(ObjectTable ot) {
        objectTable = ot;
    }

}
