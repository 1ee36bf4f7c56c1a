/*
 * Collects an owner, a title, a content object and a list of buttons through chained calls, then
 * build wraps them in a plain-message JOptionPane and turns it into a JDialog. Every configuring
 * method returns the builder, and build must come last, since the size, close operation and
 * buttons are read only there. The built dialog is kept in a field so the Cancel button's action
 * can dispose it. build hands the dialog to configure, which sets the default button,
 * resizability, optional size and the close keys from SwingUtils.
 */
package com.nortetix.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Convenience methods to build a consistent style of dialog box.
 */
public class NortetixDialogBuilder {
    private Component owner;
    private String title;
    private Object mainContent;
    /**
     * Buttons are passed to JOptionPane as its options array in insertion order, and the first
     * JButton among them becomes the default button.
     */
    private ArrayList<Component> buttons = new ArrayList<Component>(2);
    private int defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE;
    private Dimension dialogSize;
    private JDialog dialog;

    public NortetixDialogBuilder(Component owner, String title, final Object mainContent) {
        this.owner = owner;
        this.title = title;
        this.mainContent = mainContent;
    }

    public NortetixDialogBuilder addButton(final Component button) {
        // A non-focusable button cannot take keyboard focus, so focus stays with the content
        // components.
        button.setFocusable(false);
        buttons.add(button);
        return this;
    }

    public NortetixDialogBuilder addButtonOK(final JButton okButton) {
        // The label comes from the look and feel's option pane text, so it matches a standard
        // option pane; any action already on the button is kept.
        okButton.setText(UIManager.getString("OptionPane.okButtonText"));
        return addButton(okButton);
    }

    public NortetixDialogBuilder addButtonCancel() {
        // The action reads the dialog field when clicked, not when created, so it disposes
        // whichever dialog the latest build produced; before build it does nothing.
        return addButton(new JButton(new AbstractAction(UIManager.getString("OptionPane.cancelButtonText", Locale.getDefault())) {
            public void actionPerformed(final ActionEvent e) {
                if (dialog != null)
                    dialog.dispose();
            }
        }));
    }

    public JDialog build() {
        // Supplying the buttons as options makes the option pane show these components instead of
        // its own buttons.
        JOptionPane jOptionPane = new JOptionPane(mainContent, JOptionPane.PLAIN_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION, null, buttons.toArray());

        dialog = jOptionPane.createDialog(owner, title);
        // Applied after createDialog so the builder's value, dispose by default, is the one the
        // dialog keeps.
        dialog.setDefaultCloseOperation(defaultCloseOperation);
        return configure(dialog);
    }

    public NortetixDialogBuilder defaultCloseOperation(final int defaultCloseOperation) {
        this.defaultCloseOperation = defaultCloseOperation;
        return this;
    }

    /**
     * Overridable hook that runs after the option pane has placed the buttons, which the
     * default-button step relies on.
     */
    protected JDialog configure(final JDialog dialog) {
        // Set the default button. Make sure this only happens after adding the buttons to the dialog
        for (Component eachButton : buttons) {
            // Components that are not JButtons are skipped; if none is a JButton, no default
            // button is set.
            if (eachButton instanceof JButton) {
                dialog.getRootPane().setDefaultButton((JButton) eachButton);
                break;
            }
        }

        dialog.setResizable(true);
        if (dialogSize != null)
            dialog.setSize(dialogSize);

        // Escape, and on macOS the menu shortcut with W, hides the dialog.
        SwingUtils.installCloseKeys(dialog);

        return dialog;
    }

    public NortetixDialogBuilder setDialogSize(final Dimension dialogSize) {
        this.dialogSize = dialogSize;
        return this;
    }
}
