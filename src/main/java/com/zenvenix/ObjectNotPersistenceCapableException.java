/*
 * Reports an object whose type is not persistence-capable, and records the chain of field types
 * through which it was reached.
 */
package com.zenvenix;

public final class ObjectNotPersistenceCapableException extends ObjectException
{
    String path = null;
    
    public ObjectNotPersistenceCapableException(Object obj)
    {
        super("The type " + obj.getClass().getName() +
              " is not a persistence-capable type, but it was used in a " +
              "context where a persistence-capable type was required.");
    }
    
    /**
     * Each call prepends, so the outermost type ends up first: appending B then A gives "A.B".
     */
    public void appendPath(String typeName)
    {
        if (path == null)
        path = typeName;
        else
        path = typeName + "." + path;
    }

    public String getMessage()
    {
        return super.getMessage() +
        "\nThe object was reached through field references of the following types:\n" +
        " " + path;
    }
    
    public String getPath()
    {
        return path;
    }
}
