package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Base for every wizard page, since WizardDialog casts each card to this type. shouldDisplay() is
 * called on every navigation step and in the last-panel scan, partly from a background thread.
 */
abstract class WizardPanel extends JPanel {
    public enum DisplayMode {
        /** The panel is shown to the user. */
        display,
        /**
         * Not shown. NextAction treats it like skip and saves its changes while passing it.
         */
        invisible,
        /** The panel is not shown; its changes are saved while advancing past it. */
        skip,
        /** Advancing stops and stays on the panel it started from. */
        rewind;
    }
    abstract DisplayMode shouldDisplay() throws FeedbackException;
    abstract void prepareToMakeVisible(WizardDialog _wizardDialog);
    /**
     * Returning false stops NextAction from advancing past this panel.
     */
    abstract boolean saveChanges() throws FeedbackException;

    static void configureHelp(JComponent label) {
        label.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.BLACK),
            BorderFactory.createEmptyBorder(12, 12, 12, 12)));
        label.setBackground(Color.WHITE);
        label.setOpaque(true);
        label.setFont(new Font("Dialog", Font.PLAIN, 13));
        label.setFocusable(false);
    }

    /** Called before the panel is hidden. */
    public void willHide() {

    }

    /**
     * Returns the display name of the panel to be used for the breadcrumbs.
     *
     * @return the display name, or {@code null} by default.
     */
    @Nullable
    public String getCrumbName() {
        return null;
    }
}
