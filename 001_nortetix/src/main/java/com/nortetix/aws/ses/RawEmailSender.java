package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;
import com.nortetix.shared.NortetixMail;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Builds and sends an {@link EmailResult}-returning request via SES
 * for sending a raw email message, complete with email
 * message components (subject, recipients, attachments, etc.) all built in.
 * @see #RawEmailSender(Signer)
 */

public class RawEmailSender extends AbstractEmailSender<RawEmailSender> implements NortetixMail.Sender {

	/**
	 * Create a new sender.
	 * @param signer for authorizing the request via AWS IAM<br/>
	 */

	public RawEmailSender(Signer signer) {
		super(signer);
		// Selects the SES operation; every request from this sender is a SendRawEmail.
		setQueryParam("Action", "SendRawEmail");
	}

	/**
	 * Set raw binary data for the message. 
	 * For most scenarios, {@link com.nortetix.aws.ses.RawEmailBuilder} already does this for you.
	 * Overriding is only necessary if you have a non-standard email type, or you want to modify the raw
	 * data of the message.
	 * @param rawMessageBytes email bytes
	 * @return this {RawEmailSender}
	 */

	public RawEmailSender setRawMessage(byte[] rawMessageBytes)
	{
		// SES expects the raw MIME bytes Base64-encoded. Sent as a POST parameter so large
		// messages stay out of the URL.
		setPostParam("RawMessage.Data", Base64.getEncoder().encodeToString(rawMessageBytes));
		return this;
	}

	/**
	 * Serializes and sends in one step, overwriting any RawMessage.Data set earlier on this
	 * sender.
	 */
	@Override
	public void sendMessage(final MimeMessage msg, final Properties p) throws MessagingException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			msg.writeTo(baos);
			setRawMessage(baos.toByteArray());
			call();
		} catch (MessagingException e) {
			// MessagingException is rethrown unchanged because the interface declares it; any
			// other failure is wrapped unchecked.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Unable to send " + msg, e);
		}
	}
}
