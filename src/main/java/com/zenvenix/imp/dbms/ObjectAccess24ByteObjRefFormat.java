/*
 * Encodes and decodes 24-byte object references at a given offset in a byte array, for the native
 * server. The database id field tells apart three kinds of reference: a stored object whose six
 * fields come from ObjRefUtils and the ObjectReference, an immediate primitive, and an immediate
 * short string. Immediate values reuse the bytes that hold the segment, cluster and location, and
 * keep a type code at byte 16. isNull reads only the type code, while isImmediateObject and
 * isImmediateString read only the database id.
 */
package com.zenvenix.imp.dbms;

import com.zenvenix.imp.Database;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

/**
 * The 24-byte reference the native server reads and writes: six big-endian ints, the database
 * id at byte 0, then the segment id, cluster id, location, type code and array element count.
 * A null reference has type code 0, so zero-filled bytes read as null too. An immediate value
 * carries a marker database id, its primitive type code at byte 16 and its value from byte 4;
 * an immediate string keeps up to six chars from byte 4 and its length at byte 20.
 */
public class ObjectAccess24ByteObjRefFormat extends ObjectAccess {

    /**
     * Byte offsets of each int field, measured from the start of the reference.
     */
    private static final int databaseOffset = 0;
    private static final int segmentOffset = 4;
    private static final int clusterOffset = 8;
    private static final int locationOffset = 12;
    private static final int typeCodeOffset = 16;
    private static final int countOffset = 20;
    /**
     * Immediate values start where the segment id would be and share those bytes with the cluster
     * id and location.
     */
    private static final int immValueOffset = 4;
    /**
     * Database ids no database has: -4 marks null, the other two mark immediate values.
     */
    private static final int IMMEDIATE_PRIMITIVE = -6;
    /**
     * A marker separate from IMMEDIATE_PRIMITIVE lets isImmediateString recognise a string without
     * reading its type code.
     */
    private static final int IMMEDIATE_STRING = -7;
    /**
     * The bound that isImmRefEncodable(String) checks before encodeImmStringRef may be called.
     */
    private static final int MAX_IMM_STRING_LENGTH = 6;

    public ObjectAccess24ByteObjRefFormat(Server server) {
        super(server, false);
        // Tells the base class how many bytes one reference takes.
        referenceSize = 24;
    }

    public boolean decodeImmBooleanRef(byte bytes[], int i) {
        // i is where the reference starts; every immediate primitive is read from i + 4, and which
        // decoder fits is given by the type code at byte 16.
        return decodeBoolean(bytes, i + immValueOffset);
    }

    public byte decodeImmByteRef(byte bytes[], int i) {
        return decodeByte(bytes, i + immValueOffset);
    }

    public char decodeImmCharRef(byte bytes[], int i) {
        return decodeChar(bytes, i + immValueOffset);
    }

    public double decodeImmDoubleRef(byte bytes[], int i) {
        return decodeDouble(bytes, i + immValueOffset);
    }

    public float decodeImmFloatRef(byte bytes[], int i) {
        return decodeFloat(bytes, i + immValueOffset);
    }

    public int decodeImmIntegerRef(byte bytes[], int i) {
        return decodeInt(bytes, i + immValueOffset);
    }

    public long decodeImmLongRef(byte bytes[], int i) {
        return decodeLong(bytes, i + immValueOffset);
    }

    public short decodeImmShortRef(byte bytes[], int i) {
        return decodeShort(bytes, i + immValueOffset);
    }

    public String decodeImmStringRef(byte bytes[], int i) {
        // The char count comes from the count field at byte 20, so a stored length of 0 gives the
        // empty string; "abc" has count 3 and its chars at byte 4, 4 + charSize and 4 + 2 *
        // charSize.
        char[] chars = new char[decodeInt(bytes, i + countOffset)];
        for (int k = 0; k < chars.length; k++)
            chars[k] = decodeChar(bytes, i + immValueOffset + k * charSize);
        return new String(chars);
    }

    /**
     * Each decoder reads one int at its fixed offset, for example the location from i + 12.
     */
    public int decodeObjRefArrayElementCount(byte bytes[], int i) {
        return decodeInt(bytes, i + countOffset);
    }

    public int decodeObjRefClusterId(byte bytes[], int i) {
        return decodeInt(bytes, i + clusterOffset);
    }

    public int decodeObjRefDatabaseId(byte bytes[], int i) {
        return decodeInt(bytes, i + databaseOffset);
    }

    public int decodeObjRefLocation(byte bytes[], int i) {
        return decodeInt(bytes, i + locationOffset);
    }

    public int decodeObjRefSegmentId(byte bytes[], int i) {
        return decodeInt(bytes, i + segmentOffset);
    }

    public int decodeObjRefTypeCode(byte bytes[], int i) {
        return decodeInt(bytes, i + typeCodeOffset);
    }

    /**
     * Clears the reference and writes the marker and the primitive type code of an immediate
     * value; the caller then writes the value from byte 4.
     */
    private static void encodeImmHeader(byte bytes[], int i, int marker, int typeCode) {
        // Zeroing all 24 bytes first leaves every byte the value does not use at zero, so a
        // one-byte value written at byte 4 leaves bytes 5 to 15 and the count at 0.
        for (int k = 0; k < 24; k++)
            bytes[i + k] = 0;
        encodeInt(bytes, i + databaseOffset, marker);
        // The type code is written here, so each encoder below only has to supply its own code and
        // value.
        encodeInt(bytes, i + typeCodeOffset, typeCode);
    }

    public void encodeImmBooleanRef(byte bytes[], int i, boolean value) {
        // Each encoder pairs its value with the type code that isImmRefEncodable(int) accepts for
        // that primitive.
        encodeImmHeader(bytes, i, IMMEDIATE_PRIMITIVE, FTC_osbool);
        encodeBoolean(bytes, i + immValueOffset, value);
    }

    public void encodeImmByteRef(byte bytes[], int i, byte value) {
        encodeImmHeader(bytes, i, IMMEDIATE_PRIMITIVE, FTC_os1s);
        encodeByte(bytes, i + immValueOffset, value);
    }

    public void encodeImmCharRef(byte bytes[], int i, char value) {
        encodeImmHeader(bytes, i, IMMEDIATE_PRIMITIVE, FTC_osunicode);
        encodeChar(bytes, i + immValueOffset, value);
    }

    public void encodeImmDoubleRef(byte bytes[], int i, double value) {
        encodeImmHeader(bytes, i, IMMEDIATE_PRIMITIVE, FTC_IEEEdp);
        encodeDouble(bytes, i + immValueOffset, value);
    }

    public void encodeImmFloatRef(byte bytes[], int i, float value) {
        encodeImmHeader(bytes, i, IMMEDIATE_PRIMITIVE, FTC_IEEEsp);
        encodeFloat(bytes, i + immValueOffset, value);
    }

    public void encodeImmIntegerRef(byte bytes[], int i, int value) {
        encodeImmHeader(bytes, i, IMMEDIATE_PRIMITIVE, FTC_os4s);
        encodeInt(bytes, i + immValueOffset, value);
    }

    public void encodeImmLongRef(byte bytes[], int i, long value) {
        encodeImmHeader(bytes, i, IMMEDIATE_PRIMITIVE, FTC_os8s);
        encodeLong(bytes, i + immValueOffset, value);
    }

    public void encodeImmShortRef(byte bytes[], int i, short value) {
        encodeImmHeader(bytes, i, IMMEDIATE_PRIMITIVE, FTC_os2s);
        encodeShort(bytes, i + immValueOffset, value);
    }

    /**
     * The caller must check isImmRefEncodable(value) first.
     */
    public void encodeImmStringRef(byte bytes[], int i, String value) {
        // The header has already zeroed the count; it is set only after the chars are written.
        encodeImmHeader(bytes, i, IMMEDIATE_STRING, Utilities.getStringTypeCode());
        for (int k = 0; k < value.length(); k++)
            encodeChar(bytes, i + immValueOffset + k * charSize, value.charAt(k));
        encodeInt(bytes, i + countOffset, value.length());
    }

    public void encodeNull(byte bytes[], int i) {
        // The bytes are not cleared first: all six fields are written, with a count of -1, whereas
        // zero-filled bytes have a count of 0; isNull reads only the type code, so it gives the
        // same answer for both.
        encodeInt(bytes, i + databaseOffset, Database.NULL_DATABASE_ID);
        encodeInt(bytes, i + segmentOffset, com.zenvenix.imp.Segment.NULL_SEGMENT_ID);
        encodeInt(bytes, i + clusterOffset, com.zenvenix.imp.Cluster.NULL_CLUSTER_ID);
        encodeIntZero(bytes, i + locationOffset);
        encodeIntZero(bytes, i + typeCodeOffset);
        encodeIntMinusOne(bytes, i + countOffset);
    }

    public void encodeObjRef(byte bytes[], int i, ObjectReference objRef) {
        // Fields are written in layout order; the database id must not equal one of the markers,
        // or isImmediateObject would misread the reference.
        encodeInt(bytes, i + databaseOffset, ObjRefUtils.getDatabaseId(objRef));
        encodeInt(bytes, i + segmentOffset, ObjRefUtils.getSegmentId(objRef));
        encodeInt(bytes, i + clusterOffset, ObjRefUtils.getClusterId(objRef));
        encodeInt(bytes, i + locationOffset, objRef.getLocation());
        encodeInt(bytes, i + typeCodeOffset, objRef.getAFTypeCode());
        encodeInt(bytes, i + countOffset, objRef.getArrayElementCount());
    }

    /**
     * Every primitive fits in the eight value bytes, so all eight primitive type codes qualify.
     */
    protected boolean isImmRefEncodable(int typeCode) {
        // Each type code listed here has a matching encodeImm method above; every other type code
        // is refused.
        switch (typeCode) {
        case FTC_os1s:
        case FTC_os2s:
        case FTC_os4s:
        case FTC_os8s:
        case FTC_osbool:
        case FTC_osunicode:
        case FTC_IEEEsp:
        case FTC_IEEEdp:
            return true;
        default:
            return false;
        }
    }

    protected boolean isImmRefEncodable(String value) {
        // "abcdef" fits and "abcdefg" does not; the empty string fits, with a count of 0.
        return value.length() <= MAX_IMM_STRING_LENGTH;
    }

    public boolean isImmediateObject(byte bytes[], int i) {
        // The null marker -4 is neither value, so a null reference is not reported as immediate.
        int marker = decodeInt(bytes, i + databaseOffset);
        return marker == IMMEDIATE_PRIMITIVE || marker == IMMEDIATE_STRING;
    }

    public boolean isImmediateString(byte bytes[], int i) {
        return decodeInt(bytes, i + databaseOffset) == IMMEDIATE_STRING;
    }

    public boolean isNull(byte bytes[], int i) {
        // The database id is ignored here; only the type code decides.
        return decodeInt(bytes, i + typeCodeOffset) == FTC_null;
    }
}
