package com.nortetix.exception;

/**
 * Unchecked wrapper whose only job is to carry a checked cause through code that can't declare it.
 */
public class NestedException extends RuntimeException {

    public NestedException(final Throwable cause) {
        super(cause);
    }
}
