/*
 * Supplies only the opcodes this code generator emits. Insn and InsnUtils do arithmetic on them,
 * so the values must keep the JVM's numbering.
 */
package com.zenvenix.filter.classfile;

/**
 * The JVM opcodes (opc_ followed by the mnemonic) and access flags
 * used to generate classes.  Classes that emit instructions
 * implement this interface to use the names unqualified.
 */
public interface VMConstants {
    int ACC_PUBLIC = 0x0001;
    int ACC_PRIVATE = 0x0002;

    int opc_aconst_null = 1;
    /**
     * InsnUtils adds -1 to 5 to this value, and it adds small offsets to lconst_0, fconst_0 and
     * dconst_0 in the same way.
     */
    int opc_iconst_0 = 3;
    int opc_lconst_0 = 9;
    int opc_fconst_0 = 11;
    int opc_dconst_0 = 14;
    int opc_bipush = 16;
    int opc_sipush = 17;
    int opc_ldc = 18;
    int opc_ldc_w = 19;
    int opc_ldc2_w = 20;
    int opc_iload_1 = 27;
    int opc_aload_0 = 42;
    int opc_aload_1 = 43;
    int opc_aload_2 = 44;
    int opc_aload_3 = 45;
    int opc_astore_3 = 78;
    int opc_pop = 87;
    int opc_dup = 89;
    /**
     * Insn treats every opcode from here through opc_goto as a branch.
     */
    int opc_ifeq = 153;
    int opc_goto = 167;
    int opc_lookupswitch = 171;
    int opc_ireturn = 172;
    int opc_areturn = 176;
    int opc_return = 177;
    /**
     * Insn accepts every opcode from here through opc_invokestatic as taking a two-byte pool
     * index.
     */
    int opc_getstatic = 178;
    int opc_putfield = 181;
    int opc_invokevirtual = 182;
    int opc_invokespecial = 183;
    int opc_invokestatic = 184;
    int opc_invokeinterface = 185;
    int opc_new = 187;
    int opc_anewarray = 189;
    int opc_checkcast = 192;
    int opc_instanceof = 193;
    int opc_ifnull = 198;
    int opc_ifnonnull = 199;
}
