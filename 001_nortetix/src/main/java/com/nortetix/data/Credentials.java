package com.nortetix.data;

/**
 * A user name and password, as read from a request's Basic authorization.
 */
public record Credentials(String username, String password) {
}
