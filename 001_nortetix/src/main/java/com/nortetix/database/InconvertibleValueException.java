/*
 * Checked exception that keeps the value which failed to convert next to the cause, so handlers
 * can report it through getValueToConvert.
 */
package com.nortetix.database;

public class InconvertibleValueException extends Exception {
    private final Object valueToConvert;

    public InconvertibleValueException(Object valueToConvert, Throwable cause) {
        // The default message embeds the value by string concatenation, so a null value shows as
        // the word null.
        this("Could not convert '" + valueToConvert + "' to desired type.", valueToConvert, cause);
    }

    public InconvertibleValueException(String message, Object valueToConvert, Throwable cause) {
        super(message, cause);
        this.valueToConvert = valueToConvert;
    }

    public Object getValueToConvert() {
        return valueToConvert;
    }
}
