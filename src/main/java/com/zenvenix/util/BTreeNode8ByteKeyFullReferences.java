/*
 * Leaf node of a B-tree that stores 8-byte keys in one embedded byte array and their values as
 * embedded full lazy references. Each value accessor finds its slot by adding index*4 to the start
 * of the values region, then hands the read, write, compare, copy or null to the tree's object
 * manager. Requests for non-leaf values throw, and newNode creates BTreeNode8ByteKey for interior
 * nodes and this class for leaves. flushContents and initializeContents move the key array to and
 * from the generic form.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

/**
 * 8-byte fixed size key B-Tree leaf node holding full references to the
 * values associated with a key.
 **/

public final class BTreeNode8ByteKeyFullReferences extends BTreeNode
{
    static final int MAX_ENTRIES = computeMaxEntries(8, 4096);

    private static Field [] fields = 
    { 
        Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * 8),
        Field.createFullLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES)
    };

    private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode8ByteKeyFullReferences", fields));

    /**
     * Start of the values region, shared by every instance. The value -1 means it has not been
     * computed yet, and getValuesOffset fills it in on first use.
     */
    private static int valuesOffset = -1;

    BTreeNode8ByteKeyFullReferences() { }

    public BTreeNode8ByteKeyFullReferences(ClassInfo info) { }

    protected boolean compareValue(BTreeImpl btree, int index, ObjectReference ref) 
    {
        // Each full lazy reference takes 4 bytes here, so index 3 maps to the values start plus
        // 12.
        int offset = getValuesOffset() + index*4;
        return btree.om.compareFullLazyReference(this, offset, ref);
    }

    protected void copyValues(BTreeImpl btree, int fromIndex, BTreeNode to, int toIndex, int n)
    {
        // Called only so that valuesOffset is set before the line below reads the field directly.
        getValuesOffset();
        // The same base is used for to, so to is expected to have this class's layout.
        btree.om.copyFullLazyReferences(this, valuesOffset+fromIndex*4, to, valuesOffset+toIndex*4, n);
    }

    public void flushContents(GenericObject generic) 
    {
        super.flushContents(generic);
        // The superclass flushes its own contents first, then the key array is written into the
        // generic form.
        generic.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
    }
    
    protected int getNonLeafLazyValue(BTreeImpl btree, int index)
    {
        // A leaf holds no non-leaf lazy values, so reaching this is an internal error.
        throw new FatalInternalException("Leaf node");
    }

    protected Object getValue(BTreeImpl btree, int index) 
    { 
        // The node is fetched before its reference data is read.
        fetch();
        int offset = getValuesOffset() + index*4;
        // The last argument is true only when the tree does not contain peers.
        return btree.om.getFullLazyRef(this, offset, !btree.getContainsPeers());
    }

    private int getValuesOffset() 
    { 
        if (valuesOffset < 0) { 
            valuesOffset = ObjectManager.getFullLazyReferenceOffset(this, 0);
        }
        return valuesOffset;
    }

    protected BTreeNode init(BTreeImpl btree, boolean isLeaf, boolean childrenAreLeaves)
    {
        super.init(btree, isLeaf, childrenAreLeaves);
        // A new node starts with a zeroed array holding MAX_ENTRIES keys of 8 bytes each.
        setKeysInternal(new byte[MAX_ENTRIES * 8]);
        return this;
    }

    public void initializeContents(GenericObject generic) 
    {
        super.initializeContents(generic);
        // Sized the same as the array in init and passed along with the field read.
        final byte [] dummy = new byte[MAX_ENTRIES * 8]; 
        setKeysInternal((byte [])generic.getEmbeddedArrayField(1, classInfo, dummy));
    }

    protected boolean isCompatible(BTreeImpl btree, boolean isLeaf)
    {
        // Only leaf requests can use this node layout.
        return isLeaf;
    }

    protected BTreeNode newNode(BTreeImpl btree, boolean isLeaf, boolean childrenAreLeaves)
    {
        BTreeNode node;

        if (! isLeaf) { 
            node = new BTreeNode8ByteKey();
        }
        else { 
            node = new BTreeNode8ByteKeyFullReferences();
        }
        return node.init(btree, isLeaf, childrenAreLeaves);
    }

    protected String newNodeClassName(BTreeImpl btree, boolean isLeaf)
    {
        if (! isLeaf) { 
            return "com.zenvenix.util.BTreeNode8ByteKey";
        }
        else { 
            return "com.zenvenix.util.BTreeNode8ByteKeyFullReferences";
        }
    }

    protected void nullValues(BTreeImpl btree, int first, int n)
    {
        int offset = getValuesOffset() + first*4;
        btree.om.nullFullLazyReferences(this, offset, n);
    }

    protected void setNonLeafLazyValue(BTreeImpl btree, int index, int value)
    {
        throw new FatalInternalException("Leaf node");
    }


    protected void setValue(BTreeImpl btree, int index, ObjectReference value) 
    {
        // The node is marked dirty before its reference slot is overwritten.
        dirty();
        int offset = getValuesOffset() + index*4;
        btree.om.setFullLazyRef(this, offset, value);
    }
}
