package com.nortetix.mirror.config.client;

import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.sync.NoSuchDatabaseException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

/**
 * The wizard step after the basic setup of a FileMaker file (the hub's, or the spoke's separate mobile file):
 * the sync finds the layouts to sync by the configuration's layout prefix, so this step is shown while the
 * file has no layout with that prefix. It tells the user how to make them, lists the ones found, and does not
 * go on until there is at least one, unless the user chooses to pick the layouts without the prefix.
 */
class LayoutCreationPanelV6 extends WizardPanel {

    private final WizardModel model;
    private final boolean hub;
    private final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");

    LayoutCreationPanelV6(final WizardModel model, final boolean hub) {
        this.model = model;
        this.hub = hub;
        initComponents();
    }

    /**
     * True for a FileMaker hub, and for a FileMaker spoke with a mobile file of its own, when the layouts are
     * found by their prefix.
     */
    private boolean isLayoutStep() {
        final DatabaseProperties properties = model.getConfigClientNodes(hub).getDatabaseProperties();
        return properties instanceof FileMakerPropertiesV6
                && (hub || model.getCurrentConfig().isSeparateMobileFile())
                && model.getCurrentConfig().isDetectLayouts();
    }

    /**
     * The file's layouts whose names start with the layout prefix, asked of the server.
     */
    private List<String> findSyncLayouts() throws MirrorSyncException, NoSuchDatabaseException {
        final String prefix = model.getCurrentConfig().getLayoutScanPrefix().toLowerCase(Locale.ROOT);
        return model.getConfigClientNodes(hub).getTableNames(true).stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .collect(Collectors.toList());
    }

    @Override
    DisplayMode shouldDisplay() throws FeedbackException {
        if (!isLayoutStep()) {
            return DisplayMode.invisible;
        }
        try {
            return findSyncLayouts().isEmpty() ? DisplayMode.display : DisplayMode.invisible;
        } catch (NoSuchDatabaseException e) {
            if (!hub && model.getCurrentConfig().isFileMakerSpokeDuplicateOfHub()) {
                return DisplayMode.invisible;
            }
            throw new FeedbackException(e);
        }
    }

    @Override
    void prepareToMakeVisible(final WizardDialog _wizardDialog) {
        final FileMakerPropertiesV6 properties = (FileMakerPropertiesV6) model.getConfigClientNodes(hub).getDatabaseProperties();
        final String prefix = model.getCurrentConfig().getLayoutScanPrefix();
        instructions.setText(String.format(resourceBundle.getString("LayoutCreationPanelV6.instructions.text"),
                properties.getServerProperties().getDatabase(), prefix, prefix));
        refreshLayouts();
    }

    private void refreshLayouts() {
        checkButton.setEnabled(false);
        new SwingWorker<List<String>, Object>() {
            @Override
            protected List<String> doInBackground() throws Exception {
                return findSyncLayouts();
            }

            @Override
            protected void done() {
                checkButton.setEnabled(true);
                try {
                    layoutList.setListData(get().toArray(new String[0]));
                } catch (Exception e) {
                    new ConfigClientBugReport().reportAndLogException(Level.WARNING, LayoutCreationPanelV6.this, e.getMessage(), e);
                }
            }
        }.execute();
    }

    @Override
    boolean saveChanges() throws FeedbackException {
        ComponentBinding.triggerActiveBinding();
        if (!isLayoutStep()) {
            return true;
        }
        try {
            if (findSyncLayouts().isEmpty()) {
                throw new FeedbackException(MessageFormat.format(resourceBundle.getString("LayoutCreationPanelV6.error.noLayouts"),
                        model.getCurrentConfig().getLayoutScanPrefix(),
                        ((FileMakerPropertiesV6) model.getConfigClientNodes(hub).getDatabaseProperties()).getServerProperties().getDatabase()));
            }
            return true;
        } catch (NoSuchDatabaseException e) {
            if (!hub && model.getCurrentConfig().isFileMakerSpokeDuplicateOfHub()) {
                return true;
            }
            throw new FeedbackException(e);
        }
    }

    @Override
    public String getCrumbName() {
        return resourceBundle.getString("crumb.layouts");
    }

    private void initComponents() {
        instructions = new JLabel();
        layoutList = new JList<>();
        checkButton = new JButton();
        detectCheckbox = new JCheckBox();
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        setLayout(new BorderLayout(0, 10));
        configureHelp(instructions);
        add(instructions, BorderLayout.NORTH);
        add(new JScrollPane(layoutList), BorderLayout.CENTER);
        checkButton.setText(resourceBundle.getString("LayoutCreationPanelV6.checkButton.text"));
        checkButton.addActionListener(e -> refreshLayouts());
        buttonPanel.add(checkButton);
        detectCheckbox.setText(resourceBundle.getString("LayoutCreationPanelV6.detectCheckbox.text"));
        buttonPanel.add(detectCheckbox);
        add(buttonPanel, BorderLayout.SOUTH);

        new ComponentBinding(model, "currentConfig.detectLayouts", detectCheckbox, "selected").install();
    }

    private JLabel instructions;
    private JList<String> layoutList;
    private JButton checkButton;
    private JCheckBox detectCheckbox;
}
