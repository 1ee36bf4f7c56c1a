/*
 * Unchecked exception that only wraps a required cause, whose text becomes its message.
 */
package com.nortetix.core;

import org.jetbrains.annotations.NotNull;

public final class WrapperException extends RuntimeException {

    public WrapperException(@NotNull final Throwable cause) {
        super(cause);
    }
}
