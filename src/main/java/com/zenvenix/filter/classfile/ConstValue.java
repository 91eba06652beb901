/*
 * Holds one numeric constant as a Number, with the tag choosing how it is written, keyed and how
 * many slots it takes.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A numeric entry: CONSTANT_Integer (tag 3), CONSTANT_Float (4),
 * CONSTANT_Long (5) or CONSTANT_Double (6).
 */
public class ConstValue extends ConstBasic {
    private final Number value;

    ConstValue(int tag, Number value) {
        super(tag);
        this.value = value;
    }

    int slots() {
        // Long and double take two pool indexes, so ConstantPool skips one after them.
        return tag() >= 5 ? 2 : 1;
    }

    String key() {
        // The bits tell apart 0.0 and -0.0, and NaNs compare equal.
        switch (tag()) {
        case 4:  return String.valueOf(Float.floatToRawIntBits(value.floatValue()));
        case 6:  return String.valueOf(Double.doubleToRawLongBits(value.doubleValue()));
        // Ints and longs are keyed by decimal text; the tag prefix in the pool key keeps int 1 and
        // long 1 apart.
        default: return value.toString();
        }
    }

    void writeBody(DataOutputStream out) throws IOException {
        switch (tag()) {
        case 3:  out.writeInt(value.intValue()); break;
        case 4:  out.writeFloat(value.floatValue()); break;
        case 5:  out.writeLong(value.longValue()); break;
        // Tag 6 is the only other tag the ConstantPool add methods pass here.
        default: out.writeDouble(value.doubleValue()); break;
        }
    }

    public String toString() {
        return value.toString();
    }
}
