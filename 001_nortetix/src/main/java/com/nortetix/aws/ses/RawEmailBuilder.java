package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Helper for building a raw email. Provide email message components
 * (subject, recipients, attachments, etc.) and you receive a
 * complete raw email message, ready to send via SES.
 */

public class RawEmailBuilder extends RawEmailSender {

	/**
	 * The session has empty properties and no authenticator because it is only used to build and
	 * serialize the message; delivery goes through SES.
	 */
	private MimeMessage msg = new MimeMessage(Session.getInstance(new Properties(), null));
	/**
	 * Layout is message -> "mixed" -> [part wrapping "alternative", attachments...], with text and
	 * HTML bodies inside "alternative".
	 */
	private MimeMultipart mimeMultipartMixed = new MimeMultipart("mixed");
	private MimeMultipart mimeMultipartAlternative = new MimeMultipart("alternative");
	
	/**
	 * The alternative part is added first, so it always stays the first body part of "mixed" and
	 * every attachment added later follows it.
	 */
	public RawEmailBuilder(Signer signer) throws MessagingException {
		super(signer);
		MimeBodyPart mimeBodyPart = new MimeBodyPart();
		mimeBodyPart.setContent(mimeMultipartAlternative);
		mimeMultipartMixed.addBodyPart(mimeBodyPart);
		msg.setContent(mimeMultipartMixed);
	}

	/**
	 * Packages up the message as raw email data. Causes this builder to be
	 * equivalent to {@link com.nortetix.aws.ses.RawEmailSender}.
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 */

	public RawEmailBuilder setRawMessage() {
		// Captures the message as it is now; later builder calls are not reflected until this is
		// called again.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
		{
			msg.writeTo(baos);
			super.setRawMessage(baos.toByteArray());
		}
		catch (Exception e)
		{
			// Checked exceptions are wrapped unchecked so this fluent method needs no throws
			// clause.
			throw new RuntimeException("Unable to send " + msg, e);
		}

		return this;
	}

	/**
	 * Sets a Reply-To header. Optional.
	 * @param replyTo email
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 */

	public RawEmailBuilder addReplyTo(String replyTo) throws MessagingException
	{
		// setHeader replaces any earlier value, so calling this twice keeps only the last
		// Reply-To.
		msg.setHeader("Reply-To", replyTo);
		return this;
	}

	/**
	 * Sets the List-Unsubscribe and List-Unsubscribe-Post headers for a one-click unsubscribe URL.
	 * This must be a URL that, when visited, makes the recipient unsubscribe.<p>
	 *
	 * @param unsubscribeURL URL a recipient can visit to unsubscribe.
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 */

	public RawEmailBuilder addListUnsubscribe(String unsubscribeURL) throws MessagingException
	{
		// List-Unsubscribe requires the URL inside angle brackets, and the Post header marks it as
		// one-click (RFC 8058).
		msg.setHeader("List-Unsubscribe", "<" + unsubscribeURL + ">");
		msg.setHeader("List-Unsubscribe-Post", "List-Unsubscribe=One-Click");
		return this;
	}

	/**
	 * Subject to set on the email message, using UTF-8.
	 * @param subject text
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 */
	
	public RawEmailBuilder setSubject(String subject) throws MessagingException
	{
		return setSubject(subject, "utf-8");
	}

	/**
	 * Subject to set on the email message.
	 * @param subject text
	 * @param charset encoding, e.g. "UTF-8"
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 */

	public RawEmailBuilder setSubject(String subject, String charset) throws MessagingException 
	{
		msg.setSubject(subject, charset);
		return this;
	}

	/**
	 * Set the message body. You may provide plain text and/or HTML.
	 * @param body message text
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 */

	public RawEmailBuilder setBodyText(String body) throws MessagingException, IOException 
	{
		BodyPart part = new MimeBodyPart();
		part.setContent(body, "text/plain;charset=UTF-8");
		// Each call appends another part. Clients prefer the last alternative they can render, so
		// add text before HTML.
		mimeMultipartAlternative.addBodyPart(part);
		return this;
	}

	/**
	 * Set the message body. You may provide plain text and/or HTML.
	 * @param html message text as HTML
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 */

	public RawEmailBuilder setBodyHtml(String html) throws MessagingException {
		BodyPart part = new MimeBodyPart();
		part.setContent(html, "text/html;charset=utf-8");
		mimeMultipartAlternative.addBodyPart(part);
		return this;
	}

	/**
	 * Attach an attachment. You may add as many attachments as you'd like.
	 * @param dataSource data;
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 */

	public RawEmailBuilder setAttachment(DataSource dataSource) throws MessagingException
	{
		try {
			msg.getContent();
		} catch (IOException e) {
			msg.setContent(new MimeMultipart());
		}
		BodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(dataSource));
		// Attachments go into "mixed" after the alternative part and are named after the data
		// source.
		part.setFileName(dataSource.getName());
		mimeMultipartMixed.addBodyPart(part);
		return this;
	}

	/**
	 * Add a TO recipient.
	 * @param recipient email
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 * @see #addCcRecipients(String)
	 * @see #addBccRecipients(String)
	 */

	public RawEmailBuilder addToRecipients(String recipient) throws MessagingException
	{
		// The string may hold several comma-separated addresses; each call adds to the recipients
		// already set.
		msg.addRecipients(Message.RecipientType.TO, recipient);
		return this;
	}

	/**
	 * Add a CC recipient.
	 * @param recipient email
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 * @see #addToRecipients(String)
	 * @see #addBccRecipients(String)
	 */

	public RawEmailBuilder addCcRecipients(String recipient) throws MessagingException
	{
		msg.addRecipients(Message.RecipientType.CC, recipient);
		return this;
	}

	/**
	 * Add a BCC recipient.
	 * @param recipient email
	 * @return this {@link com.nortetix.aws.ses.RawEmailBuilder}
	 * @see #addToRecipients(String)
	 * @see #addCcRecipients(String)
	 */

	public RawEmailBuilder addBccRecipients(String recipient) throws MessagingException
	{
		msg.addRecipients(Message.RecipientType.BCC, recipient);
		return this;
	}
}
