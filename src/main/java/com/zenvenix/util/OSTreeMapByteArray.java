/*
 * Uses raw byte arrays directly as map keys. keyToByteArray simply casts the key, byteArrayToKey
 * returns a copy of the stored bytes, and the byte[] overloads skip conversion by calling the
 * underscored helpers. The short constructors fix the key size at 28, with variable-size keys and
 * no export.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

public class OSTreeMapByteArray extends OSTreeMap {
    static final long serialVersionUID = -6124173863991518203L;
    private static final ClassInfo OSCI =
            ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapByteArray"));

    public OSTreeMapByteArray(ClassInfo ci) {
        super(ci, 28);
    }

    public OSTreeMapByteArray(Placement p) {
        super(p, 28, false, false);
    }

    public OSTreeMapByteArray(Placement p, int keySize, boolean fixedSize, boolean export) {
        super(p, keySize, fixedSize, export);
    }

    public Object byteArrayToKey(byte[] key) {
        // Returns a copy so callers cannot change the stored key bytes.
        return key.clone();
    }

    public boolean containsKey(byte[] bk) {
        return super._containsKey(bk);
    }

    public Object get(byte[] key) {
        return super._get(key);
    }

    /**
     * A key that is not a byte[] fails with ClassCastException; the bytes argument is ignored.
     */
    public byte[] keyToByteArray(Object key, byte[] bytes) {
        return (byte[]) key;
    }

    public Object put(byte[] key, Object value) {
        return super._put(key, value);
    }

    public Object remove(byte[] key) {
        return super._remove(key);
    }
}
