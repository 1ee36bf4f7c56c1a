/*
 * A log handler that mails each published batch of log text through SES. The no-argument
 * constructor reads addresses and credentials from the LogManager configuration, under this class
 * name plus .to, .from, .accessKey and .secretKey, and fails fast when any of them is missing. The
 * other constructor takes these values directly and allows no signer. publish builds a fresh
 * sender on each call and sends it synchronously.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.AwsLogHandler;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.SESException;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.util.logging.LogManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmailSESLogHandler extends AwsLogHandler {
	
	private static final String TO_ADDRESS_KEY   = EmailSESLogHandler.class.getName() + ".to";
	private static final String FROM_ADDRESS_KEY = EmailSESLogHandler.class.getName() + ".from";
	private static final String ACCESS_KEY       = EmailSESLogHandler.class.getName() + ".accessKey";
	private static final String SECRET_KEY       = EmailSESLogHandler.class.getName() + ".secretKey";
	
	@NotNull
	private final String toAddress;
	private final String fromAddress;
	@Nullable
	private final Signer signer;

	private String replyAddress;

	public EmailSESLogHandler() {
		// Autoflush is always on when the handler is configured from the logging properties.
		super( true );
		LogManager manager = LogManager.getLogManager();
		String _toAddress = manager.getProperty( TO_ADDRESS_KEY );
		if( _toAddress == null ) {
			throw new IllegalArgumentException( "You must set the " + TO_ADDRESS_KEY + " property in the log configuration file." );
		}
		toAddress = _toAddress;
		fromAddress = manager.getProperty( FROM_ADDRESS_KEY );
		if( fromAddress == null ) {
			throw new IllegalArgumentException( "You must set the " + FROM_ADDRESS_KEY + " property in the log configuration file." );
		}
		String accessKey = manager.getProperty( ACCESS_KEY );
		if( accessKey == null ) {
			throw new IllegalArgumentException( "You must set the " + ACCESS_KEY + " property in the log configuration file." );
		}
		String secretKey = manager.getProperty( SECRET_KEY );
		if( secretKey == null ) {
			throw new IllegalArgumentException( "You must set the " + SECRET_KEY + " property in the log configuration file." );
		}
		// This path always creates a signer, so the proxy sender is reachable only through the
		// other constructor.
		signer = new Signer( accessKey, secretKey );
	}
	
	/**
	 * @param fromAddress May not be null.
	 * @param toAddress May not be null, but may be empty.
	 */
	public EmailSESLogHandler(@Nullable Signer signer, @NotNull String fromAddress, @NotNull String toAddress, boolean autoflush ) {
		super( autoflush );
		this.toAddress = toAddress;
		this.fromAddress = fromAddress;
		this.signer = signer;
	}

    @Override
    protected void publish( String subject, StringBuilder sb ) throws IOException, SESException {
		// nobody to send to... just drop the message
		if( toAddress.isEmpty() ) return;

		// without a signer, send through the SES proxy
		SimpleEmailSender sender;
		if( signer == null ) {
			sender = new SimpleEmailProxySender();
		} else {
			sender = new SimpleEmailSender( signer );
		}
		sender.setSubject( subject );
		// toAddress goes through addRecipientTo, so it may hold several comma-separated addresses,
		// up to the 50-recipient limit.
		sender.addRecipientTo( toAddress );
		sender.setFrom( fromAddress );
		// A reply-to is added only when setReplyAddress has supplied a non-empty address.
		if(!StringUtils.isEmpty( replyAddress )) {
			sender.addReplyTo( replyAddress );
		}
		sender.setBodyText( sb.toString() );
		// Sending happens synchronously on the logging thread, and an SES or IO failure propagates
		// out of publish.
		sender.call();
    }

	public void setReplyAddress(String replyAddress) {
		this.replyAddress = replyAddress;
	}
}
