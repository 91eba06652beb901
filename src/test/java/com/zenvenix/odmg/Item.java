/*
 * Holds one int for the ODMG collection tests. get and set call fetch and dirty before touching n,
 * and the three content methods move n through field 1 of the GenericObject handle.
 */
package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;

/** A persistence-capable element for the ODMG collection tests, made so by hand. */
public class Item extends Persistent {
    static final ClassInfo info = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.odmg.Item"));

    int n;

    public Item(int n) {
        this.n = n;
    }

    /**
     * Leaves n at 0 until initializeContents reads it.
     */
    public Item(ClassInfo info) {
    }

    public int get() {
        ObjectStore.fetch(this);
        return n;
    }

    public void set(int n) {
        ObjectStore.dirty(this);
        this.n = n;
    }

    public void initializeContents(GenericObject handle) {
        n = handle.getIntField(1, info);
    }

    public void flushContents(GenericObject handle) {
        handle.setIntField(1, n, info);
    }

    public void clearContents() {
        n = 0;
    }
}
