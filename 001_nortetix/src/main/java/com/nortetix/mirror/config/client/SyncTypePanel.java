/*
 * A wizard step where the user picks one of three sync types with radio buttons and names the
 * configuration in a text field. ComponentBinding ties the radio group and the field to the
 * model's currentConfig.syncType and currentConfig.name, so the choices are written into the
 * shared WizardModel rather than read back from the widgets. The step is offered only while no
 * sync type is set. On save it requires a sync type and asks the config server for the database
 * types. It then gives an empty first destination, or an empty source, default database properties
 * based on that choice, and finally checks the configuration name.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.BindingButtonGroup;
import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SyncType;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

@SuppressWarnings({"unused", "CommentedOutCode"})
public class SyncTypePanel extends WizardPanel {
    // Wizard state shared by both bindings, shouldDisplay and saveChanges; it is null only when
    // the panel is built with the no-argument constructor.
    private final WizardModel model;
    private ResourceBundle resourceBundle;
    private JPanel panel1;
    private JLabel label1;
    private JRadioButton fmClientServerRadio;
    private JRadioButton fmClientSqlRadio;
    private JRadioButton serverToServerRadio;
    private JLabel label2;
    @SuppressWarnings({"FieldCanBeLocal", "unused"}) private JTextField configurationNameField;

    @SuppressWarnings("unused")
    public SyncTypePanel() {
        this.model = null;
        initComponents();
    }

    public SyncTypePanel(final WizardModel model) {
        this.model = model;
        initComponents();
    }

    private void initComponents() {
        // Every label and radio text below comes from this bundle, using keys prefixed with this
        // class's fully qualified name.
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        resourceBundle = bundle;
        panel1 = new JPanel();
        label1 = new JLabel();
        fmClientServerRadio = new JRadioButton();
        fmClientSqlRadio = new JRadioButton();
        serverToServerRadio = new JRadioButton();
        label2 = new JLabel();
        configurationNameField = new JTextField();

        //======== panel1 ========
        {
            panel1.setLayout(new BorderLayout());
        }

        //======== this ========
        setLayout(new GridBagLayout());

        //---- label1 ----
        label1.setText(bundle.getString("com.nortetix.mirror.config.client.SyncTypePanel." + "SyncTypeQ"));
        // The question labels span two columns starting at column 0, while the radios and the name
        // field sit alone in column 1, which indents them under their questions; every row but the
        // last has a 5-pixel bottom gap.
        add(label1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        //---- fmClientServerRadio ----
        fmClientServerRadio.setText(bundle.getString("com.nortetix.mirror.config.client.SyncTypePanel." + "SyncTypeOption1"));
        add(fmClientServerRadio, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        //---- fmClientSqlRadio ----
        fmClientSqlRadio.setText(bundle.getString("com.nortetix.mirror.config.client.SyncTypePanel." + "SyncTypeOption2"));
        add(fmClientSqlRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        //---- serverToServerRadio ----
        serverToServerRadio.setText(bundle.getString("com.nortetix.mirror.config.client.SyncTypePanel." + "SyncTypeOption3"));
        add(serverToServerRadio, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        //---- label2 ----
        label2.setText(bundle.getString("com.nortetix.mirror.config.client.SyncTypePanel." + "SyncNameQ"));
        add(label2, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        add(configurationNameField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel1.add(this, BorderLayout.CENTER);

        //---- link radio buttons to the syncType model field ----
        BindingButtonGroup syncTypeButtonGroup = new BindingButtonGroup();
        syncTypeButtonGroup.add(fmClientServerRadio);
        syncTypeButtonGroup.add(fmClientSqlRadio);
        syncTypeButtonGroup.add(serverToServerRadio);

        syncTypeButtonGroup.link(SyncType.fmClientTofmServer, fmClientServerRadio.getModel());
        syncTypeButtonGroup.link(SyncType.fmClientToSqlServer, fmClientSqlRadio.getModel());
        syncTypeButtonGroup.link(SyncType.serverToServer, serverToServerRadio.getModel());
        // Binds the group's linked object to the path currentConfig.syncType on the model, so
        // selecting fmClientSqlRadio stores SyncType.fmClientToSqlServer in the current config.
        @SuppressWarnings({"rawtypes", "unchecked"}) ComponentBinding syncTypeBinding = new ComponentBinding(
            model,
            "currentConfig.syncType",
            syncTypeButtonGroup,
            "linkedObject");
        syncTypeBinding.install();

        // Binds the name field's text to currentConfig.name in the same way.
        @SuppressWarnings({"rawtypes", "unchecked"}) final ComponentBinding configNameBinding = new ComponentBinding(
            model,
            "currentConfig.name",
            configurationNameField,
            "text");
        configNameBinding.install();

    }

    // For example, a config that already has syncType serverToServer returns invisible and skips
    // this step; only a null sync type shows it.
    @Override
    WizardPanel.DisplayMode shouldDisplay() {
        MirrorConfig mainConfig = model.getCurrentConfig();
        return mainConfig.getSyncType() == null ? DisplayMode.display : DisplayMode.invisible;
    }

    @Override
    void prepareToMakeVisible(final WizardDialog wizard) {
    }

    @Override
    boolean saveChanges() throws FeedbackException {
        // Runs before the model is read, so syncType is read only after the active binding has
        // been triggered.
        ComponentBinding.triggerActiveBinding();
        SyncType syncType = this.model.getCurrentConfig().getSyncType();
        if (syncType == null)
            throw new FeedbackException("You must select a sync type.");

        Collection<IDatabaseType> allTypes;
        try {
            // Remote call to the config server; a RemoteException is rethrown as a
            // FeedbackException that keeps the cause.
            allTypes = this.model.getConfigServer().getDatabaseTypes();
        } catch (RemoteException e) {
            throw new FeedbackException("Failed to communicate with MirrorSync server; quit and restart the MirrorSync " + "admin utility.", e);
        }

        // create a default database properties object for use until we've got a chance to edit the actual database
        // config.
        if (model.getFirstDestination().getDatabaseProperties() == null && syncType.isClient())
            for (IDatabaseType type : allTypes)
                if (type.getDatabaseClassification() == DatabaseClassification.fmClient) {
                    // The break means only the first fmClient type in allTypes is used; if none
                    // exists, the destination properties stay null.
                    model.getFirstDestination().setDatabaseProperties(type.createDatabaseProperties());
                    break;
                }

        // Only fmClientTofmServer seeds the source, and only with the first fmServer type found;
        // existing properties are never replaced.
        if (model.getSource().getDatabaseProperties() == null && syncType == SyncType.fmClientTofmServer)
            for (IDatabaseType type : allTypes)
                if (type.getDatabaseClassification() == DatabaseClassification.fmServer) {
                    model.getSource().setDatabaseProperties(type.createDatabaseProperties());
                    break;
                }

        // The name check runs after the sync type and default properties are in place; true is
        // returned only if no earlier step threw.
        model.validateNewConfigurationName(this.model.getCurrentConfig());

        return true;
    }

	}
