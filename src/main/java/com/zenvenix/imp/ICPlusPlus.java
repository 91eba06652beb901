package com.zenvenix.imp;

/**
 * Marks a Java object that is the peer of a C++ object.
 */
public interface ICPlusPlus {
    /**
     * Deletes the C++ object; called when the peer is destroyed.
     */
    void delete();
}
