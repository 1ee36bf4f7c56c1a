package com.nortetix.tomcat;

/**
 * Thrown when a request needs the Tomcat server, but the server is not running.
 */
public class TomcatStoppedException extends Exception {

    public TomcatStoppedException(final String message) {
        super(message);
    }
}
