package com.nortetix.sync;

import com.nortetix.exception.CanceledException;

/**
 * Used to exit the sync. Briefly explain why.
 */
public class AbortException extends CanceledException {
    /**
     * Set once at construction. Subclasses fix it: DatabasesInUseException and
     * UnresolvedConflictsException always pass false.
     */
    private final boolean clientInitiated;
    private boolean suppressBugReport=false;

    /**
     * Construct abort exception.
     * @param message   Explanation
     * @param clientInitiated True if caused by readonly settings, duplicate databases, etc. False if caused by external conditions.
     */
    public AbortException(String message, boolean clientInitiated) {
        super(message);
        this.clientInitiated=clientInitiated;
    }
    /**
     * Construct abort exception.
     * @param message   Explanation. If null, the cause's description is used.
     * @param clientInitiated True if caused by readonly settings, duplicate databases, etc. False if caused by external conditions.
     * @param cause Previous exception.
     */
    public AbortException(final String message, boolean clientInitiated, final Throwable cause) {
        // A null message falls back to cause.toString(). With both null the message stays null.
        super(message == null ? cause == null ? null : cause.toString() : message, cause);
        this.clientInitiated=clientInitiated;
    }

    /**
     * @return True if caused by readonly settings, duplicate databases, etc. False if caused by external conditions.
     */
    public boolean isClientInitiated(){
        return clientInitiated;
    }

    /**
     * Default is false.
     * @param suppressBugReport If true, user bug report dialog will not be shown.
     * @return This exception.
     */
    public AbortException setSuppressBugReport(boolean suppressBugReport){
        // Returns this so it can be chained in a throw, e.g. throw new AbortException(msg,
        // true).setSuppressBugReport(true).
        this.suppressBugReport=suppressBugReport;
        return this;
    }

    /**
     * @return If true, the user bug report dialog will not be shown.
     * @see #setSuppressBugReport(boolean)
     */
    public boolean isSuppressBugReport(){
        return suppressBugReport;
    }
}
