/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package com.nortetix.shared;

public class IEProcessLaunchException extends RuntimeException {
    public IEProcessLaunchException(String message) {
        super(message);
    }
}
