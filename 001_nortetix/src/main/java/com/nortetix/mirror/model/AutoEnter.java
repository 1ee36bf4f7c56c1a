package com.nortetix.mirror.model;

/**
 * The kind of value a database fills into a column by itself.
 */
public enum AutoEnter {
	None, Unknown, Sequential, UUID, CreationTimestamp, ModificationTimestamp, ModificationAccountName
}
