/*
 * Starts a SwingWorker from the event dispatch thread, polls it for a short grace period, and only
 * if it is still running shows a modal dialog that blocks until the dialog closes. A
 * property-change listener on the worker links the two: the DONE state hides and disposes the
 * dialog, which lets the blocking call return, while progress, message and title events update the
 * bar, label and title when present. A worker still unfinished after the dialog returns is
 * cancelled and reported as CanceledException, and execute then fetches the worker's result. Off
 * the EDT the worker simply runs on the calling thread with no dialog.
 */
package com.nortetix.swing;

import com.nortetix.exception.CanceledException;

import java.awt.Component;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Use this for waiting on a {@link SwingWorker} operation in a modal/modeless window with optional progress bar.
 */
public class SwingWaiter<E> {
    private final static Logger log = Logger.getLogger(SwingWaiter.class.getName());

    private final SwingWorker<E, ?> worker;
    private final JDialog dialog;
    private final JProgressBar progressBar;
    private final JLabel jlabel;
    private final boolean determinate;
    private long millisBeforeDialog;

    public SwingWaiter(final SwingWorker<E, ?> worker, final Component parentComponent, final String dialogMessage,
                final String dialogTitle) {
        this(worker, parentComponent, dialogMessage, dialogTitle, false);
    }

    public SwingWaiter(final SwingWorker<E, ?> worker, final Component parentComponent, final String dialogMessage,
                final String dialogTitle, boolean determinate) {
        this.worker = worker;
        // Default grace period of 500 ms, so a worker that finishes within half a second never
        // shows a dialog.
        millisBeforeDialog = 500;

        this.determinate = determinate;
        progressBar = new JProgressBar();
        // A determinate bar shows progress events out of 100, so progress 40 fills 40 percent of
        // it.
        if (determinate)
            progressBar.setMaximum(100);
        JComponent[] message = new JComponent[] { jlabel = new JLabel(dialogMessage), progressBar };
        // The single Cancel option replaces the option pane's own buttons; pressing it closes the
        // dialog, which executeNoResult treats as a cancel if the worker is still running.
        Object[] options = new Object[] { "Cancel" };

        log.info("SwingWaiter parentComponent is " + parentComponent);
        // createDialog returns a modal dialog, so setVisible in executeNoResult blocks until the
        // dialog is hidden.
        dialog = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options)
            .createDialog(parentComponent, dialogTitle);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        installPropertyChangeListenerOnWorker(worker, dialog);

        log.log(Level.FINE, "Creating SwingWorker \"" + dialogMessage + "\", title: " + dialogTitle);
    }

    /**
     * @param dialog Note that this MUST be a modal dialog
     */
    public SwingWaiter(final SwingWorker<E, ?> worker, final JDialog dialog, final long millisBeforeDialog) {
        // Modality is required because executeNoResult relies on setVisible(true) blocking until
        // the worker's DONE event or the user closes the dialog.
        if (!dialog.isModal()) {
            throw new IllegalArgumentException("dialog must be modal");
        }

        this.worker = worker;

        // A supplied dialog has no bar or label, so progress and message events are ignored and
        // only state and title are applied.
        progressBar = null;
        determinate = false;

        this.dialog = dialog;
        jlabel = null;

        this.millisBeforeDialog = millisBeforeDialog;

        installPropertyChangeListenerOnWorker(worker, dialog);
    }

    public void setMillisBeforeDialog(long millisBeforeDialog) {
        this.millisBeforeDialog = millisBeforeDialog;
    }

    private void installPropertyChangeListenerOnWorker(final SwingWorker<E, ?> worker, final JDialog dialog) {
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent event) {
                log.fine("Property change event: " + event);
                if ("state".equals(event.getPropertyName())) {
                    if (SwingWorker.StateValue.DONE == event.getNewValue()) {
                        // Hiding the dialog ends the blocking setVisible call in executeNoResult.
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
                else if ("progress".equals(event.getPropertyName())) {
                    if (progressBar != null) {
                        progressBar.setValue((Integer) event.getNewValue());
                    }
                }
                else if ("message".equals(event.getPropertyName())) {
                    if (jlabel != null) {
                        jlabel.setText((String) event.getNewValue());

                        // Packing only when the new text needs more width lets the dialog grow for
                        // longer messages without repacking for shorter ones.
                        if (dialog.getPreferredSize().width > dialog.getSize().width)
                            dialog.pack();
                    }
                }
                else if ("title".equals(event.getPropertyName())) {
                    dialog.setTitle((String) event.getNewValue());
                }
            }
        });
    }

    /**
     * @return The result of executing the worker
     */
    public E execute() throws ExecutionException, CanceledException {
        // Blocks until the dialog closes or the worker finishes; a cancel surfaces as
        // CanceledException before get is reached.
        executeNoResult();

        try {
            return worker.get();
        } catch (InterruptedException e) {
            // An interrupt while waiting for the result is reported as a cancel.
            throw new CanceledException();
        } catch (ExecutionException e) {
            // Close the dialog before passing the failure on to the caller
            EventQueue.invokeLater(dialog::dispose);

            throw e;
        }
    }

    public void executeNoResult() throws CanceledException {
        // Off the EDT, run executes the worker synchronously on this thread and no dialog is
        // shown.
        if (!SwingUtilities.isEventDispatchThread()) {
            log.log(Level.INFO,
                "We are already in a background thread. Presumably, we are running within another SwingWaiter. Instead of starting another one, just execute the worker immediately");

            worker.run();
            return;
        }

        worker.execute();
        // Polls every 30 ms until the grace period ends or the worker stops; with the 500 ms
        // default, a worker done in 200 ms skips the dialog entirely.
        long sleepUntil = System.currentTimeMillis() + millisBeforeDialog;
        while (System.currentTimeMillis() < sleepUntil
                && !worker.isDone() && !worker.isCancelled()) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new CanceledException();
            }
        }

        // A worker that finished during the grace period gets its dialog disposed without ever
        // showing it.
        if (!worker.isDone() && !worker.isCancelled()) {
            if (!determinate && progressBar != null) { // there is no progress bar when a custom dialog was supplied
                // The indeterminate animation stands in for progress numbers when none are
                // expected.
                progressBar.setIndeterminate(true);
            }
            dialog.setVisible(true);
        }
        else
            dialog.dispose();

        // An unfinished worker here means the dialog closed first, for example through Cancel;
        // cancel(true) interrupts the worker, and only a successful cancel is reported as
        // CanceledException.
        if (!worker.isDone()) {
            if (worker.cancel(true)) {
                throw new CanceledException();
            }
        }
    }
}
