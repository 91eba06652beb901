/*
 * Encodes a method body: the stack and local limits, the instruction chain linked through
 * Insn.next, the exception table and nested attributes. Offsets are given by layout before
 * anything is written, and both writeBody and print run it, so branches and exception ranges read
 * current offsets. Insn.size receives the running offset, so an instruction's size may depend on
 * where it sits.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The Code attribute of a method.  When written, it gives each
 * instruction of the chain its offset in one pass, then writes
 * the instructions, whose branches read their targets' offsets.
 */
public class CodeAttribute extends ClassAttribute {
    private final int maxStack;
    private final int maxLocals;
    private final Insn code;
    private final ExceptionTable exceptions;
    private final AttributeVector attributes;

    /**
     * @param name The attribute name, "Code".
     * @param maxStack The most words on the operand stack.
     * @param maxLocals The number of local variable words,
     *     arguments included.
     * @param code The head of the instruction chain.
     * @param exceptions The exception handlers.
     * @param attributes The attributes of the code.
     */
    public CodeAttribute(ConstUtf8 name, int maxStack, int maxLocals, Insn code,
                         ExceptionTable exceptions, AttributeVector attributes) {
        super(name);
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        this.code = code;
        this.exceptions = exceptions;
        this.attributes = attributes;
    }

    /** Gives each instruction its offset; returns the code length. */
    private int layout() {
        // Each instruction is asked its size at its own start. Example: sizes 1, 3 and 1 give
        // offsets 0, 1 and 4 and a length of 5.
        int pc = 0;
        for (Insn insn = code; insn != null; insn = insn.next) {
            insn.offset = pc;
            pc += insn.size(pc);
        }
        return pc;
    }

    void writeBody(DataOutputStream out) throws IOException {
        int length = layout();
        // A null chain gives length 0, which is rejected, as is any length over 65535, the most a
        // Code attribute may hold.
        if (length == 0 || length > 0xFFFF) {
            throw new IOException("Code length out of range: " + length);
        }
        out.writeShort(maxStack);
        out.writeShort(maxLocals);
        out.writeInt(length);
        for (Insn insn = code; insn != null; insn = insn.next) {
            insn.write(out);
        }
        // Written after layout, so the ranges' targets already have their offsets.
        exceptions.write(out);
        attributes.write(out);
    }

    void print(PrintStream out, String indent) {
        // Run here as well, so the listing shows offsets even when writeBody has not been called.
        layout();
        out.println(indent + "Code: stack " + maxStack + ", locals " + maxLocals);
        for (Insn insn = code; insn != null; insn = insn.next) {
            out.println(indent + "  " + insn);
        }
        exceptions.print(out, indent + "  ");
        attributes.print(out, indent + "  ");
    }
}
