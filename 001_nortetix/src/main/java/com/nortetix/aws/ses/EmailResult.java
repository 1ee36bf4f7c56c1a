package com.nortetix.aws.ses;

import com.nortetix.xml.DomUtils;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Represents the result of sending an email through SES
 */
public class EmailResult {
    private final String messageId;

    /**
     * Built only from an SES send response. MessageId is found at any depth under the given
     * element.
     */
    EmailResult(Element xml) throws IOException {
        messageId = DomUtils.getRecursiveChildText( xml, "MessageId" );
    }

    @Override
    public String toString() {
        return "EmailResult{messageId='" + messageId + '\'' + '}';
    }

    /**
     * Obtains the value of the {@code <MessageId>} node returned from SES.
     */
    @SuppressWarnings("unused")
    public String getMessageId() {
        return messageId;
    }
}
