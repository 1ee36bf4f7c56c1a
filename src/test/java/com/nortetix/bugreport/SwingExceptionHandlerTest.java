/*
 * Checks that SwingExceptionHandler turns an uncaught exception on a plain worker thread into a
 * Swing error dialog, and that its "File a bug" button opens a BugReportGUI form pre-filled with
 * the error text. Sending that form puts exactly one mail through NortetixMail. The test swaps in
 * a sender that records messages instead of delivering them. It then drives every dialog on the
 * event dispatch thread and waits for each window to appear or close, because they are shown
 * asynchronously from the failing thread.
 */
package com.nortetix.bugreport;

import static com.nortetix.swing.SwingTestSupport.button;
import static com.nortetix.swing.SwingTestSupport.buttonText;
import static com.nortetix.swing.SwingTestSupport.onEdt;
import static com.nortetix.swing.SwingTestSupport.showingWindowWith;
import static com.nortetix.swing.SwingTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.shared.NortetixMail;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class SwingExceptionHandlerTest {

    @Test
    void uncaughtExceptionShowsTheErrorAndFilesABug() throws Exception {
        List<MimeMessage> sent = new ArrayList<>();
        // The replacement sender only collects each MimeMessage in the list, so nothing leaves the
        // machine and the message fields can be asserted at the end.
        NortetixMail.setSender((msg, p) -> sent.add(msg));

        Thread failing = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        }, "worker-1");
        failing.setUncaughtExceptionHandler(new SwingExceptionHandler());
        failing.start();
        // join returns after the handler has run on the dying thread, but the dialog may still be
        // queued for the event dispatch thread, so the next step polls with waitFor instead of
        // looking once.
        failing.join();

        // The error dialog offers OK and "File a bug".
        Window errorDialog = waitFor(() -> showingWindowWith(buttonText("File a bug")));
        // Swing components are clicked only through onEdt, so doClick runs on the event dispatch
        // thread like a real click.
        onEdt(() -> { button(errorDialog, "File a bug").doClick(); return null; });

        // The form is pre-filled with the error text and sends it by mail.
        BugReportGUI form = (BugReportGUI) waitFor(() -> showingWindowWith(buttonText("Send")));
        assertTrue(onEdt(() -> form.descriptionArea.getText()).contains("boom in worker"));
        onEdt(() -> {
            form.emailField.setText("user@mail.example");
            form.sendButton.doClick();
            return null;
        });
        Window sentNotice = waitFor(() -> showingWindowWith(c -> c instanceof javax.swing.JLabel
                && String.valueOf(((javax.swing.JLabel) c).getText()).contains("was sent to")));
        onEdt(() -> { button(sentNotice, "OK").doClick(); return null; });
        // The test ends only once the form is disposed and the error dialog hidden, so no window
        // from this test stays open.
        waitFor(() -> !form.isDisplayable() && !errorDialog.isShowing());

        assertEquals(1, sent.size());
        // The recipient must be the fixed report address, while the sender address must be
        // whatever the user typed into the form.
        assertEquals(BugReportGUI.REPORT_ADDRESS, sent.get(0).getAllRecipients()[0].toString());
        assertEquals("user@mail.example", sent.get(0).getFrom()[0].toString());
        assertTrue(String.valueOf(sent.get(0).getContent()).contains("boom in worker"));
    }
}
