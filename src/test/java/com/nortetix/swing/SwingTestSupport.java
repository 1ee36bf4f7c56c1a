/*
 * Helpers for Swing tests: onEdt runs a Callable on the event thread and hands its result or
 * exception back to the calling thread, waitFor repeats onEdt until the result counts as ready,
 * and find walks a container's component tree so that showingWindowWith and button can pick out
 * windows and buttons by predicate or label.
 */
package com.nortetix.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Runs code on the event thread and waits for windows and components in Swing tests. */
public final class SwingTestSupport {
    private SwingTestSupport() {
    }

    /**
     * Blocks until the task has run on the event thread. An Exception the task throws is stored
     * there and rethrown here, so the test thread sees it. invokeAndWait refuses to be called from
     * the event thread itself, so this method is meant for test threads.
     */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Polls on the event thread until the task returns non-null, for up to ten seconds. */
    public static <T> T waitFor(Callable<T> task) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(task);
            // Boolean.FALSE counts as not ready, so a Callable<Boolean> can wait for a condition
            // by returning TRUE once it holds. An exception from the task ends the wait at once
            // rather than being retried.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** A showing window that has a component matching the predicate, or null. */
    public static Window showingWindowWith(Predicate<Component> predicate) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !find(w, predicate).isEmpty()) {
                return w;
            }
        }
        return null;
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component c : find(root, type::isInstance)) {
            result.add(type.cast(c));
        }
        return result;
    }

    public static List<Component> find(Container root, Predicate<Component> predicate) {
        List<Component> result = new ArrayList<>();
        // Depth first, with each component tested before its children; the root itself is never
        // tested.
        for (Component c : root.getComponents()) {
            if (predicate.test(c)) {
                result.add(c);
            }
            if (c instanceof Container) {
                result.addAll(find((Container) c, predicate));
            }
        }
        return result;
    }

    public static Predicate<Component> buttonText(String text) {
        return c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText());
    }

    public static AbstractButton button(Container root, String text) {
        // Throws IndexOutOfBoundsException when no button has that text; when several match, the
        // first in depth-first order wins.
        return (AbstractButton) find(root, buttonText(text)).get(0);
    }
}
