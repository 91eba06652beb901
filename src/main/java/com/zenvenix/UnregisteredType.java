package com.zenvenix;

/**
 * The base type for unregistered types.
 */
public abstract class UnregisteredType extends Persistent {
    /**
     * Constructor for subclasses.
     */
    protected UnregisteredType() {
    }

    /**
     * Returns the name of the basic type. 
     *
     * @return the name of the basic type
     *
     */
    public abstract String getBasicTypeName();
    
    /**
     * Returns the name of the type.
     *
     * @return the name of the type
     *
     */
    public abstract String getTypeName();
}
