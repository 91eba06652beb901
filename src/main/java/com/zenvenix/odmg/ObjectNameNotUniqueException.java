/*
 * Database exception, carrying only a message, for a name that is not unique.
 */
package com.zenvenix.odmg;

public class ObjectNameNotUniqueException extends com.zenvenix.DatabaseException{

public ObjectNameNotUniqueException(String message) {
    super(message);
    }
}
