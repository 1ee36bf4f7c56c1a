/*
 * Builds a modal dialog with four text fields and a checkbox, each tied by a ComponentBinding to a
 * named property of the configuration the wizard model is currently editing. The layout is a
 * labelled two-column grid filled row by row by addRow, with the checkbox placed under the fields
 * in the second column. The OK button, also the default button for Enter, only disposes of the
 * dialog; it neither saves nor reverts, so whatever the bindings have written to the configuration
 * stays there.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.ComponentBinding;
import com.nortetix.mirror.model.MirrorConfig;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Edits the configuration's notifications beyond e-mail: the cloud account they are sent with, metrics
 * and an error topic. The fields are bound to the configuration being edited, so changes apply at once.
 */
public class AdvancedNotificationsDialog extends JDialog {

    public AdvancedNotificationsDialog(final Frame owner, final WizardModel model) {
        super(owner, true);
        // The current configuration is read once here, and all bindings are installed on that one
        // object.
        initComponents(model.getCurrentConfig());
    }

    private void initComponents(final MirrorConfig config) {
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        setTitle(bundle.getString("AdvancedNotificationsDialog.this.title"));
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        final JPanel dialogPane = new JPanel(new BorderLayout(0, 12));
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialogPane.add(new JLabel(bundle.getString("AdvancedNotificationsDialog.header.text")), BorderLayout.NORTH);

        final JPanel fields = new JPanel(new GridBagLayout());
        final JTextField accessKeyField = new JTextField(24);
        final JPasswordField secretKeyField = new JPasswordField(24);
        final JTextField regionField = new JTextField(24);
        final JTextField errorTopicField = new JTextField(24);
        final JCheckBox cloudWatchCheckbox = new JCheckBox(bundle.getString("AdvancedNotificationsDialog.cloudWatchCheckbox.text"));
        addRow(fields, 0, bundle.getString("AdvancedNotificationsDialog.accessKeyLabel.text"), accessKeyField);
        addRow(fields, 1, bundle.getString("AdvancedNotificationsDialog.secretKeyLabel.text"), secretKeyField);
        addRow(fields, 2, bundle.getString("AdvancedNotificationsDialog.regionLabel.text"), regionField);
        addRow(fields, 3, bundle.getString("AdvancedNotificationsDialog.errorTopicLabel.text"), errorTopicField);
        // Column 1 with no label puts the checkbox under the fields rather than under the labels;
        // the 5-pixel bottom inset matches the rows above.
        fields.add(cloudWatchCheckbox, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        dialogPane.add(fields, BorderLayout.CENTER);

        // The property names are plain strings, so they must match MirrorConfig's property names
        // exactly; the compiler will not catch a renamed property here.
        new ComponentBinding(config, "awsAccessKey", accessKeyField, "text").install();
        new ComponentBinding(config, "awsSecretKey", secretKeyField, "text").install();
        new ComponentBinding(config, "awsRegionName", regionField, "text").install();
        new ComponentBinding(config, "snsErrorTopic", errorTopicField, "text").install();
        // The checkbox binds through its selected property instead of text, so this property
        // carries a boolean.
        new ComponentBinding(config, "cloudWatchNotifications", cloudWatchCheckbox, "selected").install();

        final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        final JButton okButton = new JButton(bundle.getString("AdvancedNotificationsDialog.okButton.text"));
        okButton.addActionListener(e -> dispose());
        buttonBar.add(okButton);
        dialogPane.add(buttonBar, BorderLayout.SOUTH);
        contentPane.add(dialogPane, BorderLayout.CENTER);
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Column 0 holds the label, anchored right with no stretch; column 1 holds the field with
     * weight 1.0 and horizontal fill, so only the fields grow when the dialog widens. A 5-pixel
     * bottom inset spaces the rows, and a 5-pixel right inset separates each label from its field.
     */
    private static void addRow(final JPanel panel, final int row, final String label, final JComponent field) {
        panel.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    }
}
