package com.nortetix.model;

/**
 * Thrown when data does not meet the rules it must follow.
 */
public class InvalidDataException extends Exception {

    public InvalidDataException(final String message) {
        super(message);
    }
}
