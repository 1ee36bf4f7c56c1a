package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

/**
 * SES refused the message, for example because the sender address is not verified.
 */
public class MessageRejectedException extends SESException {

	private MessageRejectedException( AwsResult result, String source ) {
		super( result, "Message from " + source + " rejected: " + result.getErrorMessage() );
	}

	/**
	 * Throws when the answer is a MessageRejected error.
	 * @param source the sender address, named in the message.
	 */
	public static void check( AwsResult result, String source ) throws MessageRejectedException {
		if( result.isError() && "MessageRejected".equals( result.getErrorCode() ) ) {
			throw new MessageRejectedException( result, source );
		}
	}
}
