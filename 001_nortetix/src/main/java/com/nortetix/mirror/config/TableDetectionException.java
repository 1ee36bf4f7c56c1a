/*
 * A NoSuchTableException subtype built from a message and, optionally, a nullable table name
 * passed to its parent.
 */
package com.nortetix.mirror.config;

import org.jetbrains.annotations.Nullable;

public class TableDetectionException extends NoSuchTableException {
	public TableDetectionException(String message) {
		super(message);
	}

	public TableDetectionException(String message, @Nullable String tableName) {
		super(message, tableName);
	}
}
