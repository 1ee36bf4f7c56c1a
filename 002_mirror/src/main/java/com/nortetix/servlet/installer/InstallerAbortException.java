package com.nortetix.servlet.installer;

/**
 * Thrown when an install stops before it is done: the user declined a step or something it needs is missing.
 */
public class InstallerAbortException extends Exception {

    public InstallerAbortException( String message ) {
        super( message );
    }
}
