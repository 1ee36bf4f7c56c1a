/*
 * Shows a modal dialog with an address field and a wrapping description area, optionally
 * prefilled, and mails the report from a SwingWorker when Send is pressed. The fields are read on
 * the event thread and the mail goes out on a worker thread. Back on the event thread, done()
 * either confirms and closes the dialog or reports the failure and leaves it open for another try.
 */
package com.nortetix.bugreport;

import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.NortetixMail;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.Nullable;

/**
 * A modal form for filing a problem report. The description starts out as the given error text;
 * Send mails the report with NortetixMail (so the usual mail.smtp.* properties apply) and tells
 * the user where it went.
 */
public class BugReportGUI extends JDialog {
    private static final Logger log = Logger.getLogger(BugReportGUI.class.getName());
    /**
     * Fixed recipient of every report, also named in the confirmation dialog and the log line.
     */
    static final String REPORT_ADDRESS = "support@vendor.example";

    final JTextField emailField = new JTextField(30);
    final JTextArea descriptionArea = new JTextArea(12, 50);
    final JButton sendButton = new JButton("Send");
    final JButton cancelButton = new JButton("Cancel");

    /**
     * Because the dialog is modal, it blocks input to the owner while it is shown.
     */
    public BugReportGUI(Frame owner, @Nullable String description) {
        super(owner, "Report a problem", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(new EmptyBorder(12, 12, 12, 12));
        content.add(new JLabel("Your e-mail address:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        content.add(emailField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        content.add(new JLabel("Describe what happened:"), new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        // A null description (the menu entry) leaves the form empty.
        if (description != null) {
            descriptionArea.setText(description);
            // Setting the text leaves the caret at its end; moving it back to zero keeps a long
            // prefilled text scrolled to its start.
            descriptionArea.setCaretPosition(0);
        }
        // This is the only cell with vertical weight, so the description area takes any extra
        // height on resize.
        content.add(new JScrollPane(descriptionArea), new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        buttons.add(sendButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in the address field then presses Send.
        getRootPane().setDefaultButton(sendButton);

        cancelButton.addActionListener(e -> dispose());
        sendButton.addActionListener(e -> send());
        setLocationRelativeTo(owner);
    }

    /** Sends off the event thread; on failure the form stays open with its text. */
    private void send() {
        // Both values are read here on the event thread, before the worker starts, because the
        // worker must not touch Swing components.
        final String from = emailField.getText().trim();
        final String text = descriptionArea.getText();
        // Disabled so a second click cannot start a parallel send; done() re-enables it whether or
        // not the send worked.
        sendButton.setEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The typed address is passed as the sender and also appears in the subject.
                NortetixMail.quicksend(from, REPORT_ADDRESS, "Problem report from " + from, text);
                return null;
            }

            @Override
            protected void done() {
                sendButton.setEnabled(true);
                try {
                    get();
                    log.info("Problem report sent to " + REPORT_ADDRESS);
                    JOptionPane.showMessageDialog(BugReportGUI.this, "Your report was sent to " + REPORT_ADDRESS + ".",
                            "Report sent", JOptionPane.INFORMATION_MESSAGE);
                    // The dialog closes only on success, so a failed send keeps the typed text.
                    dispose();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // The cause is reported rather than the ExecutionException that wraps it, so
                    // the user sees the mail error itself.
                    ExceptionUtils.reportAndLogException(Level.WARNING, BugReportGUI.this,
                            "Could not send the report: " + e.getCause(), e.getCause());
                }
            }
        }.execute();
    }
}
