/*
 * Builds a modal dialog with three labelled fields for a database name, a user name and a
 * password, then packs it and centres it on its owner. It attaches no action to okButton, so the
 * caller must add its listener before making the dialog visible, because showing a modal dialog
 * blocks until it is disposed. The listener then reads the values through the three getters.
 */
package com.nortetix.mirror.config.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Asks for the name of a database to create and for the account that creates it. The caller adds its
 * own listener to {@link #okButton}, does the work and disposes of the dialog; Cancel just closes it.
 */
public class CreateDatabaseDialog extends JDialog {

    /**
     * Assigned during construction, and made the default button so that Enter activates it.
     */
    public JButton okButton;
    private JTextField databaseNameField;
    private JTextField usernameField;
    private JPasswordField passwordField;

    public CreateDatabaseDialog(final Frame owner) {
        super(owner, true);
        initComponents();
    }

    public String getDatabaseName() {
        // Trimmed, so a name made only of spaces comes back empty; the caller has to check for
        // that.
        return databaseNameField.getText().trim();
    }

    public String getUsername() {
        return usernameField.getText().trim();
    }

    public char[] getPassword() {
        // JPasswordField hands out a new char array on each call, which the caller can clear after
        // use; unlike the other getters, this value is not trimmed.
        return passwordField.getPassword();
    }

    private void initComponents() {
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        setTitle(bundle.getString("CreateDatabaseDialog.this.title"));
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        final JPanel dialogPane = new JPanel(new BorderLayout(0, 12));
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialogPane.add(new JLabel(bundle.getString("CreateDatabaseDialog.header.text")), BorderLayout.NORTH);

        final JPanel fields = new JPanel(new GridBagLayout());
        databaseNameField = new JTextField(20);
        usernameField = new JTextField(20);
        passwordField = new JPasswordField(20);
        addRow(fields, 0, bundle.getString("CreateDatabaseDialog.databaseNameLabel.text"), databaseNameField);
        addRow(fields, 1, bundle.getString("CreateDatabaseDialog.usernameLabel.text"), usernameField);
        addRow(fields, 2, bundle.getString("CreateDatabaseDialog.passwordLabel.text"), passwordField);
        dialogPane.add(fields, BorderLayout.CENTER);

        final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        final JButton cancelButton = new JButton(bundle.getString("CreateDatabaseDialog.cancelButton.text"));
        cancelButton.addActionListener(e -> dispose());
        okButton = new JButton(bundle.getString("CreateDatabaseDialog.okButton.text"));
        buttonBar.add(cancelButton);
        buttonBar.add(okButton);
        dialogPane.add(buttonBar, BorderLayout.SOUTH);
        contentPane.add(dialogPane, BorderLayout.CENTER);
        getRootPane().setDefaultButton(okButton);
        // Packed only after every component is added, so the size fits them all; centring on the
        // owner relies on that size.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Labels sit right-aligned and fixed in column 0, while fields fill and take all extra width
     * in column 1; 5-pixel insets space the rows and separate each label from its field.
     */
    private static void addRow(final JPanel panel, final int row, final String label, final JComponent field) {
        panel.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    }
}
