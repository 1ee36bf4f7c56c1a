/*
 * A DatabaseException subtype carrying a message and cause, so callers can catch credential
 * failures separately.
 */
package com.nortetix.mirror.model;

import com.nortetix.sync.DatabaseException;

public class InvalidCredentialsException extends DatabaseException {
	public InvalidCredentialsException( String message, Throwable cause ) {
		super( message, cause );
	}
}
