/*
 * Accepts SES-style Query API requests over HTTP on the loopback address. handle merges the query
 * and a form body into one parameter map, checks the Signature Version 4 with checkSignature
 * unless the path is the unsigned proxy path, and dispatches on Action. Both senders check the
 * sender with checkVerified and pass the message to store. store writes it as a randomly named
 * .eml file, and that name without the extension is the MessageId returned. A SesError becomes an
 * XML error, or JSON on the proxy path, and any other exception becomes a 500. The constructor
 * only binds the port, so start must be called before requests are served.
 */
package com.nortetix.stubs.ses;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for Amazon Simple Email Service (SES), which can't be reached here. A small HTTP server
 * on the loopback address that:
 * <ul>
 * <li>answers SendEmail, SendRawEmail and GetIdentityVerificationAttributes on paths starting
 * with /email. (the SES host name follows the base URL), after checking the request's AWS
 * Signature Version 4 against the key pairs it was given;</li>
 * <li>answers SendEmail without a signature on paths ending in /SendEmail (the mail proxy), with
 * errors as JSON;</li>
 * <li>refuses a bad signature, an unknown key or a sender that is not a verified identity with
 * SES's XML error form;</li>
 * <li>writes each accepted message as a .eml file to its folder.</li>
 * </ul>
 * Start: {@code java com.nortetix.stubs.ses.SesStandIn <port> <mail folder> <accessKey:secretKey>[,...] [verified identity,...]}
 */
public class SesStandIn {
	private static final Logger log = Logger.getLogger( SesStandIn.class.getName() );
	private static final String NAMESPACE = "http://ses.amazonaws.com/doc/2010-12-01/";

	private final HttpServer server;
	private final Path folder;
	private final Map<String, String> secretKeys;
	private final Set<String> verifiedIdentities;

	/**
	 * @param port 0 for any free port.
	 * @param secretKeys secret key by access key.
	 * @param verifiedIdentities addresses and domains allowed to send.
	 */
	public SesStandIn( int port, Path folder, Map<String, String> secretKeys, Collection<String> verifiedIdentities ) throws IOException {
		this.folder = folder;
		this.secretKeys = new HashMap<>( secretKeys );
		this.verifiedIdentities = verifiedIdentities.stream().map( s -> s.trim().toLowerCase( Locale.ROOT ) ).collect( Collectors.toSet() );
		Files.createDirectories( folder );
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", this::handle );
	}

	public static void main( String[] args ) throws IOException {
		if( args.length < 3 ) {
			System.err.println( "Usage: SesStandIn <port> <mail folder> <accessKey:secretKey>[,...] [verified identity,...]" );
			System.exit( 2 );
		}
		Map<String, String> keys = new HashMap<>();
		for( String pair : args[2].split( "," ) ) {
			int colon = pair.indexOf( ':' );
			keys.put( pair.substring( 0, colon ), pair.substring( colon + 1 ) );
		}
		List<String> verified = args.length > 3 ? List.of( args[3].split( "," ) ) : List.of();
		SesStandIn standIn = new SesStandIn( Integer.parseInt( args[0] ), Paths.get( args[1] ), keys, verified );
		standIn.start();
		System.out.println( "SES stand-in listening on http://127.0.0.1:" + standIn.getPort() + ", writing mail to " + args[1] );
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop( 0 );
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** An error answer. */
	private static class SesError extends Exception {
		final int status;
		final String code;

		SesError( int status, String code, String message ) {
			super( message );
			this.status = status;
			this.code = code;
		}
	}

	private void handle( HttpExchange exchange ) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		boolean proxy = !path.startsWith( "/email." ) && path.endsWith( "/SendEmail" );
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			String region = "us-east-1";
			if( !proxy ) {
				if( !path.startsWith( "/email." ) ) throw new SesError( 404, "NotFound", "No service at " + path );
				region = checkSignature( exchange, path, rawQuery, body );
			}
			Map<String, String> params = new LinkedHashMap<>();
			for( String[] pair : parseForm( rawQuery ) ) params.put( pair[0], pair[1] );
			String contentType = exchange.getRequestHeaders().getFirst( "Content-Type" );
			if( contentType != null && contentType.startsWith( "application/x-www-form-urlencoded" ) ) {
				for( String[] pair : parseForm( new String( body, StandardCharsets.UTF_8 ) ) ) params.put( pair[0], pair[1] );
			}
			String action = proxy ? "SendEmail" : params.getOrDefault( "Action", "" );
			String result;
			switch( action ) {
				case "SendEmail": result = sendEmail( params, region ); break;
				case "SendRawEmail": result = sendRawEmail( params, region ); break;
				case "GetIdentityVerificationAttributes": result = identityVerificationAttributes( params ); break;
				default: throw new SesError( 400, "InvalidAction", "Unrecognized action: " + action );
			}
			reply( exchange, 200, "text/xml", "<" + action + "Response xmlns=\"" + NAMESPACE + "\">\n" +
				"  <" + action + "Result>" + result + "</" + action + "Result>\n" +
				"  <ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>\n" +
				"</" + action + "Response>\n" );
		} catch( SesError e ) {
			log.info( "Refused " + path + ": " + e.code + " " + e.getMessage() );
			if( proxy ) {
				reply( exchange, e.status, "application/json", "{\"code\":\"" + jsonEscape( e.code ) + "\",\"message\":\"" + jsonEscape( e.getMessage() ) + "\"}" );
			} else {
				reply( exchange, e.status, "text/xml", "<ErrorResponse xmlns=\"" + NAMESPACE + "\">\n" +
					"  <Error><Type>Sender</Type><Code>" + xml( e.code ) + "</Code><Message>" + xml( e.getMessage() ) + "</Message></Error>\n" +
					"  <RequestId>" + UUID.randomUUID() + "</RequestId>\n" +
					"</ErrorResponse>\n" );
			}
		} catch( Exception e ) {
			log.log( Level.WARNING, "Failed on " + path, e );
			reply( exchange, 500, "text/xml", "<ErrorResponse xmlns=\"" + NAMESPACE + "\"><Error><Type>Receiver</Type><Code>InternalFailure</Code><Message>"
				+ xml( String.valueOf( e ) ) + "</Message></Error></ErrorResponse>" );
		}
	}

	/**
	 * Recomputes the Signature Version 4 of the request with the secret key of the access key it
	 * names, and compares.
	 * @return the region of the signature's credential scope.
	 */
	private String checkSignature( HttpExchange exchange, String path, String rawQuery, byte[] body ) throws SesError {
		String authorization = exchange.getRequestHeaders().getFirst( "Authorization" );
		if( authorization == null || !authorization.startsWith( "AWS4-HMAC-SHA256 " ) ) {
			throw new SesError( 403, "MissingAuthenticationToken", "Request is missing Authentication Token" );
		}
		Map<String, String> parts = new HashMap<>();
		for( String part : authorization.substring( "AWS4-HMAC-SHA256 ".length() ).split( "," ) ) {
			String[] nameValue = part.trim().split( "=", 2 );
			if( nameValue.length == 2 ) parts.put( nameValue[0], nameValue[1] );
		}
		String[] credential = parts.getOrDefault( "Credential", "" ).split( "/" );
		String signedHeaders = parts.get( "SignedHeaders" );
		String signature = parts.get( "Signature" );
		if( credential.length != 5 || signedHeaders == null || signature == null || !"aws4_request".equals( credential[4] ) ) {
			throw new SesError( 400, "IncompleteSignature", "Authorization header is not well formed" );
		}
		String secretKey = secretKeys.get( credential[0] );
		if( secretKey == null ) {
			throw new SesError( 403, "InvalidClientTokenId", "The security token included in the request is invalid." );
		}
		String amzDate = exchange.getRequestHeaders().getFirst( "X-Amz-Date" );
		// Only the date part of the credential scope is compared with X-Amz-Date, and the time is
		// never checked against the clock. SES, by contrast, refuses a request signed too long
		// before or after its own time.
		if( amzDate == null || !amzDate.startsWith( credential[1] ) ) {
			throw new SesError( 400, "IncompleteSignature", "X-Amz-Date is missing or does not match the credential scope" );
		}

		StringBuilder canonicalHeaders = new StringBuilder();
		for( String name : signedHeaders.split( ";" ) ) {
			String value = exchange.getRequestHeaders().getFirst( name );
			canonicalHeaders.append( name ).append( ':' ).append( value == null ? "" : value.trim().replaceAll( " +", " " ) ).append( '\n' );
		}
		List<String[]> query = parseForm( rawQuery );
		query.replaceAll( pair -> new String[] { encode( pair[0] ), encode( pair[1] ) } );
		query.sort( Comparator.<String[], String>comparing( pair -> pair[0] ).thenComparing( pair -> pair[1] ) );
		String canonicalQuery = query.stream().map( pair -> pair[0] + "=" + pair[1] ).collect( Collectors.joining( "&" ) );

		String canonicalRequest = exchange.getRequestMethod() + "\n" + path + "\n" + canonicalQuery + "\n" +
			canonicalHeaders + "\n" + signedHeaders + "\n" + hex( sha256( body ) );
		String scope = String.join( "/", credential[1], credential[2], credential[3], credential[4] );
		String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex( sha256( canonicalRequest.getBytes( StandardCharsets.UTF_8 ) ) );
		byte[] key = hmac( ( "AWS4" + secretKey ).getBytes( StandardCharsets.UTF_8 ), credential[1] );
		// The service name in the credential scope, credential[3], goes into the signing key but
		// is never checked, so a scope naming another service passes here if it was signed that
		// way. SES rejects a credential that is not scoped to its own service.
		for( int n = 2; n < 5; n++ ) key = hmac( key, credential[n] );
		String expected = hex( hmac( key, stringToSign ) );
		if( !MessageDigest.isEqual( expected.getBytes( StandardCharsets.US_ASCII ), signature.getBytes( StandardCharsets.US_ASCII ) ) ) {
			throw new SesError( 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method." );
		}
		return credential[2];
	}

	private String sendEmail( Map<String, String> params, String region ) throws SesError, MessagingException, IOException {
		String source = required( params, "Source" );
		checkVerified( source, region );
		List<String> to = members( params, "Destination.ToAddresses.member." );
		List<String> cc = members( params, "Destination.CcAddresses.member." );
		List<String> bcc = members( params, "Destination.BccAddresses.member." );
		if( to.size() + cc.size() + bcc.size() == 0 ) throw new SesError( 400, "InvalidParameterValue", "Missing final recipient" );
		if( to.size() + cc.size() + bcc.size() > 50 ) throw new SesError( 400, "InvalidParameterValue", "Recipient count exceeds 50." );

		MimeMessage message = new MimeMessage( Session.getInstance( new Properties() ) );
		message.setFrom( new InternetAddress( source ) );
		for( String address : to ) message.addRecipients( Message.RecipientType.TO, address );
		for( String address : cc ) message.addRecipients( Message.RecipientType.CC, address );
		for( String address : bcc ) message.addRecipients( Message.RecipientType.BCC, address );
		List<String> replyTo = members( params, "ReplyToAddresses.member." );
		if( !replyTo.isEmpty() ) message.setReplyTo( InternetAddress.parse( String.join( ",", replyTo ) ) );
		message.setSubject( required( params, "Message.Subject.Data" ), params.getOrDefault( "Message.Subject.Charset", "UTF-8" ) );
		String text = params.get( "Message.Body.Text.Data" );
		String html = params.get( "Message.Body.Html.Data" );
		if( text == null && html == null ) throw new SesError( 400, "InvalidParameterValue", "Message body is missing" );
		if( text != null && html != null ) {
			MimeMultipart alternative = new MimeMultipart( "alternative" );
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText( text, params.getOrDefault( "Message.Body.Text.Charset", "UTF-8" ) );
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setText( html, params.getOrDefault( "Message.Body.Html.Charset", "UTF-8" ), "html" );
			alternative.addBodyPart( textPart );
			alternative.addBodyPart( htmlPart );
			message.setContent( alternative );
		} else if( text != null ) {
			message.setText( text, params.getOrDefault( "Message.Body.Text.Charset", "UTF-8" ) );
		} else {
			message.setText( html, params.getOrDefault( "Message.Body.Html.Charset", "UTF-8" ), "html" );
		}
		message.saveChanges();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		message.writeTo( bytes );
		return "<MessageId>" + store( bytes.toByteArray() ) + "</MessageId>";
	}

	private String sendRawEmail( Map<String, String> params, String region ) throws SesError, MessagingException, IOException {
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode( required( params, "RawMessage.Data" ) );
		} catch( IllegalArgumentException e ) {
			throw new SesError( 400, "InvalidParameterValue", "RawMessage.Data is not Base64" );
		}
		MimeMessage message = new MimeMessage( Session.getInstance( new Properties() ), new ByteArrayInputStream( data ) );
		String source = params.get( "Source" );
		if( source == null ) {
			String from = message.getHeader( "From", "," );
			if( from == null ) throw new SesError( 400, "InvalidParameterValue", "Missing required header 'From'." );
			source = from;
		}
		checkVerified( source, region );
		boolean hasRecipients = message.getAllRecipients() != null || !members( params, "Destinations.member." ).isEmpty()
			|| params.keySet().stream().anyMatch( name -> name.startsWith( "Destination." ) );
		if( !hasRecipients ) throw new SesError( 400, "InvalidParameterValue", "Missing final recipient" );
		return "<MessageId>" + store( data ) + "</MessageId>";
	}

	private String identityVerificationAttributes( Map<String, String> params ) {
		StringBuilder sb = new StringBuilder( "<VerificationAttributes>" );
		for( String identity : members( params, "Identities.member." ) ) {
			// Identities never submitted for verification are left out, as SES does.
			if( verifiedIdentities.contains( identity.trim().toLowerCase( Locale.ROOT ) ) ) {
				sb.append( "<entry><key>" ).append( xml( identity ) ).append( "</key><value><VerificationStatus>Success</VerificationStatus></value></entry>" );
			}
		}
		return sb.append( "</VerificationAttributes>" ).toString();
	}

	/**
	 * A sender passes when its address or the domain of its address is a verified identity.
	 */
	private void checkVerified( String source, String region ) throws SesError {
		String address;
		try {
			address = new InternetAddress( source ).getAddress().toLowerCase( Locale.ROOT );
		} catch( MessagingException e ) {
			throw new SesError( 400, "InvalidParameterValue", "Illegal address: " + source );
		}
		String domain = address.substring( address.indexOf( '@' ) + 1 );
		// One set of identities serves every region here, and the region appears only in the error
		// text. SES, by contrast, verifies identities separately in each region.
		if( !verifiedIdentities.contains( address ) && !verifiedIdentities.contains( domain ) ) {
			throw new SesError( 400, "MessageRejected", "Email address is not verified. The following identities failed the check in region "
				+ region.toUpperCase( Locale.ROOT ) + ": " + source );
		}
	}

	private String store( byte[] message ) throws IOException {
		String messageId = UUID.randomUUID().toString();
		Files.write( folder.resolve( messageId + ".eml" ), message );
		log.info( "Accepted message " + messageId );
		return messageId;
	}

	private static String required( Map<String, String> params, String name ) throws SesError {
		String value = params.get( name );
		if( value == null || value.isEmpty() ) throw new SesError( 400, "MissingParameter", "The request must contain the parameter " + name );
		return value;
	}

	/** Values of prefix1, prefix2, ... in index order. */
	private static List<String> members( Map<String, String> params, String prefix ) {
		Map<Integer, String> byIndex = new TreeMap<>();
		for( Map.Entry<String, String> entry : params.entrySet() ) {
			if( entry.getKey().startsWith( prefix ) ) {
				try {
					byIndex.put( Integer.parseInt( entry.getKey().substring( prefix.length() ) ), entry.getValue() );
				} catch( NumberFormatException ignored ) {
					// not a member index
				}
			}
		}
		return new ArrayList<>( byIndex.values() );
	}

	private static List<String[]> parseForm( String form ) {
		List<String[]> pairs = new ArrayList<>();
		if( form == null || form.isEmpty() ) return pairs;
		for( String pair : form.split( "&" ) ) {
			if( pair.isEmpty() ) continue;
			int equals = pair.indexOf( '=' );
			String name = equals < 0 ? pair : pair.substring( 0, equals );
			String value = equals < 0 ? "" : pair.substring( equals + 1 );
			pairs.add( new String[] { URLDecoder.decode( name, StandardCharsets.UTF_8 ), URLDecoder.decode( value, StandardCharsets.UTF_8 ) } );
		}
		return pairs;
	}

	/** RFC 3986 percent-encoding, as Signature Version 4 asks. */
	private static String encode( String s ) {
		return URLEncoder.encode( s, StandardCharsets.UTF_8 ).replace( "+", "%20" ).replace( "*", "%2A" ).replace( "%7E", "~" );
	}

	private static void reply( HttpExchange exchange, int status, String contentType, String body ) throws IOException {
		byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", contentType + "; charset=UTF-8" );
		exchange.sendResponseHeaders( status, bytes.length );
		try( OutputStream out = exchange.getResponseBody() ) {
			out.write( bytes );
		}
	}

	private static String xml( String s ) {
		return s == null ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}

	private static String jsonEscape( String s ) {
		StringBuilder sb = new StringBuilder();
		for( char c : String.valueOf( s ).toCharArray() ) {
			if( c == '"' || c == '\\' ) sb.append( '\\' ).append( c );
			else if( c < 0x20 ) sb.append( String.format( "\\u%04x", (int) c ) );
			else sb.append( c );
		}
		return sb.toString();
	}

	private static byte[] sha256( byte[] data ) {
		try {
			return MessageDigest.getInstance( "SHA-256" ).digest( data );
		} catch( GeneralSecurityException e ) {
			throw new IllegalStateException( e );
		}
	}

	private static byte[] hmac( byte[] key, String data ) {
		try {
			Mac mac = Mac.getInstance( "HmacSHA256" );
			mac.init( new SecretKeySpec( key, "HmacSHA256" ) );
			return mac.doFinal( data.getBytes( StandardCharsets.UTF_8 ) );
		} catch( GeneralSecurityException e ) {
			throw new IllegalStateException( e );
		}
	}

	private static String hex( byte[] bytes ) {
		StringBuilder sb = new StringBuilder();
		for( byte b : bytes ) sb.append( String.format( "%02x", b ) );
		return sb.toString();
	}
}
