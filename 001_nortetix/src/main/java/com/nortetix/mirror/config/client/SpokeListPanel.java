/*
 * Wizard page that shows the model's spoke destinations in a list and lets the user add, edit or
 * delete them. Adding first runs a server check in the background on a deep copy of the current
 * config that has one extra spoke. Only if that passes does it open a dialog built from the
 * database type's config panel, loaded by reflection. The list uses the model's destination
 * collection itself as its list model, set in prepareToMakeVisible. Add and delete change that
 * collection directly, so there is nothing left for saveChanges to write. Edit and delete are
 * enabled only while a spoke is selected and more than one destination exists.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.swing.NortetixDialogBuilder;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;

public class SpokeListPanel extends WizardPanel {
    private final WizardModel model;
    /**
     * Package-private. It is assigned at the end of initComponents, and every handler uses it for
     * dialog text.
     */
    ResourceBundle resourceBundle;

    public SpokeListPanel(final WizardModel model) {
        this.model = model;
        initComponents();
    }

    private void list1ValueChanged() {
        // Both buttons need at least two destinations and a selection. For example, with one
        // destination and index 0 selected, 1 > 1 is false and both are disabled; with two
        // destinations and index 1 selected, both are enabled. The last remaining spoke therefore
        // cannot be deleted from here.
        editButton.setEnabled(model.getDestinations().size() > 1 && list1.getSelectedIndex() != -1);
        deleteSpokeButton.setEnabled(editButton.isEnabled());

    }

    private void addSpokeButtonActionPerformed() {

        final SwingWorker<Void, Object> swingWorker = new SwingWorker<Void, Object>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Works on a deep clone so that the trial spoke added below never reaches the
                // model's current config.
                MirrorConfig tmpConfig = model.getCurrentConfig().deepClone();
                model.writeToConfig(tmpConfig, true);
                // Appends a copy of the first spoke's properties, so the server sees a config with
                // one more spoke than the user has now.
                tmpConfig.addSpokeDatabaseProperties(tmpConfig.getFirstSpokeProperties());
                // Throws if the server rejects the extra spoke. Execution then lands in the catch
                // below, and no dialog is opened.
                model.getConfigServer().validateAdditionalSolutionAllowed(tmpConfig);
                return null;
            }
        };
        try {
            // Execute the SwingWorker; it does the communication in the background thread.  'this' is the parent for the popup that shows.
            new SwingWaiter<Void>(swingWorker, this, null, resourceBundle.getString("gui.communicating.with.server")).execute();
        } catch (final Exception e) {
            // The background exception is expected as the cause of whatever execute throws. A
            // license failure is handled separately from all other errors.
            if (e.getCause() instanceof InvalidLicenseException) {
                // Deferred with invokeLater, so the license dialog opens after the current button
                // event has finished.
                EventQueue.invokeLater(() -> LicenseManagementDialog.handleLicenseException((InvalidLicenseException) e.getCause()));
            } else {
                new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, e.getCause().getMessage(), e);
            }
            // Stops here, so neither a new node nor a dialog is created after a failed check.
            return;
        }

        // The type comes from the model's destination type, not from the selected list entry.
        final IDatabaseType selectedType = model.getDestinationType();
        final String configPanelClassName = selectedType.getDatabaseConfigPanelClassName();
        // Creates an empty node with fresh properties for the type. It reaches the destination
        // list only if the dialog's OK passes validation.
        final ConfigClientNodes newSpoke = new ConfigClientNodes(model, false, selectedType.createDatabaseProperties());

        // The same condition as in shouldDisplay: the type must allow several spokes and must name
        // a config panel class.
        if (configPanelClassName != null && selectedType.supportsMultiSpoke()) {
            final DatabaseConfigPanel databaseConfigPanel;
            try {
                // Loads the class through the type's own class loader, so the panel resolves
                // alongside the type's implementation. The cast is unchecked, so a class that is
                // not a DatabaseConfigPanel would fail only when it is used.
                final Class<? extends DatabaseConfigPanel> configPanelClass = (Class<? extends DatabaseConfigPanel>) selectedType.getClass().getClassLoader().loadClass(configPanelClassName);
                // Requires a public constructor taking exactly (WizardModel, IDatabaseType,
                // boolean, ConfigClientNodes). Any other signature ends in the RuntimeException
                // below.
                databaseConfigPanel = configPanelClass.getConstructor(WizardModel.class, IDatabaseType.class, boolean.class, ConfigClientNodes.class).newInstance(model, selectedType, false, newSpoke);
            } catch (final ClassNotFoundException e) {
                // A missing class is reported as a fault of the type's declared class name, not as
                // a general creation failure.
                throw new IllegalStateException("There is a bug in " + selectedType + "; it specifies a non-existent configPanelClassName: " + configPanelClassName);
            } catch (final Exception e) {
                throw new RuntimeException("Could not create an object of type " + configPanelClassName + ": " + e, e);
            }
            new NortetixDialogBuilder(SwingUtilities.getWindowAncestor(this), resourceBundle.getString("gui.newSpoke"), databaseConfigPanel)
                .addButtonOK(new JButton(new AbstractAction("OK") {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // Pushes any pending edit in the focused bound component into the model
                        // before validation, so the value just typed is the one checked.
                        ComponentBinding.triggerActiveBinding();
                        try {
                            if (databaseConfigPanel.validateBeforeNext()) {
                                // The dialog closes before the node is added. On a failed
                                // validation it stays open with nothing added.
                                SwingUtilities.getWindowAncestor((Component) e.getSource()).dispose();
                                // Adding to the destinations collection also shows the new entry
                                // in list1, since that collection is the list's model.
                                model.getDestinations().add(newSpoke);
                            }
                        } catch (final FeedbackException e2) {
                            // The validation message is reported at INFO with this panel as
                            // parent, and the dialog stays open for correction.
                            new ConfigClientBugReport().reportAndLogException(Level.INFO, SpokeListPanel.this, e2.getMessage(), resourceBundle.getString("gui.validationError"), e2);
                        }
                    }
                }))
                .addButtonCancel()
                .build()
                .setVisible(true);
        } else {
            // Reached only after the server check has already passed.
            throw new IllegalStateException("Only one spoke is allowed for type '" + selectedType.getName() + "'");
        }
    }

    private void deleteSpokeButtonActionPerformed() {
        // Only OK removes the spoke. Cancel or closing the prompt leaves the list unchanged.
        if (JOptionPane.showConfirmDialog(this, resourceBundle.getString("gui.warning.deleteSpokeConfirm"), resourceBundle.getString("gui.warning.deleteSpoke"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Relies on a selection existing, which the enabled state of the delete button
            // ensures.
            model.getDestinations().remove(list1.getSelectedIndex());
        }
    }

    private void list1MouseClicked(final MouseEvent e) {
        // A double click reaches editSelection even when the edit button is disabled, for example
        // with only one destination, so editSelection does its own null check.
        if (e.getClickCount() == 2) {
            editSelection();
        }
    }

    private void editButtonActionPerformed() {
        editSelection();
    }

    private void editSelection() {
        final ConfigClientNodes oldSpoke = list1.getSelectedValue();
        if (oldSpoke == null) {
            // Shown against the root frame rather than this panel.
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Select a spoke database to edit", "Make a selection", JOptionPane.ERROR_MESSAGE);
        } else {
            final IDatabaseType selectedType = oldSpoke.getDatabaseProperties().getType();
            final String configPanelClassName = selectedType.getDatabaseConfigPanelClassName();
            final DatabaseConfigPanel databaseConfigPanel;
            if (configPanelClassName != null && selectedType.supportsMultiSpoke()) {
                try {
                    final Class<? extends DatabaseConfigPanel> configPanelClass = (Class<? extends DatabaseConfigPanel>) selectedType.getClass().getClassLoader().loadClass(configPanelClassName);
                    // The panel receives the existing node, not a copy, and on OK nothing is added
                    // to or replaced in the list.
                    databaseConfigPanel = configPanelClass.getConstructor(WizardModel.class, IDatabaseType.class, boolean.class, ConfigClientNodes.class).newInstance(model, selectedType, false, oldSpoke);
                } catch (final ClassNotFoundException e) {
                    throw new IllegalStateException("There is a bug in " + selectedType + "; it specifies a non-existent configPanelClassName: " + configPanelClassName);
                } catch (final Exception e) {
                    throw new RuntimeException("Could not create an object of type " + configPanelClassName + ": " + e, e);
                }
                // Unlike the add dialog, this one has only an OK button, with no cancel button.
                new NortetixDialogBuilder(SwingUtilities.getWindowAncestor(this), resourceBundle.getString("gui.newSpoke"), databaseConfigPanel)
                    .addButtonOK(new JButton(new AbstractAction("OK") {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            ComponentBinding.triggerActiveBinding();
                            try {
                                if (databaseConfigPanel.validateBeforeNext()) {
                                    SwingUtilities.getWindowAncestor((Component) e.getSource()).dispose();
                                }
                            } catch (final FeedbackException e2) {
                                // Validation feedback here is parented to the root frame, whereas
                                // the add dialog uses this panel.
                                new ConfigClientBugReport().reportAndLogException(Level.INFO, JOptionPane.getRootFrame(), e2.getMessage(), resourceBundle.getString("gui.validationError"), e2);
                            }
                        }
                    }))
                    .build()
                    .setVisible(true);
            } else {
                throw new IllegalStateException("Only one spoke is allowed for type '" + selectedType.getName() + "'");
            }
        }
    }

    /*
     * This is the GUI-builder generated code.  It's recommended that you don't update it by hand unless you just want to
     * tweak formatting.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        label1 = new JLabel();
        panel1 = new JPanel();
        sourceLabel = new JLabel();
        scrollPane1 = new JScrollPane();
        list1 = new JList<ConfigClientNodes>();
        panel3 = new JPanel();
        addSpokeButton = new JButton();
        editButton = new JButton();
        deleteSpokeButton = new JButton();

        //======== this ========
        setLayout(new BorderLayout());

        //---- label1 ----
        label1.setText(bundle.getString("SpokeListPanel.label1.text"));
        label1.setHorizontalAlignment(SwingConstants.CENTER);
        // Keeps the current style, adds bold and enlarges the font by five points, for example
        // 12pt to 17pt.
        label1.setFont(label1.getFont().deriveFont(label1.getFont().getStyle() | Font.BOLD, label1.getFont().getSize() + 5f));
        add(label1, BorderLayout.NORTH);

        //======== panel1 ========
        {
            // Column weight 1.0 lets the single column stretch across the panel. In the row
            // weights, only the list row (row 1) takes extra vertical space. The trailing 1.0E-4
            // entries are filler.
            panel1.setLayout(new GridBagLayout());
            ((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 0};
            ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0, 0, 0};
            ((GridBagLayout) panel1.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
            ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{0.0, 1.0, 0.0, 1.0E-4};

            //---- sourceLabel ----
            sourceLabel.setText(bundle.getString("SpokeListPanel.sourceLabel.text"));
            panel1.add(sourceLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                           new Insets(0, 0, 5, 0), 0, 0));

            //======== scrollPane1 ========
            {

                //---- list1 ----
                list1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // Single selection mode means getSelectedIndex and getSelectedValue always refer
                // to exactly one spoke or none.
                list1.addListSelectionListener(e -> list1ValueChanged());
                list1.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        list1MouseClicked(e);
                    }
                });
                scrollPane1.setViewportView(list1);
            }
            // Placed in row 1, so with a row weight of 1.0 the scroll pane takes the extra height
            // when the dialog is resized.
            panel1.add(scrollPane1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                           new Insets(0, 0, 5, 0), 0, 0));

            //======== panel3 ========
            {
                // All three button columns have weight 0, so the buttons stay packed to the left
                // and the filler column takes the leftover width.
                panel3.setLayout(new GridBagLayout());
                ((GridBagLayout) panel3.getLayout()).columnWidths = new int[]{0, 0, 0, 0};
                ((GridBagLayout) panel3.getLayout()).rowHeights = new int[]{0, 0};
                ((GridBagLayout) panel3.getLayout()).columnWeights = new double[]{0.0, 0.0, 0.0, 1.0E-4};
                ((GridBagLayout) panel3.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};

                //---- addSpokeButton ----
                addSpokeButton.setText(bundle.getString("SpokeListPanel.addSpokeButton.text"));
                addSpokeButton.setFocusable(false);
                addSpokeButton.addActionListener(e -> addSpokeButtonActionPerformed());
                panel3.add(addSpokeButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                  new Insets(0, 0, 0, 5), 0, 0));

                //---- editButton ----
                editButton.setText(bundle.getString("SpokeListPanel.editButton.text"));
                editButton.addActionListener(e -> editButtonActionPerformed());
                panel3.add(editButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                              GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                              new Insets(0, 0, 0, 5), 0, 0));

                //---- deleteSpokeButton ----
                deleteSpokeButton.setText(bundle.getString("SpokeListPanel.deleteSpokeButton.text"));
                deleteSpokeButton.setFocusable(false);
                deleteSpokeButton.addActionListener(e -> deleteSpokeButtonActionPerformed());
                panel3.add(deleteSpokeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                    new Insets(0, 0, 0, 0), 0, 0));
            }
            panel1.add(panel3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                      new Insets(0, 0, 0, 0), 0, 0));
        }
        add(panel1, BorderLayout.CENTER);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
        resourceBundle = bundle;

        // Installed after the generated block, so the renderer survives a regeneration of
        // initComponents.
        list1.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList list, Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                // Assumes every list element is a ConfigClientNodes and shows its properties'
                // description instead of toString.
                value = ((ConfigClientNodes) value).getDatabaseProperties().getDescription();
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel label1;
    private JPanel panel1;
    private JLabel sourceLabel;
    private JScrollPane scrollPane1;
    private JList<ConfigClientNodes> list1;
    private JPanel panel3;
    private JButton addSpokeButton;
    private JButton editButton;
    private JButton deleteSpokeButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables

    // ===========================================================================
    // Wizard panel overrides
    // ===========================================================================

    @Override
    DisplayMode shouldDisplay() {
        // Reads destination 0, so the page depends on at least one destination existing. Only the
        // first spoke's type decides whether the page is shown.
        final ConfigClientNodes oldSpoke = model.getDestinations().get(0);
        final IDatabaseType selectedType = oldSpoke.getDatabaseProperties().getType();
        // A type that allows a single spoke hides the page entirely, so the add and edit paths
        // never reach their IllegalStateException through this page.
        if (!selectedType.supportsMultiSpoke()) {
            return DisplayMode.invisible;
        }
        final String configPanelClassName = selectedType.getDatabaseConfigPanelClassName();
        // Without a config panel class there would be nothing to open for add or edit, so the page
        // stays hidden.
        return (configPanelClassName == null) ? DisplayMode.invisible : DisplayMode.display;
    }

    @Override
    boolean saveChanges() throws FeedbackException {
        // Returns true with no work, because add and delete already changed the model's
        // destination collection.
        return true;
    }

    @Override
    void prepareToMakeVisible(final WizardDialog wizard) {
        // Binds the list to the live destination collection each time the page is shown, so
        // changes made elsewhere in the wizard appear here.
        list1.setModel(model.getDestinations());
    }
}
