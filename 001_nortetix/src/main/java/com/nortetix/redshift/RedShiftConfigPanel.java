/*
 * Builds the wizard panel where a RedShift connection is set up, binding each form field to one
 * RedShiftProperties object so that edits land in it directly. The constructor picks that object
 * from the wizard model's source when hub is true, or from the client node otherwise, and then
 * initComponents lays out the form and installs ComponentBinding instances, including one that
 * converts between Region objects and region code strings. The handlers for choosing a database or
 * schema and for creating a database all read that shared object, so its hostname and credentials
 * must be filled in first. validateBeforeNext checks the properties and then tests the connection
 * in the background, returning false instead of throwing when the test fails or is canceled.
 */
package com.nortetix.redshift;

import com.nortetix.aws.Region;
import com.nortetix.binding.BindingButtonGroup;
import com.nortetix.binding.ComponentBinding;
import com.nortetix.binding.ValueWriteException;
import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.mirror.config.client.ConfigClientNodes;
import com.nortetix.mirror.config.client.CreateDatabaseDialog;
import com.nortetix.mirror.config.client.DatabaseConfigPanel;
import com.nortetix.mirror.config.client.WizardModel;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.swing.DisclosurePanel;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.NotNull;

public class RedShiftConfigPanel extends DatabaseConfigPanel
{
    /**
     * Properties object that every binding reads and writes; it is chosen once in the constructor
     * and handed out by getDb.
     */
    private final RedShiftProperties db;
    /**
     * Shared bundle, used by validateBeforeNext for the progress message shown while the
     * connection test runs.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");

    public RedShiftConfigPanel(final WizardModel model, @NotNull final IDatabaseType dbType, final boolean hub, final ConfigClientNodes clientNodeInfo)
    {
        super(model, dbType, hub, clientNodeInfo);
        // The cast requires the chosen properties to be RedShiftProperties, or a
        // ClassCastException is thrown here. It runs before initComponents, which reads db while
        // wiring bindings and setting label text.
        this.db = (RedShiftProperties) (hub ? model.getSource().getDatabaseProperties() : clientNodeInfo.getDatabaseProperties());

        initComponents();
    }

    /**
     * Checks that db already has a hostname, username and password, then opens a dialog whose OK
     * button creates the database on the config server.
     */
    private void createDbButtonActionPerformed()
    {
        //First, check whether the user has filled in the required fields.
        final CreateDatabaseDialog dbCreation = new CreateDatabaseDialog(JOptionPane.getFrameForComponent(this));

        try
        {
            // These checks read db, not the text fields, so they see what the bindings have
            // written into the properties.
            if (this.db.getHostname() == null || this.db.getHostname().isEmpty())
            {
                throw new FeedbackException("You must specify a host address where the database server is running before you can create a database.");
            }
            // A null or empty value in either username or password stops creation, so both are
            // required.
            if (this.db.getUsername() == null || this.db.getUsername().isEmpty() || this.db.getPassword() == null || this.db.getPassword().isEmpty())
            {
                throw new FeedbackException("You must specify a username and password that will be used for synchronization.");
            }

            // The listener is attached before the dialog is shown, so it is in place when OK is
            // pressed.
            dbCreation.okButton.addActionListener(
                e -> {
                    final String dbName = dbCreation.getDatabaseName();
                    // The name is stored in db before createDatabase is called, so the server call
                    // receives properties that already carry the new database name.
                    this.db.setDatabase(dbName);
                    try
                    {
                        // The credentials typed into the creation dialog are passed separately
                        // from db's own username and password; the password is turned into a
                        // String for the call.
                        this.model.getConfigServer().createDatabase(db, dbCreation.getUsername(), new String(dbCreation.getPassword()));
                        databaseField.setText(dbName);
                        // The dialog is disposed only after creation succeeds; if createDatabase
                        // throws, control skips to the catch and the dialog stays open so the user
                        // can try again.
                        dbCreation.dispose();
                        JOptionPane.showMessageDialog(this, "Database '" + dbName + "' was successfully created.");
                        // Marks in the wizard model that a database was created through this
                        // panel.
                        this.model.setCreateDatabase(true);
                    }
                    catch (final Exception ex)
                    {
                        // Failures are logged at WARNING and shown against the root frame, with
                        // the exception text as the message.
                        ExceptionUtils.reportAndLogException(Level.WARNING, JOptionPane.getRootFrame(), ex.toString(), "Could not create database " + dbName, ex);
                    }
                }
            );

            dbCreation.setVisible(true);
        }
        catch (final FeedbackException e)
        {
            // Missing-field errors are reported at INFO with this panel as parent, and the
            // creation dialog is never shown.
            ExceptionUtils.reportAndLogException(Level.INFO, this, e.getMessage(), e);
        }
    }

    /**
     * Creates every component, places them on a two-column GridBagLayout, then binds them to db
     * and the wizard model and hides parts that do not apply to this database type or role.
     */
    private void initComponents()
    {
        // Loads the same strings bundle again as a local; every label text below is looked up by
        // key here.
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        this.label1 = new JLabel();
        this.descriptionField = new JTextField();
        this.hostLabel = new JLabel();
        this.hostField = new JTextField();
        this.userLabel = new JLabel();
        this.userField = new JTextField();
        this.passwordLabel = new JLabel();
        this.passwordField1 = new JPasswordField();
        this.driverClassNameLabel = new JLabel();
        this.driverClassNameField = new JTextField();
        this.jdbcDriverInstructions = new JLabel();
        this.jdbcUrlLabel = new JLabel();
        this.jdbcUrlField = new JTextField();
        this.advancedDisclosure = new DisclosurePanel();
        this.databaseLabel = new JLabel();
        this.panel4 = new JPanel();
        this.chooseDbPanel = new JPanel();
        this.database = new JLabel();
        this.chooseDatabaseButton = new JButton();
        this.databaseField = new JTextField();
        this.createDbButton = new JButton();
        this.schemaLabel = new JLabel();
        this.schemaPanel = new JPanel();
        this.chooseSchemaButton = new JButton();
        this.schemaField = new JTextField();
        this.label2 = new JLabel();
        this.accessKeyField = new JTextField();
        this.label3 = new JLabel();
        this.secretKeyField = new JPasswordField();
        this.label6 = new JLabel();
        this.bucketName = new JTextField();
        this.label7 = new JLabel();
        this.regionComboBox = new JComboBox<>();
        this.mapSchemaPanel = new JPanel();
        this.identicalButton = new JRadioButton();
        this.mapSchemaButton = new JRadioButton();
        this.advancedOptions = new JPanel();
        this.label5 = new JLabel();
        this.label4 = new JLabel();
        this.portNumberField = new JTextField();

        //======== this ========
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 321};

        //---- label1 ----
        this.label1.setText(bundle.getString("SqlServerConfig.label1.text"));
        // Rows begin at index 5; GridBagLayout gives empty rows zero height, so rows 0 to 4 take
        // no space. Labels sit in column 0 with a 5-pixel right and bottom inset, and fields sit
        // in column 1 and fill their cell.
        add(this.label1, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));
        add(this.descriptionField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- hostLabel ----
        this.hostLabel.setText(bundle.getString("SqlServerConfig.hostLabel.text"));
        // The icon image must be on the classpath: getResource returns null for a missing file,
        // and ImageIcon then fails with a NullPointerException.
        this.hostLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        // LEADING places the text before the icon, so the help icon follows the label text.
        this.hostLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        this.hostLabel.setToolTipText(bundle.getString("SqlServerConfig.hostLabel.toolTipText"));
        add(this.hostLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- hostField ----
        this.hostField.setText(bundle.getString("SqlServerConfig.hostField.text"));
        add(this.hostField, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- userLabel ----
        this.userLabel.setText(bundle.getString("SqlServerConfig.userLabel.text"));
        this.userLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        this.userLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.userLabel.setToolTipText(bundle.getString("SqlServerConfig.userLabel.toolTipText"));
        // Right alignment keeps this label flush against its field even though its own cell is
        // wider.
        this.userLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(this.userLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));
        add(this.userField, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- passwordLabel ----
        this.passwordLabel.setText(bundle.getString("SqlServerConfig.passwordLabel.text"));
        this.passwordLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        this.passwordLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.passwordLabel.setToolTipText(bundle.getString("SqlServerConfig.passwordLabel.toolTipText"));
        this.passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(this.passwordLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));
        add(this.passwordField1, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- driverClassNameLabel ----
        this.driverClassNameLabel.setText(bundle.getString("SqlServerConfig.driverClassNameLabel.text"));
        add(this.driverClassNameLabel, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));
        add(this.driverClassNameField, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- jdbcDriverInstructions ----
        this.jdbcDriverInstructions.setText("JDBC driver instructions");
        this.jdbcDriverInstructions.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        this.jdbcDriverInstructions.setHorizontalTextPosition(SwingConstants.LEADING);
        // Spans both columns (gridwidth 2) so the driver instructions run the full width of the
        // form.
        add(this.jdbcDriverInstructions, new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- jdbcUrlLabel ----
        this.jdbcUrlLabel.setText(bundle.getString("SqlServerConfig.jdbcUrlLabel.text"));
        add(this.jdbcUrlLabel, new GridBagConstraints(0, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));
        add(this.jdbcUrlField, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- advancedDisclosure ----
        this.advancedDisclosure.setExpandedView(this.advancedOptions);
        this.advancedDisclosure.setTitle(bundle.getString("SqlServerConfig.advancedDisclosure.title"));
        add(this.advancedDisclosure, new GridBagConstraints(0, 12, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- databaseLabel ----
        this.databaseLabel.setText(bundle.getString("SqlServerConfig.databaseLabel.text"));
        this.databaseLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        this.databaseLabel.setToolTipText(bundle.getString("SqlServerConfig.databaseLabel.toolTipText"));
        this.databaseLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        add(this.databaseLabel, new GridBagConstraints(0, 13, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //======== panel4 ========
        {
            this.panel4.setLayout(new BorderLayout());

            //======== chooseDbPanel ========
            {
                // Left-aligned flow with a 5-pixel horizontal gap and no vertical gap, so the
                // choose button lines up with the database field beside it.
                this.chooseDbPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                this.chooseDbPanel.add(this.database);

                //---- chooseDatabaseButton ----
                this.chooseDatabaseButton.setText(bundle.getString("SqlServerConfig.chooseDatabaseButton.text"));
                this.chooseDatabaseButton.addActionListener(e -> chooseDatabaseButtonActionPerformed());
                this.chooseDbPanel.add(this.chooseDatabaseButton);
            }
            // The button panel takes its preferred width on the west, and the database field
            // stretches across the rest of the row.
            this.panel4.add(this.chooseDbPanel, BorderLayout.WEST);
            this.panel4.add(this.databaseField, BorderLayout.CENTER);
        }
        add(this.panel4, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- createDbButton ----
        this.createDbButton.setText(bundle.getString("SqlServerConfig.createDbButton.text"));
        this.createDbButton.addActionListener(e -> createDbButtonActionPerformed());
        // VERTICAL fill keeps the button at its preferred width, centered in column 1, and not
        // stretched across the column.
        add(this.createDbButton, new GridBagConstraints(1, 14, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- schemaLabel ----
        this.schemaLabel.setText(bundle.getString("SqlServerConfig.schemaLabel.text"));
        this.schemaLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        add(this.schemaLabel, new GridBagConstraints(0, 15, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //======== schemaPanel ========
        {
            this.schemaPanel.setLayout(new BorderLayout());

            //---- chooseSchemaButton ----
            this.chooseSchemaButton.setText(bundle.getString("SqlServerConfig.chooseSchemaButton.text"));
            this.chooseSchemaButton.addActionListener(e -> chooseSchemaButtonActionPerformed());
            this.schemaPanel.add(this.chooseSchemaButton, BorderLayout.WEST);
            this.schemaPanel.add(this.schemaField, BorderLayout.CENTER);
        }
        add(this.schemaPanel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- label2 ----
        this.label2.setText("AWS Access Key");
        this.label2.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        this.label2.setHorizontalTextPosition(SwingConstants.LEADING);
        // Swing renders tooltip text that starts with an html tag as HTML, so the privileges
        // appear as a bulleted list.
        this.label2.setToolTipText("<html>MirrorSync needs an AWS account key that has the following privileges:\n" +
            "<ul>\n" +
            "<li>Create new buckets on S3</li>\n" +
            "<li>Read and write files to S3</li>\n" +
            "</ul>\n" +
            "</html>");
        add(this.label2, new GridBagConstraints(0, 16, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));
        add(this.accessKeyField, new GridBagConstraints(1, 16, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- label3 ----
        this.label3.setText("AWS Secret Key");
        add(this.label3, new GridBagConstraints(0, 17, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));
        add(this.secretKeyField, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- label6 ----
        this.label6.setText("AWS S3 Bucket name");
        this.label6.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        this.label6.setHorizontalTextPosition(SwingConstants.LEADING);
        this.label6.setToolTipText("<html><p>Enter the name of an S3 bucket where you want temporary files to be stored for import into RedShift. These must be unique across all S3 accounts, and usually in the form com.yourcompanyname.bucketname. For instance, Example Corp might use com.examplecorp.redshift.sync</p>\n\n" +
            "<p>If this bucket does not currently existed, it will be automatically created.</p>\n" +
            "</html>");
        add(this.label6, new GridBagConstraints(0, 18, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));
        add(this.bucketName, new GridBagConstraints(1, 18, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- label7 ----
        this.label7.setText("AWS RedShift Region");
        add(this.label7, new GridBagConstraints(0, 19, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 5, 5), 0, 0));
        add(this.regionComboBox, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //======== mapSchemaPanel ========
        {
            this.mapSchemaPanel.setLayout(new FlowLayout());

            //---- identicalButton ----
            this.identicalButton.setText(bundle.getString("SqlServerConfig.identicalButton.text"));
            this.identicalButton.setSelected(true);
            this.mapSchemaPanel.add(this.identicalButton);

            //---- mapSchemaButton ----
            this.mapSchemaButton.setText(bundle.getString("SqlServerConfig.mapSchemaButton.text"));
            this.mapSchemaPanel.add(this.mapSchemaButton);
        }
        // The last row spans both columns with no insets, so it needs no bottom gap.
        add(this.mapSchemaPanel, new GridBagConstraints(0, 20, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        //======== advancedOptions ========
        {
            // The third column has weight 1.0 and takes all extra width; the last column and row
            // carry a tiny weight so that spare space goes there and not into the label and port
            // columns.
            this.advancedOptions.setLayout(new GridBagLayout());
            ((GridBagLayout)this.advancedOptions.getLayout()).columnWidths = new int[] {0, 142, 0, 0};
            ((GridBagLayout)this.advancedOptions.getLayout()).rowHeights = new int[] {0, 0, 0};
            ((GridBagLayout)this.advancedOptions.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0, 1.0E-4};
            ((GridBagLayout)this.advancedOptions.getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0E-4};

            //---- label5 ----
            this.label5.setText(bundle.getString("SqlServerConfig.label5.text"));
            // The heading label spans three columns of row 0, above the port label and field in
            // row 1.
            this.advancedOptions.add(this.label5, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- label4 ----
            this.label4.setText(bundle.getString("SqlServerConfig.label4.text"));
            this.advancedOptions.add(this.label4, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 5), 0, 0));
            this.advancedOptions.add(this.portNumberField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));
        }

        //---- schemaMappedGroup ----
        BindingButtonGroup schemaMappedGroup = new BindingButtonGroup();
        schemaMappedGroup.add(this.identicalButton);
        schemaMappedGroup.add(this.mapSchemaButton);

        //Set help text that is redshift-specific.
        this.jdbcDriverInstructions.setText("<html><p>Make sure that the Red Shift JDBC driver jar file is in the Java " +
            "extensions directory.</p><p>Stop and start Tomcat after installing the JDBC driver.</p></html>");

        // Show the driver and JDBC settings only when there are database properties to bind them to
        final boolean customJDBC = this.db != null;
        this.driverClassNameLabel.setVisible(customJDBC);
        this.driverClassNameField.setVisible(customJDBC);
        this.jdbcUrlField.setVisible(customJDBC);
        this.jdbcUrlLabel.setVerifyInputWhenFocusTarget(customJDBC);

        if (customJDBC)
        {
            new ComponentBinding(this.db, "driverClassName", this.driverClassNameField, "text")
            {
                // When the driver class name typed in the field cannot be written to db, an error
                // dialog shows the exception message.
                @Override
                protected void handleWriteException(final ValueWriteException e)
                {
                    JOptionPane.showMessageDialog(jdbcUrlField, "Invalid driver value: " + e.getMessage(), "Invalid Driver", JOptionPane.ERROR_MESSAGE);
                }
            }.install();
            new ComponentBinding(this.db, "jdbcURL", this.jdbcUrlField, "text").install();
        }

        // MessageFormat treats a single quote as an escape, so each one is doubled first; for
        // example a pattern "User's name for {0}" becomes "User''s name for {0}" and formats to
        // "User's name for " followed by the type's name, with the apostrophe kept.
        this.userLabel.setText(MessageFormat.format(bundle.getString("SqlServerConfig.userLabel.text").replace("'", "''"), this.db.getType().getName()));
        this.passwordLabel.setText(MessageFormat.format(bundle.getString("SqlServerConfig.passwordLabel.text").replace("'", "''"), this.db.getType().getName()));
        // The combo box holds the Region objects returned by Region.values(), while db keeps only
        // a region code string, which is why the region binding below converts between them.
        this.regionComboBox.setModel(new DefaultComboBoxModel<>(Region.values()));
        new ComponentBinding(this.db, "nickname", this.descriptionField, "text").install();
        new ComponentBinding(this.db, "hostname", this.hostField, "text").install();
        new ComponentBinding(this.db, "username", this.userField, "text").install();
        new ComponentBinding(this.db, "password", this.passwordField1, "text").install();
        new ComponentBinding(this.db, "database", this.databaseField, "text").install();
        new ComponentBinding(this.db, "schema", this.schemaField, "text").install();
        new ComponentBinding(this.db, "portNumberOverride", this.portNumberField, "text").install();

        new ComponentBinding(this.db, "awsAccessKey", this.accessKeyField, "text").install();
        new ComponentBinding(this.db, "awsSecretKey", this.secretKeyField, "text").install();
        new ComponentBinding(this.db, "bucketName", this.bucketName, "text").install();

        // Binds db's regionCode to the combo's selected item, converting in both directions so
        // that each side keeps its own type.
        ComponentBinding regionCodeBinding = new ComponentBinding(this.db, "regionCode", this.regionComboBox, "selectedItem")
        {
            // Convert between the selected Region and the region code stored in the properties.
            @Override
            protected void writeToPrimary(PropertyDescriptor property, Object target, Object oldValue, Object newValue) throws ParseException, InvocationTargetException
            {
                // Selecting a Region in the combo stores only its code string in db.
                final String regionCode = ((Region) newValue).code;
                super.writeToPrimary(property, target, oldValue, regionCode);
            }

            @Override
            protected void writeToSecondary(PropertyDescriptor property, Object target, Object oldValue, Object newValue) throws InvocationTargetException, IllegalAccessException, ParseException
            {
                // Going the other way, the code stored in db is looked up with
                // Region.getRegionByCode and the matching Region is selected in the combo.
                final Region convertedValue = Region.getRegionByCode((String) newValue);
                super.writeToSecondary(property, target, oldValue, convertedValue);
            }
        };

        regionCodeBinding.install();

        // A port override that is already set opens the advanced section, so the value is visible
        // and not hidden behind the collapsed disclosure.
        if (this.db.getPortNumberOverride() != null)
            this.advancedDisclosure.expand();

        // Database and schema pickers appear only when the database type reports support for
        // listing databases or for schemas.
        this.chooseDbPanel.setVisible(this.type.isSupportsListDatabases());
        this.schemaLabel.setVisible(this.type.isSupportsSchema());
        this.schemaPanel.setVisible(this.type.isSupportsSchema());

        // Creating a database and choosing schema mapping are offered only when this panel is not
        // for the hub.
        this.createDbButton.setVisible(!hub);
        this.mapSchemaPanel.setVisible(!hub);

        //---- set up ComponentBindings
        schemaMappedGroup.link(Boolean.FALSE, this.identicalButton.getModel());
        schemaMappedGroup.link(Boolean.TRUE, this.mapSchemaButton.getModel());

        // Binds the group's linked value to the model's currentConfig.schemaMapped path, not to
        // db, so this choice is kept with the current configuration.
        new ComponentBinding(model, "currentConfig.schemaMapped", schemaMappedGroup, "linkedObject").install();
    }

    /**
     * Returns the same properties object that the bindings write to, typed as the more general
     * SqlProperties.
     */
    public SqlProperties getDb()
    {
        return this.db;
    }

    private void chooseDatabaseButtonActionPerformed()
    {
        // Called before db is read, because the hostname check below uses db's current values and
        // not the field's text.
        ComponentBinding.triggerActiveBinding();
        if (this.db.getHostname() != null && !this.db.getHostname().isEmpty())
        {
            // The current field text is passed to the superclass picker, and whatever it returns
            // replaces the field's text.
            this.databaseField.setText(super.chooseDatabase(this.databaseField.getText()));
        }
        else
        {
            // A null parent and null title give a dialog centered on the default frame with no
            // title.
            JOptionPane.showMessageDialog(null, "You must specify a host adress before choosing a database", null, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void chooseSchemaButtonActionPerformed()
    {
        ComponentBinding.triggerActiveBinding();
        // Uses the same binding step as chooseDatabaseButtonActionPerformed, then passes the whole
        // db object to the superclass schema picker.
        super.chooseSchema(this.db);
    }

    //---- variables ----------------------------------------
    private JLabel label1;
    private JTextField descriptionField;
    private JLabel hostLabel;
    private JTextField hostField;
    private JLabel userLabel;
    private JTextField userField;
    private JLabel passwordLabel;
    /**
     * Bound to db's password through its text property.
     */
    private JPasswordField passwordField1;
    private JLabel driverClassNameLabel;
    private JTextField driverClassNameField;
    private JLabel jdbcDriverInstructions;
    private JLabel jdbcUrlLabel;
    private JTextField jdbcUrlField;
    private DisclosurePanel advancedDisclosure;
    private JLabel databaseLabel;
    private JPanel panel4;
    private JPanel chooseDbPanel;
    /**
     * Added to chooseDbPanel ahead of the choose button but never given text.
     */
    private JLabel database;
    private JButton chooseDatabaseButton;
    private JTextField databaseField;
    private JButton createDbButton;
    private JLabel schemaLabel;
    private JPanel schemaPanel;
    private JButton chooseSchemaButton;
    private JTextField schemaField;
    private JLabel label2;
    private JTextField accessKeyField;
    private JLabel label3;
    /**
     * Bound to db's awsSecretKey, and masked like the database password field.
     */
    private JPasswordField secretKeyField;
    private JLabel label6;
    private JTextField bucketName;
    private JLabel label7;
    /**
     * Holds Region objects; the region binding converts them to and from the code string kept in
     * db.
     */
    private JComboBox<Region> regionComboBox;
    private JPanel mapSchemaPanel;
    private JRadioButton identicalButton;
    private JRadioButton mapSchemaButton;
    private JPanel advancedOptions;
    private JLabel label5;
    private JLabel label4;
    private JTextField portNumberField;

    @Override
    public boolean validateBeforeNext() throws FeedbackException
    {
        // Validation runs first and outside the try, so a FeedbackException it throws goes
        // straight to the caller and no connection test starts.
        db.validate();

        try
        {
            // The connection test runs in doInBackground, off the Swing event thread, while
            // SwingWaiter shows a progress message over this panel.
            new SwingWaiter<>(new SwingWorker<Void, Object>()
            {
                @Override
                protected Void doInBackground() throws Exception
                {
                    model.getConfigServer().testConnectionTo(db);
                    return null;
                }
            }, RedShiftConfigPanel.this, "Testing Database Connection", resourceBundle.getString("gui.communicating.with.server")).execute();

            // Reached only when the waited-on task finished without throwing.
            return true;
        }
        catch (CanceledException ignored)
        {
            // The user canceled the connection test.
            return false;
        }
        catch (ExecutionException e)
        {
            // ExecutionException carries the failure thrown inside doInBackground; the message
            // names the database and user that were tried, and the wizard stays on this page.
            ExceptionUtils.reportAndLogException(Level.WARNING, JOptionPane.getRootFrame(), e.getMessage(), "Could not connect to database " + db.getDatabase() + " as " + db.getUsername(), e);
            return false;
        }
        catch (Exception ex)
        {
            // Any other exception is reported the same way but with the exception's toString as
            // its text, and the method returns false.
            ExceptionUtils.reportAndLogException(Level.WARNING, JOptionPane.getRootFrame(), ex.toString(), "Could not connect to database " + db.getDatabase() + " as " + db.getUsername(), ex);
            return false;
        }
    }
}
