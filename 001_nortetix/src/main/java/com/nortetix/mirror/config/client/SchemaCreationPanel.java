/*
 * Walks the user through preparing the hub or spoke database's schema as one page of a setup
 * wizard. When the page is about to show, prepareToMakeVisible picks a card. FileMaker targets get
 * HTML instructions and a daemon timer that polls the config server every second for a SetupState,
 * then updates ok/warning icons on the event thread. Other databases get CREATE TABLE SQL from the
 * config server, which a button runs against every destination after a confirmation. The timer
 * thread and the event thread share setupState under setupLock. saveChanges validates the
 * configuration, lets the user save anyway, and stops polling.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.CustomJDBCProperties;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SetupState;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.dbtypes.FileMakerGo;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.IEProcessLaunchException;
import com.nortetix.shared.LaunchBrowser;
import com.nortetix.swing.SwingUtils;
import com.nortetix.sync.NoSuchDatabaseException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import org.jetbrains.annotations.Nullable;

/**
 * The hub flag picks which side this page works on: the source database when true, the first
 * destination when false (see populateSql and updateCheckBoxes).
 */
class SchemaCreationPanel extends WizardPanel {

    private static final Logger log = Logger.getLogger(SchemaCreationPanel.class.getName());
    private final WizardModel model;
    /**
     * Daemon thread, so it never keeps the JVM alive. stopTimer swaps in a new instance because a
     * cancelled java.util.Timer cannot accept further tasks.
     */
    private Timer timer = new Timer("Schema check timer", true);
    /**
     * Written and read by the timer thread inside setupLock. prepareToMakeVisible replaces it with
     * a new SetupState each time the page is shown, and each server poll replaces it with the
     * returned state.
     */
    private SetupState setupState;
    /**
     * Loaded lazily by okIcon(); stays null until the first label is marked ok.
     */
    private ImageIcon okIcon;
    private ImageIcon warningIcon;
    private final boolean hub;
    /**
     * Guards setupState between the polling thread and prepareToMakeVisible, which resets it on
     * the event thread.
     */
    private final Object setupLock = new Object();
    /**
     * Volatile because it is set to true on the event thread after the user cancels the
     * script-folder dialog, and read on the timer thread. Only prepareToMakeVisible clears it
     * again.
     */
    private volatile boolean disableServerCheck = false;

    /**
     * Taken from the wizard in prepareToMakeVisible. It decides whether the closing notes and the
     * finished label appear.
     */
    private boolean isLastPanel;

    /**
     * True while the existing script folder dialog is open. Read and written on the event thread
     * only.
     */
    private boolean folderDialogShowing = false;

    /**
     * Builds the widgets only. No polling starts until prepareToMakeVisible schedules the timer
     * task.
     */
    public SchemaCreationPanel(WizardModel model, boolean hub) {
        this.model = model;
        this.hub = hub;
        initComponents();
    }

    private void copyScriptActionPerformed() {
        JOptionPane.showMessageDialog(this, "This button no longer does anything; remove it");
    }

    /**
     * Creates the icon from the classpath on first call and returns the same instance afterwards.
     * Only the event-thread code in configureLabel calls it.
     */
    private ImageIcon okIcon() {
        if (okIcon == null) {
            okIcon = new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/ok.png"));
        }
        return okIcon;
    }

    /**
     * Same lazy pattern as okIcon(), for the icon that marks a step needing attention.
     */
    private ImageIcon warningIcon() {
        if (warningIcon == null) {
            warningIcon = new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/warning.png"));
        }
        return warningIcon;
    }

    /**
     * Only ACTIVATED events (clicks) open the browser; ENTERED and EXITED hover events pass
     * through with no effect. A launch failure is reported as a warning with an empty message and
     * is not rethrown to the Swing listener.
     */
    private void label1HyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                new LaunchBrowser().launch(e.getURL());
            } catch (IEProcessLaunchException e1) {
                new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, "", e1);
            }
        }
    }

    /**
     * Hyperlinks in the instructions pane share the same click handling as label links.
     */
    private void instructionsHyperlinkUpdate(HyperlinkEvent e) {
        label1HyperlinkUpdate(e);
    }

    private void copyToClipboardButtonActionPerformed() {
    }

    private void copyTablesButtonActionPerformed() {
    }

    /**
     * Builds the three card panels ("MySQL", "FileMaker", "FileMakerGo") plus the header and
     * footer labels, taking texts from the com.nortetix.strings bundle. It then stores the bundle
     * in resourceBundle, which every later handler and getCrumbName depend on.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        header = new JLabel();
        filemakerInstructions2 = new JLabel();
        cardLayoutPanel = new JPanel();
        mysqlPanel = new JPanel();
        jdbcInstructions = new JLabel();
        scrollPane1 = new JScrollPane();
        sqlTextArea = new JTextArea();
        runSqlButton = new JButton();
        fmPanel = new JPanel();
        filemakerInstructions = new JLabel();
        copyToClipboardButton = new JButton();
        fmGoPanel = new JPanel();
        instructions = new JTextPane();
        createFmTablesLabel = new JLabel();
        copyTablesLabel = new JLabel();
        copyTablesButton = new JButton();
        label2 = new JLabel();
        step3Label = new JLabel();
        copyScript = new JButton();
        mirrorSyncSetupScriptLabel = new JLabel();
        setupFinishedLabel = new JLabel();
        startupScriptLabel = new JLabel();
        customizationLabel = new JLabel();
        distributionLabel = new JLabel();
        serverContainerLabel = new JLabel();
        serverToServerLabel = new JLabel();

        //======== this ========
        setLayout(new BorderLayout());

        //---- header ----
        header.setText(bundle.getString("SchemaCreationPanel.header.text"));
        header.setHorizontalAlignment(SwingConstants.CENTER);
        // OR-ing Font.BOLD into the current style keeps any existing italic while adding bold. The
        // size grows by 5 points, e.g. a 12pt label font becomes 17pt.
        header.setFont(header.getFont().deriveFont(header.getFont().getStyle() | Font.BOLD, header.getFont().getSize() + 5f));
        add(header, BorderLayout.NORTH);

        //---- filemakerInstructions2 ----
        filemakerInstructions2.setText(bundle.getString("SchemaCreationPanel.filemakerInstructions2.text"));
        add(filemakerInstructions2, BorderLayout.SOUTH);

        //======== cardLayoutPanel ========
        {
            // Cards are added at the end of this method under the names "MySQL", "FileMaker" and
            // "FileMakerGo". prepareToMakeVisible switches between them by those exact strings, so
            // renaming one here breaks the switch.
            cardLayoutPanel.setLayout(new CardLayout());
        }
        add(cardLayoutPanel, BorderLayout.CENTER);

        //======== mysqlPanel ========
        {
            // One column at least 331 px wide takes all horizontal slack. The row weights give all
            // extra height to row 1, the SQL scroll pane, while the instructions and button rows
            // keep their preferred height.
            mysqlPanel.setLayout(new GridBagLayout());
            ((GridBagLayout)mysqlPanel.getLayout()).columnWidths = new int[] {331};
            ((GridBagLayout)mysqlPanel.getLayout()).columnWeights = new double[] {1.0};
            ((GridBagLayout)mysqlPanel.getLayout()).rowWeights = new double[] {0.0, 1.0, 0.0};

            //---- jdbcInstructions ----
            jdbcInstructions.setText(bundle.getString("SchemaCreationPanel.jdbcInstructions.text"));
            mysqlPanel.add(jdbcInstructions, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                    new Insets(0, 0, 5, 0), 0, 0));

            //======== scrollPane1 ========
            {

                //---- sqlTextArea ----
                scrollPane1.setViewportView(sqlTextArea);
            }
            // The constraint's own weights are 0, yet the pane still grows vertically because the
            // layout's rowWeights assign weight 1.0 to row 1.
            mysqlPanel.add(scrollPane1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                               GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                               new Insets(0, 0, 5, 0), 0, 0));

            //---- runSqlButton ----
            runSqlButton.setText(bundle.getString("SchemaCreationPanel.runSqlButton.text"));
            mysqlPanel.add(runSqlButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));
        }

        //======== fmPanel ========
        {
            fmPanel.setLayout(new GridBagLayout());
            ((GridBagLayout)fmPanel.getLayout()).columnWidths = new int[] {308};

            //---- filemakerInstructions ----
            filemakerInstructions.setText(bundle.getString("SchemaCreationPanel.filemakerInstructions.text"));
            fmPanel.add(filemakerInstructions, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                      new Insets(0, 0, 5, 0), 0, 0));

            //---- copyToClipboardButton ----
            copyToClipboardButton.setText(bundle.getString("SchemaCreationPanel.copyToClipboardButton.text"));
            copyToClipboardButton.addActionListener(e -> copyToClipboardButtonActionPerformed());
            fmPanel.add(copyToClipboardButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                                      GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                                                                      new Insets(0, 0, 0, 0), 0, 0));
        }

        //======== fmGoPanel ========
        {
            // Clearing preferred and minimum sizes makes the panel report sizes computed from its
            // GridBagLayout. The scroll pane wrapping it in the card depends on those computed
            // sizes.
            fmGoPanel.setPreferredSize(null);
            fmGoPanel.setMinimumSize(null);
            // Thirteen row heights cover rows 0–12. Row 6 holds no component, so its 36 px minimum
            // acts as a fixed gap between the setup-script label (row 5) and the finished label
            // (row 7).
            fmGoPanel.setLayout(new GridBagLayout());
            ((GridBagLayout)fmGoPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 36, 0, 0, 0, 0, 0, 0};
            ((GridBagLayout)fmGoPanel.getLayout()).columnWeights = new double[] {1.0, 1.0};

            //---- instructions ----
            instructions.setBackground(null);
            // The content type must be set before setText so the bundle string is parsed as HTML
            // and hyperlink events fire. prepareToMakeVisible later replaces the text with a
            // String.format of the same bundle key, supplying database and host as arguments.
            instructions.setContentType("text/html");
            instructions.setText(bundle.getString("SchemaCreationPanel.instructions.text"));
            instructions.setEditable(false);
            instructions.addHyperlinkListener(e -> instructionsHyperlinkUpdate(e));
            fmGoPanel.add(instructions, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                                                               GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                               new Insets(0, 0, 5, 0), 0, 0));

            //---- createFmTablesLabel ----
            createFmTablesLabel.setText(bundle.getString("SchemaCreationPanel.createFmTablesLabel.text"));
            fmGoPanel.add(createFmTablesLabel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                                                                      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                      new Insets(0, 0, 5, 0), 0, 0));

            //---- copyTablesLabel ----
            copyTablesLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            // The label carries only an icon set later by configureLabel. The single space gives
            // it a text height before any icon exists.
            copyTablesLabel.setText(" ");
            fmGoPanel.add(copyTablesLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                                  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                  new Insets(0, 0, 5, 5), 0, 0));

            //---- copyTablesButton ----
            copyTablesButton.setText(bundle.getString("SchemaCreationPanel.copyTablesButton.text"));
            copyTablesButton.addActionListener(e -> copyTablesButtonActionPerformed());
            fmGoPanel.add(copyTablesButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                                   GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                                                                   new Insets(0, 0, 5, 0), 0, 0));

            //---- label2 ----
            label2.setText(bundle.getString("SchemaCreationPanel.label2.text"));
            fmGoPanel.add(label2, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                                                         GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                         new Insets(0, 0, 5, 0), 0, 0));

            //---- step3Label ----
            step3Label.setText(" ");
            // Right-aligned so the ok/warning icon sits next to the copyScript button in column 1,
            // matching copyTablesLabel above it.
            step3Label.setHorizontalAlignment(SwingConstants.TRAILING);
            fmGoPanel.add(step3Label, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                                                             GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                             new Insets(0, 0, 5, 5), 0, 0));

            //---- copyScript ----
            copyScript.setText(bundle.getString("SchemaCreationPanel.copyScript.text"));
            copyScript.addActionListener(e -> copyScriptActionPerformed());
            fmGoPanel.add(copyScript, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                                             GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                             new Insets(0, 0, 5, 0), 0, 0));

            //---- mirrorSyncSetupScriptLabel ----
            mirrorSyncSetupScriptLabel.setText("<html><b>Run the '%s' script after pasting the script steps.</b></html>");
            mirrorSyncSetupScriptLabel.setHorizontalAlignment(SwingConstants.CENTER);
            fmGoPanel.add(mirrorSyncSetupScriptLabel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
                                                                             GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                             new Insets(0, 0, 5, 0), 0, 0));

            //---- setupFinishedLabel ----
            setupFinishedLabel.setText(bundle.getString("SchemaCreationPanel.setupFinishedLabel.text"));
            setupFinishedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            fmGoPanel.add(setupFinishedLabel, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0,
                                                                     GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                     new Insets(0, 0, 5, 0), 0, 0));

            //---- startupScriptLabel ----
            startupScriptLabel.setText(bundle.getString("SchemaCreationPanel.startupScriptLabel.text"));
            startupScriptLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
            fmGoPanel.add(startupScriptLabel, new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0,
                                                                     GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                     new Insets(0, 0, 5, 0), 0, 0));

            //---- customizationLabel ----
            customizationLabel.setText(bundle.getString("SchemaCreationPanel.customizationLabel.text"));
            customizationLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
            fmGoPanel.add(customizationLabel, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0,
                                                                     GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                     new Insets(0, 0, 5, 0), 0, 0));

            //---- distributionLabel ----
            distributionLabel.setText(bundle.getString("SchemaCreationPanel.distributionLabel.text"));
            distributionLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
            fmGoPanel.add(distributionLabel, new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0,
                                                                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                    new Insets(0, 0, 5, 0), 0, 0));

            //---- serverContainerLabel ----
            serverContainerLabel.setText(bundle.getString("SchemaCreationPanel.serverContainerLabel.text"));
            serverContainerLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
            fmGoPanel.add(serverContainerLabel, new GridBagConstraints(0, 11, 2, 1, 0.0, 0.0,
                                                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                       new Insets(0, 0, 5, 0), 0, 0));

            //---- serverToServerLabel ----
            serverToServerLabel.setText(bundle.getString("SchemaCreationPanel.serverToServerLabel.text"));
            serverToServerLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
            fmGoPanel.add(serverToServerLabel, new GridBagConstraints(0, 12, 2, 1, 0.0, 0.0,
                                                                      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                      new Insets(0, 0, 0, 0), 0, 0));
        }

        // Custom stuff
        resourceBundle = bundle;

        configureHelp(instructions);

        instructions.setFocusable(false);

        // Hack to make HTML pane the same font as labels
        final Font font = startupScriptLabel.getFont();
        // Builds a CSS body rule from a JLabel's font family and point size, e.g. a 13pt font
        // yields "font-size: 13pt;". The rule is added only if the pane's document is an
        // HTMLDocument, which the text/html content type set above normally produces.
        final String bodyRule = "body { " +
                "font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; " +
                "}";
        if (instructions.getDocument() instanceof HTMLDocument) {
            ((HTMLDocument) instructions.getDocument()).getStyleSheet().addRule(bodyRule);
        }

        cardLayoutPanel.add(mysqlPanel, "MySQL");
        cardLayoutPanel.add(fmPanel, "FileMaker");
        // Wrap the longer UI (the one with FM Go stuff) in a scroll pane
        final JScrollPane scrollPane = new JScrollPane(new MyScrollable(fmGoPanel));
        // The viewport is painted in the panel's own background colour, so any area the panel does
        // not cover matches it.
        scrollPane.getViewport().setBackground(fmGoPanel.getBackground());
        cardLayoutPanel.add(scrollPane, "FileMakerGo");

        // Wire up the Run SQL button
        runSqlButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Joins destination descriptions with "] and [", e.g. destinations A and B give
                // "A] and [B", which is passed as argument {0} of the warning text.
                StringBuilder dbNames = new StringBuilder();
                for (ConfigClientNodes eachDest : model.getDestinations()) {
                    if (dbNames.length() != 0) {
                        dbNames.append("] and [");
                    }
                    dbNames.append(eachDest.getDatabaseProperties().getDescription());
                }
                // Single quotes in the bundle text are doubled because MessageFormat treats a lone
                // quote as an escape. Without this, an apostrophe in the text would swallow the
                // following characters, including the {0} placeholder.
                int choice = JOptionPane.showConfirmDialog(SchemaCreationPanel.this,
                        MessageFormat.format(resourceBundle.getString("gui.warn.dataDeletion.body").replace("'", "''"), dbNames),
                        resourceBundle.getString("gui.warn.dataDeletion.title"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (choice == JOptionPane.OK_OPTION) {
                    try {
                        // Destinations are processed in list order. The first exception jumps to
                        // the catch, so later destinations are skipped and no success dialog
                        // appears.
                        for (ConfigClientNodes eachDest : model.getDestinations()) {
                            model.getConfigServer().executeSql(eachDest.getDatabaseProperties(), sqlTextArea.getText());
                        }
                        JOptionPane.showMessageDialog(SchemaCreationPanel.this, resourceBundle.getString("gui.schemaCreationSuccess"));
                    } catch (Exception e1) {
                        // The converted throwable's toString fills the user-facing message, while
                        // the original e1 is what gets reported and logged.
                        Throwable t = Application.convertException(e1);
                        new ConfigClientBugReport().reportAndLogException(Level.WARNING, SchemaCreationPanel.this,
                                MessageFormat.format(resourceBundle.getString("gui.error.couldNotExecuteSql").replace("'", "''"), t.toString()), e1 );
                    }
                }
            }
        });
    }

    @Override
    WizardPanel.DisplayMode shouldDisplay() {
        // Decides whether the page appears at all. It is hidden whenever the side being configured
        // is FileMaker, i.e. a hub whose source is a FileMaker Server type, or a spoke whose
        // destination type is FileMaker Go or Server. Otherwise it is shown when the model says a
        // database is being created, and hidden for a hub that is not creating one.
        boolean isHubFileMaker = model.getSource().getDatabaseProperties().getType() instanceof FileMakerServer ||
                model.getSource().getDatabaseProperties().getType() instanceof FileMakerServerV6;
        IDatabaseType spokeType = model.getDestinationType();
        boolean isSpokeFMGo = spokeType instanceof FileMakerGo || spokeType instanceof FileMakerGoV6;
        boolean isSpokeFMS = spokeType instanceof FileMakerServer || spokeType instanceof FileMakerServerV6;
        boolean isSpokeFileMaker = isSpokeFMGo || isSpokeFMS;
        if ((hub && isHubFileMaker) || (!hub && isSpokeFileMaker)) {
            return WizardPanel.DisplayMode.invisible;
        } else if (model.isCreateDatabase()) {
            return WizardPanel.DisplayMode.display;
        } else if (hub) {
            return WizardPanel.DisplayMode.invisible;
        } else {
            // Only the first destination is inspected. An empty destination list makes get(0)
            // throw IndexOutOfBoundsException.
            final ConfigClientNodes firstSpoke = model.getDestinations().get(0);
            try {
                // A spoke counts as having a database when its SqlProperties name a database, or
                // when it uses CustomJDBCProperties. For example, a SqlProperties spoke with a
                // null database returns invisible without querying tables.
                boolean hasDatabase = (firstSpoke.getDatabaseProperties() instanceof SqlProperties &&
                        ((SqlProperties) firstSpoke.getDatabaseProperties()).getDatabase() != null) ||
                        firstSpoke.getDatabaseProperties() instanceof CustomJDBCProperties;
                if (hasDatabase) {
                    // check for tables, if database
                    if (firstSpoke.getTableNames(true).isEmpty()) {
                        return WizardPanel.DisplayMode.display;
                    }
                    return (model.isSpokeSchemaNeeded()) ? WizardPanel.DisplayMode.display : WizardPanel.DisplayMode.invisible;
                }
                return WizardPanel.DisplayMode.invisible;
            } catch (MirrorSyncException | NoSuchDatabaseException e) {
                // rethrow in an unchecked wrapper
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    void prepareToMakeVisible(WizardDialog wizard) {
        // Called each time before the page is shown. It resets optional labels, restarts server
        // polling from a fresh SetupState, and chooses the card.
        isLastPanel = wizard.isLastPanel();

        // Start with all invisible
        startupScriptLabel.setVisible(false);
        distributionLabel.setVisible(false);
        customizationLabel.setVisible(false);
        serverToServerLabel.setVisible(false);
        serverContainerLabel.setVisible(false);

        // Show the "script starts automatically label" (if the last panel and spoke is Go)
        if (isLastPanel && (model.getDestinationType() instanceof FileMakerGo || model.getDestinationType() instanceof FileMakerGoV6)) {
            startupScriptLabel.setVisible(true);
            distributionLabel.setVisible(true);
        }

        // Unlike shouldDisplay, these two flags test FileMakerServer alone, not FileMakerServerV6.
        boolean isHubFileMakerServer = model.getSource().getDatabaseProperties().getType() instanceof FileMakerServer;
        boolean isSpokeFileMakerServer = model.getDestinationType() instanceof FileMakerServer;

        // Filemaker customizations
        if (hub && isHubFileMakerServer) {
            customizationLabel.setVisible(true);
        }

        // Server-to-server note on the last panel when the schema isn't mapped
        if (isLastPanel && isHubFileMakerServer && isSpokeFileMakerServer && !model.getCurrentConfig().isSchemaMapped()) {
            serverToServerLabel.setVisible(true);
        }

        setupFinishedLabel.setVisible(isLastPanel);

        // The lock matters because a timer task from an earlier showing may still be inside
        // updateCheckBoxes. Clearing disableServerCheck re-enables polling after an earlier Cancel
        // in the script-folder dialog.
        synchronized (setupLock) {
            disableServerCheck = false;
            setupState = new SetupState();
        }

        // Now deal with the createStuff
        DatabaseProperties db = model.getConfigClientNodes(hub).getDatabaseProperties();
        IDatabaseType dbType = db.getType();
        boolean showMirrorSyncSetupLabel = false;

        if (dbType instanceof FileMakerServer || dbType instanceof FileMakerGo) {
            // The database cast assumes SqlProperties. The address comes from FMServerProperties'
            // internal IP, or else from FMServerPropertiesV6's hostname, so any other properties
            // type here throws ClassCastException.
            String database = ((SqlProperties) db).getDatabase();
            String serverInternalIp = db instanceof FMServerProperties ? ((FMServerProperties) db).getDbServerInternalIp() :
                    ((FMServerPropertiesV6) db).getHostname();
            instructions.setText(String.format(resourceBundle.getString("SchemaCreationPanel.instructions.text"), database, serverInternalIp));
            // The setup-script reminder appears only for FMServerProperties marked JDBC-only.
            // Every other database leaves it false and hides the label at the end of this method.
            showMirrorSyncSetupLabel = db instanceof FMServerProperties && ((FMServerProperties) db).isJdbcOnly();

            boolean showTableCreation = false;
            // Table-copy rows are considered only on the spoke side, and only when the schema is
            // mapped or either side is not FileMaker Server. They then appear if any table map
            // entry's second element (pair.b) is a virtual TableConfig. For example, one virtual
            // table among ten shows all three widgets.
            if (!hub && (model.getCurrentConfig().isSchemaMapped() || !isHubFileMakerServer || !isSpokeFileMakerServer)) {
                showTableCreation = model.getTableMap().values().stream()
                .map(pair -> pair.b)
                .anyMatch(TableConfig::isVirtual);
            }

            createFmTablesLabel.setVisible(showTableCreation);
            copyTablesLabel.setVisible(showTableCreation);
            copyTablesButton.setVisible(showTableCreation);

            ((CardLayout) cardLayoutPanel.getLayout()).show(cardLayoutPanel, "FileMakerGo");
            // poll the server state every second
            stopTimer();
            // Delay 0 runs the first check immediately, then every 1000 ms on the timer's
            // background thread, until stopTimer is called by hiding the page or by a successful
            // save.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateCheckBoxes();
                }
            }, 0, 1000);
        } else {
            // Non-FileMaker databases take the SQL route. SqlProperties fill in database and
            // hostname; any other properties type gets empty instructions. No polling timer is
            // scheduled in this branch.
            if (db instanceof SqlProperties) {
                instructions.setText(String.format(resourceBundle.getString("SchemaCreationPanel.instructions.text"),
                        ((SqlProperties) db).getDatabase(), ((SqlProperties) db).getHostname()));
            } else {
                instructions.setText("");
            }
            populateSql();
            ((CardLayout) cardLayoutPanel.getLayout()).show(cardLayoutPanel, "MySQL");
        }

        // The script name embeds the config name inside parentheses, e.g. a config named Sales
        // ends in "(Sales)". The label is always refreshed, but stays visible only for the
        // JDBC-only case set above.
        String setupScriptName = "MirrorSync Metadata (" + model.getCurrentConfig().getName() + ")";
        mirrorSyncSetupScriptLabel.setText(String.format("<html><b>Run the '%s' script after pasting the script steps.</b></html>", setupScriptName));
        mirrorSyncSetupScriptLabel.setVisible(showMirrorSyncSetupLabel);
    }

    /**
     * cancel() drops all scheduled tasks but lets a task already executing finish. A new daemon
     * Timer is created because schedule() on a cancelled Timer throws IllegalStateException.
     */
    private void stopTimer() {
        timer.cancel();
        timer = new Timer("Schema check timer", true);
    }

    /**
     * Runs on the timer thread once per second. It asks the server for the current setup state
     * until everything is okay, checks that the script's config id matches the config being
     * edited, and then updates the icons on the event thread.
     */
    private void updateCheckBoxes() {
        try {
            // Once the user cancels the script-folder dialog this stays true, and every tick does
            // nothing until prepareToMakeVisible clears it.
            if (!disableServerCheck) {
                synchronized (setupLock) {
                    // After the state reports all okay, no further server calls are made, but the
                    // config-id check below still runs on every tick.
                    if (!setupState.isAllOkay()) {
                        final DatabaseProperties whichDb = hub ? model.getCurrentConfig().getHubDatabaseProperties() :
                                model.getCurrentConfig().getFirstSpokeProperties();
                        // The source table names are placed into the current state before it is
                        // sent. The server's reply then replaces setupState entirely.
                        setupState.setSyncTableNames(model.getSourceTableNames());
                        try {
                            setupState = model.getConfigServer().getSetupState(model.getCurrentConfig().getName(), whichDb, setupState, false);
                        } catch (NoSuchDatabaseException e) {
                            // Wrapping it lets a missing database take the same event-thread error
                            // path as other MirrorSyncExceptions below.
                            throw new MirrorSyncException(e);
                        }
                    }

                    // See if the configuration GUID matches what we're editing
                    if (setupState.isSyncScriptVersionOK()) {
                        // A mismatch forces the script-version flag to false with a warning, so
                        // step3Label shows the warning icon even though the server reported the
                        // script version as fine.
                        if (!model.getCurrentConfig().getId().toString().equals(setupState.getConfigId())) {
                            // The configs don't match
                            setupState.setSyncScriptVersionOK(false);
                            setupState.setWarningMessage("<html>The sync configuration id in your FileMaker script does not match the " +
                                    "configuration being edited." +
                                    "<p>Re-copy the script into your database.</html>");
                        }
                    }
                }
                // Swing labels are updated only on the event thread. Both labels receive the same
                // warning message and differ only in which flag decides ok.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        configureLabel(copyTablesLabel, setupState.isTablesPresent(), setupState.getWarningMessage());
                        configureLabel(step3Label, setupState.isSyncScriptVersionOK(), setupState.getWarningMessage());
                    }
                });
            }
        } catch (final MirrorSyncException e1) {
            // Errors are shown on the event thread. A message mentioning an existing script folder
            // (matched case-insensitively) gets a dedicated confirm dialog; anything else is
            // reported as a warning on each failing tick.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    String message = e1.getMessage();
                    if (message.toLowerCase().contains("there is a script folder named mirrorsync")) {
                        // The timer keeps firing while the modal dialog is open, so the same error
                        // can arrive again. This flag drops those repeats instead of stacking
                        // dialogs.
                        if (folderDialogShowing) {
                            return;
                        }
                        folderDialogShowing = true;
                        // Oh no, mirrorsync folder is here
                        message = resourceBundle.getString("gui.error.existingMirrorSyncScriptFolder");
                        int choice;
                        try {
                            choice = JOptionPane.showConfirmDialog(SchemaCreationPanel.this,
                                    SwingUtils.createFixedWidthHtmlMessage(message),
                                    resourceBundle.getString("gui.error.existingMirrorSyncScriptFolder.title"),
                                    JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.WARNING_MESSAGE);
                        } finally {
                            // The flag is reset in finally so a failure while showing the dialog
                            // does not block every later one.
                            folderDialogShowing = false;
                        }
                        // Only an explicit Cancel stops polling. OK, or closing the window
                        // (CLOSED_OPTION, -1), leaves polling on, so the dialog can appear again
                        // on the next tick if the folder is still there.
                        if (choice == JOptionPane.CANCEL_OPTION) {
                            disableServerCheck = true;
                        }
                    } else {
                        new ConfigClientBugReport().reportAndLogException(Level.WARNING, SchemaCreationPanel.this, e1.getMessage(), e1);
                    }
                }
            });
        } catch (RemoteException e) {
            // An uncaught exception in a TimerTask ends the Timer's thread, so polling stops here.
            // Scheduling on that Timer fails until stopTimer replaces it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Three outcomes: ok gives the ok icon with no tooltip; not ok with a message gives the
     * warning icon with the message as tooltip; not ok without a message clears both, leaving the
     * label blank.
     */
    private void configureLabel(final JLabel aLabel, final boolean labelIsOk, @Nullable final String warningMessage) {
        if (labelIsOk) {
            aLabel.setIcon(okIcon());
            aLabel.setToolTipText(null);
        } else if (warningMessage != null) {
            aLabel.setIcon(warningIcon());
            aLabel.setToolTipText(warningMessage);
        } else {
            aLabel.setIcon(null);
            aLabel.setToolTipText(null);
        }
    }

    /**
     * Hiding the page stops polling. Showing it does not restart polling here;
     * prepareToMakeVisible does that.
     */
    @Override
    public void setVisible(final boolean aFlag) {
        super.setVisible(aFlag);
        if (aFlag == false) {
            stopTimer();
        }
    }

    /**
     * For the hub it generates SQL for the source database with no separate source properties and
     * the hub tables. For a spoke it uses the first destination, passes the source properties as
     * the reference, and uses the spoke tables.
     */
    private void populateSql() {
        try {
            DatabaseProperties properties = hub ?
                    model.getSource().getDatabaseProperties() : model.getFirstDestination().getDatabaseProperties();
            DatabaseProperties sourceProperties = hub ? null : model.getSource().getDatabaseProperties();
            List<TableConfig> tableConfigs =
                    hub ? model.getCurrentConfig().getHubTables() : model.getCurrentConfig().getSpokeTables();
            String sql = model.getConfigServer().createTableSQL(properties, sourceProperties, tableConfigs);
            sqlTextArea.setText(sql);
        } catch (Exception e) {
            // On any failure the text area is cleared, so Run SQL would send empty text, and the
            // error is reported as a warning instead of propagating.
            sqlTextArea.setText(null);
            new ConfigClientBugReport().reportAndLogException(Level.WARNING, this,
                    "Could not generate SQL for this database: " + e.toString(), e);
        }
    }

    @Override
    boolean saveChanges() throws FeedbackException {
        try {
            model.validateSyncConfiguration(model.getCurrentConfig(), null, hub, !hub, true, false);
            IDatabaseType dbType = model.getConfigClientNodes(hub).getDatabaseProperties().getType();
            if (setupState != null && dbType instanceof FileMakerServer) {
                setupState.validate(true, model);
            }
            stopTimer();
            return true;
        } catch (final FeedbackException e) {
            // One-element array because the anonymous Runnable cannot assign a local variable of
            // this method.
            final boolean[] result = new boolean[1];
            try {
                // invokeAndWait blocks until the user answers, which requires this method to run
                // off the event thread; Swing rejects invokeAndWait called from the event thread
                // itself.
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        String message = "You will not be able to successfully sync. " + e.getMessage();
                        // A period is added only when missing, e.g. "Table missing" becomes
                        // "…sync. Table missing. Would you like to save changes anyway?". The
                        // fixed prefix keeps the string non-empty, so charAt never sees an empty
                        // string.
                        if (message.charAt(message.length() - 1) != '.') {
                            message += ".";
                        }
                        message += " Would you like to save changes anyway?";
                        JComponent label = ExceptionUtils.createFixedWidthHtmlMessage(message, 500);
                        String[] options =  {"Try again", "Continue" };
                        int choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
                                label,
                                "Validation failed",
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                options,
                                options[0]);
                        // Index 1 is "Continue". "Try again" (0) or closing the dialog (-1)
                        // returns false and leaves the timer running so the icons keep updating.
                        if (choice == 1) {
                            stopTimer();
                            result[0] = true;
                        } else {
                            result[0] = false;
                        }
                    }
                });
            } catch (Exception e1) {
                // Interruption or an exception thrown inside the dialog code is converted so
                // callers only handle FeedbackException.
                throw new FeedbackException(e1);
            }
            return result[0];
        } catch (Exception e) {
            // Any non-feedback failure, such as an unchecked exception from validation, is
            // rethrown as a FeedbackException whose message is the exception's toString.
            throw new FeedbackException(e.toString(), e);
        }
    }

    @Override
    public String getCrumbName() {
        // resourceBundle is assigned near the end of initComponents, so this works for any
        // constructed panel.
        return resourceBundle.getString("crumb.schemaCreation");
    }

    /**
     * Set in initComponents and used by listeners, the timer's event-thread callbacks and
     * getCrumbName. It is never reassigned afterwards.
     */
    private ResourceBundle resourceBundle;
    private JLabel header;
    private JLabel filemakerInstructions2;
    private JPanel cardLayoutPanel;
    private JPanel mysqlPanel;
    private JLabel jdbcInstructions;
    private JScrollPane scrollPane1;
    private JTextArea sqlTextArea;
    private JButton runSqlButton;
    private JPanel fmPanel;
    private JLabel filemakerInstructions;
    private JButton copyToClipboardButton;
    private JPanel fmGoPanel;
    private JTextPane instructions;
    private JLabel createFmTablesLabel;
    private JLabel copyTablesLabel;
    private JButton copyTablesButton;
    private JLabel label2;
    private JLabel step3Label;
    private JButton copyScript;
    private JLabel mirrorSyncSetupScriptLabel;
    private JLabel setupFinishedLabel;
    private JLabel startupScriptLabel;
    private JLabel customizationLabel;
    private JLabel distributionLabel;
    private JLabel serverContainerLabel;
    private JLabel serverToServerLabel;
}
