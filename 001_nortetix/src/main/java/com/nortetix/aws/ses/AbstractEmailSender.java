/*
 * Builds and sends an SES request as a signed, form-encoded POST. Subclasses chain setters through
 * the self type T, and the recipient and sender setters store numbered Destination parameters and
 * the Source parameter. call sends through sendWithRetry with a lock shared by all senders, runs
 * the rejection and error checks on the result, and wraps the response's root element in an
 * EmailResult. _send performs the single HTTP exchange: stamp the time, encode every parameter as
 * the body, sign, then write.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.MessageRejectedException;
import com.nortetix.aws.exception.SESException;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEmailSender<T extends AbstractEmailSender<T>> extends AwsRequest<T> implements Callable<EmailResult> {
    /**
     * Static, so every sender in the JVM hands the same lock to sendWithRetry.
     */
    private static final ReentrantReadWriteLock SES_THROTTLING_LOCK = new ReentrantReadWriteLock( false );

    protected final URL url;

    /**
     * Used to validate the total number of recipients doesn't exceed 50
     */
    private int toCount  = 0;
    private int bccCount = 0;
    private int ccCount  = 0;

    protected AbstractEmailSender(@NotNull Signer signer) {
        super(signer);

        Region region = signer.getDefaultRegion();
        if (region == null) {
            region = Region.usEast1;
        }

        // The endpoint region is fixed when the sender is built: the signer's default region, or
        // us-east-1 when it has none.
        url = IOUtils.toUrl(endpoint("https://email." + region.code + ".amazonaws.com") );
    }

    public T addCcTo(String recipient ) {
        // Splits a comma-separated list, trims each part and skips blanks; each part gets the next
        // index for its own list, starting at 1, while the 50 limit counts all three lists
        // together. With 48 To addresses, addCcTo("a, b, c") stores a and b as
        // CcAddresses.member.1 and .2, then throws on c.
        for( String part : recipient.split( "," ) ) {
            part = part.trim();
            if(!StringUtils.isEmpty(part)) {
                int count = ++ccCount + bccCount + toCount;
                if( count > 50 ) throw new IllegalStateException( "You cannot specify more than 50 recipients with Amazon Simple Email Service" );
                setQueryParam( "Destination.CcAddresses.member." + ccCount, part );
            }
        }
        return (T) this;
    }

    public T addBccTo(String recipient) {
        for( String part : recipient.split( "," ) ) {
            part = part.trim();
            if(!StringUtils.isEmpty(part)) {
                int count = ++bccCount + toCount + ccCount;
                if( count > 50 ) throw new IllegalStateException( "You cannot specify more than 50 recipients with Amazon Simple Email Service" );
                setQueryParam( "Destination.BccAddresses.member." + bccCount, part );
            }
        }
        return (T) this;
    }

    public T addRecipientTo(String recipient) {
        for( String part : recipient.split( "," ) ) {
            part = part.trim();
            if(!StringUtils.isEmpty(part)) {
                int count = ++toCount + ccCount + bccCount;
                if( count > 50 ) throw new IllegalStateException( "You cannot specify more than 50 recipients with Amazon Simple Email Service" );
                setQueryParam( "Destination.ToAddresses.member." + toCount, part );
            }
        }
        return (T) this;
    }

    public String getFirstRecipient() {
        // Looks only at the first To address, never at Cc or Bcc.
        return (String) getParam( "Destination.ToAddresses.member.1" );
    }

    public T setFrom(String sender) {
        setQueryParam( "Source", sender );
        return (T) this;
    }

    public String getFrom() {
        return (String) getParam( "Source" );
    }

    @Override
    public EmailResult call() throws IOException, SESException {
        AwsResult awsResult = sendWithRetry( SES_THROTTLING_LOCK, null );
        // The rejection check, given the sender address, runs before the general SES check and
        // validate.
        MessageRejectedException.check( awsResult, (String) getParam( "Source" ) );
        SESException.check( awsResult );
        awsResult.validate();
        return new EmailResult( awsResult.getDocument().getDocumentElement() );
    }

    @Override
    protected AwsResult _send(String nextToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.addRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        connection.setRequestMethod( "POST" );

        // Set on every call, so the Timestamp reflects this attempt rather than the moment the
        // sender was built.
        String now = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US ).format( new Date() );
        setPostParam( "Timestamp", now );
        // The same bytes go to the signer and into the body, so the signed payload matches what is
        // actually sent.
        byte[] payloadBytes = IOUtils.urlEncodeMap( getAllParams() ).getBytes( StandardCharsets.UTF_8 );

        // Signing adds request headers, so it must come before getOutputStream, after which
        // HttpURLConnection no longer accepts request properties.
        getSigner().signRequestV4( connection, getRegion(), "ses", this, getQueryParams(), new ByteArrayInputStream( payloadBytes ) );

        connection.setDoOutput( true );
        try( OutputStream out = connection.getOutputStream() ) {
            out.write( payloadBytes );
        }

        return new AwsResult( connection, ResponseStyle.xml, this ).download();
    }

    @Override
    public String toString() {
        return "SimpleEmailSender{" +
            "url=" + url +
            ", params=" + getParamDescriptionTruncated() +
            "}";
    }

}
