/*
 * Signals a missing primary key, passing only a message to FeedbackException.
 */
package com.nortetix.mirror.config;

import com.nortetix.core.FeedbackException;

public class MissingPrimaryKeyException extends FeedbackException
{
	public MissingPrimaryKeyException(String message)
	{
		super(message);
	}
}
