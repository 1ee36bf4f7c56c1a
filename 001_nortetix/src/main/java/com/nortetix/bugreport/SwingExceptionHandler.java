package com.nortetix.bugreport;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The uncaught-exception handler of the Swing client. Like ExceptionUtils.defaultExceptionHandler
 * it ignores ThreadDeath and logs the error, but it shows it through {@link BugReport}, so the
 * user can also choose "File a bug". Without a display the error is only logged.
 */
public class SwingExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger log = Logger.getLogger(SwingExceptionHandler.class.getName());
    private final BugReport bugReport = new BugReport();

    @Override
    public void uncaughtException(Thread t, final Throwable e) {
        if (e instanceof ThreadDeath) {
            return;
        }
        final String msg = "Uncaught exception in thread " + t.getName() + ": " + e;
        if (GraphicsEnvironment.isHeadless()) {
            log.log(Level.SEVERE, msg, e);
            return;
        }
        // Off the event thread the failing thread does not wait for the dialog.
        Runnable show = () -> bugReport.reportAndLogException(Level.SEVERE, null, msg, "Error", e);
        if (EventQueue.isDispatchThread()) {
            show.run();
        } else {
            EventQueue.invokeLater(show);
        }
    }
}
