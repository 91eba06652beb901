/*
 * Represents a leaf B-tree node with 4-byte keys whose values are full lazy references held by the
 * tree's object manager, not in a Java array. A value slot is reached by a byte offset of
 * valuesOffset plus four per index, and btree.om performs every read, write, compare, copy and
 * clear. Only the keys array is kept in the object: init creates it, initializeContents loads it,
 * and flushContents writes it under index 1. Interior nodes go to BTreeNode4ByteKey through
 * newNode, and both lazy-value accessors throw here.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode4ByteKeyFullReferences extends BTreeNode {

    /**
     * Same capacity as BTreeNode4ByteKey, so switching a leaf between the two classes keeps the
     * entry count.
     */
    static final int MAX_ENTRIES = computeMaxEntries(4 /* keySize */,
            4096);

    /**
     * values is a full lazy reference array here. It must be initialized before classInfo, which
     * reads it when the class loads.
     */
    private static Field[] fields =
            { Field.createByteArray("keys", 1).makeEmbedded(
                    MAX_ENTRIES * 4 /* keySize */),
                    Field.createFullLazyRefArray("values", 1)
                            .makeEmbedded(MAX_ENTRIES) };

    private final static ClassInfo classInfo =
    // Note: Field methods must be called before getDynamic
    ClassInfo.register(ClassInfo.getDynamic(
            "com.zenvenix.util.BTreeNode4ByteKeyFullReferences", fields));

    /**
     * Shared by all instances; -1 marks the offset as not yet computed.
     */
    private static int valuesOffset = -1;

    BTreeNode4ByteKeyFullReferences() {
    }

    public BTreeNode4ByteKeyFullReferences(ClassInfo classInfo) {
    }

    /**
     * Index 2, for example, is compared at valuesOffset + 8.
     */
    protected boolean compareValue(final BTreeImpl btree, int index,
            final ObjectReference ref) {
        int offset = getValuesOffset() + index * 4;
        return btree.om.compareFullLazyReference(this, offset, ref);
    }

    protected void copyValues(final BTreeImpl btree,
            final int fromIndex, final BTreeNode to,
            final int toIndex, final int n) {

        // Only ensures the static valuesOffset is filled before it is read directly below.
        getValuesOffset();

        btree.om.copyFullLazyReferences(this,
                valuesOffset + fromIndex * 4, to,
                valuesOffset + toIndex * 4, n);
    }

    /**
     * Only keys are flushed; the values stay with the object manager.
     */
    public void flushContents(GenericObject object) {
        super.flushContents(object);
        object.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
    }

    /**
     * This class holds only leaves, so reaching here is an internal error.
     */
    protected int getNonLeafLazyValue(final BTreeImpl btree, final int index) {
        throw new FatalInternalException("Leaf node");
    }

    protected Object getValue(final BTreeImpl btree, final int index) {
        fetch();
        int offset = getValuesOffset() + index * 4;
        Object ref = btree.om.getFullLazyRef(this, offset,
                !btree.getContainsPeers());
        return ref;
    }

    /**
     * Looks the offset up once, from whichever instance asks first, then returns the cached value.
     */
    private int getValuesOffset() {
        if (valuesOffset < 0) {
            valuesOffset = ObjectManager.getFullLazyReferenceOffset(
                    BTreeNode4ByteKeyFullReferences.this, 0);
        }
        return valuesOffset;
    }

    /**
     * Only the keys array is created; value slots are not touched here.
     */
    protected BTreeNode init(final BTreeImpl btree, final boolean isLeaf,
            final boolean childrenAreLeaves) {
        super.init(btree, isLeaf, childrenAreLeaves);

        setKeysInternal(new byte[MAX_ENTRIES * 4]);
        return this;
    }

    public void initializeContents(GenericObject object) {
        super.initializeContents(object);
        setKeysInternal(
                (byte[]) object.getEmbeddedArrayField(1, classInfo,
                        new byte[MAX_ENTRIES * 4]));
    }

    /**
     * Leaves are compatible regardless of the tree, and interior nodes never are.
     */
    protected boolean isCompatible(BTreeImpl btree, boolean isLeaf) {
        return isLeaf;
    }

    /**
     * An interior node becomes a BTreeNode4ByteKey, and a leaf stays in this class.
     */
    protected BTreeNode newNode(final BTreeImpl btree,
            final boolean isLeaf, final boolean childrenAreLeaves) {
        BTreeNode node;
        if (!isLeaf) {
            node = new BTreeNode4ByteKey();
        } else {
            node = new BTreeNode4ByteKeyFullReferences();
        }
        node.init(btree, isLeaf, childrenAreLeaves);
        return node;
    }

    protected String newNodeClassName(final BTreeImpl btree,
            final boolean isLeaf) {
        return (!isLeaf ? "com.zenvenix.util.BTreeNode4ByteKey"
                : "com.zenvenix.util.BTreeNode4ByteKeyFullReferences");
    }

    protected void nullValues(final BTreeImpl btree, final int first,
            final int n) {
        // Covers slots first through first + n - 1, starting at valuesOffset + first * 4.
        btree.om.nullFullLazyReferences(this, getValuesOffset() + first * 4,
                n);
    }

    protected void setNonLeafLazyValue(final BTreeImpl btree, int index,
            final int value) {
        throw new FatalInternalException("Leaf node");
    }

    protected void setValue(final BTreeImpl btree, final int index,
            final ObjectReference value) {
        // dirty() precedes the store at valuesOffset + index * 4.
        dirty();
        int offset = getValuesOffset() + index * 4;
        btree.om.setFullLazyRef(this, offset, value);
    }

}
