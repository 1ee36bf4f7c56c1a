package com.nortetix.mirror.config.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Asks how a download link is made: an empty copy of the database or one with its data, and whether the
 * copy is made on the server or by the client. The dialog is modeless: the caller shows it first and then
 * adds its own listeners to {@link #okButton} and {@link #cancelButton}, which must close it.
 */
public class LinkGenerationDialog extends JDialog {

    JButton okButton;
    JButton cancelButton;
    /** Selected for an empty clone; its partner asks for the database with its data. */
    JRadioButton emptyRadio;
    /** Selected for a copy made on the server; its partner leaves the copy to the client. */
    JRadioButton serverRadio;

    public LinkGenerationDialog(final Frame owner) {
        super(owner, false);
        initComponents();
    }

    private void initComponents() {
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        setTitle(bundle.getString("LinkGenerationDialog.this.title"));
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        final JPanel dialogPane = new JPanel(new BorderLayout(0, 12));
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialogPane.add(new JLabel(bundle.getString("LinkGenerationDialog.header.text")), BorderLayout.NORTH);

        final JPanel options = new JPanel(new GridLayout(2, 1, 0, 8));

        final JPanel contentsPanel = new JPanel(new GridLayout(2, 1));
        contentsPanel.setBorder(new TitledBorder(bundle.getString("LinkGenerationDialog.contentsPanel.border")));
        emptyRadio = new JRadioButton(bundle.getString("LinkGenerationDialog.emptyRadio.text"));
        final JRadioButton fullRadio = new JRadioButton(bundle.getString("LinkGenerationDialog.fullRadio.text"), true);
        final ButtonGroup contentsGroup = new ButtonGroup();
        contentsGroup.add(fullRadio);
        contentsGroup.add(emptyRadio);
        contentsPanel.add(fullRadio);
        contentsPanel.add(emptyRadio);
        options.add(contentsPanel);

        final JPanel wherePanel = new JPanel(new GridLayout(2, 1));
        wherePanel.setBorder(new TitledBorder(bundle.getString("LinkGenerationDialog.wherePanel.border")));
        serverRadio = new JRadioButton(bundle.getString("LinkGenerationDialog.serverRadio.text"), true);
        final JRadioButton clientRadio = new JRadioButton(bundle.getString("LinkGenerationDialog.clientRadio.text"));
        final ButtonGroup whereGroup = new ButtonGroup();
        whereGroup.add(serverRadio);
        whereGroup.add(clientRadio);
        wherePanel.add(serverRadio);
        wherePanel.add(clientRadio);
        options.add(wherePanel);
        dialogPane.add(options, BorderLayout.CENTER);

        final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        cancelButton = new JButton(bundle.getString("LinkGenerationDialog.cancelButton.text"));
        okButton = new JButton(bundle.getString("LinkGenerationDialog.okButton.text"));
        buttonBar.add(cancelButton);
        buttonBar.add(okButton);
        dialogPane.add(buttonBar, BorderLayout.SOUTH);

        contentPane.add(dialogPane, BorderLayout.CENTER);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(getOwner());
    }
}
