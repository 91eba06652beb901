/*
 * Database exception for a database not found; carries only a message.
 */
package com.zenvenix.odmg;

public class DatabaseNotFoundException extends com.zenvenix.DatabaseException{

public DatabaseNotFoundException(String message) {
    super(message);
    }
}
