/*
 * Holds a leaf B-tree node with 28-byte variable keys whose values are full lazy references, kept
 * by the tree's object manager rather than in a Java array. Each value slot is addressed as a byte
 * offset: the cached valuesOffset plus four bytes per index. Slots are read, written, compared,
 * copied and cleared through btree.om. Keys and overflow keys live in arrays built by init or
 * loaded by initializeContents, and flushContents writes back only those two. Interior nodes are
 * never of this class: newNode and newNodeClassName pick BTreeNode28ByteVariableKey for them, and
 * the lazy-value accessors throw.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode28ByteVariableKeyFullReferences
        extends BTreeNodeVariableKey {

    /**
     * Same capacity formula as BTreeNode28ByteVariableKey, so a node of either class holds the
     * same number of entries.
     */
    static final int MAX_ENTRIES = computeMaxEntries(28 /* keySize */,
            4096);

    /**
     * Unlike BTreeNode28ByteVariableKey, values is declared here as a full lazy reference array.
     * Static order again requires this array before classInfo.
     */
    private static Field[] fields = {
            Field.createByteArray("keys", 1)
                    .makeEmbedded(MAX_ENTRIES * 28 /* keySize */),
            Field.createFullLazyRefArray("values", 1)
                    .makeEmbedded(MAX_ENTRIES),
            Field.createLocalLazyRefArray("overflowKeys", 1)
                    .makeEmbedded(MAX_ENTRIES), };

    private final static ClassInfo classInfo =
    // Note: Field methods must be called before getDynamic
    ClassInfo.register(ClassInfo.getDynamic(
            "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences", fields));

    /**
     * Byte offset of value slot 0, shared by all instances. -1 means it has not been looked up
     * yet, and getValuesOffset fills it once.
     */
    private static int valuesOffset = -1;

    BTreeNode28ByteVariableKeyFullReferences() {
    }

    public BTreeNode28ByteVariableKeyFullReferences(ClassInfo classInfo) {
    }

    /**
     * Slot 5, for instance, lives at valuesOffset + 20, and the object manager does the comparison
     * there.
     */
    protected boolean compareValue(final BTreeImpl btree, int index,
            final ObjectReference ref) {
        int offset = getValuesOffset() + index * 4;
        return btree.om.compareFullLazyReference(this, offset, ref);
    }

    protected void copyValues(final BTreeImpl btree,
            final int fromIndex, final BTreeNode to,
            final int toIndex, final int n) {

        // Called only so that the static valuesOffset is set before the two offset expressions
        // below read it directly.
        getValuesOffset();

        btree.om.copyFullLazyReferences(this,
                valuesOffset + fromIndex * 4, to,
                valuesOffset + toIndex * 4, n);
    }

    /**
     * Values are not flushed as an array; only keys (index 1) and overflow keys (index 3) are
     * written.
     */
    public void flushContents(GenericObject object) {
        super.flushContents(object);
        object.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
        object.setEmbeddedArrayField(3, getOverflowKeysInternal(), classInfo);
    }

    /**
     * Interior lookups must never reach this leaf-only class.
     */
    protected int getNonLeafLazyValue(final BTreeImpl btree, final int index) {
        throw new FatalInternalException("Leaf node");
    }

    protected Object getValue(final BTreeImpl btree, final int index) {
        fetch();
        int offset = getValuesOffset() + index * 4;
        // The third argument is true exactly when the tree reports it contains no peers.
        Object ref = btree.om.getFullLazyRef(this, offset,
                !btree.getContainsPeers());
        return ref;
    }

    /**
     * Computes the offset from the first instance that asks and reuses it afterwards; a result
     * below zero would be looked up again on the next call.
     */
    private int getValuesOffset() {
        if (valuesOffset < 0) {
            valuesOffset = ObjectManager
                    .getFullLazyReferenceOffset(BTreeNode28ByteVariableKeyFullReferences.this, 0);
        }
        return valuesOffset;
    }

    /**
     * No value slots are set up here, unlike BTreeNode28ByteVariableKey.init; only keys and
     * overflow keys are set, the latter filled with -1.
     */
    protected BTreeNode init(final BTreeImpl btree, final boolean isLeaf,
            final boolean childrenAreLeaves) {
        super.init(btree, isLeaf, childrenAreLeaves);

        setKeysInternal(new byte[MAX_ENTRIES * 28]);
        int overflowKeys[] = new int[MAX_ENTRIES];
        for (int i = 0; i < MAX_ENTRIES; i++) {
            overflowKeys[i] = 0xFFFFFFFF;
        }
        setOverflowKeysInternal(overflowKeys);

        return this;
    }

    public void initializeContents(GenericObject object) {
        super.initializeContents(object);
        setKeysInternal(
                (byte[]) object.getEmbeddedArrayField(1, classInfo,
                        new byte[MAX_ENTRIES * 28]));
        setOverflowKeysInternal(
                (int[]) object.getEmbeddedArrayField(3, classInfo,
                        new int[MAX_ENTRIES]));
    }

    /**
     * Only leaves are compatible, whatever the tree's settings.
     */
    protected boolean isCompatible(BTreeImpl btree, boolean isLeaf) {
        return isLeaf;
    }

    /**
     * Interior children always become BTreeNode28ByteVariableKey, and leaves stay in this class.
     */
    protected BTreeNode newNode(final BTreeImpl btree,
            final boolean isLeaf, final boolean childrenAreLeaves) {
        BTreeNode node;
        if (!isLeaf) {
            node = new BTreeNode28ByteVariableKey();
        } else {
            node = new BTreeNode28ByteVariableKeyFullReferences();
        }
        node.init(btree, isLeaf, childrenAreLeaves);
        return node;
    }

    protected String newNodeClassName(final BTreeImpl btree,
            final boolean isLeaf) {
        return (!isLeaf ? "com.zenvenix.util.BTreeNode28ByteVariableKey"
                : "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences");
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
        // Marks the node dirty before the object manager stores the reference at valuesOffset +
        // index * 4.
        dirty();
        int offset = getValuesOffset() + index * 4;
        btree.om.setFullLazyRef(this, offset, value);
    }

}
