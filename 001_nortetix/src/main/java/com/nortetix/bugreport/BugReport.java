package com.nortetix.bugreport;

import com.nortetix.shared.ExceptionUtils;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.Nullable;

public class BugReport {
    private static final Logger log = Logger.getLogger(BugReport.class.getName());

    /**
     * Reports an exception to the user by showing it to him on a dialog.
     * @param c Component. Used to determine the UI window attached to GUI exception dialogs.
     * @param message String. Message that identifies why the exception was thrown.
     * @param title String. Title of the dialog if one is displayed.
     * @param t Throwable. The exception.
     */
    private void reportException(Component c, String message, @Nullable final String title, Throwable t) {
        // A null message falls back to the exception's own description.
        if (message == null) {
            message = t.toString();
        }

        JComponent panel = ExceptionUtils.createFixedWidthHtmlMessage(message, 700);

        // "OK" is option 0 and "File a bug" is option 1. Closing the dialog returns -1 and is
        // handled like OK.
        int choice = JOptionPane.showOptionDialog(c, panel, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,null,
                new Object[]{"OK", "File a bug"}, "OK");
        if (choice == 1) {
            reportBug(c, t);
        }

    }

    /**
     * Provides an entry point for directed bug reports.
     *
     * @param c the parent component.
     * @param t the exception that is being intercepted and handled.
     */
    protected void reportBug(Component c, Throwable t) {
        // A null c makes getFrameForComponent return the shared root frame.
        BugReportGUI gui = new BugReportGUI(JOptionPane.getFrameForComponent(c), t.toString());
        gui.pack();
        gui.setVisible(true);
    }


    /**
     * Logs the exception and shows it to the user, who may then file a bug report.
     */
    public final void reportAndLogException(Level level, @Nullable Component c, String msg, @Nullable String title, Throwable t) {
        // The entry is logged before the modal dialog blocks, so it is kept even if the dialog is
        // never dismissed.
        log.log(level, msg, t);
        reportException(c, msg, title, t);
    }

    public final void reportAndLogException(Level level, @Nullable Component c, String msg, Throwable t) {
        // A null title gives the dialog no title text.
        reportAndLogException(level, c, msg, null, t);
    }
}
