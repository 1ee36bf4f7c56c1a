package com.nortetix.mirror.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigLogin;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.SyncType;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.stubs.syncserver.SyncServerStandIn;

import java.awt.EventQueue;
import java.awt.Window;
import java.net.URL;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wizard's jobs, run under a display against the sync server stand-in and H2 databases on loopback.
 */
class WizardJobsTest {
    /**
     * Built once in start and closed in stop; serverModel logs in to it through its RMI registry
     * on the port it reports.
     */
    private static SyncServerStandIn standIn;
    /**
     * One TCP server for the hub, notes, rules-spoke and spoke databases; each database is reached
     * by appending its name to h2Base.
     */
    private static Server h2;
    private static String h2Base;
    private static final String FILES = "jdbc:h2:mem:wizard-files;DB_CLOSE_DELAY=-1";
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort. -ifNotExists lets a TCP
        // client create a database on first connect, which every connection below and the spoke
        // database rely on.
        h2 = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", dir.resolve("h2").toString()).start();
        h2Base = "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/";
        // Hub schema for the full wizard test: ORDERS refers to CUSTOMER, which the relationships
        // check expects. CUSTOMER has a MODIFIED column that updates itself, and NOTES has no key
        // and no timestamp.
        try (Connection c = DriverManager.getConnection(h2Base + "hub", "sa", "sa"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE CUSTOMER (ID INT PRIMARY KEY, NAME VARCHAR(50), EMAIL VARCHAR(100), MODIFIED TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)");
            s.execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES CUSTOMER(ID), TOTAL DECIMAL(10,2))");
            s.execute("CREATE TABLE NOTES (TEXT VARCHAR(200))");
            s.execute("INSERT INTO CUSTOMER (ID, NAME, EMAIL) VALUES (1, 'Ann', 'ann@example.org'), (2, 'Bob', 'bob@example.org')");
        }
        // Hub database for sqlModel. Both of its tables lack a key, so the keys page must create
        // one.
        try (Connection c = DriverManager.getConnection(h2Base + "notes", "sa", "sa"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE NOTES (TEXT VARCHAR(200))");
            s.execute("CREATE TABLE MEMO (TEXT VARCHAR(200))");
        }
        // Spoke database for sqlModel, holding only MEMO, so the keys test can tell which side
        // gained the new column.
        try (Connection c = DriverManager.getConnection(h2Base + "rules-spoke", "sa", "sa"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE MEMO (TEXT VARCHAR(200))");
        }
        // Port 0 again leaves the choice to the system. The credentials here must match the ones
        // serverModel passes to login.
        final Properties settings = new Properties();
        settings.setProperty("port", "0");
        settings.setProperty("email", "admin@example.com");
        settings.setProperty("password", "secret");
        settings.setProperty("filesJdbcUrl", FILES);
        standIn = new SyncServerStandIn(settings);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
        h2.stop();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // invokeAndWait runs the disposal on the event thread and blocks until it ends.
        // Window.getWindows also returns hidden, undisposed windows, so leftover message boxes are
        // cleared too.
        EventQueue.invokeAndWait(() -> {
            for (final Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    private static ServerMonitorModel serverModel() throws Exception {
        final MirrorConfigServer server = ((MirrorConfigLogin) LocateRegistry.getRegistry("127.0.0.1", standIn.getPort()).lookup(MirrorConfigLogin.BINDING_NAME))
                .login("admin@example.com", "secret", "test-machine");
        // The URL and name given here are what the wizard pages later show and save as the sync
        // address.
        final ServerMonitorModel model = new ServerMonitorModel(server, new URL("http", "127.0.0.1", 80, "/sync/"), "sync");
        model.getConfigurationsTableModel();
        // Registers the model with Application before any wizard page is built from it.
        Application.create(model);
        return model;
    }

    private static WizardDriver openWizard(final ServerMonitorModel serverModel) throws Exception {
        return openWizard(serverModel, new MirrorConfig());
    }

    /**
     * Builds and shows the dialog on the event thread and returns it from there. It then polls
     * every 100 ms, up to 50 times (about 5 seconds), until the driver reports a page. The driver
     * is returned even if no page appeared, so the caller's first assertion is what fails.
     */
    private static WizardDriver openWizard(final ServerMonitorModel serverModel, final MirrorConfig config) throws Exception {
        final WizardDialog dialog = WizardDriver.onEdt(() -> {
            // Set on the config before the dialog is built, so the pages read this address.
            config.setSyncServerInternalAddress("http://127.0.0.1:80");
            final WizardDialog d = new WizardDialog(serverModel, config);
            d.setVisible(true);
            return d;
        });
        final WizardDriver driver = new WizardDriver(dialog);
        // Showing the dialog does not guarantee its first page is ready at once, hence the short
        // wait.
        for (int i = 0; i < 50 && driver.page() == null; i++) {
            Thread.sleep(100);
        }
        return driver;
    }

    /** Picks a database type on the page shown and types the generic JDBC connection into its fields. */
    private static void chooseJdbc(final WizardDriver driver, final String database) throws Exception {
        // Selects the entry whose class has the simple name GenericSQL. If several match, the last
        // one stays selected. If none does, the selection is left as it was and the panel lookup
        // below may find nothing.
        WizardDriver.onEdt(() -> {
            // The always-true predicate takes the first JList under the page, the list of database
            // types.
            @SuppressWarnings("unchecked") final JList<Object> types = WizardDriver.find(driver.page(), JList.class, l -> true);
            for (int i = 0; i < types.getModel().getSize(); i++) {
                if (types.getModel().getElementAt(i).getClass().getSimpleName().equals("GenericSQL")) {
                    types.setSelectedIndex(i);
                }
            }
            // The JDBC settings panel the selection brings up; its private text fields are reached
            // by field name.
            final SqlServerConfig panel = WizardDriver.find(driver.page(), SqlServerConfig.class, p -> true);
            ((JTextField) WizardDriver.field(panel, "jdbcUrlField")).setText(h2Base + database);
            ((JTextField) WizardDriver.field(panel, "userField")).setText("sa");
            ((JTextField) WizardDriver.field(panel, "passwordField1")).setText("sa");
            // onEdt takes a task that returns a value, so null is returned when there is nothing
            // to give back.
            return null;
        });
    }

    /** The combo boxes of a hub table's row on the keys page, in order: key 1, key 2, modification, creation, write-back. */
    private static java.util.List<javax.swing.JComboBox<?>> keyRow(final WizardPanel page, final String table) throws Exception {
        // The hub's row lives on the "sourcePanel" side.
        return keyRow(page, "sourcePanel", table);
    }

    /** The combo boxes of a table's row on one side ("sourcePanel" or "destPanel") of the keys page. */
    private static java.util.List<javax.swing.JComboBox<?>> keyRow(final WizardPanel page, final String side, final String table) throws Exception {
        // Walks the side panel's children in their layout order. Each JLabel starts a row, and the
        // row is kept only when the label text equals the table name; combos are collected until
        // the next label. With the children CUSTOMER, five combos, NOTES, five combos, asking for
        // "NOTES" yields the last five. An unknown table yields an empty list, so a following
        // get(0) throws.
        return WizardDriver.onEdt(() -> {
            final java.util.List<javax.swing.JComboBox<?>> row = new java.util.ArrayList<>();
            boolean inRow = false;
            for (final java.awt.Component c : ((javax.swing.JPanel) WizardDriver.field(page, side)).getComponents()) {
                if (c instanceof javax.swing.JLabel) {
                    inRow = table.equals(((javax.swing.JLabel) c).getText());
                } else if (inRow && c instanceof javax.swing.JComboBox) {
                    row.add((javax.swing.JComboBox<?>) c);
                }
            }
            return row;
        });
    }

    /** Picks the entry shown with this text (a column or "Create it for me"); returns at once, as an entry may open a box. */
    private static void pick(final javax.swing.JComboBox<?> combo, final String text) {
        // invokeLater, not invokeAndWait: choosing "Create it for me" opens a modal box, which
        // would block this thread until someone answers it. Callers wait for the box or for the
        // result instead.
        EventQueue.invokeLater(() -> {
            for (int i = 0; i < combo.getItemCount(); i++) {
                final Object item = combo.getItemAt(i);
                // Action entries are matched by their NAME value, all others by their string form.
                // The first match wins, and no match changes nothing.
                if (text.equals(item instanceof javax.swing.Action ? ((javax.swing.Action) item).getValue(javax.swing.Action.NAME) : String.valueOf(item))) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
        });
    }

    /** Waits until the combo of the table's row shows the column, or a message box comes up (returned). */
    private static JOptionPane waitForPick(final WizardPanel page, final String table, final int combo, final String column) throws Exception {
        // Polls every 100 ms, up to 100 times (about 10 seconds). It returns at once when a
        // message box is showing, and callers assert that box is null, so a box here counts as an
        // error. Otherwise it returns null once combo number `combo` of the row shows the column.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            final JOptionPane box = WizardDriver.onEdt(WizardDriver::messageBox);
            final java.util.List<javax.swing.JComboBox<?>> row = keyRow(page, table);
            // The size check keeps get from running before the row's combos have all been built.
            if (box != null || row.size() > combo && column.equals(String.valueOf(WizardDriver.onEdt(row.get(combo)::getSelectedItem)))) {
                return box;
            }
        }
        // Neither the column nor a box came up in time.
        throw new AssertionError(table + " never showed " + column);
    }

    @Test
    @Timeout(120)
    void sqlHubToSqlSpoke_fromNamingToSavingAndRunningTheSchemaSql() throws Exception {
        final ServerMonitorModel serverModel = serverModel();
        // addNewConfig supplies the config, so the saved one can later be found on the server by
        // name.
        final WizardDriver driver = openWizard(serverModel, serverModel.addNewConfig());
        // A new wizard opens on the sync type page.
        assertEquals(SyncTypePanel.class, driver.page().getClass());
        WizardDriver.onEdt(() -> {
            driver.model().getCurrentConfig().setName("Shop");
            driver.model().getCurrentConfig().setSyncType(SyncType.serverToServer);
            return null;
        });
        // next() returns a message box if one came up; null means the wizard went on to the next
        // page.
        assertNull(driver.next());
        chooseJdbc(driver, "hub");
        assertNull(driver.next());
        chooseJdbc(driver, "spoke");
        WizardDriver.onEdt(() -> {
            // Set after the spoke's database is entered, before the pages that depend on it are
            // reached.
            driver.model().getCurrentConfig().setSchemaMapped(true);
            return null;
        });
        // Drives page after page until a box other than the saved notice appears, the dialog
        // closes, or the spoke's schema page is reached. Each branch below does what its page
        // needs before next is called.
        JOptionPane box = null;
        while (box == null && driver.dialog.isDisplayable()) {
            final WizardPanel page = driver.page();
            if (page instanceof TableSelectionPanel) {
                WizardDriver.onEdt(() -> {
                    // the user picks the tables by hand: the radio button, then every table of the tree
                    ((javax.swing.AbstractButton) WizardDriver.field(page, "selectedLayoutsButton")).doClick();
                    final com.nortetix.swing.CheckBoxTree tree = WizardDriver.find(page, com.nortetix.swing.CheckBoxTree.class, t -> true);
                    tree.checkSubTree(new javax.swing.tree.TreePath(tree.getModel().getRoot()), true);
                    return null;
                });
            }
            if (page instanceof TableConfigurationPanel) {
                WizardDriver.onEdt(() -> {
                    // Server-to-server configs are refused without an administrator address, as
                    // the notification test shows.
                    driver.model().getCurrentConfig().setAdminEmail("admin@example.org");
                    return null;
                });
            }
            if (page instanceof PrimaryKeyAndModStampMappingPanel) {
                // the generic JDBC type finds no timestamps: the user picks them, and makes the missing ones, in the combos
                pick(keyRow(page, "NOTES").get(0), "Create it for me");
                // The first box asks for the new column's name; OK keeps the proposed one.
                WizardDriver.answer(WizardDriver.waitForMessageBox(5000), JOptionPane.OK_OPTION);
                // The lowercase "id" is the name proposed for NOTES's new key.
                assertNull(waitForPick(page, "NOTES", 0, "id"));
                // CUSTOMER takes its existing MODIFIED column, which the final check confirms it
                // keeps.
                pick(keyRow(page, "CUSTOMER").get(2), "MODIFIED");
                pick(keyRow(page, "ORDERS").get(2), "Create it for me");
                WizardDriver.answer(WizardDriver.waitForMessageBox(5000), JOptionPane.OK_OPTION);
                // After the name is accepted for ORDERS, a second box offers to make the same
                // column for all tables. Answering yes should also fill NOTES's combo, and
                // CUSTOMER keeps its own pick.
                final JOptionPane forAll = WizardDriver.waitForMessageBox(5000);
                assertTrue(WizardDriver.text(forAll).contains("for all tables"), WizardDriver.text(forAll));
                WizardDriver.answer(forAll, JOptionPane.YES_OPTION);
                final JOptionPane error = waitForPick(page, "NOTES", 2, "Modification_Timestamp");
                assertNull(error, () -> WizardDriver.text(error));
                // the other table's combo lists the column made for it
                final javax.swing.JComboBox<?> notesStamp = keyRow(page, "NOTES").get(2);
                assertTrue(WizardDriver.onEdt(() -> java.util.stream.IntStream.range(0, notesStamp.getItemCount())
                        .anyMatch(i -> "Modification_Timestamp".equals(String.valueOf(notesStamp.getItemAt(i))))));
                // after those picks, a creation timestamp made for every table
                pick(keyRow(page, "CUSTOMER").get(3), "Create it for me");
                WizardDriver.answer(WizardDriver.waitForMessageBox(5000), JOptionPane.OK_OPTION);
                WizardDriver.answer(WizardDriver.waitForMessageBox(5000), JOptionPane.YES_OPTION);
                for (final String table : new String[]{"NOTES", "ORDERS", "CUSTOMER"}) {
                    final JOptionPane creationError = waitForPick(page, table, 3, "Creation_Timestamp");
                    assertNull(creationError, () -> WizardDriver.text(creationError));
                }
            }
            // The hub's schema page is passed. The loop stops on the spoke's page, whose SQL is
            // reviewed below; the private "hub" flag tells the two apart.
            if (page instanceof SchemaCreationPanel && !((Boolean) WizardDriver.field(page, "hub"))) {
                break;
            }
            box = driver.next();
            // The saved notice is expected and is not an error: it is dismissed and the loop goes
            // on. The pause gives the next page time to show.
            if (box != null && WizardDriver.text(box).contains("has been saved")) {
                WizardDriver.answer(box, JOptionPane.OK_OPTION);
                box = null;
                Thread.sleep(500);
            }
        }
        // driver.steps is the record of pages and messages, printed to explain a failure.
        assertNull(box, () -> "Steps: " + driver.steps);
        System.out.println("Steps: " + driver.steps);
        // If the saved notice was not recorded during the loop, it must still come up now.
        if (driver.steps.stream().noneMatch(step -> step.contains("has been saved"))) {
            // the message may come up after the next page shows
            final JOptionPane savedBox = WizardDriver.waitForMessageBox(5000);
            assertTrue(WizardDriver.text(savedBox).contains("has been saved"), WizardDriver.text(savedBox));
            WizardDriver.answer(savedBox, JOptionPane.OK_OPTION);
        }
        // the configuration was saved on the server when the spoke's post-configuration page passed
        final MirrorConfig saved = serverModel.getConfigServer().getConfigurations().stream().filter(c -> c.getName().equals("Shop")).findFirst().orElseThrow();
        // CUSTOMER, ORDERS and NOTES, all picked in the tree.
        assertEquals(3, saved.getSpokeTables().size());
        // the relationship was found on entering the Relationships page
        assertEquals("[CUSTOMER]", saved.getHubTableWithName("ORDERS").getForeignKeys().stream().map(com.nortetix.mirror.model.ForeignKeyInfo::getToTable).collect(java.util.stream.Collectors.toList()).toString());
        // review the generated SQL and run it on the spoke
        final String sql = WizardDriver.onEdt(() -> ((javax.swing.JTextArea) WizardDriver.field(driver.page(), "sqlTextArea")).getText());
        assertTrue(sql.contains("CREATE TABLE"), sql);
        // The button is found by its text, read from the runSqlButton field, since the driver
        // clicks by text.
        driver.click(WizardDriver.onEdt(() -> ((javax.swing.AbstractButton) WizardDriver.field(driver.page(), "runSqlButton")).getText()));
        // Running the SQL asks for confirmation first, then reports its outcome in a second box;
        // the outcome is only printed.
        final JOptionPane confirm = WizardDriver.waitForMessageBox(5000);
        assertNotNull(confirm);
        WizardDriver.answer(confirm, JOptionPane.OK_OPTION);
        final JOptionPane done = WizardDriver.waitForMessageBox(5000);
        System.out.println("After running the SQL: " + WizardDriver.text(done));
        WizardDriver.answer(done, JOptionPane.OK_OPTION);
        // The spoke database was created empty on first connect, so three tables in PUBLIC means
        // the SQL created all three.
        try (Connection c = DriverManager.getConnection(h2Base + "spoke", "sa", "sa");
             ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE"})) {
            int tables = 0;
            while (rs.next()) {
                tables++;
            }
            assertEquals(3, tables);
        }
        // the picks on the keys page reached the spoke's tables
        final java.util.Map<String, String> picks = new java.util.TreeMap<>();
        for (final TableConfig table : saved.getSpokeTables()) {
            picks.put(table.getTableName(), table.getPrimaryKey1() + "/" + table.getModTimeColumn() + "/" + table.getCreationTimestampColumn());
        }
        // CUSTOMER keeps its own ID and MODIFIED. NOTES gets the created id, ORDERS the shared
        // modification column, and all three the shared creation column.
        assertEquals("{CUSTOMER=ID/MODIFIED/Creation_Timestamp, NOTES=id/Modification_Timestamp/Creation_Timestamp, ORDERS=ID/Modification_Timestamp/Creation_Timestamp}", picks.toString());
        assertTrue(sql.contains("\"Modification_Timestamp\" TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE"), sql);
    }

    /** A wizard model over the stand-in with the hub and spoke H2 databases, as the database pages leave it. */
    private static WizardModel sqlModel() throws Exception {
        final MirrorConfig config = new MirrorConfig();
        config.setName("Rules");
        config.setSyncType(SyncType.serverToServer);
        config.setSchemaMapped(true);
        final WizardModel model = serverModel().withConfig(config);
        // true sets up the hub node, false the spoke node.
        for (final boolean hub : new boolean[]{true, false}) {
            model.getConfigClientNodes(hub).setSelectedType(new com.nortetix.mirror.model.dbtypes.GenericSQL());
            final com.nortetix.mirror.model.CustomJDBCProperties db = (com.nortetix.mirror.model.CustomJDBCProperties) model.getConfigClientNodes(hub).getDatabaseProperties();
            db.setJdbcURL(h2Base + (hub ? "notes" : "rules-spoke"));
            db.setUsername("sa");
            db.setPassword("sa");
        }
        model.updateConfigFromConfigClientNodes();
        return model;
    }

    /** The relationship row (column and table boxes) of a table on the relationships page that is still blank or half-entered. */
    private static javax.swing.JComboBox<?>[] relationshipRow(final ForeignKeyMappingPanel page, final String table) {
        // An array, because the lambda below cannot assign local variables. Both entries stay null
        // when no editor matches.
        final javax.swing.JComboBox<?>[] row = new javax.swing.JComboBox<?>[2];
        // The first ForeignKeyEditor for the table whose relatesTo box has no selection is taken.
        // A completed row of the same table is skipped, so a later call finds the next blank one.
        // The predicate cannot throw checked exceptions, so reflection errors are rethrown
        // unchecked.
        WizardDriver.find(page, javax.swing.JPanel.class, p -> {
            try {
                if (p.getClass().getSimpleName().equals("ForeignKeyEditor") && ((com.nortetix.mirror.model.TableInfo) WizardDriver.field(p, "tableInfo")).getTableName().equals(table)
                        && ((javax.swing.JComboBox<?>) WizardDriver.field(p, "relatesTo")).getSelectedItem() == null) {
                    row[0] = (javax.swing.JComboBox<?>) WizardDriver.field(p, "foreignKey");
                    row[1] = (javax.swing.JComboBox<?>) WizardDriver.field(p, "relatesTo");
                    return true;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return false;
        });
        return row;
    }

    @Test
    void relationshipsPage_refusesAHalfEnteredRowOfAnyTable_andThePreviewLinksEachTableByItsExactName() throws Exception {
        try (Connection c = DriverManager.getConnection(h2Base + "notes", "sa", "sa"); Statement s = c.createStatement()) {
            // items are made by admins, order items by users
            for (final String table : new String[]{"ADMIN_USERS (ID INT PRIMARY KEY", "USERS (ID INT PRIMARY KEY", "ITEMS (ID INT PRIMARY KEY, CREATED_BY INT", "ORDER_ITEMS (ID INT PRIMARY KEY, CREATED_BY INT"}) {
                s.execute("CREATE TABLE " + table + ", MODIFIED TIMESTAMP)");
            }
        }
        final WizardModel model = sqlModel();
        final java.util.List<String> tables = java.util.List.of("ADMIN_USERS", "USERS", "ITEMS", "ORDER_ITEMS");
        // Builds one hub and spoke pair per name; pair.a is the hub side, read from the source
        // database.
        model.buildTableMap(tables);
        final java.util.Map<TableConfig, String> mapping = new java.util.HashMap<>();
        // Every table is to be created on the spoke.
        tables.forEach(t -> mapping.put(model.getTableMap().get(t).a, WizardModel.CREATE_THIS_TABLE));
        model.validateTableMapping(mapping);
        for (final com.nortetix.data.tuple.Pair<TableConfig, TableConfig> pair : model.getTableMap().values()) {
            // The hub side gets the MODIFIED column read from the database. orElseThrow fails if
            // it is missing.
            pair.a.setModTimeColumn(model.getSource().getTableInfo(pair.a.getTableName()).getColumnWithName("MODIFIED", true).orElseThrow());
            // The spoke side gets a clone, so the two TableConfigs do not share one column object.
            pair.b.setModTimeColumn(pair.a.getModTimeColumn().clone());
        }
        model.updateFieldMappings(null);
        model.setAllFieldMappings(null);
        model.getCurrentConfig().setExpressSetup(false); // custom setup shows the relationships page
        final ForeignKeyMappingPanel page = WizardDriver.onEdt(() -> {
            final ForeignKeyMappingPanel p = new ForeignKeyMappingPanel(model);
            p.prepareToMakeVisible(null);
            return p;
        });
        // the user picks a column in the row of ITEMS (not the last table) but no table for it, and presses Next
        final com.nortetix.core.FeedbackException refused = assertThrows(com.nortetix.core.FeedbackException.class, () -> WizardDriver.onEdt(() -> {
            relationshipRow(page, "ITEMS")[0].setSelectedItem("CREATED_BY");
            return page.saveChanges();
        }));
        // The message must name the column whose table is missing.
        assertTrue(refused.getMessage().contains("CREATED_BY"), refused.getMessage());
        // completes it, links ORDER_ITEMS to USERS, and goes on to the preview
        assertTrue(WizardDriver.onEdt(() -> {
            relationshipRow(page, "ITEMS")[1].setSelectedItem("ADMIN_USERS");
            final javax.swing.JComboBox<?>[] orderItems = relationshipRow(page, "ORDER_ITEMS");
            orderItems[0].setSelectedItem("CREATED_BY");
            orderItems[1].setSelectedItem("USERS");
            return page.saveChanges();
        }));
        // A preview built from the same model. Its private list of joins is read and each join is
        // formatted as one side <- many side, then sorted, so the order the joins are drawn in
        // does not matter.
        final java.util.List<String> joins = WizardDriver.onEdt(() -> {
            final ERDPreviewPanel preview = new ERDPreviewPanel(model);
            preview.prepareToMakeVisible(null);
            final java.util.List<String> result = new java.util.ArrayList<>();
            for (final ERD.Join join : (java.util.List<ERD.Join>) WizardDriver.field(WizardDriver.field(preview, "erd"), "joins")) {
                result.add(join.one.tog.name + "." + join.one.name + " <- " + join.many.tog.name + "." + join.many.name);
            }
            java.util.Collections.sort(result);
            return result;
        });
        // each key is on the table of its exact name, whichever relationship is drawn first
        assertEquals("[ADMIN_USERS.ID <- ITEMS.CREATED_BY, USERS.ID <- ORDER_ITEMS.CREATED_BY]", joins.toString());
    }

    @Test
    void tableMappedToCreateThisTable_becomesATableToCreate_andItsMissingPrimaryKeyIsRefused() throws Exception {
        final WizardModel model = sqlModel();
        // NOTES in the notes database has no key, so the check below must refuse it.
        model.buildTableMap(java.util.List.of("NOTES"));
        final TableConfig notes = model.getTableMap().get("NOTES").a;
        // A mutable map is passed in case validateTableMapping changes the map it is given.
        model.validateTableMapping(new java.util.HashMap<>(java.util.Map.of(notes, WizardModel.CREATE_THIS_TABLE)));
        final TableConfig spoke = model.getTableMap().get("NOTES").b;
        // Mapping to CREATE_THIS_TABLE makes the spoke side a table to create, under the hub
        // table's name.
        assertTrue(spoke.isCreateSchema());
        assertEquals("NOTES", spoke.getTableName());
        final com.nortetix.core.FeedbackException refused = org.junit.jupiter.api.Assertions.assertThrows(com.nortetix.core.FeedbackException.class, model::validatePrimaryKeyAndModStamps);
        assertEquals("You must specify a primary key for NOTES", refused.getMessage());
    }

    /** The column names of a table in one of the H2 databases. */
    private static String columns(final String database, final String table) throws Exception {
        // getColumns matches the table name as a pattern inside the PUBLIC schema. The result is
        // the list's string form, such as "[TEXT, id]".
        final java.util.List<String> names = new java.util.ArrayList<>();
        try (Connection c = DriverManager.getConnection(h2Base + database, "sa", "sa"); ResultSet rs = c.getMetaData().getColumns(null, "PUBLIC", table, "%")) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        }
        return names.toString();
    }

    /** Picks "Create it for me" in a key menu, accepts the name, and waits until the key is made (or a box comes up). */
    private static void createKey(final PrimaryKeyAndModStampMappingPanel page, final String side, final int combo) throws Exception {
        // Picks the entry without blocking, then accepts the proposed name in the box it opens.
        pick(keyRow(page, side, "MEMO").get(combo), "Create it for me");
        WizardDriver.answer(WizardDriver.waitForMessageBox(5000), JOptionPane.OK_OPTION);
        // Polls every 100 ms, up to 50 times. It stops when a box comes up or when either MEMO
        // table has a column containing "id"; the two tables are checked together. The extra 300
        // ms after the loop gives the page time to refresh its rows.
        for (int i = 0; i < 50 && WizardDriver.onEdt(WizardDriver::messageBox) == null && !(columns("notes", "MEMO") + columns("rules-spoke", "MEMO")).contains("id"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    @Test
    @Timeout(60)
    void keysPage_createItForMe_makesTheKeyInTheTableOfItsOwnSide() throws Exception {
        final WizardModel model = sqlModel();
        model.buildTableMap(java.util.List.of("MEMO"));
        // MEMO is mapped to the existing spoke table of the same name, so each side keeps its own
        // table.
        model.validateTableMapping(new java.util.HashMap<>(java.util.Map.of(model.getTableMap().get("MEMO").a, "MEMO")));
        final PrimaryKeyAndModStampMappingPanel page = WizardDriver.onEdt(() -> {
            final PrimaryKeyAndModStampMappingPanel p = new PrimaryKeyAndModStampMappingPanel(model);
            p.prepareToMakeVisible(null);
            return p;
        });
        // key 1 of the spoke's row, then key 2 of the hub's row
        createKey(page, "destPanel", 0);
        // Key 1 of the spoke's row adds id to rules-spoke only, leaving the hub's MEMO unchanged.
        assertEquals("[TEXT]/[TEXT, id]", columns("notes", "MEMO") + "/" + columns("rules-spoke", "MEMO"));
        createKey(page, "sourcePanel", 1);
        // Key 2 of the hub's row then adds id to the notes database.
        assertEquals("[TEXT, id]/[TEXT, id]", columns("notes", "MEMO") + "/" + columns("rules-spoke", "MEMO"));
    }

    @Test
    void theServersCopyOfTheConfig_keepsThePagesControlsBound() throws Exception {
        final WizardModel model = sqlModel();
        // The page is built before the config is replaced, so it must follow the replacing object
        // rather than the one it first saw.
        final TableSelectionPanel page = WizardDriver.onEdt(() -> new TableSelectionPanel(model));
        // the database page's check puts the server's copy (equal to it) in place of the config
        new DatabaseIntrospector(model.getConfigServer(), model.getSource().getDatabaseProperties()).validateDatabaseProperties(null, model, null, true, false, true);
        WizardDriver.onEdt(() -> {
            // Turning off layout detection on the config now in place must select the manual
            // button on the page.
            model.getCurrentConfig().setDetectLayouts(false);
            assertTrue(((javax.swing.AbstractButton) WizardDriver.field(page, "selectedLayoutsButton")).isSelected());
            return null;
        });
    }

    @Test
    void aCrumbPastTheStepShown_goesNoFurtherThanTheFirstStepNotDone() throws Exception {
        WizardDriver.onEdt(() -> {
            final WizardCrumbs crumbs = new WizardCrumbs();
            // Index 1 makes the second step the one shown.
            crumbs.setSelectedPanel(crumbs.panels.get(1));
            // "End" asks for the last step. The wizard must stop at the first step not yet done,
            // which is "ALMOST Done".
            WizardDriver.find(crumbs, javax.swing.JButton.class, b -> "End".equals(b.getText())).doClick();
            assertEquals("ALMOST Done", crumbs.panels.getSelectedItem().getCrumbName());
            return null;
        });
    }

    @Test
    void notificationAddressesMustBeValidEmail_andServerToServerNeedsOne() throws Exception {
        final WizardModel model = sqlModel();
        final java.util.List<TableConfig> none = java.util.List.of();
        // The third argument is only the text JUnit shows on failure; it does not check the
        // exception's message.
        assertThrows(com.nortetix.core.FeedbackException.class, () -> model.validateTableConfiguration(none), "administrator email address is required");
        // Addresses may be separated by commas. A single bad one is refused, and the message names
        // it.
        model.getCurrentConfig().setAdminEmail("admin@example.org, not-an-address");
        final com.nortetix.core.FeedbackException refused = org.junit.jupiter.api.Assertions.assertThrows(com.nortetix.core.FeedbackException.class, () -> model.validateTableConfiguration(none));
        assertEquals("Invalid email address: not-an-address", refused.getMessage());
        // Spaces also separate addresses; two valid ones pass without an exception.
        model.getCurrentConfig().setAdminEmail("admin@example.org ops@example.org");
        model.validateTableConfiguration(none);
    }

    /** Picks a database type on the page shown, types into the first field of its panel, and checks the setting is kept. */
    private static String chooseKind(final WizardDriver driver, final String kind, final boolean hub) throws Exception {
        // An array, because the lambda cannot assign locals. [0] is the panel's class name and [1]
        // the text the field holds after typing.
        final String[] result = new String[2];
        WizardDriver.onEdt(() -> {
            @SuppressWarnings("unchecked") final JList<Object> types = WizardDriver.find(driver.page(), JList.class, l -> true);
            for (int i = 0; i < types.getModel().getSize(); i++) {
                if (types.getModel().getElementAt(i).getClass().getSimpleName().equals(kind)) {
                    types.setSelectedIndex(i);
                }
            }
            final DatabaseConfigPanel panel = WizardDriver.find(driver.page(), DatabaseConfigPanel.class, p -> true);
            result[0] = panel.getClass().getSimpleName();
            // The first enabled, showing text field, since hidden or disabled fields of the panel
            // could not be typed into by a user.
            final JTextField first = WizardDriver.find(panel, JTextField.class, f -> f.isEnabled() && f.isShowing());
            first.setText("kept-" + kind);
            // Read back rather than assumed, in case the field changes what is typed.
            result[1] = first.getText();
            return null;
        });
        // hub picks the node whose properties are checked: true for the hub, false for the spoke.
        final com.nortetix.mirror.model.DatabaseProperties properties = driver.model().getConfigClientNodes(hub).getDatabaseProperties();
        assertEquals(kind, properties.getType().getClass().getSimpleName());
        final java.io.StringWriter json = new java.io.StringWriter();
        // Serializes the properties with Jackson through their own writeFields. The typed text
        // must appear in the JSON, which shows the panel wrote it into the properties.
        try (com.fasterxml.jackson.core.JsonGenerator gen = new com.fasterxml.jackson.databind.ObjectMapper().getFactory().createGenerator(json)) {
            gen.writeStartObject();
            properties.writeFields(gen);
            gen.writeEndObject();
        }
        assertTrue(json.toString().contains(result[1]), kind + ": " + json);
        return result[0];
    }

    @Test
    @Timeout(60)
    void otherDatabaseKinds_panelsOpenAndKeepTheirSettings() throws Exception {
        final WizardDriver driver = openWizard(serverModel());
        WizardDriver.onEdt(() -> {
            driver.model().getCurrentConfig().setName("Kinds");
            driver.model().getCurrentConfig().setSyncType(SyncType.serverToServer);
            return null;
        });
        assertNull(driver.next());
        final java.util.Map<String, String> panels = new java.util.LinkedHashMap<>();
        // Each kind is tried on the hub page in turn. JDBC is then chosen, so the hub page can be
        // passed with next.
        for (final String kind : new String[]{"Salesforce", "IMAP", "RedShift"}) {
            panels.put(kind, chooseKind(driver, kind, true));
        }
        chooseJdbc(driver, "hub");
        assertNull(driver.next());
        // The spoke page shows the fourth kind.
        panels.put("DynamoDB", chooseKind(driver, "DynamoDB", false));
        assertEquals("{Salesforce=SalesforceDatabaseConfigPanel, IMAP=IMAPDatabaseConfigPanel, RedShift=RedShiftConfigPanel, DynamoDB=DynamoDBConfigPanel}", panels.toString());
        // DynamoDB's page after the tables: capacities go into its settings
        final com.nortetix.sync.dynamodb.DynamoProperties dynamo = (com.nortetix.sync.dynamodb.DynamoProperties) driver.model().getFirstDestination().getDatabaseProperties();
        WizardDriver.onEdt(() -> {
            // false builds the spoke's page. It must ask to be shown, and its single spinner sets
            // the read capacity, so 25 typed there reads back as 25.
            final PostConfigPanel post = new PostConfigPanel(driver.model(), false);
            assertEquals(WizardPanel.DisplayMode.display, post.shouldDisplay());
            post.prepareToMakeVisible(driver.dialog);
            WizardDriver.find(post, javax.swing.JSpinner.class, sp -> true).setValue(25);
            return null;
        });
        assertEquals(25, dynamo.getReadCapacity());
    }

    /** Runs SQL on the stand-in's database of FileMaker files, as the user's work in FileMaker. */
    private static void inFiles(final String... sql) throws Exception {
        // Statements run in order on one connection; a failing one throws and skips the rest.
        try (Connection c = DriverManager.getConnection(FILES, "sa", ""); Statement s = c.createStatement()) {
            for (final String each : sql) {
                s.execute(each);
            }
        }
    }

    /** Chooses one more file in the files-to-download box of the page shown. */
    private static void chooseFileToDownload(final WizardDriver driver, final String file) throws Exception {
        // invokeLater, since the click opens a modal chooser that would block the caller.
        EventQueue.invokeLater(((javax.swing.JButton) WizardDriver.field(driver.page(), "chooseFilesButton"))::doClick);
        com.nortetix.swing.CheckBoxTree tree = null;
        // Polls every 100 ms, up to 50 times, for a showing dialog other than the wizard, and
        // takes the tree in its content pane.
        for (int i = 0; i < 50 && tree == null; i++) {
            Thread.sleep(100);
            tree = WizardDriver.onEdt(() -> {
                for (final Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof javax.swing.JDialog && w != driver.dialog) {
                        return WizardDriver.find(((javax.swing.JDialog) w).getContentPane(), com.nortetix.swing.CheckBoxTree.class, t -> true);
                    }
                }
                return null;
            });
        }
        final com.nortetix.swing.CheckBoxTree files = tree;
        WizardDriver.onEdt(() -> {
            // getRowCount counts only displayed rows, so only visible nodes are checked. Each
            // matching file has its subtree ticked before "Select files" closes the chooser.
            for (int row = 0; row < files.getRowCount(); row++) {
                if (((com.nortetix.mirror.model.HostedDatabaseOrFolder) files.getPathForRow(row).getLastPathComponent()).getName().equals(file)) {
                    files.checkSubTree(files.getPathForRow(row), true);
                }
            }
            WizardDriver.find(javax.swing.SwingUtilities.getWindowAncestor(files), javax.swing.AbstractButton.class, b -> "Select files".equals(b.getText())).doClick();
            return null;
        });
    }

    @Test
    @Timeout(120)
    void fileMakerServerHubToFileMakerGoSpoke_throughSetupLayoutsAndFilesToSaving() throws Exception {
        // Each schema stands for a file: Contacts holds a Person table, and Images is empty.
        inFiles("CREATE SCHEMA \"Contacts\"", "CREATE TABLE \"Contacts\".\"Person\" (\"PrimaryKey\" VARCHAR(36) PRIMARY KEY, \"Name\" VARCHAR(50))",
                "CREATE SCHEMA \"Images\"");
        final ServerMonitorModel serverModel = serverModel();
        final WizardDriver driver = openWizard(serverModel);
        WizardDriver.onEdt(() -> {
            driver.model().getCurrentConfig().setName("Contacts");
            driver.model().getCurrentConfig().setSyncType(SyncType.fmClientTofmServer);
            return null;
        });
        assertNull(driver.next());
        // the database server is the sync server's machine; the file is picked from the server's list
        final FMServerConfigPanelV6 server = WizardDriver.onEdt(() -> WizardDriver.find(driver.page(), FMServerConfigPanelV6.class, p -> true));
        WizardDriver.onEdt(() -> {
            ((JTextField) WizardDriver.field(server, "userField")).setText("sync");
            ((JTextField) WizardDriver.field(server, "passwordField1")).setText("sync");
            return null;
        });
        // The button opens the list of files as a modal box, hence invokeLater and the wait for
        // it.
        EventQueue.invokeLater(((javax.swing.JButton) WizardDriver.field(server, "chooseDatabaseButton"))::doClick);
        final JOptionPane chooser = WizardDriver.waitForMessageBox(5000);
        WizardDriver.onEdt(() -> {
            WizardDriver.find(chooser, JList.class, l -> true).setSelectedValue("Contacts", false);
            return null;
        });
        WizardDriver.answer(chooser, JOptionPane.OK_OPTION);
        // Gives the panel time to copy the choice into its database field.
        Thread.sleep(300);
        assertEquals("Contacts", WizardDriver.onEdt(() -> ((JTextField) WizardDriver.field(server, "databaseField")).getText()));
        JOptionPane box = null;
        while (box == null && driver.dialog.isDisplayable()) {
            final WizardPanel page = driver.page();
            if (page instanceof FileMakerBasicSetupPanelV6) {
                // the user pastes the sync table, and the script with the sync URL the page shows, into the file,
                // then waits for the page's once-a-second check to tick the steps off
                final String url = WizardDriver.onEdt(() -> ((JTextField) WizardDriver.field(page, "syncUrlField")).getText());
                inFiles("CREATE TABLE \"Contacts\".SYNC_SETUP (CONFIG_NAME VARCHAR(100), CONFIG_ID VARCHAR(36), SYNC_URL VARCHAR(200), SYNC_URL_EXTERNAL VARCHAR(200))",
                        "INSERT INTO \"Contacts\".SYNC_SETUP VALUES ('Contacts', '" + driver.model().getCurrentConfig().getId() + "', '" + url + "', NULL)");
                final javax.swing.JLabel scriptTick = (javax.swing.JLabel) WizardDriver.field(page, "copyScriptLabel");
                // Waits up to about 5 seconds for the script step's tick icon to appear.
                for (int i = 0; i < 50 && WizardDriver.onEdt(scriptTick::getIcon) == null; i++) {
                    Thread.sleep(100);
                }
            }
            if (page instanceof LayoutCreationPanelV6) {
                // The sync table the layout page asks for, with a key and a self-updating
                // modification timestamp.
                inFiles("CREATE TABLE \"Contacts\".\"Sync_Person\" (\"PrimaryKey\" VARCHAR(36) PRIMARY KEY, \"Name\" VARCHAR(50), "
                        + "\"ModificationTimestamp\" TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)");
            }
            if (page instanceof TableConfigurationPanel) {
                WizardDriver.onEdt(() -> {
                    // Set before the page is passed, so the wizard goes on without asking.
                    driver.model().getCurrentConfig().setMultipleTimeZones(false);
                    return null;
                });
            }
            if (page instanceof AutoUpdateConfiguration) {
                chooseFileToDownload(driver, "Images.fmp12");
                Thread.sleep(300);
                // Contacts was already chosen as the hub file; Images is added by hand, so the
                // label lists both.
                assertEquals("<html>Contacts, Images</html>", WizardDriver.onEdt(() -> ((javax.swing.JLabel) WizardDriver.field(page, "filesListLabel")).getText()));
            }
            box = driver.next();
            // Same handling as in the SQL test: the saved notice is dismissed and the loop goes
            // on.
            if (box != null && WizardDriver.text(box).contains("has been saved")) {
                WizardDriver.answer(box, JOptionPane.OK_OPTION);
                box = null;
                Thread.sleep(500);
            }
        }
        assertNull(box, () -> "Steps: " + driver.steps);
        System.out.println("Steps: " + driver.steps);
        // The last recorded step must be the saved notice on the download page.
        assertTrue(driver.steps.get(driver.steps.size() - 1).startsWith("AutoUpdateConfiguration -> message: <html>The configuration has been saved"), driver.steps::toString);
        final MirrorConfig saved = serverModel.getConfigServer().getConfigurations().stream().filter(c -> c.getName().equals("Contacts")).findFirst().orElseThrow();
        assertEquals(com.nortetix.mirror.model.dbtypes.FileMakerServerV6.class, saved.getHubDatabaseProperties().getType().getClass());
        final com.nortetix.mirror.model.FMServerPropertiesV6 hubFile = (com.nortetix.mirror.model.FMServerPropertiesV6) saved.getHubDatabaseProperties();
        // The hub host is the sync server's address given to ServerMonitorModel.
        assertEquals("127.0.0.1/Contacts", hubFile.getHostname() + "/" + hubFile.getDatabase());
        assertEquals(com.nortetix.mirror.model.FileMakerGoPropertiesV6.class, saved.getFirstSpokeProperties().getClass());
        // The devices get a copy of the hub file, and both chosen files are downloaded, in order.
        assertTrue(saved.isFileMakerSpokeDuplicateOfHub());
        assertEquals(java.util.List.of("Contacts", "Images"), saved.getSpokeDownloadDatabaseNames());
        assertEquals("[Sync_Person]", saved.getHubTables().stream().map(TableConfig::getTableName).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("[Sync_Person]", saved.getSpokeTables().stream().map(TableConfig::getTableName).collect(java.util.stream.Collectors.toList()).toString());
        // Key and timestamp were taken from the Sync_Person columns made on the layout page.
        assertEquals("PrimaryKey", saved.getHubTables().get(0).getPrimaryKey1().getName());
        assertEquals("ModificationTimestamp", saved.getHubTables().get(0).getModTimeColumn().getName());
    }

    @Test
    void aFieldNamedRecid_isRefusedForAFileMakerHub() throws Exception {
        // The column is named RecId, while the expected message below names 'recid'.
        inFiles("CREATE SCHEMA \"Items\"", "CREATE TABLE \"Items\".\"Sync_Item\" (\"PrimaryKey\" VARCHAR(36) PRIMARY KEY, \"RecId\" INT)");
        final MirrorConfig config = new MirrorConfig();
        config.setName("Items");
        config.setSyncType(SyncType.fmClientTofmServer);
        final WizardModel model = serverModel().withConfig(config);
        model.getConfigClientNodes(true).setSelectedType(new com.nortetix.mirror.model.dbtypes.FileMakerServerV6());
        ((com.nortetix.mirror.model.FMServerPropertiesV6) model.getConfigClientNodes(true).getDatabaseProperties()).setDatabase("Items");
        model.getConfigClientNodes(false).setSelectedType(new com.nortetix.mirror.model.dbtypes.FileMakerGoV6());
        // the devices get a copy of the hub file, as the Go spoke panel sets it
        ((com.nortetix.mirror.model.FileMakerGoPropertiesV6) model.getConfigClientNodes(false).getDatabaseProperties()).getServerProperties().setDatabase("Items");
        // Copies both nodes' settings into the config before the tables are mapped.
        model.updateConfigFromConfigClientNodes();
        model.buildTableMap(java.util.List.of("Sync_Item"));
        model.validateTableMapping(new java.util.HashMap<>(java.util.Map.of(model.getTableMap().get("Sync_Item").a, "Sync_Item")));
        model.updateFieldMappings(null);
        // Refused when all field mappings are set, after updateFieldMappings has run without
        // complaint.
        final com.nortetix.core.FeedbackException refused = assertThrows(com.nortetix.core.FeedbackException.class, () -> model.setAllFieldMappings(null));
        assertTrue(refused.getMessage().startsWith("You cannot sync a field named 'recid'"), refused.getMessage());
    }
}
