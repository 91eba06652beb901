/*
 * One chain link: the int key kept as the hash, its value, and the next entry.
 */
package com.zenvenix.imp;

/**
 * An entry of a SimpleHashtable chain. The int key is kept as the hash.
 */
final class HashtableEntry {
    int hash;
    Object value;
    HashtableEntry next;
}
