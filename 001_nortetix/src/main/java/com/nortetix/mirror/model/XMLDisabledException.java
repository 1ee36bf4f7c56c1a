/*
 * A DatabaseException subtype that is built from both a message and an underlying cause.
 */
package com.nortetix.mirror.model;

import com.nortetix.sync.DatabaseException;

public class XMLDisabledException extends DatabaseException {

    public XMLDisabledException(String message, Throwable cause) {
        super(message, cause);
    }
}
