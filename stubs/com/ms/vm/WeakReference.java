// Stand-in for com.ms.vm.WeakReference, a class of a Java VM that no longer exists:
// the referent is held through java.lang.ref.WeakReference.
package com.ms.vm;

public class WeakReference {
    private java.lang.ref.WeakReference ref;

    public WeakReference(Object referent) {
        setReferent(referent);
    }

    public Object getReferent() {
        return ref.get();
    }

    public void setReferent(Object referent) {
        ref = new java.lang.ref.WeakReference(referent);
    }
}
