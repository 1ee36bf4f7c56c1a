package com.nortetix.io;

/**
 * Thrown when a process exits with a non-zero status.
 */
public class ProcessExecutionException extends Exception {
    private final int exitCode;
    private final String errorOutput;

    public ProcessExecutionException(final String message, final int exitCode, final String errorOutput) {
        super(message);
        this.exitCode = exitCode;
        this.errorOutput = errorOutput;
    }
}
