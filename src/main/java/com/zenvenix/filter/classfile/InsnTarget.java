/*
 * Gives branches and exception ranges a place that gets an offset during layout but adds no bytes,
 * through length 0 and an empty write. position refuses any label whose offset was never set.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A label: a zero-length instruction that marks a place in the
 * code for branches, switches and exception ranges.  It also
 * heads the instruction chain of each method.
 */
public class InsnTarget extends Insn {
    public InsnTarget() {
        // Opcode -1 is never written, since write does nothing.
        super(-1, 0, null, null, 0);
    }

    /**
     * @return The offset of the label.
     * @exception IOException if the label is not in the laid-out code.
     */
    int position() throws IOException {
        if (offset < 0) {
            throw new IOException("Label not in the method's code");
        }
        return offset;
    }

    void write(DataOutputStream out) {
    }

    public String toString() {
        return offset + ": label";
    }
}
