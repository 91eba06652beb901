/*
 * Database exception for a read-only database; it carries only a message.
 */
package com.zenvenix.odmg;

public class DatabaseIsReadOnlyException extends com.zenvenix.DatabaseException{

public DatabaseIsReadOnlyException(String message) {
    super(message);
    }
}
