package com.nortetix.binding;

/**
 * Thrown when a weakly held end of a binding has been garbage collected.
 */
public class BindingMissingException extends Exception {

    public BindingMissingException(final String message) {
        super(message);
    }
}
