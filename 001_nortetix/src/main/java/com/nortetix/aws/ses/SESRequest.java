package com.nortetix.aws.ses;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Builds and sends an {@link AwsResult}-returning request
 * to the SES web service. The request goes to the SES endpoint
 * matching the configured region ({@link #getRegion()}).
 */

abstract class SESRequest extends AwsRequest<SESRequest>
{
	public SESRequest(@Nullable Signer signer)
	{
		super(signer);
		// Fixes the SES API version for every request built on this class.
		setQueryParam("Version", "2010-12-01");
	}
	
	@Override
	protected final AwsResult _send(String nextToken)
	throws IOException
	{
		// map the configured region to a region with an SES endpoint
		Region sesRegion;
		// Regions are folded onto the endpoints listed here; any region not listed falls back to
		// usEast1.
		switch (getRegion())
		{
			case saEast1:
			case usEast1: sesRegion = Region.usEast1; break;
			case euCentral1:
			case euWest1: sesRegion = Region.euWest1; break;
			case euNorth1: sesRegion = Region.euNorth1; break;
			case apNortheast1:
			case apSoutheast1:
			case apSoutheast2:
			case usWest1:
			case usWest2: sesRegion = Region.usWest2; break;
			default: sesRegion = Region.usEast1;
		}

		// All parameters are URL-encoded into the query string.
		String queryString = IOUtils.urlEncodeMap(getAllParams());
		URL url = new URL(endpoint("https://email."+sesRegion.code+".amazonaws.com/?"+queryString));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);

		// openConnection does not connect, so this check still happens before any network I/O.
		if (getSigner() == null)
		throw new IllegalStateException("Signer must not be null");

		// The signature covers every parameter the query string holds.
		getSigner().signRequestV4(connection, sesRegion, "ses", this, getAllParams(), null);
		return new AwsResult(connection, ResponseStyle.xml, this).download();
	}
}
