package com.nortetix.mirror.model;

/**
 * The broad family of a database type; it chooses the configuration panels and the feature switches.
 */
public enum DatabaseClassification {
	jdbc, fmServer, fmClient, salesforce, imap, directory, other
}
