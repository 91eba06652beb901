/*
 * ODMG exception for a lock that could not be granted; the no-argument form uses a fixed message.
 */
package com.zenvenix.odmg;

public class LockNotGrantedException extends ODMGRuntimeException{

public LockNotGrantedException() {
    super("The lock could not be granted");
    }

public LockNotGrantedException(String message) {
    super(message);
    }
}
