/*
 * Generates C source for a JNI library: for each native method of the listed classes, which are
 * loaded without being initialized, it writes a function that caches the host class and method ID
 * and packs the receiver (for instance methods) and the arguments into a jvalue array. That
 * function then calls the host's static method of the same name, whose descriptor puts the
 * receiver's class first. The output path is the first argument, and two natives that map to the
 * same name and descriptor stop the run.
 */
package nativeserver;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes the C source of the JNI library that stands in for the native client library of the
 * ObjectStore back end (libosji). For every native method of the back end's classes it writes a
 * function that hands the call on to the static method of NativeServer with the same name,
 * passing the receiver first for an instance method. The build runs it after compiling and then
 * builds the library with gcc.
 *
 * Usage: java -cp target/classes nativeserver.Trampoline out.c
 */
public final class Trampoline {

    private static final String[] CLASSES = {
        "com.zenvenix.imp.dbms.sp.Server",
        "com.zenvenix.imp.dbms.sp.Database",
        "com.zenvenix.imp.dbms.sp.Segment",
        "com.zenvenix.imp.dbms.sp.Cluster",
        "com.zenvenix.imp.dbms.sp.Transaction",
        "com.zenvenix.imp.dbms.sp.GenericObject",
        "com.zenvenix.jcpp.CPlusPlus",
    };

    private static final String HOST = "nativeserver/NativeServer";

    public static void main(String[] args) throws ClassNotFoundException, IOException {
        StringBuilder c = new StringBuilder();
        c.append("/* Written by nativeserver.Trampoline: each function hands its call on to ")
         .append(HOST).append(". */\n#include <jni.h>\n\n")
         .append("static jclass host(JNIEnv *env)\n{\n    static jclass cls;\n")
         .append("    if (!cls) {\n        jclass local = (*env)->FindClass(env, \"").append(HOST)
         .append("\");\n        if (local)\n            cls = (*env)->NewGlobalRef(env, local);\n")
         .append("    }\n    return cls;\n}\n");
        Set<String> seen = new HashSet<>();
        for (String name : CLASSES) {
            Class<?> k = Class.forName(name, false, Trampoline.class.getClassLoader());
            for (Method m : k.getDeclaredMethods())
                if (Modifier.isNative(m.getModifiers()))
                    write(c, k, m, seen);
        }
        Path out = Path.of(args[0]);
        Files.createDirectories(out.toAbsolutePath().getParent());
        Files.writeString(out, c);
    }

    private static void write(StringBuilder c, Class<?> k, Method m, Set<String> seen) {
        boolean instance = !Modifier.isStatic(m.getModifiers());
        Class<?>[] params = m.getParameterTypes();
        StringBuilder desc = new StringBuilder("(");
        if (instance)
            desc.append(descriptor(k));
        for (Class<?> p : params)
            desc.append(descriptor(p));
        desc.append(')').append(descriptor(m.getReturnType()));
        if (!seen.add(m.getName() + desc))
            throw new IllegalStateException("Two natives would share " + m.getName() + desc);

        String ret = cType(m.getReturnType());
        c.append("\nJNIEXPORT ").append(ret).append(" JNICALL Java_").append(mangle(k.getName()))
         .append('_').append(mangle(m.getName())).append("(JNIEnv *env, ")
         .append(instance ? "jobject self" : "jclass cls");
        for (int i = 0; i < params.length; i++)
            c.append(", ").append(cType(params[i])).append(" p").append(i);
        int n = params.length + (instance ? 1 : 0);
        c.append(")\n{\n    static jmethodID m;\n    jclass h = host(env);\n    jvalue a[")
         .append(Math.max(n, 1)).append("];\n");
        if (instance)
            c.append("    a[0].l = self;\n");
        for (int i = 0; i < params.length; i++)
            c.append("    a[").append(i + (instance ? 1 : 0)).append("].")
             .append(jvalueMember(params[i])).append(" = p").append(i).append(";\n");
        String fail = ret.equals("void") ? "return;" : "return 0;";
        c.append("    if (!h || (!m && !(m = (*env)->GetStaticMethodID(env, h, \"").append(m.getName())
         .append("\", \"").append(desc).append("\"))))\n        ").append(fail).append("\n    ")
         .append(ret.equals("void") ? "" : "return ").append("(*env)->CallStatic")
         .append(callKind(m.getReturnType())).append("MethodA(env, h, m, a);\n}\n");
    }

    private static String descriptor(Class<?> t) {
        if (t.isArray())
            return t.getName().replace('.', '/');
        if (t.isPrimitive())
            return String.valueOf("ZBCSIJFDV".charAt(index(t)));
        return "L" + t.getName().replace('.', '/') + ";";
    }

    private static final Class<?>[] PRIMITIVES = {
        boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class,
        double.class, void.class,
    };

    private static int index(Class<?> t) {
        for (int i = 0; i < PRIMITIVES.length; i++)
            if (PRIMITIVES[i] == t)
                return i;
        throw new IllegalArgumentException(t.getName());
    }

    private static String cType(Class<?> t) {
        if (t.isPrimitive())
            return t == void.class ? "void" : "j" + t.getName();
        if (t == String.class)
            return "jstring";
        if (t.isArray() && t.getComponentType().isPrimitive())
            return "j" + t.getComponentType().getName() + "Array";
        return t.isArray() ? "jobjectArray" : "jobject";
    }

    private static String jvalueMember(Class<?> t) {
        return t.isPrimitive() ? String.valueOf("zbcsijfd".charAt(index(t))) : "l";
    }

    private static String callKind(Class<?> t) {
        if (!t.isPrimitive())
            return "Object";
        String n = t.getName();
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /** JNI name mangling: '.' becomes '_', '_' becomes "_1", other non-alphanumerics "_0xxxx". */
    private static String mangle(String name) {
        StringBuilder s = new StringBuilder();
        for (char ch : name.toCharArray())
            if (ch == '.')
                s.append('_');
            else if (ch == '_')
                s.append("_1");
            else if (ch < 128 && Character.isLetterOrDigit(ch))
                s.append(ch);
            else
                s.append(String.format("_0%04x", (int) ch));
        return s.toString();
    }
}
