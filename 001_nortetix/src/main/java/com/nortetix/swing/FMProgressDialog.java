package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Modal progress dialog built from a JOptionPane with a label, a progress bar and one cancel
 * button; subclasses decide what cancel does.
 */
public abstract class FMProgressDialog {

    /**
     * Each instance has its own bar. The constructor resets its model and value, and close() sets
     * its model to null.
     */
    private JProgressBar progressBar = new JProgressBar();
    private JLabel label;
    private JDialog dialog;
    private static final Logger log = Logger.getLogger(FMProgressDialog.class.getName());

    /**
     * A JDialog with a JProgressBar and a JLabel
     *
     * @param parentComponent The component to display on top of
     * @param title The text that is used as the dialog title
     */
    public FMProgressDialog(Component parentComponent, String title) {
        log.fine("Created FMProgressDialog " + System.identityHashCode(this));
        log.fine("FMProgressDialog constructor...");

        progressBar.setIndeterminate(false);
        progressBar.setModel(new DefaultBoundedRangeModel());
        progressBar.setValue(0);

        label = new JLabel("");

        // The cancel text comes from the look and feel; the setValue override below compares
        // against this same string.
        final String cancelMessage = UIManager.getString("OptionPane.cancelButtonText");

        JPanel panel = new JPanel(new BorderLayout());  //-- main panel
        panel.add(label);
        final Object[] components = new Object[] { panel, progressBar };
        final Object[] options = new Object[] { cancelMessage };

        JOptionPane jop = new JOptionPane(components, JOptionPane.PLAIN_MESSAGE,
                    JOptionPane.DEFAULT_OPTION, null, options, null) {

            // Without a super call the pane's value never changes, so pressing cancel does not
            // close the dialog by itself; it stays open until close() runs.
            public void setValue(Object newValue) {
                if (cancelMessage.equals(newValue)) {
                    log.log(Level.INFO, "User cancelled progress dialog");
                    onCancel();
                }
            }
        };

        dialog = jop.createDialog(parentComponent, title);
        // A single space gives the label a real text height to measure; empty text would measure
        // zero high.
        label.setText(" ");
        label.setMinimumSize(new Dimension(100, label.getPreferredSize().height));
    }

    /**
     * Shows the dialog modally; it ends up centered on the screen.
     *
     * @param centeredOn The component to position the dialog relative to, or null.
     */
    public void showDialog(Component centeredOn) {
        // setVisible on a modal dialog blocks this EDT call until close() disposes it. Events keep
        // being pumped, so queued setMessage and setValue updates still run.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("FMProgressDialog#showDialog must be called from the EDT");
        }

        dialog.pack();
        // A zero-size component is centred on the screen by hand instead of being used as an
        // anchor.
        if (centeredOn != null && centeredOn.getSize().equals(new Dimension(0, 0))) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int x = screenSize.width / 2 - dialog.getWidth() / 2;
            int y = screenSize.height / 2 - dialog.getHeight() / 2;
            dialog.setLocation(x, y);
        } else {
            dialog.setLocationRelativeTo(centeredOn != null ? centeredOn : JOptionPane.getRootFrame());
        }
        // Whatever the branch above chose, this recentres the dialog on the screen.
        dialog.setLocationRelativeTo(null);
        dialog.setModal(true);
        dialog.setResizable(true);
        dialog.setVisible(true);
    }


    /**
     * Use this method when you're explicitly setting the
     * dialog position instead of relying on the Swing methods.
     *
     * @param location The exact location to put the dialog
     */
    public void showDialog(Point location) {
        if (location == null) {
            throw new IllegalArgumentException("location must not be null.");
        }

        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("FMProgressDialog#showDialog must be called from the EDT");
        }

        dialog.pack();
        dialog.setLocation(location);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    public void showDialog() {
        showDialog((Component) null);
    }

    /**
     * Set if the progress bar is indeterminate.  ("Waiting...")
     *
     * @param indeterminate true if bar is indeterminate.
     */
    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    /**
     * Change the message displayed above the progress bar
     *
     * @param message The text to display.
     */
    public void setMessage(final String message) {
        // Posted to the EDT so a worker thread can call it. setIndeterminate, setMin, setMax and
        // the other setters act on the calling thread instead.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                label.setText(message);
            }
        });
    }

    /**
     * Change the value of the progress bar displayed
     *
     * @param i The value to set for the progress bar.
     */
    public void setValue(final int i) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(i);
            }
        });
    }

    /**
     * User or system interruption to close dialog
     */
    public void close() {
        Runnable closeTask = new Runnable() {
            public void run() {
                if (dialog == null) {
                    throw new IllegalStateException("You must call showDialog before calling close().");
                }

                try {
                    progressBar.setModel(null);  //--- cuts reference
                    dialog.getContentPane().removeAll();
                    dialog.dispose();
                    log.fine("After dispose...");
                    log.fine("Disposed FMPRogressDialog " + System.identityHashCode(FMProgressDialog.this));
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Could not dispose dialog ", e);
                }
            }
        };

        // From another thread the close is only queued, so this returns before the dialog is gone.
        if (EventQueue.isDispatchThread()) {
            closeTask.run();
        } else {
            log.fine("We are on worker thread, calling invokeAndWait to close...");
            EventQueue.invokeLater(closeTask);
        }
    }

    /**
     * Diagnostic only: counts Swing timers through private fields of javax.swing.TimerQueue and
     * Timer. If reflection fails, it only logs a warning.
     */
    public static void showSwingTimerQueue() {
        log.fine("*** Examining Swing TimerQueue...(5)");

        try {
            Class<?> timerQueueClass = Class.forName("javax.swing.TimerQueue");
            Method sharedInstanceMethod = timerQueueClass.getDeclaredMethod("sharedInstance");

            sharedInstanceMethod.setAccessible(true);
            Object sharedInstance = sharedInstanceMethod.invoke(null);

            log.fine("TimerQueue: " + sharedInstance + " / " +
                    System.identityHashCode(sharedInstance));

            Field firstTimerField = timerQueueClass.getDeclaredField("firstTimer");
            firstTimerField.setAccessible(true);

            Field nextTimerField = Timer.class.getDeclaredField("nextTimer");
            nextTimerField.setAccessible(true);

            //-- start counting the timers
            int extantTimers = 0;
            // Timers form a linked list through each Timer's nextTimer field.
            for (Timer nextTimer = (Timer) firstTimerField.get(sharedInstance);
                    nextTimer != null; nextTimer = (Timer) nextTimerField.get(nextTimer)) {
                extantTimers++;
            }
            log.fine("Problem (extant) timers: " + extantTimers);

        } catch (Exception ex) {
            log.log(Level.WARNING, "Couldn't get timer count", ex);
        }
    }

    /**
     * @param i minimum value
     */
    public void setMin(int i) {
        progressBar.setMinimum(i);
    }

    public void setMax(int i) {
        progressBar.setMaximum(i);
    }

    /**
     * Replaces the bar's model; setMin and setMax then act on the model installed here.
     */
    public void setRangeModel(BoundedRangeModel model) {
        progressBar.setModel(model);
    }

    /**
     * Subclass must implement
     */
    public abstract void onCancel();

    public JDialog getDialog() {
        return dialog;
    }

    public void setProgressStringPainted(final boolean b) {
        progressBar.setStringPainted(b);
    }

    public void setProgressString(final String progressString) {
        progressBar.setString(progressString);
    }
}
