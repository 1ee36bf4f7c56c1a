package com.nortetix.sync;

/**
 * Thrown when a record count does not match the expected record count.
 */
public class RecordCountMismatchException extends Exception {
}
