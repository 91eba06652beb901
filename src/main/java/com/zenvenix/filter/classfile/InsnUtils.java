/*
 * Tries the encodings from smallest to largest, so the shortest push for a constant wins. Pool
 * entries come from the given ConstantPool, and a large pool index turns ldc into ldc_w inside
 * Insn.create.
 */
package com.zenvenix.filter.classfile;

/**
 * Makes the shortest instruction that pushes a constant: one of
 * the xconst_n instructions where there is one, else bipush or
 * sipush for an int, else a load from the constant pool.
 */
public class InsnUtils implements VMConstants {
    public static Insn integerConstant(int value, ConstantPool pool) {
        if (value >= -1 && value <= 5) {
            // Example: -1 gives opc_iconst_0 - 1, the opcode just below iconst_0, and 5 gives
            // opc_iconst_0 + 5.
            return Insn.create(opc_iconst_0 + value);
        }
        // value == (byte)value holds for -128 to 127, so 100 gets bipush while 1000 fails this
        // test and gets sipush.
        if (value == (byte)value) {
            return Insn.create(opc_bipush, value);
        }
        if (value == (short)value) {
            return Insn.create(opc_sipush, value);
        }
        return Insn.create(opc_ldc, pool.addInteger(value));
    }

    public static Insn longConstant(long value, ConstantPool pool) {
        if (value == 0 || value == 1) {
            return Insn.create(opc_lconst_0 + (int)value);
        }
        return Insn.create(opc_ldc2_w, pool.addLong(value));
    }

    public static Insn floatConstant(float value, ConstantPool pool) {
        // fconst_0 pushes +0.0 only, so -0.0 comes from the pool.
        if (Float.floatToRawIntBits(value) == 0 || value == 1 || value == 2) {
            return Insn.create(opc_fconst_0 + (int)value);
        }
        return Insn.create(opc_ldc, pool.addFloat(value));
    }

    public static Insn doubleConstant(double value, ConstantPool pool) {
        // As with float, only +0.0 has all-zero raw bits, so -0.0 goes to the pool, and so does
        // NaN, which equals nothing.
        if (Double.doubleToRawLongBits(value) == 0 || value == 1) {
            return Insn.create(opc_dconst_0 + (int)value);
        }
        return Insn.create(opc_ldc2_w, pool.addDouble(value));
    }
}
