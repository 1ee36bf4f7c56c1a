/*
 * A Swing front-end for WebAppInstaller: run builds the window around the install instructions,
 * and each button hands its step to runStep, which runs it on a new thread and then shows the
 * result HTML or an error dialog on the event thread. While a step runs, the installer calls the
 * InstallerCallback methods from that thread. Messages are queued onto the event thread with
 * EventQueue.invokeLater. Warnings, questions and password prompts wait on
 * SwingUtils.invokeGUI(...).join() for their dialog, unless silentMode supplies the default. The
 * future that run returns completes once the frame is disposed.
 */
package com.nortetix.servlet.installer;

import com.nortetix.swing.SwingUtils;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installer's window: shows the instructions and runs the install or uninstall on a thread of its own,
 * asking its questions in dialogs (none in silent mode, where the default answers are taken).
 */
public class InstallerGUI implements InstallerCallback {

    private static final Logger log = Logger.getLogger( InstallerGUI.class.getName() );

    private final WebAppInstaller installer;
    private final JFrame frame;
    /**
     * Holds the instructions HTML at first, then the success or uninstall HTML once a step
     * succeeds.
     */
    private final JEditorPane textPane = new JEditorPane( "text/html", "" );
    /**
     * The progress log that showMessage appends to, wrapped at word boundaries; it fills up from
     * the step thread by way of the event queue.
     */
    private final JTextArea messages = new JTextArea( 6, 60 );
    private final JButton installButton = new JButton( "Install" );
    private final JButton uninstallButton = new JButton( "Uninstall" );
    private final JButton closeButton = new JButton( "Close" );

    /**
     * Like Runnable but allowed to throw, so the installer's checked exceptions and
     * InstallerAbortException reach the catch in runStep.
     */
    private interface Step {
        void run() throws Exception;
    }

    public InstallerGUI( WebAppInstaller installer ) {
        this.installer = installer;
        // Only the frame is built here; its contents and listeners are set up in run.
        frame = new JFrame( installer.getProductTitle() + " Installer" );
    }

    /**
     * Shows the window; call on the event thread.
     *
     * @return completed when the window is closed
     */
    public CompletableFuture<Void> run( String[] installerArgs ) {
        // Completed by the windowClosed listener below, which fires once the frame is disposed,
        // whether by the Close button or by the title bar.
        final CompletableFuture<Void> closed = new CompletableFuture<>();
        textPane.setEditable( false );
        textPane.setText( installer.getInstallInstructions() );
        messages.setEditable( false );
        messages.setLineWrap( true );
        messages.setWrapStyleWord( true );

        installButton.addActionListener( e -> runStep( () -> installer.install( this ), installer::getSuccessMessage ) );
        // The confirmation runs on the step thread. Answering No throws, so runStep shows
        // "Uninstall canceled" in an error dialog and enables the buttons again. In silent mode
        // confirm returns true and the uninstall goes ahead.
        uninstallButton.addActionListener( e -> runStep( () -> {
            if (!confirm( "Uninstall " + installer.getProductTitle() + "?", true )) {
                throw new InstallerAbortException( "Uninstall canceled" );
            }
            installer.uninstall( this );
        }, installer::getUninstallMessage ) );
        closeButton.addActionListener( e -> frame.dispose() );

        final JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( uninstallButton );
        buttons.add( installButton );
        buttons.add( closeButton );
        final JScrollPane textScroll = new JScrollPane( textPane );
        textScroll.setPreferredSize( new Dimension( 560, 300 ) );
        final JPanel content = new JPanel( new BorderLayout( 0, 8 ) );
        content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        content.add( textScroll, BorderLayout.CENTER );
        final JPanel bottom = new JPanel( new BorderLayout() );
        bottom.add( new JScrollPane( messages ), BorderLayout.CENTER );
        bottom.add( buttons, BorderLayout.SOUTH );
        content.add( bottom, BorderLayout.SOUTH );

        frame.setContentPane( content );
        // DISPOSE_ON_CLOSE, rather than hiding, is what makes windowClosed fire and with it
        // completes the returned future.
        frame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        frame.addWindowListener( new WindowAdapter() {
            @Override
            public void windowClosed( WindowEvent e ) {
                closed.complete( null );
            }
        } );
        frame.pack();
        frame.setLocationRelativeTo( null );
        // Pressing Enter starts the install.
        frame.getRootPane().setDefaultButton( installButton );
        frame.setVisible( true );
        return closed;
    }

    /** Runs the step off the event thread, then shows the given HTML, or the error in a dialog. */
    private void runStep( Step step, Supplier<String> doneHtml ) {
        // All three buttons stay disabled while the step runs, so no second step can start and the
        // window can't be closed by button in the meantime.
        setButtonsEnabled( false );
        // Off the event thread so the window keeps painting and the callback dialogs, which this
        // thread waits on, can be shown.
        new Thread( () -> {
            try {
                step.run();
                // On success only Close is enabled again; Install and Uninstall stay disabled.
                EventQueue.invokeLater( () -> {
                    textPane.setText( doneHtml.get() );
                    closeButton.setEnabled( true );
                } );
            } catch (Exception e) {
                // Any failure, an abort included, is logged and its message shown; all buttons are
                // enabled again so the user can retry.
                log.log( Level.WARNING, "Install step failed", e );
                EventQueue.invokeLater( () -> {
                    JOptionPane.showMessageDialog( frame, e.getMessage(), installer.getProductTitle(), JOptionPane.ERROR_MESSAGE );
                    setButtonsEnabled( true );
                } );
            }
        }, "Installer" ).start();
    }

    private void setButtonsEnabled( boolean enabled ) {
        installButton.setEnabled( enabled );
        uninstallButton.setEnabled( enabled );
        closeButton.setEnabled( enabled );
    }

    @Override
    public void showMessage( String message ) {
        // Called from the step thread, so the append is queued onto the event thread and the
        // caller does not wait for it.
        EventQueue.invokeLater( () -> messages.append( message + "\n" ) );
    }

    @Override
    public void showWarningMessage( String message ) {
        // The warning always goes to the log area; the dialog is shown only outside silent mode,
        // and join holds the step until the dialog is dismissed.
        showMessage( "WARNING: " + message );
        if (!installer.silentMode) {
            SwingUtils.invokeGUI( () -> {
                JOptionPane.showMessageDialog( frame, message, installer.getProductTitle(), JOptionPane.WARNING_MESSAGE );
                return null;
            } ).join();
        }
    }

    @Override
    public boolean confirm( String question, boolean defaultAnswer ) {
        if (installer.silentMode) {
            return defaultAnswer;
        }
        // Closing the dialog returns CLOSED_OPTION, which counts as No rather than as the default
        // answer.
        return SwingUtils.invokeGUI( () -> JOptionPane.showConfirmDialog( frame, question, installer.getProductTitle(),
                JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ).join();
    }

    @Override
    public String ask( String question, String defaultAnswer ) {
        if (installer.silentMode) {
            return defaultAnswer;
        }
        final String answer = SwingUtils.invokeGUI( () -> (String) JOptionPane.showInputDialog( frame, question,
                installer.getProductTitle(), JOptionPane.QUESTION_MESSAGE, null, null, defaultAnswer ) ).join();
        // Cancel gives null. That and a blank answer both take the default; anything else is
        // trimmed, e.g. " /srv/sync " becomes "/srv/sync".
        return answer == null || answer.isBlank() ? defaultAnswer : answer.trim();
    }

    @Override
    public String askPassword( String question ) {
        if (installer.silentMode) {
            // An empty string means no password; SyncAppInstallHelper then keeps any hash recorded
            // earlier.
            return "";
        }
        return SwingUtils.invokeGUI( () -> {
            final JPasswordField field = new JPasswordField( 20 );
            final int result = JOptionPane.showConfirmDialog( frame, new Object[]{question, field},
                    installer.getProductTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
            // Cancel or closing the dialog yields an empty string, the same as giving no password.
            return result == JOptionPane.OK_OPTION ? new String( field.getPassword() ) : "";
        } ).join();
    }
}
