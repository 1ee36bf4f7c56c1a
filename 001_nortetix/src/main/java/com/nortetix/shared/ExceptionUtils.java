package com.nortetix.shared;

import com.nortetix.core.WrapperException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.jetbrains.annotations.Nullable;

public final class ExceptionUtils {
    private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

    private ExceptionUtils() {
    }

    /**
     * Often an Exception is thrown with the "cause" set to the REAL "cause", which is what we're usually interested in
     * seeing. Returns the last throwable in the cause chain.
     */
    public static Throwable getRootCause(Throwable source) {
        // Follows getCause() until it returns null. source must not be null.
        while (source.getCause() != null) {
            source = source.getCause();
        }
        return source;
    }

    public static final Thread.UncaughtExceptionHandler defaultExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, final Throwable e) {
                    if (e instanceof ThreadDeath) {
                        // A ThreadDeath is not treated as an error.
                        return;
                    }
                    String msg = "Uncaught exception: " + e.toString();
                    log.log(Level.SEVERE, msg, e);
                    // A dialog is shown only when a display and a root frame exist. Off the event
                    // thread, invokeLater lets the failing thread return without waiting for the
                    // dialog.
                    if (!GraphicsEnvironment.isHeadless() && null != JOptionPane.getRootFrame()) {
                        if (EventQueue.isDispatchThread()) {
                            reportException(JOptionPane.getRootFrame(), msg, null, e);
                        } else {
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    reportException(JOptionPane.getRootFrame(), msg, null, e);
                                }
                            });
                        }
                    }
                }
            };

    public static void reportException(Component c, String message, Throwable error) {
        reportException(c, message, null, error);
    }

    public static void reportException(@Nullable final Component c, String message, @Nullable final String title, Throwable error) {
        // When message is null, error must not be null. RuntimeException and Error fall back to
        // toString() so the class name is shown. Other exceptions use the localized message, and
        // if that is also null, toString() is used below.
        if (message == null) {
            if (error instanceof RuntimeException || error instanceof Error) {
                message = error.toString();
            } else {
                message = error.getLocalizedMessage();
            }
        }
        final String messageFinal = message != null ? message : error.toString();
        Runnable doRun = () -> {
            final JComponent panel = createFixedWidthHtmlMessage(
                    messageFinal, 750);
            JOptionPane.showMessageDialog(c, panel, title, JOptionPane.ERROR_MESSAGE);
        };
        // SwingUtilities.invokeAndWait throws an Error when called on the event thread, so the
        // dialog is run directly there. On any other thread the caller blocks until the modal
        // dialog closes.
        if (SwingUtilities.isEventDispatchThread()) {
            doRun.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(doRun);
            } catch (InterruptedException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Changes how the message will be presented, so that long text will wrap, and prevent the JOptionPane from being
     * waaaay too wide.
     */
    public static JComponent createFixedWidthHtmlMessage(String message, final int maxWidth) {
        // The lowercase copy is updated together with message, so indexes found in it can be
        // applied to message.
        String messageLc = message.toLowerCase();
        if (messageLc.startsWith("<html")) {

            // Label interprets text starting with "<html" as being an html object, but sometimes the message will have
            // html nested in it.

            // Add trailing </html> if it does not exist:
            if (!messageLc.endsWith("</html>")) {
                message += "</html>";
                messageLc += "</html>";
            }
            // See if there is a second (nested) "<html", which must be in the main message:
            int nestedMarker = messageLc.indexOf("<html",
                    6); // Skip the first 6 chars (including the close "<" as "<html>")
            if (nestedMarker != -1) {
                // Exists, so we need to escape it:
                int nestedEnd = messageLc.lastIndexOf("</html", messageLc.length() -
                        // Don't search past the start of the trailing "</html>" (len 7)
                        8
                );
                if (nestedEnd > nestedMarker) {
                    nestedEnd = nestedEnd + 7; // Increment to be inclusive
                    // Nested section that needs to be escaped:
                    String stringToEscape = message.substring(nestedMarker, nestedEnd);
                    String escapedHtml = StringUtils.escapeXMLString(stringToEscape);
                    message = message.substring(0, nestedMarker) + escapedHtml + message.substring(nestedEnd);
                    // Multi-line message should have <br> instead of "\n", if it is being cast/treated as an html string
                    message = message.replace("\n", "<br>");
                }
            }
        } else {
            // '&' is not escaped, so entity text already in a plain message is rendered as the
            // character it names.
            message = "<html>" +
                    message

                            // Escape markup and add <br> to any multi-line text
                            .replace("<", "&lt;")
                            .replace(">", "&gt;")
                            .replace("\n", "<br>")
                            .replace("/", "&#47;")
                    + "</html>";
        }
        final var label = new JLabel(message);
        setPreferredSize(label, maxWidth);
        return label;
    }

    public static void setPreferredSize(JLabel label, int maxWidth) {
        setPreferredSize(label, label.getText(), maxWidth);
    }

    public static void setPreferredSize(JComponent component, String text, int maxWidth) {
        // Labels narrower than maxWidth keep their natural size. Wider ones are fixed to maxWidth,
        // with the height taken from laying out the HTML view at that width, plus insets.
        if (component.getPreferredSize().width >= maxWidth) {
            View view = BasicHTML.createHTMLView(component, text);
            view.setSize(maxWidth, view.getPreferredSpan(View.Y_AXIS));
            float preferredSpan = view.getPreferredSpan(View.Y_AXIS);
            Insets insets = component.getInsets();
            int horizontalInsets = insets.left + insets.right;
            int verticalInsets = insets.top + insets.bottom;
            component.setPreferredSize(new Dimension(maxWidth + horizontalInsets, (int) preferredSpan + verticalInsets));
        }
    }

    public static void reportAndLogException(Level level, @Nullable Component c, String msg, @Nullable String title, Throwable t) {
        log.log(level, msg, t);
        reportException(c, msg, title, t);
    }

    public static void reportAndLogException(Level level, @Nullable Component c, String msg, Throwable t) {
        reportAndLogException(level, c, msg, null, t);
    }

    public static Stream<Throwable> streamChain(final Throwable e) {
        final Stream.Builder<Throwable> builder = Stream.builder();
        // Includes e itself. A null e gives an empty stream.
        for (Throwable t = e; t != null; t = t.getCause()) {
            builder.add(t);
        }
        return builder.build();
    }

    @Nullable
    public static <E extends Throwable> E findInChain(final Throwable error, final Class<E> exceptionClassToFind) {
        // Subclasses match too. The match nearest to error is returned, or null if none matches.
        return (E) streamChain(error)
                .filter(throwable -> exceptionClassToFind.isAssignableFrom(throwable.getClass()))
                .findFirst()
                .orElse(null);
    }

    /** Removes wrapper exceptions. */
    public static Exception unwrapException(final Throwable e) {
        // A wrapper with a null cause ends in the IllegalArgumentException below, as "Cannot
        // unwrap null".
        if (e instanceof InvocationTargetException) {
            return unwrapException(e.getCause());
        }
        if (e instanceof WrapperException) {
            return unwrapException(e.getCause());
        }
        // If this is not one of the wrapper classes, but is a non-Exception Throwable, then we need to re-throw
        // that value directly.
        if (e instanceof Error) {
            // Errors are rethrown because the return type only allows Exception.
            throw (Error) e;
        }
        if (e instanceof Exception) {
            return (Exception) e;
        }
        throw new IllegalArgumentException("Cannot unwrap " + e, e);
    }

    /**
     * Wraps a call to a {@link Callable} so it cannot throw a checked exception.
     *
     * @throws RuntimeException If the callable throws an exception. The exception will be wrapped in a
     *     RuntimeException.
     */
    public static <T> T noException(Callable<T> function) {
        // RuntimeExceptions are wrapped as well. Errors propagate unwrapped because only Exception
        // is caught.
        try {
            return function.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first throwable in the cause chain (starting with {@code t}) that is an instance of
     * {@code throwableType}, or null if there is none.
     */
    @Nullable
    public static <S extends Throwable> S getSpecificCause(Throwable t, Class<S> throwableType) {
        Throwable result = t;
        // A null t returns null.
        while (result != null && !throwableType.isAssignableFrom(result.getClass())) {
            result = result.getCause();
        }
        return (S) result;
    }

    /** Like {@link Throwable#printStackTrace()}, but returns a string prefixed with the exception class name. */
    public static String stackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        // printStackTrace also starts with toString(), so the class name appears twice, as in
        // "java.io.IOException: java.io.IOException: msg".
        out.append(e.getClass().getName()).append(": ");
        try (PrintWriter s = new PrintWriter(out)) {
            e.printStackTrace(s);
        }
        return out.toString();
    }

    /**
     * Returns an exception message instead of the whole exception: the message for non-runtime exceptions that have
     * one, otherwise the exception's toString().
     */
    public static Serializable exceptionToMessage(Throwable throwable, boolean localized) {
        // For RuntimeExceptions, the class name is probably more important to communicate to the end-user than the
        // message.
        return (!(throwable instanceof RuntimeException)) && !StringUtils.isEmpty(throwable.getMessage()) ?
                localized ? throwable.getLocalizedMessage() : throwable.getMessage() :
                throwable.toString();
    }
}
