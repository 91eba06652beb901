/*
 * Database exception concerning an open database; its only state is the message.
 */
package com.zenvenix.odmg;

public class DatabaseOpenException extends com.zenvenix.DatabaseException{

public DatabaseOpenException(String message) {
    super(message);
    }
}
