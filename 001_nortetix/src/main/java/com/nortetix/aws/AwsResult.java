package com.nortetix.aws;

import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.shared.StringUtils;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

/**
 * The answer to an {@link AwsRequest}: the HTTP status and the body parsed as XML or JSON.
 * Successful answers and error answers may come in different styles.
 */
public class AwsResult {
	private static final Logger log = Logger.getLogger( AwsResult.class.getName() );
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpURLConnection connection;
	private final ResponseStyle okStyle;
	private final ResponseStyle errorStyle;
	private final AwsRequest<?> request;

	private int responseCode;
	private String body;
	@Nullable
	private Document document;
	@Nullable
	private JsonNode json;

	public AwsResult( HttpURLConnection connection, ResponseStyle style, AwsRequest<?> request ) {
		this( connection, style, style, request );
	}

	public AwsResult( HttpURLConnection connection, ResponseStyle okStyle, ResponseStyle errorStyle, AwsRequest<?> request ) {
		this.connection = connection;
		this.okStyle = okStyle;
		this.errorStyle = errorStyle;
		this.request = request;
	}

	/**
	 * Reads the status and the whole body, from the error stream for an error status, and parses
	 * the body in the style for that status. A body that does not parse is kept as text.
	 */
	public AwsResult download() throws IOException {
		responseCode = connection.getResponseCode();
		InputStream in = isError() ? connection.getErrorStream() : connection.getInputStream();
		if( in == null ) {
			body = "";
		} else {
			try( in ) {
				body = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
			}
		}
		if( !body.isBlank() ) {
			ResponseStyle style = isError() ? errorStyle : okStyle;
			try {
				if( style == ResponseStyle.xml ) document = DomUtils.parse( body );
				else json = MAPPER.readTree( body );
			} catch( Exception e ) {
				log.log( Level.WARNING, "Could not parse the " + style + " answer to " + request + " (HTTP " + responseCode + "): " + StringUtils.truncate( body, 200 ), e );
			}
		}
		return this;
	}

	public boolean isError() {
		return responseCode < 200 || responseCode >= 300;
	}

	/**
	 * @return The AWS error code of an error answer, such as MessageRejected, or null.
	 */
	@Nullable
	public String getErrorCode() {
		if( !isError() ) return null;
		if( document != null ) return DomUtils.getRecursiveChildText( document.getDocumentElement(), "Code" );
		if( json != null ) {
			String code = jsonText( "code", "Code", "__type" );
			// JSON protocols may qualify the code, as in "com.amazonaws.ses#MessageRejected".
			return code == null ? null : code.substring( code.lastIndexOf( '#' ) + 1 );
		}
		return null;
	}

	@Nullable
	public String getErrorMessage() {
		if( !isError() ) return null;
		if( document != null ) return DomUtils.getRecursiveChildText( document.getDocumentElement(), "Message" );
		if( json != null ) return jsonText( "message", "Message" );
		return null;
	}

	@Nullable
	private String jsonText( String... names ) {
		for( String name : names ) {
			JsonNode node = json.get( name );
			if( node != null && !node.isNull() ) return node.asText();
		}
		return null;
	}

	/**
	 * @return Whether trying again may succeed: a server error, an internal error or throttling.
	 */
	public boolean isRetry() {
		return responseCode >= 500 || isThrottled() || "InternalError".equals( getErrorCode() );
	}

	public boolean isThrottled() {
		return responseCode == 429 || "Throttling".equals( getErrorCode() );
	}

	/**
	 * Throws the error this answer carries, or an error when a successful answer could not be
	 * parsed.
	 */
	public void validate() throws AWSRuntimeException {
		if( isError() ) {
			if( document != null ) throw new AWSRuntimeException( responseCode, document, request );
			throw new AWSRuntimeException( responseCode, getErrorCode(), getErrorMessage(), request );
		}
		if( document == null && json == null ) {
			throw new AWSRuntimeException( responseCode, null, "Unreadable " + okStyle + " answer: " + StringUtils.truncate( body, 200 ), request );
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	@Nullable
	public Document getDocument() {
		return document;
	}

	public AwsRequest<?> getRequest() {
		return request;
	}

	@Override
	public String toString() {
		return "AwsResult{HTTP " + responseCode + " for " + request + "}";
	}
}
