/*
 * Drives a WizardDialog from the test thread. It reads the dialog's private fields by reflection,
 * runs Swing reads on the event thread through onEdt, and queues clicks with invokeLater so that a
 * modal box they raise does not block the caller. next() clicks Next and then polls for a message
 * box, for the dialog to close, or for a new page or table with Next enabled again. It records
 * each outcome in steps, which go into the failure message if the wizard stalls. The static find
 * and messageBox helpers are also used by ConfigClientJobsTest.
 */
package com.nortetix.mirror.config.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Drives an open {@link WizardDialog} the way a user does: reads the page shown, presses its buttons, and
 * answers or reports the message boxes it raises. Every step is logged, so a run reads as what the user saw.
 */
class WizardDriver {
    final WizardDialog dialog;
    /**
     * One line per next() outcome, such as "PageA -> PageB (hub)".
     */
    final List<String> steps = new ArrayList<>();

    WizardDriver(final WizardDialog dialog) {
        this.dialog = dialog;
    }

    WizardModel model() throws Exception {
        return (WizardModel) field(dialog, "model");
    }

    /**
     * getDeclaredField sees only one class, so the search moves up through each superclass. When
     * no class declares the name, a NoSuchFieldException is thrown, which progress relies on.
     */
    static Object field(final Object owner, final String name) throws Exception {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * On the event thread the call runs directly, since invokeAndWait throws an Error there.
     * Elsewhere the call runs through invokeAndWait, and any Exception it throws is caught and
     * rethrown here on the caller's thread.
     */
    static <T> T onEdt(final Callable<T> call) throws Exception {
        if (EventQueue.isDispatchThread()) {
            return call.call();
        }
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Exception> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** The wizard page now showing. */
    WizardPanel page() throws Exception {
        // The page is the first visible child of contentPanel; null is returned when none is
        // visible.
        return onEdt(() -> {
            final JPanel content = (JPanel) field(dialog, "contentPanel");
            for (final Component card : content.getComponents()) {
                if (card.isVisible()) {
                    return (WizardPanel) card;
                }
            }
            return null;
        });
    }

    /**
     * Depth-first in component order, returning the first match. The root itself is not tested.
     * Every container child is searched, so with Swing components the whole tree below the root is
     * walked.
     */
    static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> test) {
        for (final Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                final T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A message box showing now (not the wizard, nor a progress box), or null. */
    static JOptionPane messageBox() {
        for (final Window window : Window.getWindows()) {
            // The wizard window itself is skipped, so a pane found is a separate box.
            if (window.isShowing() && window instanceof JDialog && !(window instanceof WizardDialog)) {
                final JOptionPane pane = find(((JDialog) window).getContentPane(), JOptionPane.class, p -> true);
                // a progress box ("Processing...") of a background step is no message to answer
                if (pane != null && find(pane, javax.swing.JProgressBar.class, b -> true) == null) {
                    return pane;
                }
            }
        }
        return null;
    }

    /**
     * Flattens the message into one string. A String is returned as it is; a component tree gives
     * its label and text-field texts; an array is handled part by part; anything else goes through
     * String.valueOf. Each piece ends with a space.
     */
    static String text(final JOptionPane pane) {
        final Object message = pane.getMessage();
        if (message instanceof String) {
            return (String) message;
        }
        if (message instanceof Container) {
            final StringBuilder sb = new StringBuilder();
            collectText((Container) message, sb);
            return sb.toString();
        }
        if (message instanceof Object[]) {
            final StringBuilder sb = new StringBuilder();
            for (final Object part : (Object[]) message) {
                if (part instanceof Container) {
                    collectText((Container) part, sb);
                } else {
                    sb.append(part).append(' ');
                }
            }
            return sb.toString();
        }
        return String.valueOf(message);
    }

    /**
     * Appends the container's own text first, then recurses, since JLabel and text components are
     * containers too.
     */
    private static void collectText(final Container container, final StringBuilder sb) {
        if (container instanceof JLabel) {
            sb.append(((JLabel) container).getText()).append(' ');
        }
        if (container instanceof javax.swing.text.JTextComponent) {
            sb.append(((javax.swing.text.JTextComponent) container).getText()).append(' ');
        }
        for (final Component child : container.getComponents()) {
            if (child instanceof Container) {
                collectText((Container) child, sb);
            }
        }
    }

    /** Waits for a message box, up to the timeout; null when none came. */
    static JOptionPane waitForMessageBox(final long millis) throws Exception {
        // Polls every 50 ms, reading the windows on the event thread.
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            final JOptionPane pane = onEdt(WizardDriver::messageBox);
            if (pane != null) {
                return pane;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static void answer(final JOptionPane pane, final Object value) throws Exception {
        onEdt(() -> {
            // Setting the value is how the code answers the showing box.
            pane.setValue(value);
            return null;
        });
    }

    /** Clicks a button of the wizard; returns at once, as the click may open a modal box. */
    void click(final String buttonText) throws Exception {
        // Only buttons that are showing count, so a hidden page's button with the same text is
        // skipped. The failure message names the current page.
        final AbstractButton button = onEdt(() -> find(dialog.getContentPane(), AbstractButton.class, b -> buttonText.equals(b.getText()) && b.isShowing()));
        if (button == null) {
            throw new IllegalStateException("No button '" + buttonText + "' on " + page().getClass().getSimpleName());
        }
        EventQueue.invokeLater(button::doClick);
    }

    /**
     * Presses Next and waits until another page shows or the wizard closes. A message box that comes up is
     * logged and returned (still open) for the caller to answer; then the page is left as it is.
     */
    JOptionPane next() throws Exception {
        // The page and its table label before the click are kept, so that a change can be detected
        // afterwards.
        final WizardPanel before = page();
        final String beforeProgress = progress(before);
        final AbstractButton nextButton = (AbstractButton) field(dialog, "nextButton");
        EventQueue.invokeLater(nextButton::doClick);
        // Polls every 100 ms for up to 30 seconds.
        final long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            final JOptionPane pane = onEdt(WizardDriver::messageBox);
            if (pane != null) {
                steps.add(before.getClass().getSimpleName() + " -> message: " + text(pane));
                return pane;
            }
            if (!dialog.isDisplayable()) {
                steps.add(before.getClass().getSimpleName() + " -> wizard closed");
                return null;
            }
            final WizardPanel now = page();
            final boolean nextEnabled = onEdt(() -> ((javax.swing.Action) field(dialog, "nextAction")).isEnabled());
            // Next must be enabled again, so a page that is still loading does not count as
            // arrived.
            if (now != before && nextEnabled) {
                steps.add(before.getClass().getSimpleName() + " -> " + now.getClass().getSimpleName() + (hubOrSpoke(now)));
                return null;
            }
            if (now == before && nextEnabled && beforeProgress != null && !beforeProgress.equals(progress(now))) {
                // some pages (field mapping) step through their tables before moving on
                steps.add(before.getClass().getSimpleName() + " -> its next table");
                return null;
            }
        }
        // On timeout, a screen capture is saved before the error is thrown.
        screenshot("wizard-stuck");
        throw new IllegalStateException("The wizard did not move on from " + before.getClass().getSimpleName() + "; steps: " + steps);
    }

    /** The table a page that steps through the tables shows, or null. */
    private static String progress(final WizardPanel panel) throws Exception {
        // Pages without a progressLabel field give null, which turns off the same-page table check
        // in next().
        try {
            return onEdt(() -> ((JLabel) field(panel, "progressLabel")).getText());
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /** Saves the screen to target/<name>.png. */
    static void screenshot(final String name) throws Exception {
        final java.awt.Rectangle screen = new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
        javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(screen), "png", new java.io.File("target/" + name + ".png"));
    }

    /**
     * Gives " (hub)" or " (spoke)" from the page's Boolean "hub" field, or "" when the field is
     * missing or cannot be read.
     */
    private static String hubOrSpoke(final WizardPanel panel) {
        try {
            return ((Boolean) field(panel, "hub")) ? " (hub)" : " (spoke)";
        } catch (Exception e) {
            return "";
        }
    }
}
