package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;

/**
 * The wizard step after the basic setup of a file, for the layouts the sync uses. Nothing in the client
 * asks for work on this step yet, so it is passed over without being shown.
 */
class LayoutCreationPanelV6 extends WizardPanel {

    LayoutCreationPanelV6(final WizardModel model, final boolean hub) {
    }

    @Override
    DisplayMode shouldDisplay() throws FeedbackException {
        return DisplayMode.skip;
    }

    @Override
    void prepareToMakeVisible(final WizardDialog _wizardDialog) {
    }

    @Override
    boolean saveChanges() throws FeedbackException {
        return true;
    }
}
