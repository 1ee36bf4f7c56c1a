package com.nortetix.shared;

/**
 * Fills the exception-type slots of {@link Retry#doTask} that a caller doesn't use. Never thrown.
 */
public final class NoSuchException extends RuntimeException {
    private NoSuchException() {
    }
}
