package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

/**
 * An error answer from Simple Email Service.
 */
public class SESException extends AWSRuntimeException {

	protected SESException( AwsResult result, String message ) {
		super( result.getResponseCode(), result.getErrorCode(), message, result.getDocument(), result.getRequest() );
	}

	/**
	 * Throws when the answer is an SES error, that is an error status carrying an error code.
	 */
	public static void check( AwsResult result ) throws SESException {
		if( result.isError() && result.getErrorCode() != null ) {
			throw new SESException( result, result.getErrorMessage() );
		}
	}
}
