package com.zenvenix.filter.classfile;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.LongUnaryOperator;

import org.junit.Test;

public class ClassFileTest implements VMConstants {
    static class Loader extends ClassLoader {
        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /**
     * Builds, as MethodsGenerator does, a class with
     * long apply(int key, Object op): -1 if op is not a
     * LongUnaryOperator, op.applyAsLong(5000000000L) for key 0,
     * "query".length() for key 1, else key, or -2 if key < 0.
     */
    @Test
    public void generatedClassLoadsAndRuns() throws Exception {
        ClassFile cf = new ClassFile("GeneratedTest1", "java/lang/Object");
        ConstantPool pool = cf.pool();
        cf.setAccessFlags(33);
        cf.attributes().addElement(new SourceFileAttribute(pool.addUtf8("SourceFile"), pool.addUtf8("Generated.java")));

        InsnTarget init = new InsnTarget();
        init.append(Insn.create(opc_aload_0))
            .append(Insn.create(opc_invokespecial, pool.addMethodRef("java/lang/Object", "<init>", "()V")))
            .append(Insn.create(opc_return));
        addMethod(cf, "<init>", "()V", init, new ExceptionTable());

        InsnTarget code = new InsnTarget(), startTry = new InsnTarget(), afterTry = new InsnTarget(),
            handler = new InsnTarget(), dflt = new InsnTarget(), nonNegative = new InsnTarget();
        InsnTarget[] targets = { new InsnTarget(), new InsnTarget() };
        Insn iter = code.append(Insn.create(opc_aconst_null))
            .append(startTry)
            .append(Insn.create(opc_astore_3))
            .append(Insn.create(opc_aload_2))
            .append(Insn.create(opc_checkcast, pool.addClass("java/util/function/LongUnaryOperator")))
            .append(Insn.create(opc_astore_3))
            .append(Insn.create(opc_goto, afterTry))
            .append(handler)
            .append(Insn.create(opc_pop))
            .append(InsnUtils.longConstant(-1, pool))
            .append(Insn.create(173))                                   // lreturn
            .append(afterTry);
        iter = iter.append(Insn.create(opc_iload_1))
            .append(new InsnLookupSwitch(dflt, new int[] {0, 1}, targets))
            .append(targets[0]);
        iter = iter.append(Insn.create(opc_aload_3))
            .append(InsnUtils.longConstant(5000000000L, pool))
            .append(new InsnInterfaceInvoke(
                pool.addInterfaceMethodRef("java/util/function/LongUnaryOperator", "applyAsLong", "(J)J"), 2))
            .append(Insn.create(173))
            .append(targets[1]);
        iter = iter.append(Insn.create(opc_ldc, pool.addString("query")))
            .append(Insn.create(opc_invokevirtual, pool.addMethodRef("java/lang/String", "length", "()I")))
            .append(Insn.create(133))                                   // i2l
            .append(Insn.create(173))
            .append(dflt);
        iter.append(Insn.create(opc_iload_1))
            .append(Insn.create(156, nonNegative))                      // ifge
            .append(InsnUtils.longConstant(-2, pool))
            .append(Insn.create(173))
            .append(nonNegative)
            .append(Insn.create(opc_iload_1))
            .append(Insn.create(133))
            .append(Insn.create(173));
        ExceptionTable eTbl = new ExceptionTable();
        eTbl.addElement(new ExceptionRange(startTry, afterTry, handler, pool.addClass("java/lang/ClassCastException")));
        addMethod(cf, "apply", "(ILjava/lang/Object;)J", code, eTbl);

        Class<?> c = new Loader().define("GeneratedTest1", cf.getBytes());
        Object o = c.getConstructor().newInstance();
        Method apply = c.getMethod("apply", int.class, Object.class);
        LongUnaryOperator op = v -> v + 1;
        assertEquals(5000000001L, apply.invoke(o, 0, op));
        assertEquals(5L, apply.invoke(o, 1, op));
        assertEquals(7L, apply.invoke(o, 7, op));
        assertEquals(-2L, apply.invoke(o, -3, op));
        assertEquals(-1L, apply.invoke(o, 0, "not an operator"));
    }

    private static void addMethod(ClassFile cf, String name, String signature, Insn code, ExceptionTable eTbl) {
        ConstantPool pool = cf.pool();
        AttributeVector attrs = new AttributeVector();
        attrs.addElement(new CodeAttribute(pool.addUtf8("Code"), 256, 10, code, eTbl, new AttributeVector()));
        cf.addMethod(new ClassMethod(ACC_PUBLIC, pool.addUtf8(name), pool.addUtf8(signature), attrs));
    }

    @Test
    public void branchLayout() throws IOException {
        ConstantPool pool = new ConstantPool();
        InsnTarget head = new InsnTarget(), back = new InsnTarget(), low = new InsnTarget(),
            high = new InsnTarget(), dflt = new InsnTarget();
        head.append(Insn.create(opc_iload_1))                                       // 0
            .append(back)
            .append(new InsnLookupSwitch(dflt, new int[] {9, 2}, new InsnTarget[] {high, low})) // 1, 2 pad bytes
            .append(low)
            .append(Insn.create(opc_goto, back))                                    // 28
            .append(high)
            .append(Insn.create(opc_ifnonnull, dflt))                               // 31
            .append(dflt)
            .append(Insn.create(opc_return));                                       // 34
        ExceptionTable eTbl = new ExceptionTable();
        eTbl.addElement(new ExceptionRange(back, low, dflt, null));
        byte[] expected = {
            0, 2, 0, 4, 0, 0, 0, 35,
            27, (byte)171, 0, 0, 0, 0, 0, 33, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 27, 0, 0, 0, 9, 0, 0, 0, 30,
            (byte)167, (byte)0xFF, (byte)0xE5, (byte)199, 0, 3, (byte)177,
            0, 1, 0, 1, 0, 28, 0, 34, 0, 0,
            0, 0 };
        assertArrayEquals(expected, body(new CodeAttribute(pool.addUtf8("Code"), 2, 4, head, eTbl, new AttributeVector())));

        for (int i = 0; i < 300; i++) {
            pool.addInteger(100000 + i);
        }
        assertEquals(opc_ldc_w, Insn.create(opc_ldc, pool.addString("x")).opcode);

        InsnTarget far = new InsnTarget();
        head = new InsnTarget();
        Insn tail = head.append(Insn.create(opc_goto, far));
        for (int i = 0; i < 33000; i++) {
            tail = tail.append(Insn.create(0));                                     // nop
        }
        tail.append(far).append(Insn.create(opc_return));
        try {
            body(new CodeAttribute(pool.addUtf8("Code"), 1, 1, head, new ExceptionTable(), new AttributeVector()));
            fail("branch beyond 32767 bytes written");
        } catch (IOException tooFar) {
        }
    }

    private static byte[] body(CodeAttribute code) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        code.writeBody(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
