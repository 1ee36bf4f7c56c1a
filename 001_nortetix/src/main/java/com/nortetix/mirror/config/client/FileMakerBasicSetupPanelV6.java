/*
 * Wizard page that walks the user through copying a sync table, script, server URLs and layout
 * into the target database, and shows a live status icon next to each step. shouldDisplay fetches
 * a SetupState from the config server and validates it, and hides the page when everything already
 * checks out. prepareToMakeVisible fills in the instructions and read-only fields, then starts a
 * one-second Swing timer. Each tick runs updateCheckBoxes on a background worker, which refreshes
 * the shared setupState under setupStateLock and posts icon updates back to the event thread.
 * saveChanges, internalValidate and willHide stop that timer, so polling ends when the page is
 * left.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
import com.nortetix.mirror.model.SetupState;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.StringUtils;
import com.nortetix.swing.DefaultHyperlinkListener;
import com.nortetix.swing.HyperlinkMouseAdapter;
import com.nortetix.swing.SwingWaiter;
import com.nortetix.sync.NoSuchDatabaseException;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLDocument;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

class FileMakerBasicSetupPanelV6 extends WizardPanel {

    private static final Logger log = Logger.getLogger(FileMakerBasicSetupPanelV6.class.getName());
    private final WizardModel model;
    /**
     * True when this page configures the hub side. It picks which node's database properties are
     * read and which validation flags are passed.
     */
    private final boolean hub;
    /**
     * Polling timer created in prepareToMakeVisible. It is null whenever polling is stopped.
     */
    private Timer timer;
    /**
     * Set when shouldDisplay validated everything and hid the page, so saveChanges can return true
     * without asking the server again.
     */
    boolean didValidate = false;
    /**
     * Each tick reads this flag and skips the check while an error report is open. Without it, new
     * failures would stack up behind a report the user has not closed.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile boolean disableServerCheck = false;
    /**
     * Guards the one-time widening and focus-listener setup in prepareToMakeVisible. Without it,
     * each re-show would add another 20 pixels and another listener.
     */
    private boolean fieldsConfigured = false;

    /**
     * Guards setupState and isUpdatingStatus, which are touched by background workers, the event
     * thread and the rename loop.
     */
    private final Object setupStateLock = new Object();
    /**
     * Latest state reported by the server. Workers and the rename loop replace it, so read it
     * under setupStateLock.
     */
    private SetupState setupState;
    /**
     * Created lazily on first use by okIcon() and warningIcon().
     */
    private ImageIcon okIcon, warningIcon;
    /**
     * Only assigned at the end of initComponents, so it is non-null in every method called after
     * construction.
     */
    private ResourceBundle resourceBundle;

    FileMakerBasicSetupPanelV6(final WizardModel model, boolean hub) {
        this.model = model;
        this.hub = hub;

        initComponents();
    }

    /**
     * Decides whether the page appears. For a hub, or a spoke with a separate mobile file, it
     * checks the current setup. It returns rewind when a rename is pending, invisible when
     * validation passes without warnings, and display otherwise.
     */
    @Override
    WizardPanel.DisplayMode shouldDisplay() throws FeedbackException {
        // Reset on each visit, so a skip from an earlier visit cannot let saveChanges bypass
        // validation now.
        didValidate = false;
        DatabaseProperties properties = model.getConfigClientNodes(hub).getDatabaseProperties();

        if (properties instanceof FileMakerPropertiesV6) {
            // Spokes that share the hub's file have nothing to set up here, so they fall through
            // to invisible.
            if (hub || model.getCurrentConfig().isSeparateMobileFile()) {
                setupState = new SetupState();
                try {
                    // A false result means the server reported an existing script with this
                    // configuration name. A rename dialog has been queued, so the wizard goes back
                    // instead of showing this page.
                    if (!updateCheckBoxes())
                        return DisplayMode.rewind;
                } catch (NoSuchDatabaseException ex) {
                    // When the spoke is marked as a duplicate of the hub, a missing database is
                    // expected. The page counts as validated and is hidden.
                    if (model.getCurrentConfig().isFileMakerSpokeDuplicateOfHub()) {  // special case for "no separate mobile file" option.
                        didValidate = true;
                        return DisplayMode.invisible;
                    } else {
                        throw new FeedbackException(ex);
                    }
                } catch (FeedbackException ex) {
                    throw ex;
                }
                try {
                    // Both conditions must hold to skip the page: the server validation passes and
                    // the fetched state carries no warnings.
                    DisplayMode result = (internalValidate() && setupState.noWarnings()) ? DisplayMode.invisible : DisplayMode.display;
                    if (result == DisplayMode.invisible)
                        didValidate = true;
                    return result;
                } catch (Exception ex) {
                    // Any validation failure shows the page, so the user can correct the setup and
                    // see the status icons.
                    return DisplayMode.display;
                }
            }
        }
        // Non-matching database types and spokes without a separate mobile file never see this
        // page.
        return DisplayMode.invisible;
    }

    /**
     * Fills the page for the current configuration and starts the one-second status polling. It
     * can run on every visit, so the timer is replaced and the field setup is done only once.
     */
    @Override
    void prepareToMakeVisible(WizardDialog dialog) {
        DatabaseProperties properties = model.getConfigClientNodes(hub).getDatabaseProperties();
        FMServerPropertiesV6 db;
        // Both property types resolve to the server properties, because the instructions need its
        // open URL, database name and hostname. Any other type is a programming error.
        if (properties instanceof FMServerPropertiesV6)
            db = (FMServerPropertiesV6) properties;
        else if (properties instanceof FileMakerGoPropertiesV6)
            db = ((FileMakerGoPropertiesV6) properties).getServerProperties();
        else
            throw new IllegalStateException("Database is wrong type: " + properties.getClass());

        // The bundle text takes three positional values in this order: open URL, database,
        // hostname.
        instructions.setText(String.format(resourceBundle.getString("FileMakerBasicSetupPanel.instructions.text"), db.getFmOpenUrl(), db.getDatabase(), db.getHostname()));
        instructions.setFocusable(false);

        // The script name ends with the configuration name in parentheses, so a configuration
        // named Sales gives a name ending in "(Sales)".
        String scriptName = "MirrorSync 6 (" + model.getCurrentConfig().getName() + ")";
        renameScriptField.setText(scriptName);

        // The true argument selects the primary URL. The external URL field and its panel are
        // shown only when the model says the external address differs.
        syncUrlField.setText(model.getSyncServerUrlFromSpoke(true).toString());
        externalUrlPanel.setVisible(model.isExternalAddressesDifferent());
        if (model.isExternalAddressesDifferent()) {
            syncUrlExternalField.setText(model.getSyncServerUrlFromSpoke(false).toString());
        }

        configureHelp(instructions);

        Font font = instructions.getFont();
        // Makes the HTML body use the editor's own component font. For example, a 13-point font
        // yields the rule "font-size: 13pt".
        String bodyRule = String.format("body { font-family: %s; " + "font-size: %dpt; }", font.getFamily(),
                                        font.getSize());  // Add rule to style sheet
        // The rule can only be added when the editor holds an HTML document, which the text/html
        // content type set in initComponents provides.
        if (instructions.getDocument() instanceof HTMLDocument) {
            ((HTMLDocument) instructions.getDocument()).getStyleSheet().addRule(bodyRule);
        }

// select text in field when focus gained
        if (!fieldsConfigured)
        for (JTextField field : new JTextField[]{syncUrlExternalField, syncUrlField, renameScriptField}) {
            // The preferred width is padded by 20 pixels, so the value is not clipped.
            Dimension size = field.getPreferredSize();
            size.width += 20;
            field.setPreferredSize(size);

            // The fields are read-only, so selecting all the text on focus lets the user copy the
            // whole value at once.
            field.addFocusListener(new FocusAdapter() {
                @Override public void focusGained(final FocusEvent e) {
                    field.setSelectionStart(0);
                    field.setSelectionEnd(field.getText().length());
                }
            });
        }
        fieldsConfigured = true;

// poll the server every second to update the status labels
        disableServerCheck = false;
        // Any timer from an earlier visit is stopped first, so at most one polling timer runs.
        stopTimer();
        // The timer fires on the event thread, so the server check is handed to a SwingWorker to
        // keep the UI responsive during network calls.
        timer = new Timer(1000, new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    if (!disableServerCheck)
                        new SwingWorker<Void, Void>() {
                            @SuppressWarnings("SynchronizeOnNonFinalField")
                            @Override protected Void doInBackground() {
                                try {
                                    try {
                                        // The return value is ignored here. A pending rename is
                                        // already handled by the dialog that updateCheckBoxes
                                        // queued.
                                        updateCheckBoxes();
                                    } catch (NoSuchDatabaseException e1) {
                                        // A missing database is wrapped, so both failure types go
                                        // through the single reporting path below.
                                        throw new FeedbackException(e1);
                                    }
                                } catch (FeedbackException e1) {
                                    @NonNls String keyword = "there is a script folder named mirrorsync";
                                    try {
                                        // The report is shown on the event thread and this worker
                                        // waits for it. The flag stays raised until the report
                                        // returns.
                                        EventQueue.invokeAndWait(() -> {
                                            disableServerCheck = true;
                                            try {
                                                new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                                                                                                            FileMakerBasicSetupPanelV6.this,
                                                                                                            e1.toString(),
                                                                                                            e1);
                                            } finally {
                                                disableServerCheck = false;
                                            }
                                        });
                                    } catch (final InterruptedException e) {
                                    } catch (InvocationTargetException ex) {
                                        log.log(Level.SEVERE, "Couldn't display error message", ex);
                                    }
                                }
                                return null;
                            }
                        }.execute();
                }
            });
        // Repeats every 1000 ms until stopTimer is called from willHide, saveChanges or
        // internalValidate.
        timer.setRepeats(true);
        timer.start();
    }

    /**
     * Stops and drops the polling timer. Clearing the reference makes repeated calls harmless.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    /**
     * Set while a server query is in flight. Overlapping ticks then return at once instead of
     * issuing parallel queries.
     */
    private boolean isUpdatingStatus = false;

    /**
     * Refreshes setupState from the server and schedules icon updates on the event thread. It
     * returns false only when a script rename is needed and a dialog has been queued. It returns
     * true otherwise, including when another check is already running.
     */
    private boolean updateCheckBoxes() throws FeedbackException, NoSuchDatabaseException {
        // Passed to the server, so a missing spoke file is not treated as an error for spokes that
        // duplicate the hub.
        boolean ignoreMissingSpoke = model.getCurrentConfig().isFileMakerSpokeDuplicateOfHub();

        try {
            DatabaseProperties whichDb = model.getConfigClientNodes(hub).getDatabaseProperties();
            boolean needsUpdate;
            synchronized (setupStateLock) {
                // A check is already in flight, so this call reports success without touching the
                // state.
                if (isUpdatingStatus)
                    return true;
                // The server is queried only while something is not okay or a warning remains.
                // Once everything is fine, later ticks reuse the current state.
                needsUpdate = !setupState.isAllOkay() || !setupState.noWarnings();
                isUpdatingStatus = true;
            }
            SetupState theSetupState;
            // The server call runs outside the lock, so the event thread is not blocked on
            // setupStateLock during network I/O.
            try {
                if (needsUpdate)
                    theSetupState = model.getConfigServer().getSetupState(model.getCurrentConfig().getName(), whichDb,
                                                                                      setupState, ignoreMissingSpoke);
                else
                    theSetupState = setupState;
            } finally {
                // Cleared in finally so that a failed query does not stop all later checks.
                synchronized (setupStateLock) {
                    isUpdatingStatus = false;
                }
            }

            synchronized (setupStateLock) {
                setupState = theSetupState;
                // error code 1: a script with this configuration name already exists from a previous version
                if (setupState.getErrorCode() == 1) {
                    // Error code 1 means a script with this configuration name already exists. The
                    // runnable keeps asking for a new name and rechecks with the server until the
                    // code clears or the user gives up.
                    Runnable runnable = new Runnable() {
                        @Override public void run() {
                            try {
                            SetupState state;
                            synchronized (setupStateLock) {
                                state = setupState;
                            }
                            // Each pass renames the configuration and fetches a fresh state under
                            // the new name. The loop ends when the server stops reporting code 1.
                            while (state.getErrorCode() == 1) {
                                String message = "A configuration named '" +
                                        model.getCurrentConfig().getName()
                                        + "' from a previous version of MirrorSync already exists as a FileMaker script in this database. " +
                                        "What would you like to name this newer script version?";
                                Frame frame = JOptionPane.getFrameForComponent(FileMakerBasicSetupPanelV6.this);
                                log.info("FileMakerBasicSetupPane parent component is " + frame);
                                String newName = JOptionPane.showInputDialog(frame, message,
                                                                             "Rename configuration",
                                                                             JOptionPane.QUESTION_MESSAGE);
                                // Cancel or an empty answer stops the loop and keeps the last
                                // state.
                                if ((newName == null) || (newName.length() == 0))
                                    break;
                                // The new name is applied to the configuration before the server
                                // is asked again, so the check runs against that name.
                                model.getCurrentConfig().setName(newName);
                                state = model.getConfigServer().getSetupState(
                                        model.getCurrentConfig().getName(), whichDb, state, ignoreMissingSpoke);
                                synchronized (setupStateLock) {
                                    setupState = state;
                                }
                            }
                            // A remaining error message after the loop is raised and then reported
                            // as a warning by the catch below.
                            if (state.getErrorMessage() != null)
                                throw new FeedbackException(state.getErrorMessage());
                            } catch (Exception e) {
                                new ConfigClientBugReport().reportAndLogException(Level.WARNING, FileMakerBasicSetupPanelV6.this, e.getMessage(), e);
                            }
                        }
                    };
                    //noinspection SwingUtilities
                    EventQueue.invokeLater(runnable);
                    // Returning false makes shouldDisplay rewind. The rename dialog runs later on
                    // the event thread.
                    return false;
                }
                // Any other server-reported error is raised as a FeedbackException, which the
                // timer worker reports to the user.
                if (setupState.getErrorMessage() != null)
                    throw new FeedbackException(setupState.getErrorMessage());

                // Validation failures are ignored here, because the result is only used to refresh
                // the status icons.
                try {
                    setupState.validate(false, model);
                } catch (FeedbackException ignored) {}  // ignore for just updating buttons

                // Label changes must happen on the event thread. The same lock is taken so that a
                // worker cannot swap setupState mid-update.
                EventQueue.invokeLater(() -> {
                    synchronized (setupStateLock) {
                    if (setupState.isSyncScriptVersionOK()) {
                        // A script whose version is fine but whose embedded configuration id
                        // differs from the one being edited is downgraded to a warning. The user
                        // is told to copy the script again.
                        if (!model.getCurrentConfig().getId().toString().equals(setupState.getConfigId())) {
                            setupState.setSyncScriptVersionOK(false);
                            setupState.setWarningMessage("<html>The sync configuration id in your FileMaker script does not match the configuration being edited.<p>Re-copy the script into your database.</html>");
                            }
                        }
                    // Each label gets an icon from its step's flag and warning text. The URL steps
                    // have no separate flag and treat the status string "OK" as success.
                    configureLabel(copyTableLabel, setupState.isSyncTableExists(), setupState.getTableWarning());
                    configureLabel(copyScriptLabel, setupState.isSyncScriptExists(), setupState.getScriptWarning());
                    configureLabel(copyUrlLabel, "OK".equals(setupState.getSyncUrlStatus()), setupState.getSyncUrlStatus());
                    configureLabel(copyExternalUrlLabel, "OK".equals(setupState.getSyncUrlExternalStatus()), setupState.getSyncUrlExternalStatus());
                    configureLabel(copyLayoutLabel, setupState.isSyncLayoutIsSetup(), setupState.getLayoutWarning());
                    }
                });
            }

            // Reached both after a real refresh and when no refresh was needed.
            return true;
        } catch (FeedbackException | NoSuchDatabaseException e) {
            throw e;
        } catch (Exception e) {
            // A FeedbackException wrapped by another exception is unwrapped so callers see the
            // user-facing message. Anything else becomes unchecked.
            if (e.getCause() instanceof FeedbackException)
                throw (FeedbackException) e.getCause();
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets one status label's icon and tooltip. A real warning wins over success, so a step that
     * exists but has a warning still shows the warning icon.
     */
    private void configureLabel(final JLabel aLabel, final boolean labelIsOk, @Nullable final String warningMessage) {
        // "OK" counts as no warning, because the URL status strings use it for success. An empty
        // or null message also counts as no warning.
        if (!StringUtils.isEmpty(warningMessage) && !"OK".equals(warningMessage)) {
            aLabel.setIcon(warningIcon());
            aLabel.setToolTipText(warningMessage);
        } else if (labelIsOk) {
            aLabel.setIcon(okIcon());
            aLabel.setToolTipText(null);
        } else {
            aLabel.setIcon(null);
            aLabel.setToolTipText(null);
        }
    }

    /**
     * Loads the icon from the classpath on first call and reuses it after that. A missing resource
     * throws at that first call.
     */
    private ImageIcon okIcon() {
        if (okIcon == null)
            okIcon = new ImageIcon(ClassUtils.getResource(getClass(), "/com/nortetix/mirror/config/images/ok.png")
            .orElseThrow(() -> new RuntimeException("Missing ok.png from classloader")));
        return okIcon;
    }

    private ImageIcon warningIcon() {
        if (warningIcon == null)
            warningIcon = new ImageIcon(ClassUtils.getResource(getClass(), "/com/nortetix/mirror/config/images/warning.png")
            .orElseThrow(() -> new RuntimeException("Missing warning.png from classloader")));
        return warningIcon;
    }

    /**
     * Polling must stop when the page is hidden, or ticks would keep querying the server.
     */
    @Override
    public void willHide() {
        stopTimer();
    }

    /**
     * Runs validation when the user leaves the page. If it fails, the user can try again (false)
     * or continue anyway (true). Other failures are rethrown as FeedbackException.
     */
    @Override
    boolean saveChanges() throws FeedbackException {
        // Skips a second server round trip when shouldDisplay has already validated this visit.
        if (didValidate)
            return true;
        try {
            return internalValidate();
        } catch (final FeedbackException e) {
            // Holds the dialog result, because the anonymous Runnable cannot assign a local
            // variable.
            boolean[] result = new boolean[1];
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override public void run() {
                        String message = MessageFormat.format(
                                resourceBundle.getString("gui.error.you.will.not.be.able.to.successfully.sync").replace("'", "''"),
                                e.getMessage());
                        // Adds a period if the sentence lacks one, before the "save anyway"
                        // question is appended.
                        if (message.charAt(message.length() - 1) != '.') {
                            message = message + ".";
                        }
                        message += resourceBundle.getString("gui.error.would.you.like.to.save.changes.anyway");
                        final JComponent label = ExceptionUtils.createFixedWidthHtmlMessage(message, 500);
                        final String[] options = {resourceBundle.getString("try.again"),
                                                  resourceBundle.getString("continue")};
                        int choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(), label,
                                                                  resourceBundle.getString("gui.error.validation.failed"),
                                                                  JOptionPane.DEFAULT_OPTION,
                                                                  JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                        // Index 1 is "continue". The user accepts the invalid setup, so polling
                        // stops and the page may be left.
                        if (choice == 1) {
                            stopTimer();
                            result[0] = true;
                            return;
                        }
                        // "Try again" (index 0) or closing the dialog (-1) keeps the user on this
                        // page.
                        result[0] = false;
                    }
                });
            } catch (Exception e1) {
                // Failures of the dialog handoff itself, such as interruption, are reported as a
                // FeedbackException.
                throw new FeedbackException(e1);
            }
            return result[0];
        } catch (Exception e) {
            // Any other failure from validation, such as an SQLException, is turned into a
            // FeedbackException carrying its text.
            throw new FeedbackException(e.toString(), e);
        }
    }

    /**
     * Validates the configuration on the server, showing a progress status while it waits, and
     * then re-validates the local setupState. It returns true on success and reports failure only
     * by throwing. On success it stops the polling timer.
     */
    private boolean internalValidate() throws FeedbackException, SQLException {
        try {
            new SwingWaiter<>(new org.jdesktop.swingworker.SwingWorker<Void, Object>() {
                @Override protected Void doInBackground() throws Exception {
                    // Checks table, script and schema version. The hub flag and its negation
                    // choose which side of the sync is validated.
                    model.validateSyncConfiguration(model.getCurrentConfig(),
                                                    EnumSet.of(ValidationParam.CHECK_TABLE, ValidationParam.CHECK_SCRIPT, ValidationParam.CHECK_SCHEMA_VERSION),
                                                    hub, !hub, false, false);
                    return null;
                }
            }, this, resourceBundle.getString("gui.status.validating.sync.configuration"),
                                          resourceBundle.getString("gui.communicating.with.server")).execute();
        } catch (Exception e) {
            // Worker failures arrive wrapped, so known causes are unwrapped to keep their checked
            // types for callers.
            if (e.getCause() instanceof FeedbackException)
                throw (FeedbackException) e.getCause();
            if (e.getCause() instanceof SQLException)
                throw (SQLException) e.getCause();
            throw new RuntimeException(e);
        }

        // setupState is still null if shouldDisplay never ran its setup branch. The local check
        // also runs under the lock, since workers may replace the state.
        if (setupState != null) {
            synchronized (setupStateLock) {
                setupState.validate(false, model);
            }
        }
        // Validation passed, so polling is no longer needed.
        stopTimer();
        return true;
    }

    /**
     * Builds the fixed layout: a four-column grid where columns 1 and 2 hold all content and share
     * the extra width. The outer columns act as fixed margins.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        instructions = new JEditorPane();
        copyTableLabel = new JLabel();
        step1Label = new JLabel();
        panel1 = new JPanel();
        copyScriptLabel = new JLabel();
        panel3 = new JPanel();
        label5 = new JLabel();
        renameScriptField = new JTextField();
        label2 = new JLabel();
        pasteSyncUrlPanel = new JPanel();
        copyUrlLabel = new JLabel();
        syncUrlField = new JTextField();
        externalUrlPanel = new JPanel();
        copyExternalUrlLabel = new JLabel();
        syncUrlExternalField = new JTextField();
        copyLayoutLabel = new JLabel();
        step2Label = new JLabel();
        label1 = new JLabel();
        startupScriptLabel = new JLabel();
        customizationLabel = new JLabel();

        //======== this ========
        setPreferredSize(null);
        setMinimumSize(null);
        // Column widths 105 and 100 with weight 0 keep the margins fixed. Weights of 1.0 on the
        // middle columns split any extra width equally.
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[]{105, 0, 0, 100};
        ((GridBagLayout) getLayout()).columnWeights = new double[]{0.0, 1.0, 1.0, 0.0};

        //---- instructions ----
        instructions.setBackground(null);
        instructions.setContentType("text/html");
        instructions.setEditable(false);
        // This raw bundle text is a placeholder. prepareToMakeVisible replaces it with the
        // formatted version.
        instructions.setText(bundle.getString("FileMakerBasicSetupPanel.instructions.text"));
        add(instructions, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //---- copyTableLabel ----
        copyTableLabel.setText(bundle.getString("FileMakerBasicSetupPanelV6.copyTableLabel.text"));
        copyTableLabel.setOpaque(false);
        add(copyTableLabel, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //---- step1Label ----
        step1Label.setText(" ");
        step1Label.setHorizontalAlignment(SwingConstants.RIGHT);
        add(step1Label, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

        //======== panel1 ========
        panel1.setLayout(new GridBagLayout());
        add(panel1, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        //---- copyScriptLabel ----
        copyScriptLabel.setText(bundle.getString("FileMakerBasicSetupPanelV6.copyScriptLabel.text"));
        add(copyScriptLabel, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //======== panel3 ========
        panel3.setLayout(new FlowLayout(FlowLayout.LEFT));

        //---- label5 ----
        label5.setText(bundle.getString("FileMakerBasicSetupPanel.label5.text_2"));
        panel3.add(label5);

        //---- renameScriptField ----
        renameScriptField.setHorizontalAlignment(SwingConstants.CENTER);
        // The value is shown for copying only, so the field is read-only.
        renameScriptField.setEditable(false);
        panel3.add(renameScriptField);

        add(panel3, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //---- label2 ----
        label2.setText(bundle.getString("FileMakerBasicSetupPanel.label2.text"));
        add(label2, new GridBagConstraints(1, 6, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //======== pasteSyncUrlPanel ========
        pasteSyncUrlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        //---- copyUrlLabel ----
        copyUrlLabel.setText(bundle.getString("FileMakerBasicSetupPanel.copyUrlLabel.text"));
        pasteSyncUrlPanel.add(copyUrlLabel);

        //---- syncUrlField ----
        syncUrlField.setToolTipText(bundle.getString("FileMakerBasicSetupPanel.syncUrlField.toolTipText"));
        syncUrlField.setHorizontalAlignment(SwingConstants.CENTER);
        // Read-only like the other URL and script fields. Text is selected on focus, as configured
        // in prepareToMakeVisible.
        syncUrlField.setEditable(false);
        pasteSyncUrlPanel.add(syncUrlField);

        add(pasteSyncUrlPanel, new GridBagConstraints(1, 7, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //======== externalUrlPanel ========
        externalUrlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        //---- copyExternalUrlLabel ----
        copyExternalUrlLabel.setText(bundle.getString("FileMakerBasicSetupPanel.copyExternalUrlLabel.text_2"));
        externalUrlPanel.add(copyExternalUrlLabel);

        //---- syncUrlExternalField ----
        syncUrlExternalField.setHorizontalAlignment(SwingConstants.CENTER);
        syncUrlExternalField.setEditable(false);
        externalUrlPanel.add(syncUrlExternalField);

        add(externalUrlPanel, new GridBagConstraints(1, 8, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //---- copyLayoutLabel ----
        copyLayoutLabel.setText(bundle.getString("FileMakerBasicSetupPanelV6.copyLayoutLabel.text"));
        add(copyLayoutLabel, new GridBagConstraints(1, 10, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //---- step2Label ----
        step2Label.setText(" ");
        step2Label.setHorizontalAlignment(SwingConstants.TRAILING);
        add(step2Label, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

        //---- label1 ----
        label1.setText(bundle.getString("FileMakerBasicSetupPanel.label1.text"));
        label1.setBorder(new EmptyBorder(10, 10, 10, 10));
        add(label1, new GridBagConstraints(1, 12, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //---- startupScriptLabel ----
        startupScriptLabel.setText(bundle.getString("FileMakerBasicSetupPanel.startupScriptLabel.text"));
        startupScriptLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        add(startupScriptLabel, new GridBagConstraints(1, 13, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        //---- customizationLabel ----
        customizationLabel.setText(bundle.getString("FileMakerBasicSetupPanel.customizationLabel.text"));
        customizationLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        add(customizationLabel, new GridBagConstraints(1, 14, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        // Saved for later use by prepareToMakeVisible, saveChanges and internalValidate.
        resourceBundle = bundle;
        // Lets the links in the HTML instructions respond to clicks. The table label gets a mouse
        // adapter so it also acts as a link.
        instructions.addHyperlinkListener(new DefaultHyperlinkListener());
        copyTableLabel.addMouseListener(new HyperlinkMouseAdapter(copyTableLabel));
    }

// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    @SuppressWarnings("ALL") private JEditorPane instructions;
    @SuppressWarnings("ALL") private JLabel copyTableLabel;
    @SuppressWarnings("ALL") private JLabel step1Label;
    @SuppressWarnings("ALL") private JPanel panel1;
    @SuppressWarnings("ALL") private JLabel copyScriptLabel;
    @SuppressWarnings("ALL") private JPanel panel3;
    @SuppressWarnings("ALL") private JLabel label5;
    /**
     * Shows the script name built in prepareToMakeVisible from the configuration name.
     */
    @SuppressWarnings("ALL") private JTextField renameScriptField;
    @SuppressWarnings("ALL") private JLabel label2;
    @SuppressWarnings("ALL") private JPanel pasteSyncUrlPanel;
    @SuppressWarnings("ALL") private JLabel copyUrlLabel;
    @SuppressWarnings("ALL") private JTextField syncUrlField;
    @SuppressWarnings("ALL") private JPanel externalUrlPanel;
    @SuppressWarnings("ALL") private JLabel copyExternalUrlLabel;
    @SuppressWarnings("ALL") private JTextField syncUrlExternalField;
    @SuppressWarnings("ALL") private JLabel copyLayoutLabel;
    @SuppressWarnings("ALL") private JLabel step2Label;
    @SuppressWarnings("ALL") private JLabel label1;
    @SuppressWarnings("ALL") private JLabel startupScriptLabel;
    @SuppressWarnings("ALL") private JLabel customizationLabel;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
