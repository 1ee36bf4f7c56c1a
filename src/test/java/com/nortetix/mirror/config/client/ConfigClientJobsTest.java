/*
 * Exercises the configuration client's jobs end to end against a SyncServerStandIn that is started
 * once for the class and reached through its RMI registry on loopback. Each test either builds a
 * ServerMonitorModel with model() or drives Swing windows on the event thread, then polls with
 * waitFor until a window, an option pane or a server state shows up. Modal boxes are opened from
 * another thread or through invokeLater, which leaves the test thread free to find the pane and
 * answer it with setValue. The class-wide temp directory holds the download folder, the
 * configuration files and the H2 base directory. After each test, closeWindows disposes every
 * window so that a pane left over from one test cannot satisfy another test's wait.
 */
package com.nortetix.mirror.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.core.FeedbackException;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.io.ZipExtractor;
import com.nortetix.mirror.config.ConfigurationList;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigLogin;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.ServerStatus;
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.mirror.model.dbtypes.MySQL;
import com.nortetix.stubs.syncserver.SyncServerStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration client's jobs, run against the sync server stand-in on a loopback port.
 */
class ConfigClientJobsTest {
    /**
     * Shared by every test and closed only in stopStandIn, so configurations, schedules and
     * devices on the server carry over from test to test; counts are therefore compared with a
     * value read at the start of the test.
     */
    private static SyncServerStandIn standIn;
    @TempDir
    static Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The download folder gets one file, which databaseDownloadReachesTheClientAndUnpacks
        // expects to find in the unpacked download.
        final Path downloads = Files.createDirectories(dir.resolve("downloads"));
        Files.writeString(downloads.resolve("Orders.fmp12"), "data");
        final Properties settings = new Properties();
        // The port actually used is always read back through standIn.getPort() when a connection
        // is made.
        settings.setProperty("port", "0");
        settings.setProperty("email", "admin@example.com");
        settings.setProperty("password", "secret");
        settings.setProperty("downloadFolder", downloads.toString());
        settings.setProperty("syncSeconds", "30");
        settings.setProperty("pollSeconds", "0.2");
        standIn = new SyncServerStandIn(settings);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Runs on the event thread and waits for it to finish. waitForOptionPane scans all
        // windows, so a dialog still showing from an earlier test could otherwise be matched.
        EventQueue.invokeAndWait(() -> {
            for (final Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /**
     * Looks up the object bound under MirrorConfigLogin.BINDING_NAME in the registry at the
     * server's port and logs in with the credentials set in startStandIn. The machine name
     * "test-machine" is the device that removeDeviceTakesTheDeviceSelectedInTheSortedTable expects
     * to remain.
     */
    private static MirrorConfigServer login() throws Exception {
        return ((MirrorConfigLogin) LocateRegistry.getRegistry("127.0.0.1", standIn.getPort()).lookup(MirrorConfigLogin.BINDING_NAME))
                .login("admin@example.com", "secret", "test-machine");
    }

    private static ServerMonitorModel model() throws Exception {
        // Each call makes a fresh login, so every test gets its own model. The result of
        // getConfigurationsTableModel is not kept; the call only has to happen before
        // Application.create.
        final ServerMonitorModel model = new ServerMonitorModel(login(), new URL("http", "127.0.0.1", 80, "/sync/"), "sync");
        model.getConfigurationsTableModel();
        Application.create(model);
        return model;
    }

    /** A configuration file as the export writes it, with a hub and a spoke. */
    private static File configFile(final String name) throws Exception {
        // The hub and the spoke both get default MySQL properties. The address set here is the one
        // importDuplicateExportDelete checks after import.
        final MirrorConfig config = new MirrorConfig();
        config.setName(name);
        config.setSyncServerInternalAddress("http://127.0.0.1:80");
        config.setHubDatabaseProperties(new MySQL().createDatabaseProperties());
        config.addSpokeDatabaseProperties(new MySQL().createDatabaseProperties());
        // The name takes the " sync Configuration.txt" form;
        // importRefusesOtherFilesAndAsksBeforeOverwriting shows that a config.json file is refused
        // on import.
        final File file = dir.resolve(name + " sync Configuration.txt").toFile();
        Files.writeString(file.toPath(), config.toJSON());
        return file;
    }

    /**
     * Calls the probe up to 200 times, 50 ms apart, which is about 10 seconds plus probe time, and
     * returns the first non-null value. A probe signals "not yet" with null, which is why the
     * boolean checks below map false to null. An AssertionError on timeout fails the test instead
     * of letting it hang.
     */
    private static <T> T waitFor(final java.util.function.Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            final T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    /** Waits for a shown option pane whose message contains the text. */
    private static JOptionPane waitForOptionPane(final String text) throws InterruptedException {
        // Matches the first showing JDialog whose first JOptionPane either has a message whose
        // string form contains the text, or has a component message holding a JLabel with that
        // text. An empty text therefore matches any showing option pane.
        return waitFor(() -> {
            for (final Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog) {
                    final JOptionPane pane = WizardDriver.find(((JDialog) window).getContentPane(), JOptionPane.class, p -> true);
                    if (pane != null && (String.valueOf(pane.getMessage()).contains(text)
                            || pane.getMessage() instanceof Container && WizardDriver.find((Container) pane.getMessage(), JLabel.class, l -> String.valueOf(l.getText()).contains(text)) != null)) {
                        return pane;
                    }
                }
            }
            return null;
        });
    }

    @Test
    void loginWindowRefusesAWrongPasswordThenOpensTheList() throws Exception {
        final AtomicReference<LoginFrame> frame = new AtomicReference<>();
        // Built and clicked on the event thread. doClick returns before the login completes, so
        // the refusal is polled for afterwards.
        EventQueue.invokeAndWait(() -> {
            frame.set(new LoginFrame());
            frame.get().hostField.setText("127.0.0.1:" + standIn.getPort());
            frame.get().emailField.setText("admin@example.com");
            frame.get().passwordField.setText("wrong");
            frame.get().loginButton.doClick();
        });
        // The ternary maps "not yet" to null, so waitFor keeps polling until the refusal text
        // appears.
        waitFor(() -> frame.get().messageLabel.getText().contains("Wrong e-mail address or password") ? true : null);

        EventQueue.invokeAndWait(() -> {
            frame.get().passwordField.setText("secret");
            frame.get().loginButton.doClick();
        });
        // A successful login is observed only as a ConfigurationList window that is showing. Its
        // title pairs the server name with the host.
        final Window list = waitFor(() -> {
            for (final Window window : Window.getWindows()) {
                if (window instanceof ConfigurationList && window.isShowing()) {
                    return window;
                }
            }
            return null;
        });
        assertEquals("sync (127.0.0.1)", ((ConfigurationList) list).getTitle());
        // getServerUrl is static on LoginFrame, so it is read without the frame instance.
        assertEquals(new URL("http://127.0.0.1:80/sync/"), LoginFrame.getServerUrl());
    }

    @Test
    void importDuplicateExportDelete() throws Exception {
        final ServerMonitorModel model = model();
        final int before = model.getConfigurations().size();
        final File file = configFile("Orders");
        // The imported configuration becomes the model's current configuration.
        model.importConfigFile(file);
        final MirrorConfig imported = model.getCurrentConfig();
        assertEquals("Orders", imported.getName());
        // The address of this server replaces the one in the file.
        assertEquals("http://127.0.0.1:80", imported.getSyncServerInternalAddress());
        // With the selection cleared, cancelling an edit of an empty MirrorConfig must not select
        // a row again.
        model.getConfigurationsTableSelectionModel().clearSelection();
        model.withConfig(new MirrorConfig()).cancelEdit();
        assertTrue(model.getConfigurationsTableSelectionModel().isSelectionEmpty());

        model.duplicateConfig(imported, "Orders Copy");
        // One configuration from the import and one from the duplicate give before + 2.
        assertEquals(before + 2, model.getConfigurations().size());

        final File exported = dir.resolve("export.txt").toFile();
        // The duplicate is now the current configuration, which is why the exported text holds
        // "Orders Copy".
        model.exportConfigFile(model.getCurrentConfig(), exported);
        assertTrue(Files.readString(exported.toPath()).contains("Orders Copy"));

        // Deleting the copy brings both the client's list and the server's own list to before + 1
        // and leaves no row selected.
        model.deleteMirrorConfig(model.getCurrentConfig(), true);
        assertTrue(model.getConfigurationsTableSelectionModel().isSelectionEmpty());
        assertEquals(before + 1, model.getConfigurations().size());
        assertEquals(before + 1, model.getConfigServer().getConfigurations().size());
    }

    @Test
    void importRefusesOtherFilesAndAsksBeforeOverwriting() throws Exception {
        final ServerMonitorModel model = model();
        final File notText = dir.resolve("config.json").toFile();
        Files.writeString(notText.toPath(), "{}");
        // A file not in the export's name form is refused with FeedbackException, and nothing is
        // added.
        assertThrows(FeedbackException.class, () -> model.importConfigFile(notText));

        final File file = configFile("Invoices");
        model.importConfigFile(file);
        final int count = model.getConfigurations().size();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // Importing the same name again raises a modal question that blocks the calling thread, so
        // the import runs on its own thread while this thread finds the prompt. Any throwable is
        // kept for the check below.
        final Thread importAgain = new Thread(() -> {
            try {
                model.importConfigFile(file);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        importAgain.start();
        final JOptionPane prompt = waitForOptionPane("Invoices already exists");
        // Answering Cancel must end the import with no error and no new configuration, so the
        // count read after the first import still holds.
        EventQueue.invokeAndWait(() -> prompt.setValue(JOptionPane.CANCEL_OPTION));
        // Waits at most 5 seconds; a thread still running here leaves failure empty, so the count
        // check decides.
        importAgain.join(5000);
        assertEquals(null, failure.get());
        assertEquals(count, model.getConfigurations().size());
    }

    @Test
    void syncNowScheduleAndCancelShowInTheStatus() throws Exception {
        final ServerMonitorModel model = model();
        model.importConfigFile(configFile("Status"));
        final MirrorConfig config = model.getCurrentConfig();
        final MirrorConfigServer server = model.getConfigServer();

        // Starts a sync for the configuration's id with both other arguments null. The status read
        // straight after must list one active entry for that id, carrying the configuration's
        // name.
        server.doSync(config.getId().toString(), null, null);
        ServerStatus status = server.getServerStatus();
        final SyncStatus running = status.getSyncStatusMap().get(config.getId()).iterator().next();
        assertTrue(running.isSyncActive());
        assertEquals("Status", running.getConfigName());

        // 60,000 is stored unchanged in the server's schedule map and reported as "every 60
        // seconds", so the value is in milliseconds. A frequency of -1 removes the schedule.
        model.setSyncFrequency(config.getId(), 60_000);
        assertEquals(60_000, server.getSchedules().get(config.getId()));
        assertTrue(server.getServerStatus().getLastFinishedSyncStatus().getText().contains("Auto-sync every 60 seconds"));
        model.setSyncFrequency(config.getId(), -1);
        assertEquals(null, server.getSchedules().get(config.getId()));

        // Cancelling drops the id from the status map, and the last finished status reports the
        // cancel.
        server.cancelCurrentSyncs();
        status = server.getServerStatus();
        assertEquals(null, status.getSyncStatusMap().get(config.getId()));
        assertTrue(status.getLastFinishedSyncStatus().getText().contains("Sync canceled"));
    }

    @Test
    void scanForInvalidDataFromTheRowPopup() throws Exception {
        // Starts an H2 TCP server on a free port with -ifNotExists, so that connecting to "scan"
        // and "scan-spoke" creates those databases under the temp directory.
        final org.h2.tools.Server h2 = org.h2.tools.Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", dir.resolve("h2").toString()).start();
        final String url = "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/";
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(url + "scan", "sa", "sa"); java.sql.Statement s = c.createStatement()) {
            s.execute("CREATE TABLE ITEMS (ID INT PRIMARY KEY, MODIFIED TIMESTAMP)");
            // Two of the three rows have no modification time; the scan must report them as "2
            // record(s)" on the hub.
            s.execute("INSERT INTO ITEMS VALUES (1, CURRENT_TIMESTAMP), (2, NULL), (3, NULL)");
            final MirrorConfig config = new MirrorConfig();
            config.setName("Scan");
            config.setSyncServerInternalAddress("http://127.0.0.1:80");
            // Both sides use GenericSQL properties cast to CustomJDBCProperties so that a JDBC
            // URL, a user and a password can be set. Only the name decides which side is the hub.
            for (final String db : new String[]{"scan", "scan-spoke"}) {
                final com.nortetix.mirror.model.CustomJDBCProperties properties = (com.nortetix.mirror.model.CustomJDBCProperties) new com.nortetix.mirror.model.dbtypes.GenericSQL().createDatabaseProperties();
                properties.setJdbcURL(url + db);
                properties.setUsername("sa");
                properties.setPassword("sa");
                if (db.equals("scan")) {
                    config.setHubDatabaseProperties(properties);
                } else {
                    config.addSpokeDatabaseProperties(properties);
                }
            }
            final com.nortetix.mirror.model.TableConfig table = new com.nortetix.mirror.model.TableConfig();
            table.setTableName("ITEMS");
            table.setPrimaryKey1(new com.nortetix.mirror.model.ColumnInfo("ID", java.sql.Types.INTEGER, true));
            table.setModTimeColumn(new com.nortetix.mirror.model.ColumnInfo("MODIFIED", java.sql.Types.TIMESTAMP, true));
            // The hub and the spoke get the same table settings, the second as a clone.
            config.addTablesToSync(table, table.clone());
            final File file = dir.resolve("Scan sync Configuration.txt").toFile();
            Files.writeString(file.toPath(), config.toJSON());
            final ServerMonitorModel model = model();
            model.importConfigFile(file);
            final AtomicReference<JMenuItem> item = new AtomicReference<>();
            // The list is built on the event thread. The Scan row is chosen by its first-column
            // text, and the popup item is found before any click.
            EventQueue.invokeAndWait(() -> {
                final ConfigurationList list = new ConfigurationList(model);
                list.setVisible(true);
                final JTable configs = WizardDriver.find(list.getContentPane(), JTable.class, t -> true);
                configs.clearSelection();
                for (int row = 0; row < configs.getRowCount(); row++) {
                    if ("Scan".equals(String.valueOf(configs.getValueAt(row, 0)))) {
                        configs.getSelectionModel().setSelectionInterval(row, row);
                    }
                }
                item.set(WizardDriver.find(configs.getComponentPopupMenu(), JMenuItem.class, i -> "Scan for Invalid Data".equals(i.getText())));
            });
            // invokeLater, because the click opens a modal result box; invokeAndWait would block
            // here until that box was closed.
            EventQueue.invokeLater(() -> item.get().doClick());
            final JOptionPane errors = waitForOptionPane("ITEMS");
            assertEquals("Validation errors found", ((JDialog) errors.getTopLevelAncestor()).getTitle());
            assertTrue(String.valueOf(errors.getMessage()).contains("Table 'ITEMS' on the hub: 2 record(s)"), String.valueOf(errors.getMessage()));
            EventQueue.invokeAndWait(() -> errors.setValue("OK"));

            // The connection stays open for this. Once every row has a timestamp, the same item is
            // clicked again and must report no problems.
            s.execute("UPDATE ITEMS SET MODIFIED = CURRENT_TIMESTAMP WHERE MODIFIED IS NULL");
            EventQueue.invokeLater(() -> item.get().doClick());
            final JOptionPane clean = waitForOptionPane("did not show any problems");
            EventQueue.invokeAndWait(() -> clean.setValue(JOptionPane.OK_OPTION));
        } finally {
            // Stops H2 even when an assertion has failed.
            h2.stop();
        }
    }

    @Test
    void resetSyncDataWithNoSelectedRowDoesNothing() throws Exception {
        final ServerMonitorModel model = model();
        // The list is never shown. With no row selected, "All SyncData" in the reset submenu must
        // return quietly. A modal box here would block inside invokeAndWait and hang the test.
        EventQueue.invokeAndWait(() -> {
            final JTable configs = WizardDriver.find(new ConfigurationList(model).getContentPane(), JTable.class, t -> true);
            configs.clearSelection();
            final JMenu reset = WizardDriver.find(configs.getComponentPopupMenu(), JMenu.class, m -> true);
            WizardDriver.find(reset.getPopupMenu(), JMenuItem.class, i -> "All SyncData".equals(i.getText())).doClick();
        });
    }

    @Test
    void databaseDownloadReachesTheClientAndUnpacks() throws Exception {
        final ServerMonitorModel model = model();
        model.importConfigFile(configFile("Download"));
        // Try-with-resources closes the download stream. The zip is named after the configuration.
        try (InputStreamInfo download = model.getConfigServer().downloadDatabases(model.getCurrentConfig())) {
            assertEquals("Download.zip", download.getName());
            final File target = Files.createDirectories(dir.resolve("unpacked")).toFile();
            final File[] files = new ZipExtractor().extractZip(new ZipInputStream(download.getStream()), target);
            final List<String> names = new ArrayList<>();
            for (final File file : files) {
                names.add(file.getName());
            }
            assertTrue(names.contains("Orders.fmp12"), names.toString());
        }
        // a link made with the dialog's defaults (a copy with data, made on the server), then disabled
        final String configId = model.getCurrentConfig().getId().toString();
        // The arguments false and true are the dialog defaults named in the comment above.
        model.getConfigServer().createDownloadURL(configId, false, true);
        final MirrorConfig disabled = model.getConfigServer().revokeDownloadURL(configId);
        // After revocation both lists of initial-sync UUIDs are empty, and their string forms
        // concatenate to "[][]".
        assertEquals("[][]", disabled.getFullInitialSyncUUIDs() + "" + disabled.getCloneInitialSyncUUIDs());
    }

    @Test
    void licensingDialogShowsTheDemoAndRefusesAKey() throws Exception {
        final ServerMonitorModel model = model();
        final AtomicReference<LicenseManagementDialog> dialog = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            dialog.set(new LicenseManagementDialog(null, model));
            final JComponent content = (JComponent) dialog.get().getContentPane();
            assertTrue(WizardDriver.find(content, JLabel.class, l -> String.valueOf(l.getText()).contains("Demo")) != null);
            final List<JTextField> fields = new ArrayList<>();
            // List.add returns true, so the negated predicate is always false. As a result, find
            // never stops early and collects every JTextField in tree order: index 0 is the key
            // and index 1 is the e-mail.
            WizardDriver.find(content, JTextField.class, f -> !fields.add(f));
            fields.get(0).setText("AAAA-BBBB-CCCC-DDDD");
            fields.get(1).setText("someone@example.com");
        });
        // invokeLater, because the refusal is a modal box.
        EventQueue.invokeLater(() -> WizardDriver.find(dialog.get().getContentPane(), AbstractButton.class, b -> "Set License".equals(b.getText())).doClick());
        // The empty text matches whichever option pane shows first; the title check then confirms
        // that it is the refusal.
        final JOptionPane refused = waitForOptionPane("");
        assertEquals("Invalid License", ((JDialog) refused.getTopLevelAncestor()).getTitle());
        EventQueue.invokeAndWait(() -> refused.setValue("OK"));
    }

    @Test
    void removeDeviceTakesTheDeviceSelectedInTheSortedTable() throws Exception {
        // model() logs in as "test-machine", and the statement below logs in again as
        // "zz-machine", so the account has two devices.
        final ServerMonitorModel model = model();
        ((MirrorConfigLogin) LocateRegistry.getRegistry("127.0.0.1", standIn.getPort()).lookup(MirrorConfigLogin.BINDING_NAME))
                .login("admin@example.com", "secret", "zz-machine");
        final AtomicReference<LicenseManagementDialog> dialog = new AtomicReference<>();
        final AtomicReference<String> shown = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            dialog.set(new LicenseManagementDialog(null, model));
            final JTable devices = WizardDriver.find(dialog.get().getContentPane(), JTable.class, t -> true);
            devices.getRowSorter().toggleSortOrder(0);
            devices.getRowSorter().toggleSortOrder(0); // by name, descending: the device added last shows first
            // getValueAt takes view indices, so row 0 is the first row the user sees after the
            // descending sort.
            devices.setRowSelectionInterval(0, 0);
            shown.set(String.valueOf(devices.getValueAt(0, 0)));
        });
        assertEquals("admin@example.com (zz-machine)", shown.get());
        EventQueue.invokeLater(() -> WizardDriver.find(dialog.get().getContentPane(), AbstractButton.class, b -> "Remove Selected Devices".equals(b.getText())).doClick());
        final JOptionPane confirm = waitForOptionPane("This will delete");
        // The confirmation must name the device selected in the sorted view, not the one at model
        // row 0.
        assertTrue(String.valueOf(confirm.getMessage()).contains("[admin@example.com (zz-machine)]"), String.valueOf(confirm.getMessage()));
        EventQueue.invokeAndWait(() -> confirm.setValue(JOptionPane.OK_OPTION));
        // Polls until the removed device is gone. Checked exceptions are wrapped because a
        // Supplier cannot throw them.
        final List<String> left = waitFor(() -> {
            final List<String> names = new ArrayList<>();
            try {
                model.getConfigServer().getLicenseInfo(false, true).getDevices().forEach(d -> names.add(d.getName()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return names.contains("admin@example.com (zz-machine)") ? null : names;
        });
        assertTrue(left.contains("admin@example.com (test-machine)"), left.toString());
    }
}
