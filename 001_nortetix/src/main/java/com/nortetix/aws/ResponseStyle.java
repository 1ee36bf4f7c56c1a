package com.nortetix.aws;

/**
 * The form an AWS answer comes in, which tells {@link AwsResult} how to parse it.
 */
public enum ResponseStyle {
	xml,
	json
}
