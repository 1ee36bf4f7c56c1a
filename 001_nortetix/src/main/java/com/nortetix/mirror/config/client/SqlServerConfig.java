/*
 * Provides a configuration-wizard panel for editing the SQL connection properties of either the
 * hub's source database or one client node. The constructor picks the properties object, and
 * initComponents lays out the fields and binds each one to a property of that object, so edits go
 * straight into it. The choose-database, choose-schema and create-database buttons act on those
 * same properties through the superclass and the wizard model's config server. validateBeforeNext
 * checks the properties, then tests a real connection on a background worker behind a wait dialog.
 * When the properties are CustomJDBCProperties, the driver and URL fields replace the host and
 * database controls.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.BindingButtonGroup;
import com.nortetix.binding.ComponentBinding;
import com.nortetix.binding.ValueWriteException;
import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.mirror.model.CustomJDBCProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.swing.DisclosurePanel;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.NotNull;

public class SqlServerConfig extends DatabaseConfigPanel {

    /**
     * The properties object that every binding reads and writes. It is the same instance held by
     * the wizard model or the client node, so edits here are seen there without any copy step.
     */
    private final SqlProperties db;

    /**
     * Loaded once per class and used only for the wait-dialog text in validateBeforeNext;
     * initComponents loads its own copy of the same bundle.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");

    /**
     * With hub true the source's database properties are edited and clientNodeInfo is not read
     * here; with hub false the client node's properties are edited.
     */
    public SqlServerConfig(final WizardModel model, @NotNull final IDatabaseType dbType, final boolean hub, final ConfigClientNodes clientNodeInfo) {
        super(model, dbType, hub, clientNodeInfo);
        // The cast assumes both sources hold SqlProperties (or a subclass such as
        // CustomJDBCProperties); any other type fails here with a ClassCastException.
        db = (SqlProperties) (hub ? model.getSource().getDatabaseProperties(): clientNodeInfo.getDatabaseProperties());
        // Must run after db is assigned, because initComponents installs bindings on db and reads
        // its port override.
        initComponents();
    }

    /**
     * Before showing the dialog, requires a hostname and both sync credentials in db; a null or
     * empty value in any of them throws FeedbackException, which the catch below reports at INFO
     * level, and the dialog is never shown.
     */
    private void createDbButtonActionPerformed() {
        final CreateDatabaseDialog dbCreation = new CreateDatabaseDialog(JOptionPane.getFrameForComponent(this));
        try {
            if (db.getHostname() == null || db.getHostname().length() == 0)
                throw new FeedbackException("You must specify a host address where the database server is running before you can create a database.");
            if (db.getUsername() == null || db.getUsername().length() == 0 || db.getPassword() == null || db.getPassword().length() == 0)
                throw new FeedbackException("You must specify a username and password that will be used for synchronization.");
            // The dialog is built fresh on each click, so only one listener is ever attached to
            // its OK button.
            dbCreation.okButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    final String dbName = dbCreation.getDatabaseName();
                    // The name is stored in db before the server call, so db keeps the new name
                    // even if creation fails.
                    db.setDatabase(dbName);
                    try {
                        // The credentials typed into the dialog are passed separately from db's
                        // own username and password, which are only checked above.
                        model.getConfigServer().createDatabase(db, dbCreation.getUsername(), new String(dbCreation.getPassword()));
                        // The dialog is disposed only on success; on failure it stays open so the
                        // user can correct the input and press OK again.
                        databaseField.setText(dbName);
                        dbCreation.dispose();
                        JOptionPane.showMessageDialog(SqlServerConfig.this, "Database '" + dbName + "' is ready to use.");
                        // Tells the wizard model that this run created a database.
                        model.setCreateDatabase(true);
                    } catch (final Exception ex) {
                        // The converted exception supplies the short message shown to the user,
                        // while the original exception is still passed along for logging.
                        Throwable t = Application.convertException(ex);
                        (new ConfigClientBugReport()).reportAndLogException(Level.WARNING, JOptionPane.getRootFrame(), t.toString(), "Could not create database " + dbName, ex);
                    }
                }
            });
            dbCreation.setVisible(true);
        } catch (final FeedbackException e) {
            new ConfigClientBugReport().reportAndLogException(Level.INFO, this, e.getMessage(), e);
        }

    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        // Generated section: each component is created first, then configured and placed with
        // GridBagConstraints, with rows 5 to 15 in column 0 for labels and column 1 for fields.
        label1 = new JLabel();
        descriptionField = new JTextField();
        hostLabel = new JLabel();
        hostField = new JTextField();
        userLabel = new JLabel();
        userField = new JTextField();
        passwordLabel = new JLabel();
        passwordField1 = new JPasswordField();
        driverClassNameLabel = new JLabel();
        driverClassNameField = new JTextField();
        jdbcUrlLabel = new JLabel();
        jdbcUrlField = new JTextField();
        advancedDisclosure = new DisclosurePanel();
        databaseLabel = new JLabel();
        panel4 = new JPanel();
        chooseDbPanel = new JPanel();
        database = new JLabel();
        chooseDatabaseButton = new JButton();
        databaseField = new JTextField();
        createDbButton = new JButton();
        schemaLabel = new JLabel();
        schemaPanel = new JPanel();
        chooseSchemaButton = new JButton();
        schemaField = new JTextField();
        mapSchemaPanel = new JPanel();
        identicalButton = new JRadioButton();
        mapSchemaButton = new JRadioButton();
        advancedOptions = new JPanel();
        label5 = new JLabel();
        label4 = new JLabel();
        portNumberField = new JTextField();

        //======== this ========
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 321};

        //---- label1 ----
        label1.setText(bundle.getString("SqlServerConfig.label1.text"));
        add(label1, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));
        add(descriptionField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- hostLabel ----
        hostLabel.setText(bundle.getString("SqlServerConfig.hostLabel.text"));
        // The same help icon is loaded for the host, user, password and database labels. With
        // LEADING or LEFT text position the text sits before the icon, and the tooltip holds the
        // help text.
        hostLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        hostLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        hostLabel.setToolTipText(bundle.getString("SqlServerConfig.hostLabel.toolTipText"));
        add(hostLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- hostField ----
        hostField.setText(bundle.getString("SqlServerConfig.hostField.text"));
        add(hostField, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- userLabel ----
        userLabel.setText(bundle.getString("SqlServerConfig.userLabel.text"));
        userLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        userLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        userLabel.setToolTipText(bundle.getString("SqlServerConfig.userLabel.toolTipText"));
        userLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(userLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));
        add(userField, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- passwordLabel ----
        passwordLabel.setText(bundle.getString("SqlServerConfig.passwordLabel.text"));
        passwordLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        passwordLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        passwordLabel.setToolTipText(bundle.getString("SqlServerConfig.passwordLabel.toolTipText"));
        passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(passwordLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));
        add(passwordField1, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- driverClassNameLabel ----
        driverClassNameLabel.setText(bundle.getString("SqlServerConfig.driverClassNameLabel.text"));
        add(driverClassNameLabel, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));
        add(driverClassNameField, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- jdbcUrlLabel ----
        jdbcUrlLabel.setText(bundle.getString("SqlServerConfig.jdbcUrlLabel.text"));
        add(jdbcUrlLabel, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));
        add(jdbcUrlField, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //======== advancedDisclosure ========
        {
            // advancedOptions is set as the expanded view while still empty; it is the same
            // instance filled further down, so the port field added later still appears when the
            // panel expands.
            advancedDisclosure.setExpandedView(advancedOptions);
            advancedDisclosure.setTitle(bundle.getString("SqlServerConfig.advancedDisclosure.title"));
        }
        // Spans both columns so the disclosure header runs the full width of the form.
        add(advancedDisclosure, new GridBagConstraints(0, 11, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- databaseLabel ----
        databaseLabel.setText(bundle.getString("SqlServerConfig.databaseLabel.text"));
        databaseLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        databaseLabel.setToolTipText(bundle.getString("SqlServerConfig.databaseLabel.toolTipText"));
        databaseLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        add(databaseLabel, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //======== panel4 ========
        {
            panel4.setLayout(new BorderLayout());

            //======== chooseDbPanel ========
            {
                // A left-aligned FlowLayout with no vertical gap keeps the choose button flush
                // with the database field beside it.
                chooseDbPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

                //---- database ----
                chooseDbPanel.add(database);

                //---- chooseDatabaseButton ----
                chooseDatabaseButton.setText(bundle.getString("SqlServerConfig.chooseDatabaseButton.text"));
                chooseDatabaseButton.addActionListener(e -> chooseDatabaseButtonActionPerformed());
                chooseDbPanel.add(chooseDatabaseButton);
            }
            // The button group sits WEST and the text field takes the remaining CENTER width.
            panel4.add(chooseDbPanel, BorderLayout.WEST);
            panel4.add(databaseField, BorderLayout.CENTER);
        }
        add(panel4, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- createDbButton ----
        createDbButton.setText(bundle.getString("SqlServerConfig.createDbButton.text"));
        createDbButton.addActionListener(e -> createDbButtonActionPerformed());
        // Placed in column 1 only, so it lines up under the database field.
        add(createDbButton, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- schemaLabel ----
        schemaLabel.setText(bundle.getString("SqlServerConfig.schemaLabel.text"));
        schemaLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        add(schemaLabel, new GridBagConstraints(0, 14, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //======== schemaPanel ========
        {
            schemaPanel.setLayout(new BorderLayout());

            //---- chooseSchemaButton ----
            chooseSchemaButton.setText(bundle.getString("SqlServerConfig.chooseSchemaButton.text"));
            chooseSchemaButton.addActionListener(e -> chooseSchemaButtonActionPerformed());
            schemaPanel.add(chooseSchemaButton, BorderLayout.WEST);
            schemaPanel.add(schemaField, BorderLayout.CENTER);
        }
        add(schemaPanel, new GridBagConstraints(1, 14, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //======== mapSchemaPanel ========
        {
            mapSchemaPanel.setLayout(new FlowLayout());

            //---- identicalButton ----
            identicalButton.setText(bundle.getString("SqlServerConfig.identicalButton.text"));
            // This is only the initial selection. The schemaMapped binding later selects whichever button matches
            // the model.
            identicalButton.setSelected(true);
            mapSchemaPanel.add(identicalButton);

            //---- mapSchemaButton ----
            mapSchemaButton.setText(bundle.getString("SqlServerConfig.mapSchemaButton.text"));
            mapSchemaPanel.add(mapSchemaButton);
        }
        // Spans both columns with no bottom inset because it is the last row of the form.
        add(mapSchemaPanel, new GridBagConstraints(0, 15, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        //======== advancedOptions ========
        {
            advancedOptions.setLayout(new GridBagLayout());
            ((GridBagLayout)advancedOptions.getLayout()).columnWidths = new int[] {0, 142, 0, 0};
            ((GridBagLayout)advancedOptions.getLayout()).rowHeights = new int[] {0, 0, 0};
            ((GridBagLayout)advancedOptions.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0, 1.0E-4};
            ((GridBagLayout)advancedOptions.getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0E-4};

            //---- label5 ----
            label5.setText(bundle.getString("SqlServerConfig.label5.text"));
            // Spans three columns so the heading text runs above both the label and the port
            // field.
            advancedOptions.add(label5, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- label4 ----
            label4.setText(bundle.getString("SqlServerConfig.label4.text"));
            advancedOptions.add(label4, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));
            advancedOptions.add(portNumberField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));
        }
        // JFormDesigner - End of component initialization  //GEN-END:initComponents

        // Link the mapping property:
        final BindingButtonGroup areDbsIdentical = new BindingButtonGroup();
        // Both radio buttons join one BindingButtonGroup, which makes them mutually exclusive and
        // lets a single binding drive the selection.
        areDbsIdentical.add(identicalButton);
        areDbsIdentical.add(mapSchemaButton);

        // The kind of properties object, not a user choice, decides which set of fields is shown.
        final boolean customJDBC = db instanceof CustomJDBCProperties;
        driverClassNameLabel.setVisible(customJDBC);
        driverClassNameField.setVisible(customJDBC);
        jdbcUrlField.setVisible(customJDBC);
        jdbcUrlLabel.setVisible(customJDBC);
        // For custom JDBC the host, advanced port, database and create controls are hidden,
        // because the driver class and URL fields describe the connection instead. Their bindings
        // below are still installed.
        if (customJDBC) {
            hostLabel.setVisible(false);
            hostField.setVisible(false);
            advancedDisclosure.setVisible(false);
            databaseLabel.setVisible(false);
            chooseDatabaseButton.setVisible(false);
            databaseField.setVisible(false);
            createDbButton.setVisible(false);
            // A rejected driver value is reported in an error dialog placed over the URL field;
            // the binding's other behaviour comes from the base class.
            new ComponentBinding(db, "driverClassName", driverClassNameField, "text") {
                @Override
                protected void handleWriteException(final ValueWriteException e) {
                    JOptionPane.showMessageDialog(jdbcUrlField, "Invalid driver value: " + e.getMessage(), "Invalid Driver", JOptionPane.ERROR_MESSAGE);
                }
            }.install();
            new ComponentBinding(db, "jdbcURL", jdbcUrlField, "text").install();
        }
        else
            createDbButton.setVisible(!hub);

        // Replaces the label text set earlier from the same key. Apostrophes are doubled so
        // MessageFormat keeps them literal instead of treating them as quote marks. For example,
        // "Server's user ({0})" becomes "Server''s user ({0})" and formats to "Server's user (X)"
        // when the type name is X.
        userLabel.setText(MessageFormat.format(bundle.getString("SqlServerConfig.userLabel.text").replace("'", "''"), db.getType().getName()));
        passwordLabel.setText(MessageFormat.format(bundle.getString("SqlServerConfig.passwordLabel.text").replace("'", "''"), db.getType().getName()));

        // Each binding links one db property to one component's text; these are installed in both
        // layouts, even for fields hidden above.
        new ComponentBinding(db, "nickname", descriptionField, "text").install();
        new ComponentBinding(db, "hostname", hostField, "text").install();
        new ComponentBinding(db, "username", userField, "text").install();
        new ComponentBinding(db, "password", passwordField1, "text").install();
        new ComponentBinding(db, "database", databaseField, "text").install();

        new ComponentBinding(db, "schema", schemaField, "text").install();

        new ComponentBinding(db, "portNumberOverride", portNumberField, "text").install();
        // A port override already present in db opens the advanced section, so a non-default port
        // is not hidden from view.
        if (db.getPortNumberOverride() != null)
            advancedDisclosure.expand();

        // Uses the inherited database type to decide whether database listing and schemas are
        // available; when they are not, the matching controls are hidden.
        chooseDbPanel.setVisible(type.isSupportsListDatabases());
        schemaLabel.setVisible(type.isSupportsSchema());
        schemaPanel.setVisible(type.isSupportsSchema());

        // Schema mapping is offered only on client nodes.
        mapSchemaPanel.setVisible(!hub);

        // FALSE is linked to the identical button and TRUE to the map button, so schemaMapped
        // false means identical schemas. Both links are made before the binding is installed, so the
        // model's current value finds a button to select.
        areDbsIdentical.link(Boolean.FALSE, identicalButton.getModel());
        areDbsIdentical.link(Boolean.TRUE, mapSchemaButton.getModel());
        // Binds to the wizard model's current configuration rather than to db, so this choice is
        // stored apart from the connection properties.
        new ComponentBinding(model, "currentConfig.schemaMapped", areDbsIdentical, "linkedObject").install();

    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel label1;
    private JTextField descriptionField;
    private JLabel hostLabel;
    private JTextField hostField;
    private JLabel userLabel;
    private JTextField userField;
    private JLabel passwordLabel;
    private JPasswordField passwordField1;
    private JLabel driverClassNameLabel;
    private JTextField driverClassNameField;
    private JLabel jdbcUrlLabel;
    private JTextField jdbcUrlField;
    private DisclosurePanel advancedDisclosure;
    private JLabel databaseLabel;
    private JPanel panel4;
    private JPanel chooseDbPanel;
    private JLabel database;
    private JButton chooseDatabaseButton;
    private JTextField databaseField;
    private JButton createDbButton;
    private JLabel schemaLabel;
    private JPanel schemaPanel;
    private JButton chooseSchemaButton;
    private JTextField schemaField;
    private JPanel mapSchemaPanel;
    private JRadioButton identicalButton;
    private JRadioButton mapSchemaButton;
    private JPanel advancedOptions;
    private JLabel label5;
    private JLabel label4;
    private JTextField portNumberField;
    // JFormDesigner - End of variables declaration  //GEN-END:variables

    public SqlProperties getDb() {
        // Returns the live properties instance, not a copy.
        return db;
    }

    private void chooseDatabaseButtonActionPerformed() {
        // Runs before the hostname check, which reads db rather than hostField.
        ComponentBinding.triggerActiveBinding();
        if (db.getHostname() == null || db.getHostname().length() == 0) {
            // Uses a null parent and a null title, so the error is shown without a parent frame.
            JOptionPane.showMessageDialog(null,
              "You must specify a host adress before choosing a database",
              null,
              JOptionPane.ERROR_MESSAGE);
        }
        else
            databaseField.setText(super.chooseDatabase(databaseField.getText()));
    }

    private void chooseSchemaButtonActionPerformed() {
        // Runs before db is handed to the schema chooser, as in
        // chooseDatabaseButtonActionPerformed.
        ComponentBinding.triggerActiveBinding();
        super.chooseSchema(db);
    }

    @Override
    public boolean validateBeforeNext() throws FeedbackException {
        // Any FeedbackException from validation propagates to the caller before a connection is
        // attempted.
        db.validate();
        boolean result;
        try {
            // Normal completion of execute counts as a successful test. Cancelling yields false
            // without any message, and any other failure is reported and also yields false.
            new SwingWaiter<>(new SwingWorker<Void, Object>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // The connection test runs on the worker thread, so the UI stays responsive
                    // while the server is contacted.
                    model.getConfigServer().testConnectionTo(db);
                    return null;
                }

            }, SqlServerConfig.this, "Testing Database Connection", resourceBundle.getString("gui.communicating.with.server")).execute();
            result = true;
        } catch (final CanceledException e) {
            result = false;
        } catch (final ExecutionException ex) {
            Throwable t = Application.convertException(ex);
            // The report is posted to the event queue, so it appears after this method has
            // returned false. This branch shows the converted exception's message, while the
            // generic branch below shows its full toString.
            EventQueue.invokeLater(() -> {
                (new ConfigClientBugReport()).reportAndLogException(Level.WARNING, JOptionPane.getRootFrame(), t.getMessage(), "Could not connect to database " + db.getDatabase() + " as " + db.getUsername(), ex);
            });
            result = false;
        } catch (final Exception ex) {
            Throwable t = Application.convertException(ex);
            EventQueue.invokeLater(() -> {
                (new ConfigClientBugReport()).reportAndLogException(Level.WARNING, JOptionPane.getRootFrame(), t.toString(), "Could not connect to database " + db.getDatabase() + " as " + db.getUsername(), ex);
            });
            result = false;
        }

        // True only when the connection test finished without any exception.
        return result;
    }
}
