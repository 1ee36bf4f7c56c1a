package com.nortetix.servlet.admin;

/**
 * Thrown by the daemon when a request about a web application cannot be carried out, for example
 * because no application has the given name.
 */
public class ApplicationException extends Exception {

    public ApplicationException(final String message) {
        super(message);
    }
}
