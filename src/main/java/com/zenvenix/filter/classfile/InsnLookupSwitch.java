/*
 * Sorts the switch keys once, at construction. At write time it emits the opcode, the zero
 * padding, the default jump, the pair count and then each key with its jump, all jumps measured
 * from this instruction's offset.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A lookupswitch instruction.  Its operands are aligned to four
 * bytes from the start of the code, and its pairs are written in
 * ascending key order, as the JVM requires.
 */
public class InsnLookupSwitch extends Insn {
    private final InsnTarget defaultTarget;
    private final long[] pairs;          // Key in the high half, index into targets in the low half.
    private final InsnTarget[] targets;

    /**
     * @param defaultTarget Where any other key goes.
     * @param keys The keys, in any order.
     * @param targets Where the key of the same index goes.
     */
    public InsnLookupSwitch(InsnTarget defaultTarget, int[] keys, InsnTarget[] targets) {
        super(opc_lookupswitch, 0, null, null, 0);
        if (keys.length != targets.length) {
            throw new IllegalArgumentException("Keys and targets differ in number");
        }
        this.defaultTarget = defaultTarget;
        this.targets = targets;
        pairs = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Packing the key above the index lets a single sort of longs order the pairs by
            // signed key: keys {5, -1} sort as -1 then 5, and the low half still names each key's
            // target.
            pairs[i] = ((long)keys[i] << 32) | i;
        }
        Arrays.sort(pairs);
    }

    int size(int pc) {
        // Example: at pc 5 the padding is 2 bytes, so two pairs give 1 + 2 + 8 + 16 = 27 bytes.
        // write pads by offset, which must equal the pc given here.
        return 1 + (3 - pc % 4) + 8 + 8 * pairs.length;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(opcode);
        for (int i = 3 - offset % 4; i > 0; i--) {
            out.writeByte(0);
        }
        out.writeInt(defaultTarget.position() - offset);
        out.writeInt(pairs.length);
        for (long pair : pairs) {
            out.writeInt((int)(pair >> 32));
            out.writeInt(targets[(int)pair].position() - offset);
        }
    }
}
