package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.SESException;

import java.io.IOException;

/**
 * Builds and sends an {@link EmailResult}-returning request via SES
 * for sending a single plaintext/html email message.<br/>
 * @see #SimpleEmailSender(Signer)
 */

public class SimpleEmailSender extends AbstractEmailSender<SimpleEmailSender> {

	/**
	 * 1-based index for ReplyToAddresses.member.N. It is never reset, so every call adds another
	 * address.
	 */
	private int replyToCount = 0;

	/**
	 * Create a new sender.
	 * @param signer for authorizing the request via AWS IAM<br/>
	 */

	public SimpleEmailSender(Signer signer)
	{
		super(signer);
		setQueryParam("Action", "SendEmail");
	}

	/**
	 * Sets a Reply-To header. Optional.
	 * @param replyTo email
	 * @return this {@link SimpleEmailSender}
	 */

	public SimpleEmailSender addReplyTo(String replyTo)
	{
		// Pre-increment makes the first address member.1.
		setQueryParam("ReplyToAddresses.member." + (++replyToCount), replyTo);
		return this;
	}

	/**
	 * Set the message body. You may provide plain text and/or HTML.
	 * @param body message text
	 * @return this {@link SimpleEmailSender}
	 */

	public SimpleEmailSender setBodyText(String body)
	{
		return setBodyText(body, "UTF-8");
	}

	/**
	 * Set the message body. You may provide plain text and/or HTML.
	 * @param body message text
	 * @return this {@link SimpleEmailSender}
	 */

	public SimpleEmailSender setBodyText(String body, String charset)
	{
		// The body goes in the POST data to keep large content out of the URL; the short charset
		// goes in the query.
		setPostParam("Message.Body.Text.Data", body);
		setQueryParam("Message.Body.Text.Charset", charset);
		return this;
	}

	/**
	 * Set the message body. You may provide plain text and/or HTML.
	 * @param html message text as HTML
	 * @return this {@link SimpleEmailSender}
	 */

	public SimpleEmailSender setBodyHtml(String html)
	{
		// Charset names are case-insensitive, so "utf-8" and "UTF-8" are equivalent.
		return setBodyHtml(html, "utf-8");
	}

	/**
	 * Set the message body. You may provide plain text and/or HTML.
	 * @param html message text as HTML
	 * @return this {@link SimpleEmailSender}
	 */

	public SimpleEmailSender setBodyHtml(String html, String charset)
	{
		setPostParam("Message.Body.Html.Data", html);
		setQueryParam("Message.Body.Html.Charset", charset);
		return this;
	}

	/**
	 * Subject to set on the email message, using UTF-8.
	 * @param subject text
	 */

	public SimpleEmailSender setSubject(String subject)
	{
		return setSubject(subject, "utf-8");
	}

	/**
	 * Subject to set on the email message.
	 * @param subject text
	 * @param charset encoding, e.g. "utf-8"
	 */

	public SimpleEmailSender setSubject(String subject, String charset)
	{
		// Unlike the body, the subject is sent as a query parameter.
		setQueryParam("Message.Subject.Data", subject);
		setQueryParam("Message.Subject.Charset", charset);
		return this;
	}

	/**
	 * Overridden only to narrow the return type so calls can be chained.
	 */
	@Override
	public SimpleEmailSender addRecipientTo(String recipient)
	{
		super.addRecipientTo(recipient);
		return this;
	}

	@Override
	public SimpleEmailSender setFrom(String from)
	{
		super.setFrom(from);
		return this;
	}

	/**
	 * Overridden only for the covariant EmailResult return type.
	 */
	@Override
	public EmailResult call() throws IOException, SESException {
		return super.call();
	}
}
