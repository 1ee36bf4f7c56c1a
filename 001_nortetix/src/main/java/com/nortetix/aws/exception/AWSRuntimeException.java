/*
 * Carries the details of a failed AWS call: HTTP status, error code and type, request id, the
 * parsed XML error body, and the access key of the signer that made the request. Every constructor
 * funnels into the five-argument one, which fills fields from the XML when it is given and builds
 * the message from the request's description. getMessage returns the serialized XML for this exact
 * class when XML is present, and the plain message otherwise.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.xml.DomUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class AWSRuntimeException extends RuntimeException {
	
	private final String accessKey;
	/**
	 * Not final because setMessage can replace it after construction.
	 */
	private String    message;
	private final String    type;
	private final String    code;
	private final String    requestId;
	private final Integer   responseCode;
	private final Document  parsedXml;

	public AWSRuntimeException( String errorMessage ) {
		this( errorMessage, (Document) null );
	}

	public AWSRuntimeException( String errorMessage, Document parsedXml ) {
		this( null, null, errorMessage, parsedXml, null );
	}

	public AWSRuntimeException( int responseCode, @NotNull Document parsedXml, AwsRequest<?> request ) {
		this( responseCode, null, null, parsedXml, request );
	}

	public AWSRuntimeException( int responseCode, String code, AwsRequest<?> request ) {
		this( responseCode, code, null, request);
	}


	public AWSRuntimeException( int responseCode, String code, String errorMessage, AwsRequest<?> request ) {
		this( responseCode, code, errorMessage, (Document) null, request );
	}

	/**
	 * An explicit aCode or errorMessage takes priority over the XML's Code and Message elements;
	 * type and requestId come only from the XML and stay null without it.
	 */
	public AWSRuntimeException( @Nullable Integer responseCode, @Nullable final String aCode, @Nullable String errorMessage, @Nullable Document parsedXml, @Nullable AwsRequest<?> request ) {
		if( parsedXml == null ) {
			type = null;
			requestId = null;
			
			code = aCode;
		} else {
			Element xml = parsedXml.getDocumentElement();
			if( aCode == null ) {
				code = DomUtils.getRecursiveChildText( xml, "Code" );
			} else {
				code = aCode;
			}
			type = DomUtils.getRecursiveChildText( xml, "Type" );
			requestId = DomUtils.getRecursiveChildText( xml, "RequestId" );
			if( errorMessage == null ) errorMessage = DomUtils.getRecursiveChildText( xml, "Message" );
		}
		
		this.responseCode = responseCode;
		this.parsedXml = parsedXml;
		if( request == null ) {
			message = errorMessage;
			accessKey = null;
		} else {
			// With a request the message always names it: a null message becomes "HTTP error code
			// 500 for request " followed by the request text, and a given message is prefixed with
			// the request text and a colon.
			if( errorMessage == null ) message = "HTTP error code " + responseCode + " for request " + request.toString();
			else message = request.toString() + ": " + errorMessage;
			accessKey = request.getSigner() == null ? null : request.getSigner().getAccessKey();
		}
	}

	/**
	 * @return Whether the error code is InternalError.
	 */
	public boolean isRetry() {
		return "InternalError".equals(code);
	}

	@Override
	public String getMessage() {
		// Because of the exact class check, subclasses always get the plain message even when XML
		// is present.
		if( getClass() == AWSRuntimeException.class && parsedXml != null ) return getXmlResponse();
		else return message;
	}
	
	public String getMessagePlainText() {
		return message;
	}
	
	public void setMessage( String newMessage ) {
		message = newMessage;
	}

	public String getType() {
		return type;
	}

	public String getCode() {
		return code;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getXmlResponse() {
		if( parsedXml == null ) return null;
		final DOMImplementationLS domImplementation = (DOMImplementationLS) parsedXml.getImplementation();
		final LSSerializer lsSerializer = domImplementation.createLSSerializer();
		return lsSerializer.writeToString( parsedXml );
	}

	public Document getParsedXml() {
		return parsedXml;
	}

	public int getResponseCode() {
		// -1 stands for no status, as when the exception is built from a message alone.
		return responseCode == null ? -1 : responseCode;
	}
	
	public String getAccessKey() {
		return accessKey;
	}

}
