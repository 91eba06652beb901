/*
 * Database exception for a closed database; it carries only a message.
 */
package com.zenvenix.odmg;

public class DatabaseClosedException extends com.zenvenix.DatabaseException{

public DatabaseClosedException(String message) {
    super(message);
    }
}
