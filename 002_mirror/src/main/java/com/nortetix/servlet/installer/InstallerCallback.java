package com.nortetix.servlet.installer;

/**
 * What an install uses to talk to its user; the text front-end and the window each implement it. In silent mode
 * the questions are not asked and their default answers are taken.
 */
public interface InstallerCallback {

    /** Reports progress. */
    void showMessage( String message );

    /** Reports something that went wrong without stopping the install. */
    void showWarningMessage( String message );

    /** Asks a yes/no question. */
    boolean confirm( String question, boolean defaultAnswer );

    /** Asks for a value; a blank answer means the default. */
    String ask( String question, String defaultAnswer );

    /** Asks for a password without showing it; returns an empty string when none is given. */
    String askPassword( String question );
}
