package com.nortetix.model;

/**
 * Thrown when data does not meet the rules it must follow.
 */
public class InvalidDataException extends Exception {
    private final transient Object source;
    private final String property;
    private final transient Object value;

    /**
     * @param source the object holding the invalid data
     * @param property the name of the property whose value is invalid
     * @param value the invalid value
     */
    public InvalidDataException(final String message, final Object source, final String property, final Object value) {
        super(message);
        this.source = source;
        this.property = property;
        this.value = value;
    }
}
