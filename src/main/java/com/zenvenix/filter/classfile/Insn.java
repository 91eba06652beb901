/*
 * Models one JVM instruction as an opcode plus at most one kind of operand: a branch label, a
 * constant pool entry or an immediate value, chosen by the factory that created it. The create
 * methods check the opcode and fix the byte length, and append splices chains together. The chain
 * must be laid out, which gives each instruction its offset, before write can turn label offsets
 * into relative jumps. Subclasses override size and write for operands this layout does not cover.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A JVM instruction.  Instructions form a chain through their
 * next links; the chain of a method starts with an InsnTarget
 * and is laid out and written by its CodeAttribute.  The size of
 * an instruction is fixed when it is created, except that of a
 * lookupswitch, whose padding depends on its offset.
 */
public class Insn implements VMConstants {
    final int opcode;
    private final int length;            // Opcode plus operand bytes.
    private final InsnTarget target;     // Branch target, or null.
    private final ConstBasic constant;   // Pool operand, or null.
    final int operand;                   // Immediate operand, or invokeinterface count.
    /** The next instruction of the chain. */
    Insn next;
    /** The offset in the code, or -1 until laid out. */
    int offset = -1;

    /**
     * Every operand slot is stored whether it is used or not; the factories pass null or 0 for the
     * ones an opcode lacks, and write chooses the slot by which one is non-null and by the length.
     */
    Insn(int opcode, int length, InsnTarget target, ConstBasic constant, int operand) {
        this.opcode = opcode;
        this.length = length;
        this.target = target;
        this.constant = constant;
        this.operand = operand;
    }

    /**
     * Creates an instruction without operands.
     * @exception IllegalArgumentException if the opcode takes operands.
     */
    public static Insn create(int opcode) {
        // The ranges are inclusive and leave gaps for opcodes that take operands, so opc_bipush,
        // which falls between the first two ranges, is rejected.
        boolean noOperands =
               opcode >= 0 && opcode <= 15      // nop, aconst_null, the xconst_n
            || opcode >= 26 && opcode <= 53     // the xload_n, the array loads
            || opcode >= 59 && opcode <= 131    // the xstore_n, array stores, stack, arithmetic
            || opcode >= 133 && opcode <= 152   // conversions and comparisons
            || opcode >= 172 && opcode <= 177   // the returns
            || opcode == 190 || opcode == 191   // arraylength, athrow
            || opcode == 194 || opcode == 195;  // monitorenter, monitorexit
        if (!noOperands) {
            throw new IllegalArgumentException("Opcode " + opcode + " takes operands");
        }
        return new Insn(opcode, 1, null, null, 0);
    }

    /**
     * Creates a branch (ifeq to goto, ifnull, ifnonnull) to a label.
     * @exception IllegalArgumentException if the opcode is not a branch.
     */
    public static Insn create(int opcode, InsnTarget target) {
        // The test relies on opc_ifeq to opc_goto being consecutive opcodes; every branch gets a
        // two-byte offset, three bytes in all.
        if (!(opcode >= opc_ifeq && opcode <= opc_goto || opcode == opc_ifnull || opcode == opc_ifnonnull)) {
            throw new IllegalArgumentException("Opcode " + opcode + " is not a branch");
        }
        return new Insn(opcode, 3, target, null, 0);
    }

    /**
     * Creates an instruction whose operand is a constant pool entry:
     * ldc, ldc_w, ldc2_w, the field and method instructions but
     * invokeinterface (see InsnInterfaceInvoke), new, anewarray,
     * checkcast and instanceof.  An ldc of an entry whose index
     * does not fit in a byte becomes ldc_w.
     * @exception IllegalArgumentException for another opcode.
     */
    public static Insn create(int opcode, ConstBasic constant) {
        // Example: an ldc of pool index 300 becomes ldc_w with a two-byte index and length 3,
        // while index 255 stays ldc with a one-byte index and length 2. Only ldc is rewritten; an
        // ldc_w with a small index is kept as it is.
        if (opcode == opc_ldc && constant.index > 255) {
            opcode = opc_ldc_w;
        }
        if (opcode == opc_ldc) {
            return new Insn(opcode, 2, null, constant, 0);
        }
        // opc_getstatic through opc_invokestatic spans the field accesses and every invoke except
        // invokeinterface, all of which take a two-byte pool index.
        if (!(opcode == opc_ldc_w || opcode == opc_ldc2_w
              || opcode >= opc_getstatic && opcode <= opc_invokestatic
              || opcode == opc_new || opcode == opc_anewarray
              || opcode == opc_checkcast || opcode == opc_instanceof)) {
            throw new IllegalArgumentException("Opcode " + opcode + " takes no constant");
        }
        return new Insn(opcode, 3, null, constant, 0);
    }

    /** Creates a bipush or sipush of the value. */
    static Insn create(int opcode, int value) {
        // No range check is made here; write puts the value in one byte for bipush and two for
        // sipush, so callers such as InsnUtils pick the opcode by the value's range first.
        return new Insn(opcode, opcode == opc_bipush ? 2 : 3, null, null, value);
    }

    /**
     * Links an instruction chain after this instruction.  Whatever
     * followed this instruction before now follows the end of the
     * appended chain.
     * @param insn The first instruction of the chain to insert.
     * @return The last instruction of the inserted chain.
     */
    public Insn append(Insn insn) {
        // Example: with this -> b and a chain x -> y, the walk stops at y, y gets b and this gets
        // x, giving this -> x -> y -> b. y is returned so callers can keep appending.
        Insn last = insn;
        while (last.next != null) {
            last = last.next;
        }
        last.next = next;
        next = insn;
        return last;
    }

    /** @return The size in bytes of this instruction when placed at offset pc. */
    int size(int pc) {
        // The pc is ignored because the length was fixed at creation; InsnLookupSwitch overrides
        // this to add its alignment padding.
        return length;
    }

    /** Writes the instruction; the chain must have been laid out. */
    void write(DataOutputStream out) throws IOException {
        out.writeByte(opcode);
        if (target != null) {
            // The jump is measured from this instruction's own offset, not from the next one, and
            // position throws if the label was never laid out.
            int jump = target.position() - offset;
            // A jump must fit a signed 16-bit value: a target 40000 bytes ahead gives (short)40000
            // == -25536, which differs, so writing fails instead of storing a wrong offset.
            if (jump != (short)jump) {
                throw new IOException("Branch at " + offset + " too far: " + jump);
            }
            out.writeShort(jump);
        } else if (constant != null) {
            // Only ldc has length 2 with a constant; every other pool instruction, invokeinterface
            // included, writes a two-byte index here.
            if (length == 2) {
                out.writeByte(constant.index);
            } else {
                out.writeShort(constant.index);
            }
        } else if (length == 2) {
            out.writeByte(operand);
        } else if (length == 3) {
            out.writeShort(operand);
        }
    }

    public String toString() {
        String s = offset + ": " + opcode;
        if (target != null) {
            // This reads target.offset directly, not position, so a label that was never laid out
            // shows as -1 instead of throwing.
            return s + " -> " + target.offset;
        }
        if (constant != null) {
            return s + " #" + constant.index + " " + constant;
        }
        return length > 1 ? s + " " + operand : s;
    }
}
