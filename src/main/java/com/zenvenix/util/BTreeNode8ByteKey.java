/*
 * Keeps one B-tree node with fixed 8-byte keys packed into a byte array, and one int location per
 * entry in which -1 marks an empty slot. A leaf slot is resolved through btree.resolveLazyRef,
 * while an interior slot leads to a child via getChildNode. init prepares a new node,
 * initializeContents loads a stored one, and flushContents writes keys and values back under field
 * indices 1 and 2. A leaf in a tree with full lazy references is built as
 * BTreeNode8ByteKeyFullReferences instead, by both newNode and newNodeClassName.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode8ByteKey extends BTreeNode {

    /**
     * Slot i holds the value for key i; clearContents sets the array to null.
     */
    private int[] values;

    public void clearContents() {
        super.clearContents();
        values = null;
    }

    /**
     * The keys array takes MAX_ENTRIES * 8 bytes; the entry count comes from the inherited
     * computeMaxEntries.
     */
    static final int MAX_ENTRIES = computeMaxEntries(8 /* keySize */,
            4096);

    /**
     * Persisted layout of keys and values, declared ahead of classInfo because static fields
     * initialize in textual order.
     */
    private static Field[] fields =
            { Field.createByteArray("keys", 1).makeEmbedded(
                    MAX_ENTRIES * 8 /* keySize */),
                    Field.createLocalLazyRefArray("values", 1)
                            .makeEmbedded(MAX_ENTRIES) };

    private final static ClassInfo classInfo =
    // Note: Field methods must be called before getDynamic
    ClassInfo.register(
            ClassInfo.getDynamic("com.zenvenix.util.BTreeNode8ByteKey", fields));

    BTreeNode8ByteKey() {
    }

    /**
     * The ClassInfo argument is unused, and no arrays are created here.
     */
    public BTreeNode8ByteKey(ClassInfo classInfo) {
    }

    /**
     * A null reference matches only the -1 marker; any other matches when its location equals the
     * stored int.
     */
    protected boolean compareValue(final BTreeImpl btree, final int index,
            final ObjectReference ref) {
        if (ObjRefUtils.isNull(ref)) {
            return values[index] == 0xFFFFFFFF;
        }
        return values[index] == ref.getLocation();
    }

    protected void copyValues(final BTreeImpl btree,
            final int fromIndex, final BTreeNode to,
            final int toIndex, final int n) {
        // to must be a BTreeNode8ByteKey, or the cast fails. Overlapping ranges within this node
        // are handled by System.arraycopy.
        System.arraycopy(values, fromIndex,
                ((BTreeNode8ByteKey) to).values, toIndex,
                n);
    }

    /**
     * Indices 1 and 2 must stay the same as in initializeContents.
     */
    public void flushContents(GenericObject object) {
        super.flushContents(object);
        object.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
        object.setEmbeddedArrayField(2, values, classInfo);
    }

    protected int getNonLeafLazyValue(final BTreeImpl btree, final int index) {
        return values[index];
    }

    /**
     * In a leaf the slot is a lazy reference; in an interior node the index selects a child.
     */
    protected Object getValue(final BTreeImpl btree, final int index) {
        if (getIsLeaf()) {
            return btree.resolveLazyRef(values[index]);
        } else
            return getChildNode(btree, index);
    }

    protected BTreeNode init(final BTreeImpl btree, final boolean isLeaf,
            final boolean childrenAreLeaves) {
        super.init(btree, isLeaf, childrenAreLeaves);
        // Keys start as all-zero bytes, while every value slot below starts at -1.
        setKeysInternal(new byte[MAX_ENTRIES * 8]);
        values = new int[MAX_ENTRIES];
        for (int i = 0; i < MAX_ENTRIES; i++) {
            values[i] = 0xFFFFFFFF; // -1 marks an empty slot
        }
        return this;
    }

    public void initializeContents(GenericObject object) {
        super.initializeContents(object);
        setKeysInternal(
                (byte[]) object.getEmbeddedArrayField(1, classInfo,
                        new byte[MAX_ENTRIES * 8]));
        values = (int[]) object.getEmbeddedArrayField(2, classInfo,
                new int[MAX_ENTRIES]);
    }

    /**
     * Returns false only for a leaf when the tree uses full lazy references.
     */
    protected boolean isCompatible(BTreeImpl btree, boolean isLeaf) {
        return !isLeaf || !btree.usesFullLazyReferences();
    }

    protected BTreeNode newNode(final BTreeImpl btree,
            final boolean isLeaf, final boolean childrenAreLeaves) {
        BTreeNode node;
        if (isCompatible(btree, isLeaf)) {
            node = new BTreeNode8ByteKey();
        } else {
            node = new BTreeNode8ByteKeyFullReferences();
        }
        node.init(btree, isLeaf, childrenAreLeaves);
        return node;
    }

    /**
     * Matches newNode, since both rely on isCompatible.
     */
    protected String newNodeClassName(final BTreeImpl btree,
            final boolean isLeaf) {
        return (isCompatible(btree, isLeaf)
                ? "com.zenvenix.util.BTreeNode8ByteKey"
                : "com.zenvenix.util.BTreeNode8ByteKeyFullReferences");
    }

    protected void nullValues(final BTreeImpl btree, final int first,
            final int n) {
        // Empties slots first through first + n - 1. A count of 0 changes nothing.
        for (int j = first, limit = j + n; j < limit; j++) {
            values[j] = 0xFFFFFFFF;
        }
    }

    /**
     * Stores the raw int as given, with no translation of -1.
     */
    protected void setNonLeafLazyValue(final BTreeImpl btree, final int index,
            final int value) {
        values[index] = value;
    }

    protected void setValue(final BTreeImpl btree, final int index,
            final ObjectReference value) {
        // dirty() runs before the store. A null value is stored as -1.
        dirty();
        values[index] = (ObjRefUtils.isNull(value) ? 0xFFFFFFFF : value.getLocation());
    }

}
