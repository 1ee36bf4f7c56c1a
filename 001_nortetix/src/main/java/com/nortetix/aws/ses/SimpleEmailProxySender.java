/*
 * Sends the parameters a SimpleEmailSender collects as a URL-encoded POST body to a fixed proxy
 * endpoint, not as a signed SES request. The endpoint URL is built once in a static initializer,
 * and a malformed URL fails class loading with a RuntimeException. call() sends through
 * sendWithRetry, checks the result for rejection and SES errors, and then reads an EmailResult
 * from the response document.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.MessageRejectedException;
import com.nortetix.aws.exception.SESException;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds and sends an {@link EmailResult}-returning request via SES
 * for sending a single plaintext/html email message. Unlike a request to SES, 
 * no AWS authentication information is needed.<br/>
 */

public class SimpleEmailProxySender extends SimpleEmailSender {

	private static final URL PROXY_URL;
	/**
	 * 6 × 1024 × 1024 bytes.
	 */
	private static final int SIX_MEGABYTES = 6291456;
	static {
		try {
			PROXY_URL = new URL(AwsRequest.endpoint("https://api.mailproxy.example/SendEmail"));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public SimpleEmailProxySender() {
		// The _send below never calls the signer, so these keys do not sign the proxy request.
		super(new Signer("fakeAccessKey", "fakeSecretKey"));
	}

	@Override
	protected AwsResult _send(String nextToken) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) PROXY_URL.openConnection();
		connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestMethod("POST");
		// Each _send replaces the Timestamp param with the current local time and its numeric
		// offset, for example "+0100".
		DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		String timeStamp = isoDateFormat.format(new Date());
		setQueryParam("Timestamp", timeStamp);
		// Query and post params go together into the body. The limit is measured on these encoded
		// UTF-8 bytes, not on the raw text.
		byte[] payloadBytes = IOUtils.urlEncodeMap(getAllParams()).getBytes(StandardCharsets.UTF_8);

		// payload must not exceed six megabytes
		if (payloadBytes.length > SIX_MEGABYTES) {
			throw new IOException("SES Proxy sender payload size is " + payloadBytes.length
				+ "; cannot exceed 6 megabytes", null);
		}

		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(payloadBytes);
		}
		return new AwsResult(connection, ResponseStyle.xml, ResponseStyle.json, this).download();
	}

	@Override
	public EmailResult call() throws IOException, SESException {
		AwsResult awsResult = sendWithRetry(null, null);
		// Rejection is checked first, using the Source param, then general SES errors. Only after
		// both checks is the document validated and parsed.
		MessageRejectedException.check(awsResult, (String) getParam("Source"));
		SESException.check(awsResult);
		awsResult.validate();
		return new EmailResult(awsResult.getDocument().getDocumentElement());
	}
}
