/*
 * Schema error naming a class rejected as an invalid PersistentTypeSummary, plus detail text.
 */
package com.zenvenix;

public final class InvalidSummaryException extends SchemaException
{
    public InvalidSummaryException(String className, String which)
    {
        super("The class " + className + " is an invalid PersistentTypeSummary.  " + which);
    }
}
