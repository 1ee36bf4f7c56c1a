/*
 * Holds the settings for a RedShift JDBC target, adding AWS keys, a bucket name and a region to
 * the inherited JDBC properties. validate runs the parent checks first, then rejects missing keys
 * or a missing bucket, and resets a blank region to its default. writeFields and readFields extend
 * the parent's JSON form with the same four field names, so the two must be changed together.
 */
package com.nortetix.redshift;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.CustomJDBCProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.util.UUID;

public class RedShiftProperties extends CustomJDBCProperties {
	private static final long serialVersionUID = 1L;
	
	private String awsAccessKey;
	private String awsSecretKey;
	private String bucketName;
	/**
	 * Default region, which validate also puts back whenever the value has been cleared to null or
	 * empty.
	 */
	private String regionCode = "us-east-1";
	
	public RedShiftProperties(IDatabaseType type, UUID uniqueId) {
		super(type, uniqueId);
		// The driver class is set after the parent constructor has run, so every new instance
		// starts with this RedShift driver name.
		super.setDriverClassName("com.amazon.redshift.jdbc41.Driver");
	}
	
	@Override
	public void validate() throws FeedbackException {
		super.validate();

		// Both keys are required: a blank access key or a blank secret key alone is enough to
		// fail.
		if (StringUtils.isEmpty(this.awsAccessKey) || StringUtils.isEmpty(this.awsSecretKey)) {
			throw new FeedbackException("You must supply an AWS Access key and secret key in order to use the COPY bulk operation for Amazon RedShift.");
		}
		
		if (StringUtils.isEmpty(this.bucketName)) {
			throw new FeedbackException("Enter a bucket name in the form xxx.yyy.zzz. If you're not sure what to use, put com.yourcompanyname.redshift.sync");
		}

		// A blank region is repaired rather than rejected, so validate can change this object's
		// state.
		if (StringUtils.isEmpty(this.regionCode)) {
			this.regionCode = "us-east-1";
		}
	}
	public String getAwsAccessKey() {
		return awsAccessKey;
	}
	public void setAwsAccessKey(String awsAccessKey) {
		this.awsAccessKey = awsAccessKey;
	}
	public String getAwsSecretKey() {
		return awsSecretKey;
	}
	public void setAwsSecretKey(String awsSecretKey) {
		this.awsSecretKey = awsSecretKey;
	}
	public String getBucketName() {
		return bucketName;
	}
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	public String getRegionCode() {
		return regionCode;
	}
	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}
	
	@Override
	public void writeFields(JsonGenerator gen) throws IOException {
		super.writeFields(gen);
		gen.writeStringField("awsAccessKey", awsAccessKey);
		gen.writeStringField("awsSecretKey", awsSecretKey);
		gen.writeStringField("bucketName", bucketName);
		gen.writeStringField("regionCode", regionCode);
	}

	@Override
	public void readFields(JsonNode node, JsonParser p) {
		super.readFields(node, p);
		// Each of the four names must be present in the node, because Jackson's get returns null
		// for a missing name and textValue would then be called on null.
		awsAccessKey = node.get("awsAccessKey").textValue();
		awsSecretKey = node.get("awsSecretKey").textValue();
		bucketName = node.get("bucketName").textValue();
		regionCode = node.get("regionCode").textValue();
	}
}
