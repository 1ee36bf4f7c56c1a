package com.nortetix.sync;

/**
 * Thrown when a required configuration is missing.
 */
public class MissingConfigurationException extends Exception {
    /**
     * Checked, so callers must catch or declare it.
     */
    public MissingConfigurationException(String message) {
        super(message);
    }
}
