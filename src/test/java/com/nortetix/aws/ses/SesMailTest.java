/*
 * Exercises the SES request classes end to end against a local SesStandIn. It accepts one access
 * key and one verified sender, and writes each accepted message to the temporary folder as
 * <message id>.eml, which the tests read back to check the content. The server is started once for
 * the class, and the endpoint system property points every request at it, so all tests share its
 * folder.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.MessageRejectedException;
import com.nortetix.aws.exception.SESException;
import com.nortetix.stubs.ses.SesStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SesMailTest {
	private static final Signer SIGNER = new Signer( "AKIDTEST", "test/secret+key" );

	@TempDir
	static Path mail;
	private static SesStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = new SesStandIn( 0, mail, Map.of( "AKIDTEST", "test/secret+key" ), List.of( "sender@example.org" ) );
		standIn.start();
		System.setProperty( AwsRequest.ENDPOINT_PROPERTY, "http://127.0.0.1:" + standIn.getPort() );
	}

	@AfterAll
	static void stopStandIn() {
		System.clearProperty( AwsRequest.ENDPOINT_PROPERTY );
		standIn.stop();
	}

	private static String stored( String messageId ) throws Exception {
		return Files.readString( mail.resolve( messageId + ".eml" ) );
	}

	@Test
	void sendsAndQueriesThroughSes() throws Exception {
		// Recipients are given as one comma-separated string; the assertion checks that the second
		// of them reached the stored mail.
		EmailResult simple = new SimpleEmailSender( SIGNER ).setFrom( "Sender <sender@example.org>" )
			.addRecipientTo( "a@example.com, b@example.com" ).addReplyTo( "reply@example.org" )
			.setSubject( "Hello" ).setBodyText( "Plain body" ).setBodyHtml( "<b>Html body</b>" ).call();
		String simpleMail = stored( simple.getMessageId() );
		assertTrue( simpleMail.contains( "Subject: Hello" ) && simpleMail.contains( "b@example.com" ) && simpleMail.contains( "<b>Html body</b>" ), simpleMail );

		RawEmailBuilder raw = new RawEmailBuilder( SIGNER ).setSubject( "Raw subject" ).addToRecipients( "c@example.com" );
		raw.setBodyText( "Raw body" ).setAttachment( new ByteArrayDataSource( "a,b".getBytes(), "text/csv" ) );
		raw.setFrom( "sender@example.org" );
		String rawMail = stored( raw.setRawMessage().call().getMessageId() );
		assertTrue( rawMail.contains( "Raw subject" ) && rawMail.contains( "Raw body" ) && rawMail.contains( "text/csv" ), rawMail );

		// Built without a signer, yet its mail lands in the same folder as the signed sends.
		EmailResult proxied = new SimpleEmailProxySender().setFrom( "sender@example.org" ).addRecipientTo( "d@example.com" )
			.setSubject( "Via proxy" ).setBodyText( "Proxy body" ).call();
		assertTrue( stored( proxied.getMessageId() ).contains( "Via proxy" ) );

		assertEquals( Map.of( "sender@example.org", "Success" ),
			new GetIdentityVerificationAttributes( SIGNER, "sender@example.org", "other@example.org" ).call() );
		// A parameter set as a post parameter goes into the query string too, and is signed with it.
		GetIdentityVerificationAttributes lookup = new GetIdentityVerificationAttributes( SIGNER, "other@example.org" );
		lookup.setPostParam( "Identities.member.2", "sender@example.org" );
		assertEquals( Map.of( "sender@example.org", "Success" ), lookup.call() );

		EmailSESLogHandler handler = new EmailSESLogHandler( SIGNER, "sender@example.org", "ops@example.com", false );
		Logger logger = Logger.getLogger( "SesMailTest.handler" );
		// Keeps the records away from the parent handlers, so only the SES handler sees them.
		logger.setUseParentHandlers( false );
		logger.addHandler( handler );
		logger.warning( "Disk full" );
		logger.info( "Second record" );
		handler.close();
		logger.removeHandler( handler );
		List<String> logMails = Files.list( mail ).map( p -> {
			try { return Files.readString( p ); } catch( Exception e ) { throw new RuntimeException( e ); }
		} ).filter( m -> m.contains( "Second record" ) ).collect( Collectors.toList() );
		assertEquals( 1, logMails.size() );
		// Both records end up in one mail. The filter finds exactly one mail holding the second
		// record, and its subject names the first record with the count of the rest.
		assertTrue( logMails.get( 0 ).contains( "Subject: WARNING: Disk full (and 1 more)" ), logMails.get( 0 ) );
	}

	@Test
	void refusesTooManyRecipients() {
		SimpleEmailSender sender = new SimpleEmailSender( SIGNER );
		// 20 Cc plus 30 To gives 50 accepted recipients. A 51st is refused whether it is To or
		// Bcc, so the limit counts all kinds together.
		sender.addCcTo( IntStream.range( 0, 20 ).mapToObj( n -> "cc" + n + "@example.com" ).collect( Collectors.joining( "," ) ) );
		sender.addRecipientTo( IntStream.range( 0, 30 ).mapToObj( n -> "to" + n + "@example.com" ).collect( Collectors.joining( "," ) ) );
		assertThrows( IllegalStateException.class, () -> sender.addRecipientTo( "one.more@example.com" ) );
		assertThrows( IllegalStateException.class, () -> sender.addBccTo( "one.more@example.com" ) );
	}

	@Test
	void sesErrorsBecomeExceptions() {
		SESException badSignature = assertThrows( SESException.class, () -> new SimpleEmailSender( new Signer( "AKIDTEST", "wrong" ) )
			.setFrom( "sender@example.org" ).addRecipientTo( "a@example.com" ).setSubject( "s" ).setBodyText( "b" ).call() );
		// A wrong signing key fails the signature check, which surfaces the service's error code
		// and HTTP status.
		assertEquals( "SignatureDoesNotMatch", badSignature.getCode() );
		assertEquals( 403, badSignature.getResponseCode() );

		MessageRejectedException rejected = assertThrows( MessageRejectedException.class, () -> new SimpleEmailSender( SIGNER )
			.setFrom( "stranger@elsewhere.org" ).addRecipientTo( "a@example.com" ).setSubject( "s" ).setBodyText( "b" ).call() );
		// An unverified sender is rejected with a message that names the address.
		assertTrue( rejected.getMessage().contains( "stranger@elsewhere.org" ), rejected.getMessage() );

		// The proxy answers errors as JSON.
		assertThrows( MessageRejectedException.class, () -> new SimpleEmailProxySender()
			.setFrom( "stranger@elsewhere.org" ).addRecipientTo( "a@example.com" ).setSubject( "s" ).setBodyText( "b" ).call() );
	}
}
