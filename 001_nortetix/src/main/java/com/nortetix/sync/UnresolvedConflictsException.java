package com.nortetix.sync;

/**
 * Thrown when there are conflicts that have not been resolved.
 */
public class UnresolvedConflictsException extends AbortException {
    /**
     * Always not client initiated; the bug report flag keeps its default.
     */
    public UnresolvedConflictsException(String message) {
        super(message, false);
    }
}
