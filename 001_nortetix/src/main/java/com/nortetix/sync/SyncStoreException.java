/*
 * Unchecked exception built from a message, a cause, or both, so methods that throw it need not
 * declare it.
 */
package com.nortetix.sync;

public class SyncStoreException extends RuntimeException {
    public SyncStoreException(final String message) {
        super(message);
    }

    public SyncStoreException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public SyncStoreException(Throwable cause) {
        super(cause);
    }
}
