package com.nortetix.aws;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds an AWS access key pair and signs requests with AWS Signature Version 4.
 */
public class Signer {

	private static final String ALGORITHM = "AWS4-HMAC-SHA256";
	private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern( "yyyyMMdd'T'HHmmss'Z'" );

	private final String accessKey;
	private final String secretKey;
	@Nullable
	private final Region defaultRegion;

	public Signer( @NotNull String accessKey, @NotNull String secretKey ) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.defaultRegion = null;
	}

	public String getAccessKey() {
		return accessKey;
	}

	/**
	 * @return The region requests go to when they name none, or null for the caller's default.
	 */
	@Nullable
	public Region getDefaultRegion() {
		return defaultRegion;
	}

	/**
	 * Adds the X-Amz-Date and Authorization headers to a connection that has not connected yet.
	 * The signature covers the method, the path, the query string, the host, the content type
	 * when one is set, the date and the payload.
	 *
	 * @param queryParams the parameters of the URL's query string. When the URL has no query
	 *                    string they travel in the payload instead, which the payload hash covers.
	 * @param payload the exact bytes of the request body, or null when there is none. It is read
	 *                to its end.
	 */
	public void signRequestV4( @NotNull HttpURLConnection connection, @NotNull Region region, @NotNull String service,
							   AwsRequest<?> request, @NotNull Map<String, ?> queryParams, @Nullable InputStream payload ) throws IOException {
		URL url = connection.getURL();
		ZonedDateTime now = ZonedDateTime.now( ZoneOffset.UTC );
		String amzDate = AMZ_DATE.format( now );
		String dateStamp = amzDate.substring( 0, 8 );

		String host = url.getPort() == -1 || url.getPort() == url.getDefaultPort() ? url.getHost() : url.getHost() + ":" + url.getPort();
		String contentType = connection.getRequestProperty( "Content-Type" );

		// Header names in the canonical request are lower case and sorted.
		Map<String, String> headers = new TreeMap<>();
		if( contentType != null ) headers.put( "content-type", contentType.trim() );
		headers.put( "host", host );
		headers.put( "x-amz-date", amzDate );
		String canonicalHeaders = headers.entrySet().stream().map( e -> e.getKey() + ":" + e.getValue() + "\n" ).collect( Collectors.joining() );
		String signedHeaders = String.join( ";", headers.keySet() );

		String path = url.getPath();
		if( path == null || path.isEmpty() ) path = "/";
		String canonicalQuery = url.getQuery() == null ? "" : canonicalQueryString( queryParams );
		String payloadHash = hex( sha256( payload == null ? new byte[0] : payload.readAllBytes() ) );

		String canonicalRequest = connection.getRequestMethod() + "\n" +
			path + "\n" +
			canonicalQuery + "\n" +
			canonicalHeaders + "\n" +
			signedHeaders + "\n" +
			payloadHash;

		String scope = dateStamp + "/" + region.code + "/" + service + "/aws4_request";
		String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n" + hex( sha256( canonicalRequest.getBytes( StandardCharsets.UTF_8 ) ) );

		// The signing key is derived from the secret key, narrowed by date, region and service.
		byte[] key = hmac( ( "AWS4" + secretKey ).getBytes( StandardCharsets.UTF_8 ), dateStamp );
		key = hmac( key, region.code );
		key = hmac( key, service );
		key = hmac( key, "aws4_request" );
		String signature = hex( hmac( key, stringToSign ) );

		connection.setRequestProperty( "X-Amz-Date", amzDate );
		connection.setRequestProperty( "Authorization", ALGORITHM + " Credential=" + accessKey + "/" + scope +
			", SignedHeaders=" + signedHeaders + ", Signature=" + signature );
	}

	/**
	 * Parameters sorted by name, names and values percent-encoded as RFC 3986 asks.
	 */
	private static String canonicalQueryString( Map<String, ?> params ) {
		Map<String, String> sorted = new TreeMap<>();
		for( Map.Entry<String, ?> entry : params.entrySet() ) {
			sorted.put( uriEncode( entry.getKey() ), entry.getValue() == null ? "" : uriEncode( String.valueOf( entry.getValue() ) ) );
		}
		return sorted.entrySet().stream().map( e -> e.getKey() + "=" + e.getValue() ).collect( Collectors.joining( "&" ) );
	}

	private static String uriEncode( String s ) {
		return URLEncoder.encode( s, StandardCharsets.UTF_8 ).replace( "+", "%20" ).replace( "*", "%2A" ).replace( "%7E", "~" );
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
		StringBuilder sb = new StringBuilder( bytes.length * 2 );
		for( byte b : bytes ) sb.append( String.format( "%02x", b ) );
		return sb.toString();
	}

	@Override
	public String toString() {
		return "Signer{accessKey='" + accessKey + "'}";
	}
}
