/*
 * Runs a multi-step configuration wizard in a frame: a fixed sequence of WizardPanel cards sits in
 * a CardLayout, and each card decides through shouldDisplay whether it is shown, passed over or
 * stops the advance. NextAction first commits pending edits and saves the current card. It then
 * walks forward on a SwingWorker wrapped in a SwingWaiter, and its done() either disposes the
 * frame or shows the chosen card. PreviousAction walks backward on the calling thread to the
 * nearest displayable card. The shared index field holds the current card's position and is
 * changed by both actions, the breadcrumb listener and the background worker. After any index
 * change, showContentPanelAtIndex refreshes the buttons, the breadcrumbs and the title.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.swing.ActionListenerThrowable;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingworker.SwingWorker;

public class WizardDialog extends JFrame {
    private static final Logger log = Logger.getLogger(WizardDialog.class.getName());
    /**
     * Built from the server monitor model and the edited config; dispose() closes it, and the
     * cancel button also calls cancelEdit on it.
     */
    private final WizardModel model;
    /**
     * Once true, this stays true until PreviousAction clears it; showContentPanelAtIndex skips its
     * forward scan while it is set, and NextAction never resets it.
     */
    private boolean lastPanel = false;
    // panels before this index are never considered the last panel
    private int potentialLastPanel;
    /**
     * Assigned inside initComponents before the initial NextAction run there, which reads it for
     * the waiter's progress messages.
     */
    private ResourceBundle resourceBundle;

    public WizardDialog(ServerMonitorModel serverMonitorModel, final MirrorConfig mirrorConfig) {

        this.model = serverMonitorModel.withConfig(mirrorConfig);
        // Closing the window does nothing by itself, so the closing listener below decides what
        // happens and disposes explicitly, which also closes the model.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        initComponents();
        // When a card is picked in the breadcrumbs, this finds that card's position among the
        // cards and shows it; if no card matches, index keeps its value and the current card is
        // shown again.
        crumbs.addPropertyChangeListener("selectedPanel", new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                final Component c = evt.getNewValue() instanceof Component ? (Component) evt.getNewValue() : null;
                Component[] components = contentPanel.getComponents();
                for (int i = 0; i < components.length; i++) {
                    Component component = components[i];
                    if (component == c) {
                        index = i;
                        break;
                    }
                }
                showContentPanelAtIndex();
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Logs a cancel unless the current card is a schema creation card; unlike the
                // cancel button, this path calls neither willHide nor cancelEdit before disposing.
                if (!(contentPanel.getComponent(index) instanceof SchemaCreationPanel))
                    log.log(Level.INFO, "User canceled wizard");
                dispose();
            }
        });
    }

    /**
     * Runs NextAction with finished already true, so the worker saves the current card and then
     * treats every remaining card as skip, calling each one's saveChanges in turn. done() then
     * sees finished and disposes the frame.
     */
    private void finishedButtonActionPerformed() {
        nextAction.actionPerformed(true);
    }

    /**
     * Volatile because the event thread and the SwingWorker background thread both read and write
     * it; it is -1 only during construction, before the first advance.
     */
    volatile int index = 0;

    private class PreviousAction extends AbstractAction {
        private PreviousAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
            putValue(Action.NAME, bundle.getString("WizardDialog.previousAction.Name"));
        }

        public void actionPerformed(ActionEvent e) {
            ComponentBinding.triggerActiveBinding();
            // The first card has nothing before it.
            if (index == 0) {
                return;
            }
            // Cleared so that showContentPanelAtIndex recomputes whether the card it lands on is
            // the last one.
            lastPanel = false;
            WizardPanel component = (WizardPanel) contentPanel.getComponent(index);
            // Called before the search, so if no earlier card displays, the current card has been
            // told it will hide but stays in place and is not re-shown.
            component.willHide();
            int newIndex = index;
            int oldIndex = index;
            try {
                // Only a display result stops the walk; skip, invisible and rewind cards are all
                // passed over. Example: from index 5, with cards 4 and 3 returning skip and card 2
                // returning display, index becomes 2. Reaching -1 returns with index unchanged.
                do {
                    newIndex--;
                    if (newIndex == -1) {
                        return;
                    }
                    WizardPanel previousPanel = (WizardPanel) contentPanel.getComponent(newIndex);
                    if (previousPanel.shouldDisplay() == WizardPanel.DisplayMode.display) {
                        index = newIndex;
                        break;
                    }
                } while (true);
            } catch (FeedbackException e1) {
                // index is only assigned on a display match, so after this exception it still
                // equals oldIndex and no card is re-shown.
                new ConfigClientBugReport().reportAndLogException(Level.WARNING, WizardDialog.this, e1.getMessage(), e1);
            }
            if (oldIndex != index) {
                showContentPanelAtIndex();
            }
        }
    }

    private class NextAction extends AbstractAction {
        /**
         * Set on every run; when true, remaining cards are skipped and done() disposes the frame
         * instead of showing a card.
         */
        private boolean finished;

        private NextAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");

            putValue(Action.NAME, bundle.getString("WizardDialog.nextAction.Name"));
        }

        public void actionPerformed(ActionEvent ignored) {
            actionPerformed(false);
        }

        private void actionPerformed(boolean _finished) {
            finished = _finished;
            // if a formatted text field still holds the focus, commit its pending edit
            final Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            // If the commit of a formatted field fails, the whole advance is abandoned and the
            // user stays on the card with the bad value.
            if (focusedComponent != null) {
                focusedComponent.transferFocus();
                if (focusedComponent instanceof JFormattedTextField) {
                    try {
                        ((JFormattedTextField) focusedComponent).commitEdit();
                    } catch (ParseException e) {
                        log.log(Level.WARNING, "Could not commit formatted text field", e);
                        // validation of the component failed... it's not of the right data type
                        // cancel out of the next action until this exception is fixed
                        return;
                    }
                }
            }

            // trigger the active binding in order to save the new value
            ComponentBinding.triggerActiveBinding();
            // Captured so that reaching the end, a rewind card or an error can restore the
            // starting position.
            final int oldIndex = index;
            try {
                // Exceptions that escape execute are sorted by the catch block below into cancel,
                // feedback and general errors.
                SwingWaiter<Void> swingWaiter = new SwingWaiter<Void>(
                    new SwingWorker<Void, Object>() {
                        // Set only when the walk ends by a break, so done() shows a card; it stays
                        // false when the current card refuses to save or the end is reached.
                        boolean doShowContentPanelAtIndex;

                        @Override
                        protected Void doInBackground() throws Exception {
                            try {
                                WizardPanel currentPanel = null;
                                // During the initial advance from initComponents, index is -1, so
                                // there is no card to save and the walk starts at card 0.
                                if (index >= 0) {
                                    currentPanel = (WizardPanel) contentPanel.getComponent(index);
                                }
                                // A failed save keeps the user on the current card: nothing is
                                // shown, and done() acts only if finished was requested.
                                if (currentPanel != null && !currentPanel.saveChanges())
                                    return null;
                                if (currentPanel != null) {
                                    currentPanel.willHide();
                                }
                                int componentCount = contentPanel.getComponentCount();
                                do {
                                    final int nextIndex = index + 1;
                                    // With 22 cards, advancing from card 21 gives nextIndex 22.
                                    // The index is restored and finished forced, so done()
                                    // disposes the frame.
                                    if (nextIndex >= componentCount) {  // no more panels
                                        index = oldIndex;   // reset to previous index so we don't lose "next"
                                        finished = true;    // can't go any farther, we're done
                                        return null;
                                    }
                                    // currentPanel also follows the walk, so it names the last
                                    // card examined.
                                    WizardPanel component = currentPanel = (WizardPanel) contentPanel.getComponent(nextIndex);
                                    WizardPanel.DisplayMode shouldDisplay;
                                    if (finished) {    // once finished, the remaining panels are skipped
                                        shouldDisplay = WizardPanel.DisplayMode.skip;
                                    } else {
                                        shouldDisplay = component.shouldDisplay();
                                    }
                                    // The first displayable card ends the walk and becomes the
                                    // shown card.
                                    if (shouldDisplay == WizardPanel.DisplayMode.display) {
                                        index = nextIndex;
                                        break;
                                    } else if (shouldDisplay == WizardPanel.DisplayMode.rewind) {
                                        // stay on the panel we started from
                                        index = oldIndex;
                                        break;
                                    } else if (!component.saveChanges()) {
                                        // fall back to the first panel we can display
                                        currentPanel = (WizardPanel) contentPanel.getComponent(index);
                                        while (currentPanel.shouldDisplay() != WizardPanel.DisplayMode.display) {
                                            --index;
                                            currentPanel = (WizardPanel) contentPanel.getComponent(index);
                                        }
                                        break;
                                    }
                                    // Moves onto the skipped card so a later failed save falls
                                    // back from here.
                                    index = nextIndex; // user advanced
                                } while (true);
                                doShowContentPanelAtIndex = true;
                                return null;
                            } catch (Exception e) {
                                // Logged and rethrown so the failure reaches the handling around
                                // execute.
                                log.log(Level.SEVERE, "Error going to next page", e);
                                throw e;
                            }
                        }

                        @Override
                        protected void done() {
                            if (finished) {
                                finish();
                            } else if (doShowContentPanelAtIndex) {
                                showContentPanelAtIndex();
                            }
                        }
                    }, WizardDialog.this,
                    resourceBundle.getString("gui.processing"), resourceBundle.getString("gui.communicating.with.server"));
                swingWaiter.execute();
            } catch (Exception e) {
                // A cancel is only logged. A FeedbackException cause is reported with its own
                // message and leaves index as it is. Any other error is reported, and the starting
                // card is restored, told it will hide and shown again.
                if (e instanceof CanceledException) {
                    log.log(Level.FINE, "User canceled in wizard dialog", e.getCause());
                } else if (e.getCause() instanceof FeedbackException) {
                    new ConfigClientBugReport().reportAndLogException(Level.WARNING, WizardDialog.this, e.getCause().getMessage(), e);
                } else {
                    Throwable t = Application.convertException(e);
                    new ConfigClientBugReport().reportAndLogException(Level.WARNING, WizardDialog.this, "Error while advancing to next page: " + t.toString(), e);
                    index = oldIndex;
                    WizardPanel currentPanel = (WizardPanel) contentPanel.getComponent(index);
                    if (currentPanel != null) {
                        currentPanel.willHide();
                    }
                    showContentPanelAtIndex();
                }
            }
        }
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JPanel buttonBar;
    private JButton previousButton;
    private JButton nextButton;
    private JButton finishedButton;
    private JButton cancelButton;
    private WizardCrumbs crumbs;
    private NextAction nextAction;
    private PreviousAction previousAction;

    /**
     * Builds the layout and buttons, wires the cancel button, the closed listener and the keyboard
     * shortcuts, then adds the cards in a fixed order and performs the first advance.
     */
    private void initComponents() {
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        buttonBar = new JPanel();
        previousButton = new JButton();
        nextButton = new JButton();
        finishedButton = new JButton();
        cancelButton = new JButton();
        crumbs = new WizardCrumbs();
        nextAction = new NextAction();
        previousAction = new PreviousAction();

        setTitle(bundle.getString("WizardDialog.this.title"));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Each card is added under its position as a string, so showing
                // String.valueOf(index) selects the card at that position; add order and index
                // must stay in step.
                contentPanel.setLayout(new CardLayout());
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                buttonBar.setLayout(new FlowLayout(FlowLayout.RIGHT));

                //---- previousButton ----
                previousButton.setText(bundle.getString("WizardDialog.previousButton.text"));
                previousButton.setAction(previousAction);
                // Clicking the button leaves keyboard focus in the card's field, so NextAction
                // finds that field as focus owner and commits it.
                previousButton.setFocusable(false);
                buttonBar.add(previousButton);

                //---- nextButton ----
                nextButton.setText(bundle.getString("WizardDialog.nextButton.text"));
                nextButton.setAction(nextAction);
                nextButton.setFocusable(false);
                buttonBar.add(nextButton);

                //---- finishedButton ----
                finishedButton.setText(bundle.getString("WizardDialog.finishedButton.text"));
                finishedButton.setFocusable(false);
                // Finish is hidden until showContentPanelAtIndex decides the current card is the
                // last one.
                finishedButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        finishedButtonActionPerformed();
                    }
                });
                buttonBar.add(finishedButton);

                //---- cancelButton ----
                cancelButton.setText(bundle.getString("WizardDialog.cancelButton.text"));
                cancelButton.setFocusable(false);
                buttonBar.add(cancelButton);
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);

            dialogPane.add(crumbs, BorderLayout.NORTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        setSize(655, 380);
        setLocationRelativeTo(getOwner());

        resourceBundle = bundle;
        {
            // Tells the current card it will hide, logs a cancel unless on a schema creation card,
            // and disposes the frame, which closes the model, before calling cancelEdit on the
            // model.
            cancelButton.addActionListener(new ActionListenerThrowable() {
                public void actionPerformedThrowable(ActionEvent e) throws Exception {
                    final WizardPanel currentPanel = (WizardPanel) contentPanel.getComponent(index);
                    currentPanel.willHide();
                    if (!(contentPanel.getComponent(index) instanceof SchemaCreationPanel))
                        log.log(Level.INFO, "User canceled wizard");
                    dispose();
                    model.cancelEdit();
                }
            });
            addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    // The bounds check keeps the lookup from running with an index past the last
                    // card.
                    if (!(index < contentPanel.getComponentCount() && contentPanel.getComponent(index) instanceof SchemaCreationPanel))
                        log.log(Level.INFO, "User canceled wizard");
                }
            });
        }
        //---- META-LEFT / META-RIGHT ----
        dialogPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.META_DOWN_MASK), "previous");
        dialogPane.getActionMap().put("previous", previousAction);
        dialogPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.META_DOWN_MASK), "next");
        dialogPane.getActionMap().put("next", nextAction);

        {
            // Incremented after each of the first 13 cards, ending at 13, so cards 0 to 12 are
            // never treated as last and the last-card scan starts at card 13.
            potentialLastPanel = 0;
            // Each constraint is the card count before the add: "0", "1" and so on, matching the
            // card's position.
            contentPanel.add(new SyncTypePanel(model), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new DatabaseSelectionPanel(model, true), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new RemoveOldSchema(model, true), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new FileMakerBasicSetupPanelV6(model, true), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new LayoutCreationPanelV6(model, true), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new DatabaseSelectionPanel(model, false), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new SpokeListPanel(model), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new RemoveOldSchema(model, false), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new FileMakerBasicSetupPanelV6(model, false), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new LayoutCreationPanelV6(model, false), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new TableSelectionPanel(model), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new TableMappingPanel(model), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new TableConfigurationPanel(model), String.valueOf(contentPanel.getComponentCount()));
            ++potentialLastPanel;
            contentPanel.add(new PrimaryKeyAndModStampMappingPanel(model), String.valueOf(contentPanel.getComponentCount()));
            contentPanel.add(new FieldMappingPanel(model), String.valueOf(contentPanel.getComponentCount()));
            contentPanel.add(new ForeignKeyMappingPanel(model), String.valueOf(contentPanel.getComponentCount()));
            contentPanel.add(new ERDPreviewPanel(model), String.valueOf(contentPanel.getComponentCount()));
            contentPanel.add(new AutoUpdateConfiguration(model), String.valueOf(contentPanel.getComponentCount()));
            contentPanel.add(new PostConfigPanel(model, true), String.valueOf(contentPanel.getComponentCount()));
            contentPanel.add(new PostConfigPanel(model, false), String.valueOf(contentPanel.getComponentCount()));
            // The two schema creation cards are cards 20 and 21; the cancel and close handlers
            // check for them before logging a cancel.
            contentPanel.add(new SchemaCreationPanel(model, true), String.valueOf(contentPanel.getComponentCount()));
            contentPanel.add(new SchemaCreationPanel(model, false), String.valueOf(contentPanel.getComponentCount()));

            crumbs.setVisible(false);
            // Starting at -1 makes the initial advance save nothing and land on the first
            // displayable card from card 0.
            index = -1;
            nextAction.actionPerformed(null);
            showContentPanelAtIndex();
        }
        pack();
        setSize(1280, 800);
        // Enter advances until showContentPanelAtIndex switches the default to Finish.
        getRootPane().setDefaultButton(nextButton);
    }

    public boolean isLastPanel() {
        return lastPanel;
    }

    /**
     * A card is the last one when index is at least 13 and no later card returns display or
     * rewind. Skip and invisible results are ignored, and a FeedbackException is logged and that
     * card passed over. Example: at card 17, if cards 18 to 21 all skip, Finish replaces Next and
     * Cancel.
     */
    private void showContentPanelAtIndex() {
        final Component component = contentPanel.getComponent(index);
        if (lastPanel) {
            log.finest("No need to call shouldDisplay(), we've already determined that we're on the last panel");
        } else {
            lastPanel = true;
            if (index < potentialLastPanel) {
                lastPanel = false;
            } else {
                for (int n = index + 1; n < contentPanel.getComponentCount(); n++) {
                    try {
                        WizardPanel.DisplayMode shouldDisplay = ((WizardPanel) contentPanel.getComponent(n)).shouldDisplay();
                        if (shouldDisplay == WizardPanel.DisplayMode.display) {
                            lastPanel = false;
                            break;
                        } else if (shouldDisplay == WizardPanel.DisplayMode.rewind) {
                            lastPanel = false;
                            break;
                        }

                    } catch (FeedbackException e) {
                        log.log(Level.SEVERE, "Exception occurred while trying to display component, will skip to next component", e);
                        continue;
                    }
                }
            }
        }
        nextButton.setVisible(!lastPanel);
        finishedButton.setVisible(lastPanel);
        cancelButton.setVisible(!lastPanel);
        getRootPane().setDefaultButton(lastPanel ? finishedButton : nextButton);
        WizardPanel wizardPanel = (WizardPanel) component;
        // The card is prepared before CardLayout brings it to the front and the breadcrumbs select
        // it.
        wizardPanel.prepareToMakeVisible(WizardDialog.this);
        ((CardLayout) contentPanel.getLayout()).show(contentPanel, String.valueOf(index));
        crumbs.setSelectedPanel(wizardPanel);

        // Previous is disabled only on card 0; on later cards it stays enabled even if no earlier
        // card would display.
        previousAction.setEnabled(index > 0);
        // The config's name is appended to the title only once it is set.
        if (model.getCurrentConfig().getName() != null) {
            setTitle(resourceBundle.getString("WizardDialog.this.title") + " : " + model.getCurrentConfig().getName());
        }
    }

    private void finish() {
        dispose();
    }

    /**
     * Every route out of the wizard (finish, cancel and the close box) ends here. A
     * RemoteException from closing the model is logged, and the frame is still disposed.
     */
    @Override
    public void dispose() {
        try {
            model.close();
        } catch (RemoteException e) {
            log.log(Level.WARNING, "Exception occurred while closing connection to MirrorConfigServer: " + e.getMessage(), e);
        }
        super.dispose();
    }
}
