/*
 * Base of LockNotGrantedException; extends ObjectStoreException and takes only a message.
 */
package com.zenvenix.odmg;

import com.zenvenix.ObjectStoreException;

public class ODMGRuntimeException extends ObjectStoreException{

public ODMGRuntimeException(String message) {
    super(message);
    }
}
