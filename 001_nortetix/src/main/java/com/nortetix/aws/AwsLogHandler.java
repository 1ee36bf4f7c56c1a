package com.nortetix.aws;

import com.nortetix.aws.exception.SESException;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A logging handler that gathers formatted records into one message and hands it to
 * {@link #publish(String, StringBuilder)}. With autoflush every record is handed on at once;
 * otherwise the records wait for {@link #flush()} or {@link #close()}.
 */
public abstract class AwsLogHandler extends Handler {

	private static final int MAX_SUBJECT = 100;

	/**
	 * Set while publishing, so records logged by the sending code itself are not sent again.
	 */
	private static final ThreadLocal<Boolean> publishing = ThreadLocal.withInitial( () -> false );

	private final boolean autoflush;
	private final StringBuilder buffer = new StringBuilder();
	private String subject;
	private int recordCount;

	protected AwsLogHandler( boolean autoflush ) {
		this.autoflush = autoflush;
		setFormatter( new SimpleFormatter() );
	}

	@Override
	public void publish( LogRecord record ) {
		if( publishing.get() || !isLoggable( record ) ) return;
		String text;
		try {
			Formatter formatter = getFormatter();
			text = formatter.format( record );
		} catch( Exception e ) {
			reportError( null, e, ErrorManager.FORMAT_FAILURE );
			return;
		}
		synchronized( this ) {
			// The subject names the first record of the batch.
			if( recordCount == 0 ) {
				String message = record.getMessage() == null ? "" : StringUtils.textBefore( record.getMessage(), "\n", true );
				subject = StringUtils.truncate( record.getLevel() + ": " + message, MAX_SUBJECT );
			}
			recordCount++;
			buffer.append( text );
		}
		if( autoflush ) flush();
	}

	@Override
	public void flush() {
		String batchSubject;
		StringBuilder body;
		synchronized( this ) {
			if( recordCount == 0 ) return;
			batchSubject = recordCount == 1 ? subject : subject + " (and " + ( recordCount - 1 ) + " more)";
			body = new StringBuilder( buffer );
			buffer.setLength( 0 );
			recordCount = 0;
		}
		publishing.set( true );
		try {
			publish( batchSubject, body );
		} catch( Exception e ) {
			reportError( "Could not send log message '" + batchSubject + "'", e, ErrorManager.FLUSH_FAILURE );
		} finally {
			publishing.set( false );
		}
	}

	@Override
	public void close() {
		flush();
		setLevel( Level.OFF );
	}

	/**
	 * Sends one batch of records.
	 */
	protected abstract void publish( String subject, StringBuilder body ) throws IOException, SESException;
}
