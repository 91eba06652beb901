package com.zenvenix;

/**
 * The exception occurs when a persistent object is required but the
 * object supplied is not persistent.
 */
public final class ObjectNotPersistentException extends ObjectException
{
    /**
     * Construct an ObjectNotPersistent exception.
     *
     * @param obj The non-persistent object that the exception
     * is related to.
     */
    public ObjectNotPersistentException(Object obj)
    {
        // obj.toString() runs while the message is built, so obj must be non-null.
        super("A persistent object was required in this context, " +
        "but the object: \"" + obj.toString() + "\" was not persistent.");
    }
}
