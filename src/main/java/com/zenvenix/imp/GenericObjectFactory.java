/*
 * Asks the ObjectManager passed as auxData for a new GenericObject from its server; any other kind
 * of auxData fails the cast.
 */
package com.zenvenix.imp;

/**
 * Makes the GenericObjects of an ObjectManager's pool. Pool.get passes the ObjectManager as
 * auxData, and its server makes the kind of GenericObject that server reads and writes.
 */
final class GenericObjectFactory implements PoolElementFactory {
    public PoolElement createObject(Object auxData) {
	return ((ObjectManager) auxData).sv.makeGenericObject();
    }
}
