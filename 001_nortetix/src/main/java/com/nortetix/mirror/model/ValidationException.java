/*
 * A checked exception that carries a message only, with no cause.
 */
package com.nortetix.mirror.model;

public class ValidationException extends Exception {

    public ValidationException(final String s) {
        super(s);
    }

}
