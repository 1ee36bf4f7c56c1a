package com.nortetix.mirror.config.client;

import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.ServerUnavailableException;
import com.nortetix.security.LoginFailedException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Asks for the database server's administrator account before a database is downloaded, and checks it
 * on the sync server. OK hides the dialog once the account is accepted; a refused account is shown and
 * can be entered again. The caller disposes of it once the download or link has been made.
 */
public class ServerAdminLoginDialog extends JDialog {

    private final MirrorConfigServer server;
    private final MirrorConfig config;

    JTextField usernameField;
    JPasswordField passwordField;
    JLabel messageLabel;
    JButton okButton;
    JButton cancelButton;

    public ServerAdminLoginDialog(final Frame owner, final MirrorConfigServer server, final MirrorConfig config) {
        super(owner, true);
        this.server = server;
        this.config = config;
        initComponents();
    }

    private void okButtonActionPerformed() {
        try {
            server.validateFmsAdminCredentials(config, usernameField.getText(), new String(passwordField.getPassword()), null);
            setVisible(false);
        } catch (LoginFailedException | ServerUnavailableException | IOException e) {
            messageLabel.setText("<html>" + Application.convertException(e).getMessage() + "</html>");
            pack();
        }
    }

    private void initComponents() {
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        setTitle(bundle.getString("ServerAdminLoginDialog.this.title"));
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        final JPanel dialogPane = new JPanel(new BorderLayout(0, 12));
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialogPane.add(new JLabel(bundle.getString("ServerAdminLoginDialog.header.text")), BorderLayout.NORTH);

        final JPanel fields = new JPanel(new GridBagLayout());
        usernameField = new JTextField(20);
        passwordField = new JPasswordField(20);
        fields.add(new JLabel(bundle.getString("ServerAdminLoginDialog.usernameLabel.text")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        fields.add(usernameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        fields.add(new JLabel(bundle.getString("ServerAdminLoginDialog.passwordLabel.text")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        fields.add(passwordField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        messageLabel = new JLabel(" ");
        messageLabel.setForeground(Color.red.darker());
        fields.add(messageLabel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        dialogPane.add(fields, BorderLayout.CENTER);

        final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        cancelButton = new JButton(bundle.getString("ServerAdminLoginDialog.cancelButton.text"));
        cancelButton.addActionListener(e -> setVisible(false));
        okButton = new JButton(bundle.getString("ServerAdminLoginDialog.okButton.text"));
        okButton.addActionListener(e -> okButtonActionPerformed());
        buttonBar.add(cancelButton);
        buttonBar.add(okButton);
        dialogPane.add(buttonBar, BorderLayout.SOUTH);

        contentPane.add(dialogPane, BorderLayout.CENTER);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(getOwner());
    }
}
