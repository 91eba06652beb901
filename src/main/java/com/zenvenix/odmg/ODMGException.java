/*
 * Exception raised in this package, for example for an invalid open mode.
 */
package com.zenvenix.odmg;

import com.zenvenix.ObjectStoreException;

public class ODMGException extends ObjectStoreException {


    public ODMGException(String message) {
    super(message);
    }
}
