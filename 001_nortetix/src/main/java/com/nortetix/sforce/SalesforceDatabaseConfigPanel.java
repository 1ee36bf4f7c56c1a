/*
 * Provides the wizard step where the user enters Salesforce login details and, on a destination,
 * chooses whether schemas are mapped. The constructor takes the SalesforceProperties of the source
 * node for a hub, or of the first destination otherwise. initComponents then builds the form and
 * binds its fields both to those properties and to the wizard model. When the wizard moves on,
 * validateBeforeNext checks the connection, lets the user cancel or ignore a failure, and then
 * requires the credentials to be filled in.
 */
package com.nortetix.sforce;

import com.nortetix.binding.BindingButtonGroup;
import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.config.client.ConfigClientNodes;
import com.nortetix.mirror.config.client.DatabaseConfigPanel;
import com.nortetix.mirror.config.client.DatabaseIntrospector;
import com.nortetix.mirror.config.client.WizardModel;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class SalesforceDatabaseConfigPanel extends DatabaseConfigPanel {

    private static final Logger log = Logger.getLogger(SalesforceDatabaseConfigPanel.class.getName());
    /**
     * Must be set before initComponents runs, because the bindings installed there target this
     * object.
     */
    private SalesforceProperties properties;

    @SuppressWarnings("unused")
    public SalesforceDatabaseConfigPanel(WizardModel model, IDatabaseType type, boolean hub, ConfigClientNodes clientNodeInfo) {
        super(model, type, hub, clientNodeInfo);
        // The cast below assumes the chosen node holds SalesforceProperties; any other type throws
        // ClassCastException.
        ConfigClientNodes configClientNodes = hub ? model.getSource() : model.getFirstDestination();
        properties = (SalesforceProperties) configClientNodes.getDatabaseProperties();
        initComponents();
    }

    /**
     * Passes true as the hub flag and null for the model, type and node, and leaves properties
     * null before the form is built.
     */
    public SalesforceDatabaseConfigPanel() {
        super(null, null, true, null);
        initComponents();
    }

    /**
     * Returns false only when the user picks Cancel after a failed connection check. Otherwise it
     * ends with properties.validate(), whose FeedbackException for missing credentials propagates
     * to the caller.
     */
    @Override
    public boolean validateBeforeNext() throws FeedbackException {
        try {
            // Only the database check is requested, and the last three flags are hub, its negation
            // and false, in that order.
            new DatabaseIntrospector(model.getConfigServer(), properties).validateDatabaseProperties(this, model, EnumSet.of(ValidationParam.CHECK_DATABASE), hub, !hub, false);
        } catch (FeedbackException e) {
            // Index 0 is Cancel and index 1 is Ignore, and the choice test below relies on that
            // order.
            String[] options = new String[]{resourceBundle.getString("WizardDialog.cancelButton.text"), resourceBundle.getString("gui.ignore")};
            // MessageFormat treats a single quote as the start of quoted text, so each quote in
            // the localized pattern is doubled. A pattern containing can't becomes can''t and
            // prints as written, while {0} still receives the exception message.
            JComponent jlabel = SwingUtils.createFixedWidthHtmlMessage(MessageFormat.format(resourceBundle.getString("gui.error.serverNotRespondingCorrectly")
                    .replace("'", "''"), e.getMessage()));
            // A one-element array lets the anonymous Runnable write the result, since it can only
            // capture effectively final locals. It starts at 0, so if invokeAndWait is interrupted
            // or fails, the outcome counts as Cancel.
            int[] choice = new int[1];
            try {
                // Runs the dialog on the event dispatch thread and blocks until it closes.
                // invokeAndWait throws an Error when called from that thread itself, so this
                // method is expected to run off it.
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        choice[0] = JOptionPane.showOptionDialog(SalesforceDatabaseConfigPanel.this, jlabel, resourceBundle.getString("gui.error.connection.error.title"), JOptionPane.DEFAULT_OPTION,
                                JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                    }
                });
            } catch (InterruptedException e1) {
                log.log(Level.WARNING, "Interrupted while waiting for user input", e1);
            } catch (InvocationTargetException e1) {
                log.log(Level.WARNING, "Exception while waiting for user input", e1);
            }
            // Closing the dialog without a button returns JOptionPane.CLOSED_OPTION, which is -1,
            // so the step proceeds as with Ignore.
            if (choice[0] == 0) {
                return false;
            }
        } catch (Exception e) {
            // Any other failure during the check is logged together with the properties, and the
            // step continues to the credential check.
            log.log(Level.WARNING, "Error communicating with Salesforce (" + properties + "), but it's not a FeedbackException or SQLException, so will ignore for now", e);
        }
        properties.validate();
        return true;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");

        panel1 = new JPanel();
        label2 = new JLabel();
        usernameField = new JTextField();
        label3 = new JLabel();
        passwordField = new JPasswordField();
        label4 = new JLabel();
        securityTokenField = new JPasswordField();
        panel2 = new JPanel();
        productionRadio = new JRadioButton();
        sandboxRadio = new JRadioButton();
        mapSchemaPanel = new JPanel();
        identicalButton = new JRadioButton();
        mapSchemaButton = new JRadioButton();

        //======== this ========
        setLayout(new BorderLayout());

        //======== panel1 ========
        {
            // Three columns and six rows. Column 1 is at least 240 pixels wide and takes nearly
            // all extra width. The last row is the only one with a nonzero weight, so it absorbs
            // leftover height and keeps the five used rows packed at the top.
            panel1.setLayout(new GridBagLayout());
            ((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 240, 0};
            ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0, 0};
            ((GridBagLayout) panel1.getLayout()).columnWeights = new double[]{0.0, 1.0, 1.0E-4};
            ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

            //---- label2 ----
            label2.setText(bundle.getString("SalesforceDatabaseConfigPanel.label2.text"));
            // Rows 0 to 2 pair a label in column 0 with its field in column 1, spaced by 5-pixel
            // bottom and right insets.
            panel1.add(label2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));
            panel1.add(usernameField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

            //---- label3 ----
            label3.setText(bundle.getString("SalesforceDatabaseConfigPanel.label3.text"));
            panel1.add(label3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));
            panel1.add(passwordField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

            //---- label4 ----
            label4.setText(bundle.getString("SalesforceDatabaseConfigPanel.label4.text"));
            panel1.add(label4, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));
            panel1.add(securityTokenField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

            //======== panel2 ========
            {
                panel2.setLayout(new FlowLayout());

                //---- productionRadio ----
                productionRadio.setText(bundle.getString("SalesforceDatabaseConfigPanel.productionRadio.text"));
                panel2.add(productionRadio);

                //---- sandboxRadio ----
                sandboxRadio.setText(bundle.getString("SalesforceDatabaseConfigPanel.sandboxRadio.text"));
                panel2.add(sandboxRadio);
            }
            // The environment radios sit in row 3 and span both columns; the schema choice follows
            // in row 4.
            panel1.add(panel2, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

            //======== mapSchemaPanel ========
            {
                mapSchemaPanel.setLayout(new FlowLayout());

                //---- identicalButton ----
                identicalButton.setText(bundle.getString("SalesforceDatabaseConfigPanel.identicalButton.text"));
                // Identical is preselected before any binding is installed.
                identicalButton.setSelected(true);
                mapSchemaPanel.add(identicalButton);

                //---- mapSchemaButton ----
                mapSchemaButton.setText(bundle.getString("SalesforceDatabaseConfigPanel.mapSchemaButton.text"));
                mapSchemaPanel.add(mapSchemaButton);
            }
            panel1.add(mapSchemaPanel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        add(panel1, BorderLayout.CENTER);

        // Each group holds one pair of radios, links a boolean to each button model and is bound
        // through its linkedObject below.
        BindingButtonGroup loginTypeGroup = new BindingButtonGroup();
        loginTypeGroup.add(productionRadio);
        loginTypeGroup.add(sandboxRadio);
        BindingButtonGroup areDbsIdentical = new BindingButtonGroup();
        areDbsIdentical.add(identicalButton);
        areDbsIdentical.add(mapSchemaButton);

        // Text fields are bound to the properties by bean property name, and the security-token
        // field feeds apiPassword.
        new ComponentBinding(properties, "username", usernameField, "text").install();
        new ComponentBinding(properties, "password", passwordField, "text").install();
        new ComponentBinding(properties, "apiPassword", securityTokenField, "text").install();
        // false maps to Production and true to Sandbox. Both links exist before the binding is
        // installed, so choosing Sandbox sets sandbox to true in the properties.
        loginTypeGroup.link(false, productionRadio.getModel());
        loginTypeGroup.link(true, sandboxRadio.getModel());
        new ComponentBinding(properties, "sandbox", loginTypeGroup, "linkedObject").install();
        // Schema mapping is offered only when this panel configures a destination, not the hub.
        mapSchemaPanel.setVisible(!hub);
        // Identical maps to false and Map Schema to true. This group binds to the wizard model's
        // currentConfig.schemaMapped rather than to the Salesforce properties.
        areDbsIdentical.link(false, identicalButton.getModel());
        areDbsIdentical.link(true, mapSchemaButton.getModel());
        new ComponentBinding(model, "currentConfig.schemaMapped", areDbsIdentical, "linkedObject").install();
    }

    private JPanel panel1;
    private JLabel label2;
    private JTextField usernameField;
    private JLabel label3;
    private JPasswordField passwordField;
    private JLabel label4;
    private JPasswordField securityTokenField;
    private JPanel panel2;
    private JRadioButton productionRadio;
    private JRadioButton sandboxRadio;
    private JPanel mapSchemaPanel;
    private JRadioButton identicalButton;
    private JRadioButton mapSchemaButton;

}
