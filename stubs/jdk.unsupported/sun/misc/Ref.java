// Stand-in for sun.misc.Ref, removed from the JDK: the referent is held softly, and
// check() returns it, or null once it is gone (reconstitute() is left to get(), which
// nothing here calls). It is compiled on its own and patched into module jdk.unsupported
// (--patch-module), as pom.xml does.
package sun.misc;

import java.lang.ref.SoftReference;

/**
 * Unlike the JDK's sun.misc.Ref, this stub has no flush() and no Ref(Object) constructor.
 */
public abstract class Ref {
    private SoftReference thing;

    public Ref() {
        setThing(null);
    }

    public abstract Object reconstitute();

    public synchronized Object check() {
        return thing.get();
    }

    public synchronized void setThing(Object obj) {
        thing = new SoftReference(obj);
    }
}
