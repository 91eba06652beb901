/*
 * Builds the five-byte invokeinterface instruction. The constructor derives the count from the
 * method's signature. write then adds the count byte and a zero byte after the opcode and the
 * two-byte pool index that Insn.write emits.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An invokeinterface instruction.  Its count operand is the
 * number of argument words plus one for the receiver, taken from
 * the method's signature, where long and double take two words.
 */
public class InsnInterfaceInvoke extends Insn {
    /**
     * @param method The interface method to call.
     * @param nArgs The caller's count of arguments plus receiver.
     *     It is not used: the count written comes from the
     *     signature, since a count of arguments is wrong for a
     *     long or double argument.
     */
    public InsnInterfaceInvoke(ConstInterfaceMethodRef method, int nArgs) {
        super(opc_invokeinterface, 5, null, method, argumentWords(method.signature()) + 1);
    }

    /** @return The number of words the arguments of a method signature take. */
    static int argumentWords(String signature) {
        int words = 0;
        // Parsing starts just after the opening parenthesis. Example: (I[JLjava/lang/String;D)V
        // gives 1 for I, 1 for the array [J, 1 for the String and 2 for D. That makes 5 words and
        // a count of 6.
        for (int i = 1; signature.charAt(i) != ')'; i++) {
            char c = signature.charAt(i);
            if (c == 'J' || c == 'D') {
                words += 2;
            } else {
                words++;
                while (c == '[') {
                    c = signature.charAt(++i);
                }
                if (c == 'L') {
                    i = signature.indexOf(';', i);
                }
            }
        }
        return words;
    }

    void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeByte(operand);
        out.writeByte(0);
    }
}
