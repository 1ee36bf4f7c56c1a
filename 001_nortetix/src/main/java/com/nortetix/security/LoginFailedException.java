package com.nortetix.security;

/**
 * Thrown when a login is refused.
 */
public class LoginFailedException extends Exception {

    public LoginFailedException(final String message) {
        super(message);
    }
}
