/*
 * Database exception for a name with no bound object; message only.
 */
package com.zenvenix.odmg;

public class ObjectNameNotFoundException extends com.zenvenix.DatabaseException{

public ObjectNameNotFoundException(String message) {
    super(message);
    }
}
