/*
 * Stores one B-tree node whose keys are packed 28 bytes each into a byte array, with an
 * overflowKeys int array beside them and one int location per value slot, where -1 marks an empty
 * slot. In a leaf a slot is resolved through btree.resolveLazyRef, and in an interior node the
 * same slot leads to a child through getChildNode. init builds fresh arrays for a new node,
 * initializeContents loads them from a GenericObject, and flushContents writes them back under
 * field indices 1, 2 and 3. When a leaf is needed for a tree that uses full lazy references,
 * newNode and newNodeClassName switch to BTreeNode28ByteVariableKeyFullReferences.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode28ByteVariableKey extends BTreeNodeVariableKey {

    /**
     * One location per entry slot, parallel to the keys; it is null after clearContents until init
     * or initializeContents sets it again.
     */
    private int[] values;

    public void clearContents() {
        super.clearContents();
        values = null;
    }

    /**
     * Capacity per node, computed by the inherited computeMaxEntries from the 28-byte key size and
     * 4096; it sizes every array below, so keys take MAX_ENTRIES * 28 bytes.
     */
    static final int MAX_ENTRIES = computeMaxEntries(28 /* keySize */,
            4096);

    /**
     * Describes the persisted layout. It must be declared after MAX_ENTRIES and before classInfo,
     * because static fields initialize in textual order and classInfo reads this array when the
     * class loads.
     */
    private static Field[] fields = {
            Field.createByteArray("keys", 1)
                    .makeEmbedded(MAX_ENTRIES * 28 /* keySize */),
            Field.createLocalLazyRefArray("values", 1)
                    .makeEmbedded(MAX_ENTRIES),
            Field.createLocalLazyRefArray("overflowKeys", 1)
                    .makeEmbedded(MAX_ENTRIES), };

    private final static ClassInfo classInfo =
    // Note: Field methods must be called before getDynamic
    ClassInfo.register(ClassInfo
            .getDynamic("com.zenvenix.util.BTreeNode28ByteVariableKey", fields));

    /**
     * Used by newNode, which calls init right after; the arrays stay null until then.
     */
    BTreeNode28ByteVariableKey() {
    }

    public BTreeNode28ByteVariableKey(ClassInfo classInfo) {
    }

    /**
     * A null reference matches only an empty slot holding -1; any other reference matches when its
     * location equals the stored int.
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
        // to must be the same class, or the cast fails. System.arraycopy handles overlapping
        // ranges when to is this node.
        System.arraycopy(values, fromIndex,
                ((BTreeNode28ByteVariableKey) to).values, toIndex,
                n);
    }

    /**
     * Indices 1 to 3 here must match those read back in initializeContents, or keys, values and
     * overflow keys would be swapped on reload.
     */
    public void flushContents(GenericObject object) {
        super.flushContents(object);
        object.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
        object.setEmbeddedArrayField(2, values, classInfo);
        object.setEmbeddedArrayField(3, getOverflowKeysInternal(), classInfo);
    }

    protected int getNonLeafLazyValue(final BTreeImpl btree, final int index) {
        return values[index];
    }

    /**
     * Leaf slots hold lazy references resolved by the tree; interior slots are handed to
     * getChildNode with the same index.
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
        setKeysInternal(new byte[MAX_ENTRIES * 28]);
        int overflowKeys[] = new int[MAX_ENTRIES];
        // Every overflow slot starts at -1, like the values below.
        for (int i = 0; i < MAX_ENTRIES; i++) {
            overflowKeys[i] = 0xFFFFFFFF;
        }
        setOverflowKeysInternal(overflowKeys);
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
                        new byte[MAX_ENTRIES * 28]));
        values = (int[]) object.getEmbeddedArrayField(2, classInfo,
                new int[MAX_ENTRIES]);
        setOverflowKeysInternal(
                (int[]) object.getEmbeddedArrayField(3, classInfo,
                        new int[MAX_ENTRIES]));
    }

    /**
     * True for every interior node, and for a leaf only when the tree does not use full lazy
     * references. For example, a leaf in a full-reference tree gets false, so the FullReferences
     * class is used.
     */
    protected boolean isCompatible(BTreeImpl btree, boolean isLeaf) {
        return !isLeaf || !btree.usesFullLazyReferences();
    }

    /**
     * Picks the class from isCompatible and initializes the new node before returning it.
     */
    protected BTreeNode newNode(final BTreeImpl btree,
            final boolean isLeaf, final boolean childrenAreLeaves) {
        BTreeNode node;
        if (isCompatible(btree, isLeaf)) {
            node = new BTreeNode28ByteVariableKey();
        } else {
            node = new BTreeNode28ByteVariableKeyFullReferences();
        }
        node.init(btree, isLeaf, childrenAreLeaves);
        return node;
    }

    /**
     * Gives the same choice as newNode, since both consult isCompatible with the same arguments.
     */
    protected String newNodeClassName(final BTreeImpl btree,
            final boolean isLeaf) {
        return (isCompatible(btree, isLeaf)
                ? "com.zenvenix.util.BTreeNode28ByteVariableKey"
                : "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences");
    }

    protected void nullValues(final BTreeImpl btree, final int first,
            final int n) {
        // Empties slots first through first + n - 1. A count of 0 changes nothing.
        for (int j = first, limit = j + n; j < limit; j++) {
            values[j] = 0xFFFFFFFF;
        }
    }

    /**
     * Stores the raw int without the null-to-minus-one mapping that setValue applies.
     */
    protected void setNonLeafLazyValue(final BTreeImpl btree, final int index,
            final int value) {
        values[index] = value;
    }

    protected void setValue(final BTreeImpl btree, final int index,
            final ObjectReference value) {
        // dirty() runs before the store. A null value is stored as the -1 empty marker.
        dirty();
        values[index] = (ObjRefUtils.isNull(value) ? 0xFFFFFFFF : value.getLocation());
    }

}
