/*
 * Pairs an object with its ObjectReference in two final fields that the constructor sets once.
 */
package com.zenvenix.imp;

/**
 * An object together with its reference, as kept for a destroyed exported object until the
 * transaction ends.
 */
final class ObjectAndReference {
    final Object obj;
    final ObjectReference ref;

    ObjectAndReference(Object obj, ObjectReference ref) {
	this.obj = obj;
	this.ref = ref;
    }
}
