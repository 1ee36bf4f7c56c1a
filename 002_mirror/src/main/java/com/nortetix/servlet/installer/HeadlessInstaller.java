/*
 * Drives a WebAppInstaller from the terminal and acts as its callback for messages and questions.
 * run prints the title, picks install or uninstall, asks for confirmation and then hands control
 * to the installer, which calls back into ask, confirm, askPassword and the message methods. In
 * silent mode every question returns its default without reading input.
 */
package com.nortetix.servlet.installer;

import com.nortetix.exception.CanceledException;
import com.nortetix.model.InvalidDataException;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Runs an install (or, with {@code uninstall} among the arguments, an uninstall) in text mode: prints the
 * instructions and messages on standard output and, unless silent, asks its questions on standard input.
 */
public class HeadlessInstaller implements InstallerCallback {

    private final WebAppInstaller installer;
    private final PrintStream out = System.out;
    /**
     * One reader serves the whole run, so input it has already buffered is still there for the
     * next question.
     */
    private final BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );

    public HeadlessInstaller( WebAppInstaller installer ) {
        this.installer = installer;
    }

    public void run( String[] installerArgs ) throws IOException, InstallerAbortException, InterruptedException, CanceledException, InvalidDataException {
        out.println( installer.getProductTitle() );
        out.println();
        // Only an argument exactly equal to uninstall selects the uninstall path.
        if (Arrays.asList( installerArgs ).contains( "uninstall" )) {
            if (!confirm( "Uninstall " + installer.getProductTitle() + "?", true )) {
                throw new InstallerAbortException( "Uninstall canceled" );
            }
            installer.uninstall( this );
            out.println( htmlToText( installer.getUninstallMessage() ) );
        } else {
            out.println( htmlToText( installer.getInstallInstructions() ) );
            if (!confirm( "Proceed with the installation?", true )) {
                throw new InstallerAbortException( "Installation canceled" );
            }
            installer.install( this );
            out.println( htmlToText( installer.getSuccessMessage() ) );
        }
    }

    @Override
    public void showMessage( String message ) {
        out.println( message );
    }

    @Override
    public void showWarningMessage( String message ) {
        out.println( "WARNING: " + message );
    }

    @Override
    public boolean confirm( String question, boolean defaultAnswer ) {
        final String answer = ask( question + (defaultAnswer ? " [Y/n]" : " [y/N]"), "" );
        // An empty answer takes the default; any other answer is yes only if it starts with y or
        // Y, so yes is true and sure is false.
        return answer.isEmpty() ? defaultAnswer : answer.toLowerCase().startsWith( "y" );
    }

    @Override
    public String ask( String question, String defaultAnswer ) {
        // Prompt example: the question Port with default 8080 prints "Port [8080]: ".
        out.print( defaultAnswer.isEmpty() ? question + ": " : question + " [" + defaultAnswer + "]: " );
        if (installer.silentMode) {
            out.println();
            return defaultAnswer;
        }
        // The prompt has no line end, so it is flushed before the call blocks on input.
        out.flush();
        final String line;
        try {
            line = in.readLine();
        } catch (IOException e) {
            throw new IllegalStateException( "Could not read standard input", e );
        }
        // End of input or a blank line gives the default; any other answer is trimmed.
        return line == null || line.isBlank() ? defaultAnswer : line.trim();
    }

    @Override
    public String askPassword( String question ) {
        final Console console = System.console();
        // With no console, as when input is piped, or in silent mode, the password is read like
        // any other answer, with no default.
        if (installer.silentMode || console == null) {
            return ask( question, "" );
        }
        final char[] password = console.readPassword( "%s: ", question );
        return password == null ? "" : new String( password );
    }

    /** The HTML text as plain lines for the terminal. */
    static String htmlToText( String html ) {
        // Example: <p>One</p><p>Two<br/>Three</p> becomes One, Two and Three on three lines; only
        // the first pattern ignores case.
        return html.replaceAll( "(?i)</p>|<br\\s*/?>", "\n" ).replaceAll( "<[^>]*>", "" )
                .trim();
    }
}
