/*
 * A wizard page that lets the user pick which hosted database files are downloaded along with the
 * primary download database, and, for server-to-server sync, when server copies may run. The page
 * shows only when the first destination is a FileMakerGoPropertiesV6 or when both ends use
 * FMServerPropertiesV6. The Choose Files button fetches the database tree from the configuration
 * server on a background worker and shows it as a checkbox tree. The files the user confirms are
 * stored on the current MirrorConfig as additional databases, and the label is refreshed from it.
 * The schedule radio buttons and the two time fields are bound to properties of
 * model.currentConfig through ComponentBinding.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.BindingButtonGroup;
import com.nortetix.binding.ComponentBinding;
import com.nortetix.exception.CanceledException;
import com.nortetix.format.ByteLengthFormat;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.HostedDatabaseOrFolder;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SyncType;
import com.nortetix.shared.StringUtils;
import com.nortetix.swing.CheckBoxTree;
import com.nortetix.swing.NortetixDialogBuilder;
import com.nortetix.swing.SwingWaiter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalQueries;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.tree.TreePath;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.Nullable;

public class AutoUpdateConfiguration extends WizardPanel
{
    /**
     * Records which databases the user confirmed in the selection dialog.
     */
    private static final Logger log = Logger.getLogger(AutoUpdateConfiguration.class.getName());
    private static final String PLACEHOLDER = "MSPlaceholder";

    private final WizardModel model;
    private FMServerPropertiesV6 downloadDatabaseProperties;

    /**
     * The model supplies the current MirrorConfig, the configuration server and the source and
     * destination settings that every action on this page reads.
     */
    public AutoUpdateConfiguration(WizardModel model)
    {
        this.model = model;
        initComponents();
    }

    /**
     * Leaves model null, and every method here except getCrumbName and saveChanges dereferences
     * model.
     */
    public AutoUpdateConfiguration()
    {
        model = null;
        initComponents();
    }

    /**
     * Runs on the event thread. The server call is pushed to a SwingWorker wrapped in a
     * SwingWaiter so a progress message shows while the structure loads. If the user cancels, or
     * the call fails, the method returns and the configuration is unchanged. The configuration is
     * only written when at least one file was confirmed in the dialog.
     */
    private void chooseFilesButtonActionPerformed()
    {
        final MirrorConfig config = model.getCurrentConfig();
        final HostedDatabaseOrFolder dbStructure;
        final Component parentComponent = this;

        // Get database structure
        Collection<String> dbNames = config.getSpokeDownloadDatabaseNames();
        // Filled by the dialog's Select files action and read once the dialog has closed, so it
        // must be effectively final for the anonymous action to capture it.
        final Collection<String> selectedDbFileNames = new LinkedList<>();
        try
        {
            SwingWaiter<HostedDatabaseOrFolder> sw = new SwingWaiter<>(new SwingWorker<HostedDatabaseOrFolder, Object>()
            {
                @Override
                protected HostedDatabaseOrFolder doInBackground() throws Exception
                {
                    // orElseThrow fails if the configuration has no download database properties.
                    // That failure lands in the generic catch below and is reported like any other
                    // server error.
                    return model.getConfigServer().getDbStructure(config, config.getDatabaseDownloadProperties().orElseThrow());
                }
            }, parentComponent, DatabaseConfigPanel.resourceBundle.getString("gui.fetching.list.of.databases"), DatabaseConfigPanel.resourceBundle.getString("gui.communicating.with.server"));
            dbStructure = sw.execute();
        }
        catch (CanceledException e)
        {
            // A user cancel is not an error, so nothing is reported.
            return;
        }
        catch (Exception ex)
        {
            // The converted throwable supplies the message text, and the original exception is
            // still passed on to the report.
            Throwable t = Application.convertException(ex);

            new ConfigClientBugReport().reportAndLogException(
                    Level.INFO,
                    parentComponent,
                    "<html>Error from server: " + t.getMessage() + "<p><p>Could not get a list of databases from the server.<p>You can try again, or get a copy of the databases from your FileMaker Server machine.",
                    DatabaseConfigPanel.resourceBundle.getString("error.while.communicating.with.filemaker.server"),
                    ex
            );
            return;
        }

        // Display a dialog showing the structure, along with a
        // selection box for each database.
        final CheckBoxTree checkBoxTree = new CheckBoxTree(dbStructure);
        // Hides the tree's root and shows expand handles on the top-level entries, so the
        // top-level databases and folders appear as the tree's first level.
        checkBoxTree.setRootVisible(false);
        checkBoxTree.setShowsRootHandles(true);

        // Preselect the databases that are already configured
        for (String dbName : dbNames)
        {
            // Checks the node found for each configured name together with its subtree.
            checkBoxTree.checkSubTree(dbStructure.findRecursive(dbName), true);
        }

        checkBoxTree.setCellRenderer(new CheckBoxTree.CheckBoxCellRenderer()
        {
            // Loaded once per renderer. If the image resource is missing, the field is null and
            // file rows are drawn without an icon.
            public final Icon fmFileIcon = ClassUtils.getResource(Application.class, "/com/nortetix/mirror/config/images/database_fmp12.png").map(ImageIcon::new).orElse(null);


            @Override
            public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
            {
                // Every tree node is a HostedDatabaseOrFolder, so the cast holds for any row.
                HostedDatabaseOrFolder db = (HostedDatabaseOrFolder) value;
                String label = db.getName();

                // Files get their size appended and folders do not. For example, a file named
                // Sales with a size of 2048 bytes is shown as "Sales (" plus ByteLengthFormat's
                // text for 2048 plus ")".
                if (!db.isFolder())
                    label += " (" + new ByteLengthFormat().format(db.getSize()) + ")";

                // Passes the composed label in place of the node, so the base renderer shows this
                // text rather than the node's toString.
                return super.getTreeCellRendererComponent(tree, label, sel, expanded, leaf, row, hasFocus);
            }

            public Icon getLeafIcon()
            {
                return fmFileIcon;
            }
        });

        // The tree sits in a scroll pane so large server folder structures stay usable inside the
        // fixed 640×480 dialog set below.
        NortetixDialogBuilder dialogBuilder = new NortetixDialogBuilder(parentComponent, DatabaseConfigPanel.resourceBundle.getString("gui.download.db.selectDatabases"), new JScrollPane(checkBoxTree));

        dialogBuilder.addButton(new JButton(new AbstractAction("Select files")
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Collects only the paths the user left checked. Closing the dialog any other way
                // leaves the list empty.
                TreePath[] selectedPaths = checkBoxTree.getCheckedPaths();
                for (TreePath eachPath : selectedPaths)
                {
                    // The last component of each path is the checked node itself.
                    addRecursive((HostedDatabaseOrFolder) eachPath.getLastPathComponent(), selectedDbFileNames);
                }

                log.info("Selected databases: " + selectedDbFileNames);
                // Closes the window that holds the clicked button. Control then returns to the
                // code after setVisible below, which reads the collected names.
                SwingUtilities.getWindowAncestor((Component) e.getSource()).dispose();
            }

            // Adds the node's name, without its extension, only when the checked node is a file. A
            // checked folder adds nothing here.
            private void addRecursive(final HostedDatabaseOrFolder dbOrFolder, final Collection<String> selectedDbFileNames)
            {
                if (!dbOrFolder.isFolder())
                    selectedDbFileNames.add(dbOrFolder.getNameWithoutExtension());
            }
        }));
        // Adds Cancel, builds the dialog and shows it. The selection is read on the next line,
        // right after setVisible returns.
        dialogBuilder.setDialogSize(new Dimension(640, 480)).addButtonCancel().build().setVisible(true);

        // An empty list means Cancel, a closed window, or no files checked. In all three cases the
        // existing additional databases are kept.
        if (selectedDbFileNames.size() != 0)
        {
            // The list can repeat a name when two checked paths end in files that share a name
            // without extension, for example two "Sales" files in different folders.
            Collection<String> additionalDatabases = new HashSet<>(selectedDbFileNames); // filter duplicates
            // Don't list the first database as additional
            additionalDatabases.remove(config.getDatabaseDownloadProperties().orElseThrow().getDatabase());
            // This replaces the whole set, so files that were configured before but are now
            // unchecked are dropped. For example, if Sales was the primary download database and
            // Sales, Items and Items were checked, the additional databases become {Items}.
            config.setAdditionalDatabases(additionalDatabases);
            // Refreshes the label, which reads the names back from the configuration.
            updateDatabasesList();
        }
    }


    /**
     * Builds the page's components. The bindings are installed here, so the model must be set
     * before this method runs, which both constructors do.
     */
    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        help = new JLabel();
        separator1 = new JSeparator();
        dbListLabel = new HelpLabel();
        filesListLabel = new JLabel();
        chooseFilesButton = new JButton();
        separator2 = new JSeparator();
        serverToServerOptions = new JPanel();
        panel4 = new JPanel();
        label7 = new JLabel();
        panel2 = new JPanel();
        scheduleButton = new JRadioButton();
        // Both time fields parse and format with the default locale's short time style into a
        // LocalTime. The upper-casing listener below supports this.
        serverCopyStartField = new JFormattedTextField(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).toFormat(TemporalQueries.localTime()));
        label5 = new JLabel();
        serverCopyEndField = new JFormattedTextField(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).toFormat(TemporalQueries.localTime()));
        timeZoneDescription = new JLabel();
        panel3 = new JPanel();
        anyTimeButton = new JRadioButton();

        // ======== this ========
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[]{71, 205, 0, 0};
        ((GridBagLayout) getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        ((GridBagLayout) getLayout()).columnWeights = new double[]{0.0, 0.0, 1.0, 1.0E-4};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

        // ---- help ----
        help.setText(bundle.getString("AutoUpdateConfiguration.help.text"));
        add(help, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        add(separator1, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ---- dbListLabel ----
        dbListLabel.setText(bundle.getString("AutoUpdateConfiguration.dbListLabel.text_2"));
        dbListLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
        dbListLabel.setToolTipText(bundle.getString("AutoUpdateConfiguration.dbListLabel.toolTipText"));
        dbListLabel.setHelpUrl("https://docs.example/products/MirrorSync/advanced-topics#separation-model--multiple-file-solutions");
        add(dbListLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        // ---- filesListLabel ----
        filesListLabel.setText(bundle.getString("AutoUpdateConfiguration.filesListLabel.text_2"));
        add(filesListLabel, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ---- chooseFilesButton ----
        chooseFilesButton.setText(bundle.getString("AutoUpdateConfiguration.chooseFilesButton.text"));
        // Each click runs a fresh server fetch and opens a new dialog.
        chooseFilesButton.addActionListener(e -> chooseFilesButtonActionPerformed());
        add(chooseFilesButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        add(separator2, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ======== serverToServerOptions ========
        {
            serverToServerOptions.setLayout(new BoxLayout(serverToServerOptions, BoxLayout.Y_AXIS));

            // ======== panel4 ========
            {
                panel4.setLayout(new FlowLayout(FlowLayout.LEFT));

                // ---- label7 ----
                label7.setText(bundle.getString("AutoUpdateConfiguration.label7.text"));
                panel4.add(label7);
            }
            serverToServerOptions.add(panel4);

            // ======== panel2 ========
            {
                panel2.setLayout(new FlowLayout(FlowLayout.LEFT));

                // ---- scheduleButton ----
                scheduleButton.setText(bundle.getString("AutoUpdateConfiguration.scheduleButton.text"));
                panel2.add(scheduleButton);

                // ---- serverCopyStartField ----
                serverCopyStartField.setPreferredSize(new Dimension(80, 26));
                panel2.add(serverCopyStartField);

                // ---- label5 ----
                label5.setText(bundle.getString("AutoUpdateConfiguration.label5.text"));
                panel2.add(label5);

                // ---- serverCopyEndField ----
                serverCopyEndField.setPreferredSize(new Dimension(80, 26));
                panel2.add(serverCopyEndField);

                // ---- timeZoneDescription ----
                timeZoneDescription.setText(bundle.getString("AutoUpdateConfiguration.timeZoneDescription.text"));
                panel2.add(timeZoneDescription);
            }
            serverToServerOptions.add(panel2);

            // ======== panel3 ========
            {
                panel3.setLayout(new FlowLayout(FlowLayout.LEFT));

                // ---- anyTimeButton ----
                anyTimeButton.setText(bundle.getString("AutoUpdateConfiguration.anyTimeButton.text"));
                panel3.add(anyTimeButton);
            }
            serverToServerOptions.add(panel3);
        }
        add(serverToServerOptions, new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ---- bindings ----
        BindingButtonGroup serverScheduleGroup = new BindingButtonGroup();
        serverScheduleGroup.add(scheduleButton);
        serverScheduleGroup.add(anyTimeButton);
        // The group's linked value is false when Schedule is selected and true when Any time is
        // selected. Binding it to serverCopyAnytime maps the radio choice straight onto that
        // boolean.
        serverScheduleGroup.link(false, scheduleButton.getModel());
        serverScheduleGroup.link(true, anyTimeButton.getModel());
        new ComponentBinding(model, "currentConfig.serverCopyAnytime", serverScheduleGroup, "linkedObject").install();
        new ComponentBinding(model, "currentConfig.serverCopyStart", serverCopyStartField, "value").install();
        new ComponentBinding(model, "currentConfig.serverCopyEnd", serverCopyEndField, "value").install();

        // Upper-cases everything typed into the two time fields. In locales whose short time style
        // uses AM/PM markers, this lets lowercase input such as "2:30 pm" be accepted by the
        // formatter.
        DocumentListener convertToUpper = new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                toUpper(e);
            }

            // Removing text cannot add lowercase letters, so there is nothing to convert.
            @Override
            public void removeUpdate(DocumentEvent e)
            {

            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                toUpper(e);
            }

            private void toUpper(DocumentEvent e)
            {
                Document d = e.getDocument();
                try
                {
                    String text = d.getText(0, d.getLength());
                    String upper = text.toUpperCase();
                    // Rewriting is deferred with invokeLater because a Swing document may not be
                    // changed from inside its own listener notification. When the rewrite later
                    // inserts text, insertUpdate fires again, but the text is already uppercase,
                    // so the equality check stops a loop.
                    if (!text.equals(upper))
                        EventQueue.invokeLater(() -> {
                            try
                            {

                                d.remove(0, d.getLength());
                                d.insertString(0, upper, null);
                            }
                            catch (BadLocationException ex)
                            {
                                throw new RuntimeException(ex);
                            }
                        });
                }
                catch (BadLocationException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        };
        serverCopyStartField.getDocument().addDocumentListener(convertToUpper);
        serverCopyEndField.getDocument().addDocumentListener(convertToUpper);

        // Bind the help button
        configureHelp(help);
    }

    /**
     * Also records which server properties hold the download databases. The
     * FileMakerGoPropertiesV6 case is tested first, so it wins over the server-to-server case. Any
     * other pairing hides the page.
     */
    @Override
    WizardPanel.DisplayMode shouldDisplay()
    {
        boolean spokeIsFileMakerGo = model.getFirstDestination().getDatabaseProperties() instanceof FileMakerGoPropertiesV6;
        boolean spokeIsFileMakerServer = model.getFirstDestination().getDatabaseProperties() instanceof FMServerPropertiesV6;
        boolean hubIsFileMakerServer = model.getSource().getDatabaseProperties() instanceof FMServerPropertiesV6;
        if (spokeIsFileMakerGo)
        {
            // With a FileMakerGoPropertiesV6 spoke, the spoke's own server properties are
            // recorded.
            downloadDatabaseProperties = ((FileMakerGoPropertiesV6) model.getFirstDestination().getDatabaseProperties()).getServerProperties();
            return DisplayMode.display;
        }
        else if (spokeIsFileMakerServer && hubIsFileMakerServer)
        {
            // With servers at both ends, the hub's (source's) properties are recorded.
            downloadDatabaseProperties = (FMServerPropertiesV6) model.getSource().getDatabaseProperties();
            return DisplayMode.display;
        }
        else
        {
            return DisplayMode.invisible;
        }
    }

    @Override
    void prepareToMakeVisible(WizardDialog wizard)
    {
        // Called each time the page is about to show, so the label and the visible option sets
        // follow changes made on earlier pages.
        updateDatabasesList();
        boolean serverToServer = model.getCurrentConfig().getSyncType() == SyncType.serverToServer;
        // The schedule controls apply only to serverToServer sync, so they are hidden for every
        // other sync type.
        serverToServerOptions.setVisible(serverToServer);
        // Shows the name of the JVM's default time zone next to the time fields, so the entered
        // times are read in that zone.
        timeZoneDescription.setText(TimeZone.getDefault().getDisplayName());
    }

    private void updateDatabasesList()
    {
        MirrorConfig config = model.getCurrentConfig();
        // When isFileMakerSpoke is false, the label keeps whatever text it had.
        if (config.isFileMakerSpoke())
        {
            String text = StringUtils.join(config.getSpokeDownloadDatabaseNames(), ", ");
            // Wrapping the text in html lets a long comma-separated list, such as "Sales, Items,
            // Contacts", wrap inside the label.
            filesListLabel.setText("<html>" + text + "</html>");
        }
    }

    @Override
    boolean saveChanges()
    {
        // Trigger any bindings currently waiting for the component to lose focus
        ComponentBinding.triggerActiveBinding();
        return true;
    }

    @Override
    @Nullable
    public String getCrumbName()
    {
        // Reads the crumb text from DatabaseConfigPanel's resource bundle rather than from the
        // com.nortetix.strings bundle used for the page's labels.
        return DatabaseConfigPanel.resourceBundle.getString("crumb.AutoUpdateConfiguration");
    }



    private JLabel help;
    private JSeparator separator1;
    private HelpLabel dbListLabel;
    private JLabel filesListLabel;
    private JButton chooseFilesButton;
    private JSeparator separator2;
    /**
     * The panel that holds the schedule controls. prepareToMakeVisible shows it only for
     * serverToServer sync.
     */
    private JPanel serverToServerOptions;
    private JPanel panel4;
    private JLabel label7;
    private JPanel panel2;
    private JRadioButton scheduleButton;
    private JFormattedTextField serverCopyStartField;
    private JLabel label5;
    private JFormattedTextField serverCopyEndField;
    /**
     * Filled in by prepareToMakeVisible with the default time zone's name, replacing its bundle
     * text.
     */
    private JLabel timeZoneDescription;
    private JPanel panel3;
    private JRadioButton anyTimeButton;}
