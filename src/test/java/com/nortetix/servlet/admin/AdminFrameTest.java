/*
 * Builds a webapps folder with three apps, serves it from TomcatDaemonStandIn through a local RMI
 * registry, and opens an AdminFrame on the looked-up RemoteDaemon. The test clicks the frame's
 * private buttons, found by reflection, to stop and start one app and then the whole server. After
 * each click it polls the list and label until they change, and checks the daemon directly. onEdt
 * runs each Swing access on the event dispatch thread and rethrows its exception on the test
 * thread, and waitFor polls through it.
 */
package com.nortetix.servlet.admin;

import com.nortetix.stubs.TomcatDaemonStandIn;
import com.nortetix.tomcat.TomcatStoppedException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Drives AdminFrame's buttons against the daemon stand-in, reached through its RMI registry.
 */
class AdminFrameTest {

    @Test
    @Timeout(60)
    void listsStopsAndStartsAnAppAndTheServer(@TempDir Path webapps) throws Exception {
        // The frame needs a real display, so the test is skipped when headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        for (String name : new String[] {"alpha", "beta", "manager"}) {
            Files.writeString(Files.createDirectory(webapps.resolve(name)).resolve("index.html"), name);
        }
        final TomcatDaemonStandIn standIn = new TomcatDaemonStandIn(webapps.toFile(), 0);
        // The port that bind returns is the one the registry lookup below connects to.
        final int port = standIn.bind(0);
        AdminFrame frame = null;
        try {
            // The daemon is looked up under the interface's class name.
            final RemoteDaemon daemon = (RemoteDaemon) LocateRegistry.getRegistry("127.0.0.1", port).lookup(RemoteDaemon.class.getName());
            frame = onEdt(() -> new AdminFrame(daemon));
            // These fields are private and are read by name, so renaming them in AdminFrame breaks
            // this test.
            final JList<AppInfo> appsList = field(frame, "appsList");
            final JLabel serverLabel = field(frame, "currentTomcatStateLabel");
            // The manager app is hidden.
            waitFor(() -> appsList.getModel().getSize() == 2);
            // Index 0 is alpha, so the selection below acts on alpha.
            assertEquals("alpha", onEdt(() -> appsList.getModel().getElementAt(0).name));

            onEdt(() -> { appsList.setSelectedIndex(0); return null; });
            click(frame, "stopButton");
            // The list updates after the click returns, so the test polls, then confirms through
            // the daemon itself.
            waitFor(() -> appsList.getModel().getElementAt(0).status == AppInfo.Status.stopped);
            assertEquals(AppInfo.Status.stopped, daemon.getApplications(false).get("alpha").status);
            click(frame, "startButton");
            waitFor(() -> appsList.getModel().getElementAt(0).status == AppInfo.Status.running);
            assertEquals(AppInfo.Status.running, daemon.getApplications(false).get("alpha").status);

            // The server is stopped on the daemon, not through the frame. The frame only shows it
            // after a refresh, when the label reads stopped and the list is empty.
            daemon.stopTomcat();
            assertThrows(TomcatStoppedException.class, () -> daemon.getApplications(true));
            click(frame, "refreshButton");
            waitFor(() -> serverLabel.getText().contains("stopped") && appsList.getModel().getSize() == 0);
            // startStopButton restarts the server, and the list refills with the same two visible
            // apps.
            click(frame, "startStopButton");
            waitFor(() -> serverLabel.getText().contains("running") && appsList.getModel().getSize() == 2);
            assertTrue(daemon.getApplications(true).containsKey("beta"));
        } finally {
            if (frame != null) {
                // A final copy is needed because the lambda cannot capture frame, which is
                // reassigned.
                final AdminFrame shown = frame;
                onEdt(() -> { shown.dispose(); return null; });
            }
            // Runs even when an assertion fails, so neither the window nor the server outlives the
            // test.
            standIn.shutdown();
        }
    }

    private static void click(AdminFrame frame, String buttonField) throws Exception {
        final AbstractButton button = field(frame, buttonField);
        onEdt(() -> { button.doClick(); return null; });
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 10 seconds, failing with a message rather than relying only
        // on the 60-second test timeout.
        final long end = System.currentTimeMillis() + 10_000;
        // The condition reads Swing models, so it is evaluated on the event dispatch thread.
        while (!onEdt(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(AdminFrame frame, String name) throws Exception {
        // getDeclaredField sees only fields declared in AdminFrame itself, not inherited ones.
        final Field field = AdminFrame.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(frame);
    }

    /**
     * invokeAndWait would wrap a task's exception in InvocationTargetException. Catching it inside
     * and rethrowing it here keeps its original type. It must be called from a thread other than
     * the event dispatch thread.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }
}
