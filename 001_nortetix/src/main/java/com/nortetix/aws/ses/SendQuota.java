/*
 * Holds the three numbers of an SES send-quota XML element, parsed once in the constructor and
 * read through getters.
 */
package com.nortetix.aws.ses;

import com.nortetix.xml.DomUtils;

import java.math.BigDecimal;

import org.w3c.dom.Element;

public class SendQuota {

	/** Count of emails sent in the last 24 hours. */
	private final int sentLast24Hours;

	/** Maximum emails allowed in 24 hours. */
	private final float max24HourSend;

	/** Maximum send rate. */
	private final int maxSendRate;
	
	SendQuota(Element xml)
	{
		// Each child text is parsed as a BigDecimal and cut to its integer part, so "2.9" becomes
		// 2. That includes Max24HourSend, which is then stored in a float, e.g. "200.0" gives
		// 200.0f.
		sentLast24Hours = new BigDecimal(DomUtils.getChildText(xml, "SentLast24Hours")).intValue();
		max24HourSend = new BigDecimal(DomUtils.getChildText(xml, "Max24HourSend")).intValue();
		maxSendRate = new BigDecimal(DomUtils.getChildText(xml, "MaxSendRate")).intValue();
	}

	public int getSentLast24Hours() {
		return sentLast24Hours;
	}

	public float getIntValue() {
		return max24HourSend;
	}

	public int getMaxSendRate() {
		return maxSendRate;
	}

	@Override
	public String toString() {
		return "SendQuota{" +
			"sentLast24Hours=" + sentLast24Hours +
			", max24HourSend=" + max24HourSend +
			", maxSendRate=" + maxSendRate +
			'}';
	}

	/**
	 * A maxSendRate of 9 or less reports false; 10 or more reports true.
	 */
	public boolean isProductionMode() {
		return maxSendRate >= 10;
	}
}
