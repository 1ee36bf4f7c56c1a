/*
 * Builds a wizard page where, for each synchronized table pair, the user picks primary key 1, an
 * optional key 2, modification and creation timestamp columns and an optional write-back field,
 * for the source side and optionally the first destination. Each dropdown is backed by a
 * ListModelWrapper whose setSelectedItem override writes the choice straight into the row's
 * TableConfig, so the page holds no copy of the settings. Extra Action entries in the lists can
 * create a missing key or timestamp column on the database and offer to create it on the other
 * tables too. The wizard calls prepareToMakeVisible to rebuild the grids (source first, which sets
 * the row height the destination grid reuses), the Refresh button re-reads table data in the
 * background before rebuilding, and saveChanges validates locally and then on the server.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.data.tuple.Pair;
import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType2;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.mirror.model.dbtypes.FileMakerGo;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.StringUtils;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.SwingUtils;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Overrides the WizardPanel hooks shouldDisplay, prepareToMakeVisible, saveChanges and
 * getCrumbName; everything else is private and driven by those hooks and the Refresh button.
 */
public class PrimaryKeyAndModStampMappingPanel extends WizardPanel {
    /**
     * Used only by saveChanges, to note that server validation was canceled.
     */
    private static final Logger log = Logger.getLogger(PrimaryKeyAndModStampMappingPanel.class.getName());

    /**
     * Shared wizard state: supplies the table map, the nodes for each side and the eligible-column
     * queries, and remembers the names last typed into the create dialogs so the next dialog is
     * prefilled.
     */
    final WizardModel model;
    /**
     * These maps are keyed by the TableConfig objects themselves, so source and destination configs
     * are separate keys. They are filled by populatePanel.
     */
    Map<TableConfig,ListModelWrapper<Object>> pkModels = new IdentityHashMap<>();
    /**
     * The modification and creation maps are read back by the create-for-all branches of the
     * timestamp actions to reach the combo model of every other table; a rebuild puts a new model
     * under the same config object, replacing the old one.
     */
    Map<TableConfig,ListModelWrapper<Object>> modificationModels = new IdentityHashMap<>();
    Map<TableConfig,ListModelWrapper<Object>> creationModels = new IdentityHashMap<>();
    /**
     * Assigned at the end of initComponents from the bundle loaded there; every later label,
     * dialog title and the crumb name read it, so nothing may use it before the constructor has
     * finished.
     */
    private ResourceBundle resourceBundle;

    private JLabel    label1;
    private JPanel    panel2;
    private JLabel    help;
    private JPanel    panel1;
    private JButton   refreshButton;
    private JScrollPane scrollPane1;
    private JPanel    panel3;
    /**
     * Both grids use GridBagLayout and are cleared and refilled by populatePanel with a header row
     * plus one row per table; they sit side by side in panel3.
     */
    private JPanel    sourcePanel;
    private JPanel    destPanel;
    /**
     * Tallest primary key 1 combo height seen since prepareToMakeVisible reset it to 0. The source
     * grid is filled first, so placeholder rows in the destination grid take the source rows'
     * height; for example, source combos 24 px tall give 24 px placeholders and keep the two
     * grids' rows aligned.
     */
    private int rowHeight;

    /**
     * Builds only the fixed widgets; table rows appear when the wizard calls prepareToMakeVisible.
     */
    public PrimaryKeyAndModStampMappingPanel(final WizardModel model) {
        this.model = model;
        initComponents();
    }

    /**
     * Re-reads table data and rebuilds both grids; the create-primary-key action also calls this
     * after a successful creation. Failures are converted and reported at WARNING level instead of
     * thrown, and if refresh throws the rebuild is skipped, so the grids keep their previous rows.
     */
    private void refreshButtonActionPerformed() {
        try {
            refresh();
            prepareToMakeVisible(null);
            // populatePanel removed and added components, so the container has to be laid out and
            // painted again before they show.
            revalidate();
            repaint();
            final DatabaseProperties hubDatabaseProperties = model.getCurrentConfig().getHubDatabaseProperties();
            // Only a JDBC-only FMServerProperties hub gets this hint, which tells the user to
            // rerun a script named after the current config and refresh again if expected fields
            // are missing.
            if (hubDatabaseProperties instanceof FMServerProperties && ((FMServerProperties)hubDatabaseProperties).isJdbcOnly()) {
                final String mirrorSyncSetupScriptName = "MirrorSync Metadata (" + model.getCurrentConfig().getName() + ")";
                JOptionPane.showMessageDialog(this, "Fields have been refreshed. If you do not see the fields you're expecting, re-run the"
                        + " '" + mirrorSyncSetupScriptName + "' script in FileMaker Pro and then refresh again.");
            }
        } catch (final Exception e) {
            // The converted throwable supplies the text of the report, while the original
            // exception is still handed over for logging.
            final Throwable t = Application.convertException(e);
            new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, "Could not refresh table/column names: " + t.toString(), e);
        }
    }

    /**
     * Table names are refreshed synchronously first, then a SwingWorker run under a SwingWaiter
     * fetches TableInfos for them. The declared ExecutionException and CanceledException reach
     * refreshButtonActionPerformed, which reports them.
     */
    private void refresh() throws ExecutionException, CanceledException {
        final ConfigClientNodes nodes = model.getSource();
        model.refreshTables();
        // Read on the calling thread before the worker starts, so the background code works from
        // this snapshot of the names.
        final Collection<String> sourceTableNames = model.getSourceTableNames();
        new SwingWaiter<Void>(new SwingWorker<Void,Object>() {
                @Override
                protected Void doInBackground() throws Exception {
                    nodes.getTableInfos(sourceTableNames);

                    if (model.getCurrentConfig().isSchemaMapped()) {
                        // If schema mapping is enabled then any fields that will appear sync-wise
                        // on the hub side must also be introspected on the spokes.
                        final ConfigClientNodes otherNodes = model.getFirstDestination();
                        // Only the destination half of each pair is used, and virtual destination
                        // configs are left out of the introspection.
                        final Collection<String> spokeTableNames = model.getTableMap().values().stream()
                                                                        .map(pair -> pair.b)
                                                                        .filter(tableConfig -> ! tableConfig.isVirtual())
                                                                        .map(TableConfig::getTableName)
                                                                        .collect(Collectors.toList());
                        otherNodes.getTableInfos(spokeTableNames);
                    }
                    // Called last in the worker, after the table infos of both sides have been
                    // fetched.
                    model.resetSpecialColumns();
                    return null;
                }}, this, "Refreshing Table Data", resourceBundle.getString("gui.communicating.with.server"), false).execute();
    }

    /**
     * Lays out a bold title at the top and, in the center, a help line, the Refresh button and a
     * scroll pane holding the source and destination grids; only the grids' contents change after
     * this.
     */
    private void initComponents() {
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        label1 = new JLabel();
        panel2 = new JPanel();
        help = new JLabel();
        panel1 = new JPanel();
        refreshButton = new JButton();
        scrollPane1 = new JScrollPane();
        panel3 = new JPanel();
        sourcePanel = new JPanel();
        destPanel = new JPanel();

        //======== this ========
        setLayout(new BorderLayout());

        //---- label1 ----
        label1.setText(bundle.getString("FieldMappingPanel.label1.text_2"));
        label1.setHorizontalAlignment(SwingConstants.CENTER);
        // Keeps the label's existing style flags, adds bold and enlarges the font by 5 points.
        label1.setFont(label1.getFont().deriveFont(label1.getFont().getStyle() | Font.BOLD, label1.getFont().getSize() + 5f));
        add(label1, BorderLayout.NORTH);

        //======== panel2 ========
        {
            // Only the third row, the scroll pane, has a nonzero row weight, so it takes all extra
            // height while the help and button rows keep their preferred height.
            panel2.setLayout(new GridBagLayout());
            ((GridBagLayout)panel2.getLayout()).columnWeights = new double[]{1.0};
            ((GridBagLayout)panel2.getLayout()).rowWeights = new double[]{0.0, 0.0, 1.0};

            //---- help ----
            help.setText(bundle.getString("FieldMappingPanel.help.text_2"));
            panel2.add(help, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //======== panel1 ========
            {
                panel1.setLayout(new FlowLayout(FlowLayout.LEFT));

                //---- refreshButton ----
                refreshButton.setText(bundle.getString("FieldMappingPanel.refreshButton.text_2"));
                // A missing icon resource throws here, so the panel cannot be constructed without
                // it.
                refreshButton.setIcon(new ImageIcon(ClassUtils.getResource(getClass(), "/com/nortetix/mirror/config/images/arrow_refresh.png")
                                                              .<RuntimeException>orElseThrow(() -> new RuntimeException("Missing arrow_refresh.png in jar"))));
                refreshButton.setToolTipText(bundle.getString("FieldMappingPanel.refreshButton.toolTipText"));
                // The listener ignores the event object and calls the same method the
                // create-primary-key action calls after creating a column.
                refreshButton.addActionListener(e -> refreshButtonActionPerformed());
                panel1.add(refreshButton);
            }
            panel2.add(panel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //======== panel3 ========
            {
                // Two columns: source grid at x 0 with weight 1 and destination grid at x 1 with
                // weight 0, so any extra width goes to the source side.
                panel3.setLayout(new GridBagLayout());
                ((GridBagLayout)panel3.getLayout()).rowHeights = new int[]{0, 0};
                ((GridBagLayout)panel3.getLayout()).columnWeights = new double[]{1.0, 0.0};
                ((GridBagLayout)panel3.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};

                //======== sourcePanel ========
                {
                    sourcePanel.setBorder(new TitledBorder(bundle.getString("FieldMappingPanel.sourcePanel.border_2")));
                    sourcePanel.setLayout(new GridBagLayout());
                    ((GridBagLayout)sourcePanel.getLayout()).columnWidths = new int[]{0, 0};
                    ((GridBagLayout)sourcePanel.getLayout()).rowHeights = new int[]{0, 0};
                    ((GridBagLayout)sourcePanel.getLayout()).columnWeights = new double[]{0.0, 1.0E-4};
                    ((GridBagLayout)sourcePanel.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};
                }
                panel3.add(sourcePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //======== destPanel ========
                {
                    destPanel.setBorder(new TitledBorder(bundle.getString("FieldMappingPanel.destPanel.border_2")));
                    destPanel.setLayout(new GridBagLayout());
                    ((GridBagLayout)destPanel.getLayout()).columnWidths = new int[]{0, 0};
                    ((GridBagLayout)destPanel.getLayout()).rowHeights = new int[]{0, 0};
                    ((GridBagLayout)destPanel.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
                    ((GridBagLayout)destPanel.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};
                }
                panel3.add(destPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            // panel3 is the scroll pane's view, so a long table list scrolls inside panel2 instead
            // of growing the page.
            scrollPane1.setViewportView(panel3);
            panel2.add(scrollPane1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        add(panel2, BorderLayout.CENTER);

        {
            // Kept for all later lookups; see the field for the ordering rule.
            resourceBundle = bundle;
        }

        // Hidden at start when Application.isFmServer2FmGo() holds; prepareToMakeVisible sets the
        // destination grid's visibility again on every display from the field-mapping flag and the
        // virtual tables.
        if (Application.isFmServer2FmGo()) {
            destPanel.setVisible(false);
        }

        configureHelp(help);
    }

    /**
     * If validatePrimaryKeyAndModStamps passes, express setup skips this page; a FeedbackException
     * from it always forces the page to show so the missing choices can be made. Outside express
     * setup the page is always displayed.
     */
    @Override
    WizardPanel.DisplayMode shouldDisplay() {
        try {
            model.validatePrimaryKeyAndModStamps();
            return model.getCurrentConfig().isExpressSetup()
                   ? DisplayMode.invisible
                   : DisplayMode.display;
        } catch (final FeedbackException e) {
            return DisplayMode.display;
        }
    }

    /**
     * Rebuilds both grids from the model's table map. Exceptions are converted and reported at
     * SEVERE level rather than thrown, so the wizard still shows the page, possibly with a grid
     * that populatePanel only partly filled before failing.
     */
    @Override
    void prepareToMakeVisible(@Nullable final WizardDialog dialog) {
        try {
            // Sorting the pairs by their source config (TableConfig's natural order) and then
            // splitting them keeps index i of sourceTables and destTables on the same pair, so row
            // i of each grid shows the two sides of one table pair.
            final List<Pair<TableConfig, TableConfig>> sortedPairs = model.getTableMap().values().stream()
                                                                          .sorted(Comparator.comparing(pair -> pair.a))
                                                                          .collect(Collectors.toList());
            final List<TableConfig> sourceTables = sortedPairs.stream().map(pair -> pair.a).collect(Collectors.toList());
            final List<TableConfig> destTables   = sortedPairs.stream().map(pair -> pair.b).collect(Collectors.toList());
            // Reset before the source pass so destination placeholders use this build's combo
            // height, not one left from an earlier build.
            rowHeight = 0;
            populatePanel(sourcePanel, sourceTables, model.getSource());
            // Starts from the field-mapping flag; the labeled block then also requires at least
            // one non-virtual destination. For example, two pairs whose destinations are both
            // virtual leave the flag false and hide the destination grid, while one real
            // destination is enough to show it.
            boolean showSpokeConfigurations = model.isMapFields();
            checkSpokes: {
                if (showSpokeConfigurations) {
                    // check for virtual tables.
                    showSpokeConfigurations = false;

                    for (final TableConfig config : destTables) {
                        if (! config.isVirtual()) {
                            // Actual table found; we should show spoke configuration panel.
                            showSpokeConfigurations = true;
                            break checkSpokes;
                        }
                    }
                }
            }
            if (showSpokeConfigurations) {
                destPanel.setVisible(true);
                populatePanel (destPanel, destTables, model.getFirstDestination());
            } else {
                destPanel.setVisible(false);
            }
            ((TitledBorder)sourcePanel.getBorder()).setTitle(model.getSource().getDatabaseProperties().getDescription());
            ((TitledBorder)destPanel.getBorder()).setTitle(model.getDestinationDescriptions());
        } catch (final Exception e) {
            final Throwable t = Application.convertException(e);
            new ConfigClientBugReport().reportAndLogException(Level.SEVERE, this, "Could not get table information: " + t, e);
        }
    }

    /**
     * Clears the grid, then adds a header row and one row per config in the iteration order of the
     * map from fetchTableInfosForConfigs. Header and row cells are added in the same column order
     * (name, key 1, optional custom key, optional custom SQL, key 2, modification stamp, creation
     * stamp, write-back) under the same conditions, so a new column must be added in both places.
     * The key 1, modification and creation models are registered in the maps.
     */
    private void populatePanel(final JPanel whichPanel, final List<TableConfig> tableConfigs, final ConfigClientNodes whichNodes)
            throws RemoteException, FeedbackException, NoSuchTableException {
        final DatabaseProperties properties = whichNodes.getDatabaseProperties();
        final IDatabaseType type = properties.getType();
        final DatabaseClassification classification = type.getDatabaseClassification();
        // Custom key generation SQL is offered for every database classification except fmServer
        // and fmClient.
        final boolean showCustomPk = classification != DatabaseClassification.fmServer && classification != DatabaseClassification.fmClient;
        // The custom SQL qualifier column appears only for a DatabaseType2 that reports support
        // for these properties.
        final boolean showCustomWhereClause = type instanceof DatabaseType2 && ((DatabaseType2)type).supportsCustomQualifier(properties);

        whichPanel.removeAll();

        // A LinkedHashMap iterates in insertion order, and rows are added in that order; a null
        // TableInfo value makes a placeholder row.
        LinkedHashMap<TableConfig, TableInfo> tableConfigMap = model.fetchTableInfosForConfigs(whichNodes, tableConfigs);

        // Add labels at top

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 5, 0, 5);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridy = 0;
        gbc.gridx = -1;  // automatically increases to number of components added in this, the current row
        // For the FileMakerServer, FileMakerGo and two V6 types the first header says layout
        // instead of table, and the tooltips use the lowercase layout word.
        final boolean isFileMaker = type instanceof FileMakerServer || type instanceof FileMakerGo || type instanceof FileMakerServerV6 || type instanceof FileMakerGoV6;
        whichPanel.add(new JLabel ("<html><strong>" + (isFileMaker ? resourceBundle.getString("words.layout") : resourceBundle.getString("words.table"))
                                   + " " + resourceBundle.getString("words.name") + "</strong>"), gbc);
        final HelpLabel pk1Label = new HelpLabel("<html><strong>" + resourceBundle.getString("FieldMappingPanel.primaryKey1") + "</strong>");
        pk1Label.setIcon(Application.getHelpIcon());
        final String tableLabel = resourceBundle.getString(isFileMaker ? "words.layoutLC" : "words.tableLC");
        pk1Label.setToolTipText("<html>Every synchronized " + tableLabel + " must have a primary key.<p>This is a field which must contain a unique and unchanging value for each record.<p>For join tables that use two foreign keys as a unique identifier, pick the first foreign key here.</html>");
        pk1Label.setHelpUrl("https://docs.example/products/MirrorSync/basic-setup#preparing-your-database-for-use-with-mirrorsync");
        whichPanel.add(pk1Label, gbc);
        if (showCustomPk) {
            final HelpLabel customPkLabel = new HelpLabel("<html><strong>" + resourceBundle.getString("FieldMappingPanel.customPK") + "</strong>");
            customPkLabel.setIcon(Application.getHelpIcon());
            customPkLabel.setToolTipText("<html>" + resourceBundle.getString("FieldMappingPanel.customPKTooltip") + "</html>");
            whichPanel.add(customPkLabel, gbc);
        }
        if (showCustomWhereClause) {
            final HelpLabel customSqlLabel = new HelpLabel("<html><strong>" + resourceBundle.getString("FieldMappingPanel.customSqlQualifier") + "</strong>");
            customSqlLabel.setIcon(Application.getHelpIcon());
            customSqlLabel.setToolTipText("<html>" + resourceBundle.getString("FieldMappingPanel.customSqlQualifierTooltip") + "</html>");
            whichPanel.add(customSqlLabel, gbc);
        }
        final HelpLabel pk2Label = new HelpLabel("<html><strong>" + resourceBundle.getString("FieldMappingPanel.primaryKey2") + "</strong>");
        pk2Label.setIcon(Application.getHelpIcon());
        pk2Label.setToolTipText("<html>" + resourceBundle.getString("FieldMappingPanel.primaryKey2Tooltip") + "</html>");
        pk2Label.setHelpUrl("https://docs.example/products/MirrorSync/advanced-topics#how-do-i-configure-and-use-two-foreign-keys-as-a-primary-key");
        whichPanel.add(pk2Label, gbc);
        final HelpLabel modstampLabel = new HelpLabel("<html><strong>" + resourceBundle.getString("FieldMappingPanel.modstamp") + "</strong>");
        modstampLabel.setIcon(Application.getHelpIcon());
        modstampLabel.setToolTipText("<html>Every synchronized " + tableLabel + " must have a modification timestamp field.<br>In FileMaker, this must be a Timestamp field with the auto-enter option enabled for Modification Timestamp (Date and Time)<br>If this menu is empty, make sure that you have added the field to the layout that you're using for synchronization.</html>");
        modstampLabel.setHelpUrl("https://docs.example/products/MirrorSync/basic-setup#preparing-your-database-for-use-with-mirrorsync");
        whichPanel.add(modstampLabel, gbc);

        final HelpLabel createStampLabel = new HelpLabel("<html><strong>" + resourceBundle.getString("FieldMappingPanel.creationstamp") + "</strong>");
        createStampLabel.setIcon(Application.getHelpIcon());
        createStampLabel.setToolTipText("<html>Every synchronized " + tableLabel + " must have a creation timestamp field.<br>In FileMaker, this must be a Timestamp field with the auto-enter option enabled for Creation Timestamp (Date and Time)<br>If this menu is empty, make sure that you have added the field to the layout that you're using for synchronization.</html>");
        createStampLabel.setHelpUrl("https://docs.example/products/MirrorSync/basic-setup#preparing-your-database-for-use-with-mirrorsync");
        whichPanel.add(createStampLabel, gbc);

        final HelpLabel writeBackLabel = new HelpLabel("<html><strong>" + resourceBundle.getString("FieldMappingPanel.writeback") + "</strong></html>");
        writeBackLabel.setToolTipText("<html>Optionally specify a field name which will be written from the hub back to the spoke when a new record is inserted from the spoke.<br>"
                + "This is useful for user-visible serial numbers such as invoice numbers, job numbers, and check numbers.<br>"
                + "In order to use this feature, the user-visible number MUST NOT also be used as the primary key for the table.</html>");
        writeBackLabel.setIcon(Application.getHelpIcon());
        writeBackLabel.setHelpUrl("https://docs.example/products/MirrorSync/advanced-topics#write-back-values-for-user-visible-numbers");
        whichPanel.add(writeBackLabel);

        // One grid row per entry; gridx stays at RELATIVE (-1), so each add within an iteration
        // lands in the next column of the current row.
        for (Map.Entry<TableConfig, TableInfo> entry : tableConfigMap.entrySet()) {
            final TableConfig config = entry.getKey();
            final @Nullable TableInfo tableInfo = entry.getValue();

            gbc.gridy++; // already set to zero via the label code, above.

            // A config without a TableInfo gets a gray placeholder spanning the rest of the row:
            // gridwidth 0 is GridBagConstraints.REMAINDER, restored right after so later rows use
            // the normal width. No combo models are registered for such a config, and its height
            // comes from rowHeight.
            if (tableInfo == null) {
                JLabel placeholder = new JLabel();
                placeholder.setText("<html><i>Same as " + config.getTableName() + " table in hub</i></html>");
                placeholder.setForeground(Color.DARK_GRAY);
                placeholder.setPreferredSize(new Dimension (placeholder.getPreferredSize().width, rowHeight));
                int oldWidth = gbc.gridwidth;
                gbc.gridwidth = 0;
                whichPanel.add(placeholder, gbc);
                gbc.gridwidth = oldWidth;
                continue;
            }

            // Add label
            whichPanel.add(new JLabel (tableInfo.getTableName()), gbc);

            // Add primary key 1 selection combo box
            ListModelWrapper<Object> pk1Model = getPrimaryKey1Model(whichNodes, tableInfo, config, tableConfigs);
            // Registered by config identity; a rebuild replaces the earlier model stored for the
            // same config object.
            pkModels.put(config, pk1Model);
            JComboBox<ColumnInfo> pkComboBox = new FieldComboBox<>(pk1Model, true);
            // The preferred width is fixed at 150 px whatever the column names; the height keeps
            // the look-and-feel value and feeds rowHeight.
            final int comboBoxWidth = 150;
            pkComboBox.setPreferredSize(new Dimension(comboBoxWidth, pkComboBox.getPreferredSize().height));
            // Only the key 1 combo contributes to rowHeight; the other cells in the row are not
            // measured.
            rowHeight = Math.max(rowHeight, pkComboBox.getPreferredSize().height);
            whichPanel.add(pkComboBox, gbc);

            // The tick shows whether the config has generation SQL. Clicking opens a plain message
            // dialog with the SQL in a text area and stores the text however the dialog is closed,
            // then sets the tick again from that text, so clearing the text unticks the box.
            if (showCustomPk) {
                final JCheckBox customPk = new JCheckBox();
                customPk.setHorizontalAlignment(JCheckBox.CENTER);
                whichPanel.add(customPk, gbc);
                customPk.setSelected(! StringUtils.isEmpty(config.getPkGenerationSql()));

                customPk.addActionListener(e -> {
                    final JTextArea sql = new JTextArea(config.getPkGenerationSql());
                    final JScrollPane scrollPane = new JScrollPane(sql);
                    scrollPane.setPreferredSize(new Dimension(400, 200));
                    JOptionPane.showMessageDialog(null, scrollPane, "Enter custom SQL", JOptionPane.PLAIN_MESSAGE, null);
                    config.setPkGenerationSql(sql.getText());
                    customPk.setSelected(! StringUtils.isEmpty(config.getPkGenerationSql()));
                });
            }

            // The dialog edits the config itself; after dialog.setVisible(true) returns, the tick
            // is set from config.getCustomWhereClause() whatever the user did, so the box always
            // reflects the stored clause.
            if (showCustomWhereClause) {
                // Add custom SQL qualifier button
                final JCheckBox customSQL = new JCheckBox();
                customSQL.setHorizontalAlignment(JCheckBox.CENTER);
                whichPanel.add(customSQL, gbc);
                customSQL.setSelected(! StringUtils.isEmpty(config.getCustomWhereClause()));

                customSQL.addActionListener(e -> {
                    if (! whichNodes.isHub()) {
                        // Warn on spokes because typos can be dangerous and devastating.
                        JOptionPane.showMessageDialog(this, "<html>We do not recommend applying filters to spoke databases except in unusual cases.<br>"
                                +      "For bidirectional syncs, a typo or misconfiguration can cause unintentional deletion of records in the hub database.<br>"
                                +      "Make backups and contact Northwind Software support before proceeding.</html>", null, JOptionPane.WARNING_MESSAGE);
                    }
                    CustomSqlQualifierDialog dialog = new CustomSqlQualifierDialog(JOptionPane.getRootFrame(), model, config, whichNodes.isHub());
                    dialog.pack();
                    dialog.setLocationRelativeTo(this);
                    dialog.setVisible(true);
                    customSQL.setSelected(! StringUtils.isEmpty(config.getCustomWhereClause()));
                });
            }

            // Add primary key 2 selection combo box
            pkComboBox = new FieldComboBox<>(getPrimaryKey2Model(whichNodes, tableInfo, config), false);
            pkComboBox.setPreferredSize(new Dimension(comboBoxWidth, pkComboBox.getPreferredSize().height));
            // The key 2 combo is not required, so its empty entry reads as not required, and its
            // model is not kept in any map.
            whichPanel.add(pkComboBox, gbc);

            // Add modification timestamp column selection combo box
            final ListModelWrapper<Object> modTimesList = getModTimeEligibleColumns(whichNodes, config, tableInfo, tableConfigs);
            modificationModels.put(config, modTimesList);
            // The modification and creation combos are required, so their empty entry renders
            // blank; they are raw FieldComboBox instances because their models hold mixed entry
            // types.
            whichPanel.add(new FieldComboBox(modTimesList, true), gbc);

            // Add creation timestamp column selection combo box
            final ListModelWrapper<Object> creationFieldsList = getCreationTimeEligibleColumns(whichNodes, config, tableInfo, tableConfigs);
            creationModels.put(config, creationFieldsList);
            whichPanel.add(new FieldComboBox(creationFieldsList, true), gbc);

            // Add write-back field selection combo box
            FieldComboBox<ColumnInfo> writeBackComboBox = new FieldComboBox<>(getWritebackModel(tableInfo, config), false);
            // The write-back combo is not required and has no action entries.
            whichPanel.add(writeBackComboBox, gbc);
        }
    }

    /**
     * Builds the primary key 1 list from the nodes of the panel's side. Selections are written
     * straight into the table config.
     */
    private ListModelWrapper<Object> getPrimaryKey1Model(final ConfigClientNodes nodes, final TableInfo tableInfo, final TableConfig tableConfig, final List<TableConfig> allConfigs) {
        // The list comes from _getPkEligibleColumns with allConfigs passed through, so the create
        // action on this list can offer to add keys to the other tables of the same side.
        final ListModelWrapper<Object> pkEligibleColumns = new ListModelWrapper<>(_getPkEligibleColumns(nodes, tableInfo, tableConfig, allConfigs)) {
            @Override
            public void setSelectedItem(final Object anItem) {
                super.setSelectedItem(anItem);
                // The list also holds a separator string and Action entries; selecting one of
                // those must not touch the config, so only a ColumnInfo or null is written, and
                // choosing the leading null entry clears the key.
                if (anItem instanceof ColumnInfo || anItem == null) {
                    tableConfig.setPrimaryKey1((ColumnInfo)anItem);
                }
            }
        };
        // The initial selection also passes through the override, writing the config's current key
        // back to it unchanged.
        pkEligibleColumns.setSelectedItem(tableConfig.getPrimaryKey1());
        return pkEligibleColumns;
    }

    private ListModelWrapper<Object> getPrimaryKey2Model(final ConfigClientNodes nodes, final TableInfo tableInfo, final TableConfig tableConfig) {
        // Primary key 2 columns come from the nodes of the panel's side. No other configs are
        // passed in, so the create action does not offer to add keys to other tables.
        final ListModelWrapper<Object> pkEligibleColumns = new ListModelWrapper<>(_getPkEligibleColumns(nodes, tableInfo, tableConfig, null)) {

            @Override
            public void setSelectedItem(final Object anItem) {
                super.setSelectedItem(anItem);
                if (anItem instanceof ColumnInfo || anItem == null) {
                    tableConfig.setPrimaryKey2((ColumnInfo)anItem);
                }
            }
        };
        pkEligibleColumns.setSelectedItem(tableConfig.getPrimaryKey2());
        return pkEligibleColumns;
    }

    /**
     * The list is the null entry plus the model's write-back eligible columns; the same
     * ColumnInfo-or-null filter decides what is written to the config's write-back field.
     */
    private ListModelWrapper<Object> getWritebackModel(final TableInfo tableInfo, final TableConfig tableConfig){
        final ListModelWrapper<Object> eligibleColumns = new ListModelWrapper<Object>(_getWritebackEligibleColumns(tableConfig, tableInfo)){
            @Override
            public void setSelectedItem(final Object anItem) {
                super.setSelectedItem(anItem);
                if(anItem instanceof ColumnInfo || anItem == null){
                    tableConfig.setWriteback((ColumnInfo)anItem);
                }
            }
        };
        eligibleColumns.setSelectedItem(tableConfig.getWriteback());
        return eligibleColumns;
    }

    /**
     * Builds the mixed list for the key combos: null first, then the eligible columns, then an
     * optional separator and create action, then for FMServerProperties nodes a help action. With
     * two columns c1 and c2 on FileMaker nodes that support schema changes the list is [null, c1,
     * c2, "-", create, not-in-list]; without schema support it is [null, c1, c2, "-",
     * not-in-list]; with no columns it is [null, create, not-in-list].
     */
    private List<Object> _getPkEligibleColumns(@NotNull final ConfigClientNodes nodes, final TableInfo tableInfo, final TableConfig tableConfig, final List<TableConfig> allConfigs) {
        final List<ColumnInfo> columnInfos = model.getPkEligibleColumns(nodes, tableInfo, tableConfig);
        final boolean isFileMaker = nodes.getDatabaseProperties() instanceof FMServerProperties;
        final List<Object> result = new ArrayList<>(columnInfos.size() + 2);
        result.add(null);
        result.addAll(columnInfos);
        // True when at least one real column follows the null entry; it is cleared once a
        // separator is added, so the list never gets more than one separator.
        boolean needsSeparator = result.size() > 1;

        if (nodes.getDatabaseProperties().getType().supportsSchemaModification()) {
            if (needsSeparator) {
                result.add("-");
                needsSeparator = false;
            }
            // Runs when FieldComboBox's listener sees this action selected and passes on its
            // event, so e.getSource() is the combo the casts below rely on.
            result.add(new AbstractAction(resourceBundle.getString("gui.create.it.for.me"), addIcon) {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Single quotes are doubled because MessageFormat treats a lone quote as the
                    // start of literal text; doubling keeps the apostrophes of the localized
                    // message while {0} still receives the table name.
                    final JLabel msg = new JLabel(MessageFormat.format(resourceBundle.getString("gui.thisWillCreatePrimaryKeyColumn")
                                                                                     .replace("'", "''"), tableInfo.getTableName()));

                    // Prefilled with the last name used, which createNewPK updates after each
                    // creation.
                    final JTextField input = new JTextField(model.newPrimaryKeyName);
                    if (JOptionPane.showConfirmDialog(PrimaryKeyAndModStampMappingPanel.this,
                            new JComponent[] { msg, input },
                            resourceBundle.getString("gui.create.primary.key.field"),
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                        final String text = input.getText();
                        // A canceled dialog or an empty name falls through to the reset at the
                        // end, which selects index 0, the null entry.
                        if (StringUtils.nonEmpty(text)) {
                            try {
                                // The UUID flag comes from the nodes' config for this table; if no
                                // config has that name, the IllegalStateException is caught below
                                // and reported like a creation failure.
                                final boolean uuid = nodes.getTableConfigWithName(tableInfo.getTableName(), true)
                                                          .orElseThrow(() -> new IllegalStateException("No table configuration exists named '"
                                                                             + tableInfo.getTableName() + "'"))
                                                          .isUUID();
                                ColumnInfo newlyAddedColumn = createNewPK(text, tableConfig.getTableName(), uuid);
                                if (newlyAddedColumn != null) {
                                    ((JComboBox)e.getSource()).setSelectedItem(newlyAddedColumn);
                                    if (allConfigs != null) {

                                        List<TableConfig> otherMissingPks = new ArrayList<>(allConfigs.size());
                                        // Skips the config just handled, compared by identity, and
                                        // every config that already has a key 1; the remaining
                                        // ones are offered the same column name.
                                        for (TableConfig otherConfig : allConfigs) {
                                            if (otherConfig == tableConfig) continue;
                                            if (otherConfig.getPrimaryKey1() != null) {
                                                // Already has PK.
                                                continue;
                                            }
                                            otherMissingPks.add(otherConfig);
                                        }
                                        if (! otherMissingPks.isEmpty()) {
                                            // Offer to create the primary key on all other tables
                                            final int choice = JOptionPane.showConfirmDialog(PrimaryKeyAndModStampMappingPanel.this, resourceBundle.getString("gui.create.primary.keys.for.all.prompt"));
                                            // Each other table gets a column with the same name
                                            // and the first table's UUID flag, and its key 1 is
                                            // set directly on its config.
                                            if (choice == JOptionPane.YES_OPTION) {
                                                for (TableConfig missingPk : otherMissingPks) {
                                                    newlyAddedColumn = createNewPK(text, missingPk.getTableName(), uuid);
                                                    // @todo: update the combo box for this table?
                                                    missingPk.setPrimaryKey1(newlyAddedColumn);
                                                }
                                            }
                                        }
                                    }
                                    // Rebuilds both grids from re-read table data so the new
                                    // columns show up in the lists.
                                    refreshButtonActionPerformed();
                                }
                                // Success returns here and skips the reset to index 0 at the end.
                                return;
                            } catch (final Exception e1) {
                                final Throwable t = Application.convertException(e1);
                                new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                                                                                  PrimaryKeyAndModStampMappingPanel.this,
                                                                                  "Could not create modification timestamp '" + text + "': " + t.getMessage(),
                                                                                  e1);
                            }
                        }
                    }
                    ((JComboBox)e.getSource()).setSelectedIndex(0);
                }

                // Creates the column through a DatabaseIntrospector, stores the returned table
                // info on the nodes so later lookups see it, remembers the name as the next
                // default, and returns the column found by name in that info; a missed lookup
                // throws, and the caller reports it.
                private ColumnInfo createNewPK(final String text, final String tableName, final boolean uuid) throws CanceledException, ExecutionException {
                    final TableInfo refreshedInfo = new DatabaseIntrospector(model.getConfigServer(), nodes.getDatabaseProperties())
                            .createPrimaryKey(PrimaryKeyAndModStampMappingPanel.this, tableName, text, uuid);
                    nodes.storeTableInfo(refreshedInfo);
                    model.newPrimaryKeyName = text; // Save it so I don't have to keep typing it into every source field.
                    return refreshedInfo.getColumnWithName(text, true).orElseThrow(() -> new RuntimeException("Could not create new primary key named '" + text + "'"));

                }
            });
        }
        // Only FMServerProperties nodes get this entry, which shows a hint and then resets the
        // combo to the null entry.
        if (isFileMaker) {
            if (needsSeparator) {
                result.add("-");
            }
            result.add(new AbstractAction("Not in this list", null) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    String message;
                    // The hint depends on tableConfig.isUUID(): the UUID text asks for a writable
                    // number or text field on the layout, the other text asks for an auto-enter
                    // option and mentions developer-managed keys.
                    if (tableConfig.isUUID()) {
                        message = "<p>If your field is not listed here, make sure that it is a number or text field, that it is writeable/modifiable, and that it is present on the " + tableConfig.getTableName() + " layout.</p>";
                    } else {
                        message = "<p>If your field is not listed here, make sure that it is a number or text field with an auto-enter option set on it.<br>If you are using the Get(UUID) function or a custom script to set the primary key, then change your <br>primary key configuration in MirrorSync to be developer-managed instead of MirrorSync-managed.<br>Also make sure that your field is present on the " + tableConfig.getTableName() + " layout.</p>";
                    }

                    message = "<html>" + message + "</html>";
                    JOptionPane.showMessageDialog(PrimaryKeyAndModStampMappingPanel.this, message);
                    ((JComboBox)e.getSource()).setSelectedIndex(0);
                }
            });
        }
        return result;
    }
    /**
     * Loaded during class initialization, where a missing resource throws and stops the class from
     * loading; it is the small icon of the create action on the key 1 and key 2 lists, drawn by
     * FieldComboBox's renderer.
     */
    private static final ImageIcon addIcon = new ImageIcon(ClassUtils.getResource(PrimaryKeyAndModStampMappingPanel.class, "/com/nortetix/mirror/config/images/add.png")
                                                                     .<RuntimeException>orElseThrow(() -> new RuntimeException("Missing add.png in jar file")));

    /**
     * Same shape as the key list without separators or actions: null at index 0, then the eligible
     * columns.
     */
    private List<Object> _getWritebackEligibleColumns(TableConfig tableConfig, final TableInfo tableInfo){
        final Collection<ColumnInfo> writebackEligibleColumns = model.getWritebackEligibleColumns(tableConfig, tableInfo);
        final List<Object> result = new ArrayList<>(writebackEligibleColumns.size() + 1);
        result.add(0, null);
        result.addAll(writebackEligibleColumns);
        return result;
    }

    /**
     * Returns a list model of the columns that will be included in the dropdown menu
     * for the modification timestamp field. If the database supports schema
     * modification, this also includes an action that asks the user for a new field
     * name and creates an appropriate timestamp column on the supplied nodes.
     *
     * @param nodes The nodes on which to get a timestamp field, or create one if
     *                 one does not yet exist.
     * @param tableInfo {@link TableInfo} for the table whose timestamp is being
     *                                    selected.
     * @return A list of modification timestamp eligible fields.
     */
    private ListModelWrapper<Object> getModTimeEligibleColumns(final ConfigClientNodes nodes, final TableConfig tableConfig, final TableInfo tableInfo, final List<TableConfig> allConfigs) {
        final ListModelWrapper<Object> result = new ListModelWrapper<Object>(new ArrayList<>()) {
            @Override
            public void setSelectedItem(final Object anItem) {
                super.setSelectedItem(anItem);
                if (anItem instanceof ColumnInfo || anItem == null) {
                    tableConfig.setModTimeColumn((ColumnInfo)anItem);
                }
            }
        };
        // The list is null at index 0, then the eligible columns, then the create action when
        // schema modification is supported, with no separator. The initial setSelectedItem writes
        // the config's current column back unchanged.
        result.add(null);
        result.addAll(model.getModTimeEligibleColumns(nodes, tableConfig, tableInfo));
        result.setSelectedItem(tableConfig.getModTimeColumn());

        if (nodes.getDatabaseProperties().getType().supportsSchemaModification()) {
            result.add(new AbstractAction("Create it for me") {
                @Override
                public void actionPerformed(final ActionEvent e) {

                    final JLabel msg = new JLabel(MessageFormat.format(resourceBundle.getString("gui.thisWillCreateModTimestampColumn")
                                                                                     .replace("'", "''"), tableInfo.getTableName()));

                    final JTextField input = new JTextField(model.newModTimestampName);
                    if (JOptionPane.showConfirmDialog(PrimaryKeyAndModStampMappingPanel.this,
                            new JComponent[] { msg, input },
                            resourceBundle.getString("gui.addModificationTimestamp"),
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                        final String text = input.getText();
                        if (StringUtils.nonEmpty(text)) {
                            try {
                                ColumnInfo newlyAddedColumn = createModstamp(text, tableConfig.getTableName());
                                if (newlyAddedColumn != null) {
                                    // The column is put in the list before the combo selects it,
                                    // because a non-editable JComboBox ignores setSelectedItem for
                                    // an item its model does not contain.
                                    result.add(newlyAddedColumn);
                                    ((JComboBox)e.getSource()).setSelectedItem(newlyAddedColumn);
                                    // allConfigs here is the full config list of the panel's side,
                                    // never null, since populatePanel always passes it.
                                    List<TableConfig> otherMissing = new ArrayList<>(allConfigs.size());
                                    for (TableConfig otherConfig : allConfigs) {
                                        if (otherConfig == tableConfig) continue;
                                        if (otherConfig.getModTimeColumn() != null) {
                                            // Already has a mod timestamp; no need to ask for this one.
                                            continue;
                                        }
                                        otherMissing.add(otherConfig);
                                    }
                                    if (! otherMissing.isEmpty()) {
                                        // Offer to create the stamp on all other tables
                                        final int choice = JOptionPane.showConfirmDialog(PrimaryKeyAndModStampMappingPanel.this,
                                                                                         resourceBundle.getString("gui.createAllModTim.prompt"), resourceBundle.getString("gui.createAllModTime.title"),
                                                                                         JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                        if (choice == JOptionPane.YES_OPTION) {
                                            for (TableConfig missing : otherMissing) {
                                                newlyAddedColumn = createModstamp(text, missing.getTableName());
                                                // The other table's combo model is looked up in the
                                                // map that populatePanel fills, so its combo shows
                                                // the new column too; its selection sets the column on
                                                // the config. Each config in otherMissing is expected
                                                // to have a model registered there. The column is
                                                // appended to its list, which tells the combo.
                                                final ListModelWrapper<Object> otherModel = modificationModels.get(missing);
                                                otherModel.setSelectedItem(newlyAddedColumn);
                                                otherModel.add(newlyAddedColumn);
                                            }
                                        }
                                    }
                                }
                                return;
                            } catch (final Exception e1) {
                                final Throwable t = Application.convertException(e1);
                                new ConfigClientBugReport().reportAndLogException(Level.WARNING, PrimaryKeyAndModStampMappingPanel.this, "Could not create modification timestamp '" + text + "': " + t.getMessage(), e1);
                            }
                        }
                    }
                    ((JComboBox)e.getSource()).setSelectedIndex(0);
                }

                // Differs from createCreationstamp only in passing true to createTimestampColumn
                // and remembering the name in newModTimestampName; the lookup after creation
                // throws when the new field is not found.
                private ColumnInfo createModstamp(final String fieldName, final String tableName) throws CanceledException, FeedbackException {
                    final TableInfo refreshedInfo = new DatabaseIntrospector(model.getConfigServer(), nodes.getDatabaseProperties())
                            .createTimestampColumn(PrimaryKeyAndModStampMappingPanel.this, tableName, fieldName, true);
                    nodes.storeTableInfo(refreshedInfo);
                    model.newModTimestampName = fieldName;
                    return refreshedInfo.getColumnWithName(fieldName, true)
                            .orElseThrow(() -> new RuntimeException("Field '" + fieldName + "' could not be created in '" + tableName + "', or else it could not be detected after creation."));
                }
            });
        }
        return result;
    }


    /**
     * Mirrors getModTimeEligibleColumns for the creation stamp: same list shape and the same
     * create-and-offer-to-all flow, but it writes setCreationTimestampColumn, uses creationModels,
     * the creation prompt keys and newCreationTimestampName.
     */
    private ListModelWrapper<Object> getCreationTimeEligibleColumns(final ConfigClientNodes nodes, final TableConfig tableConfig, final TableInfo tableInfo, final List<TableConfig> allConfigs) {
        ListModelWrapper<Object> result = new ListModelWrapper<Object>(new ArrayList<>()) {
            @Override
            public void setSelectedItem(final Object anItem) {
                super.setSelectedItem(anItem);
                if (anItem instanceof ColumnInfo || anItem == null) {
                    tableConfig.setCreationTimestampColumn((ColumnInfo)anItem);
                }
            }
        };
        result.add(null);
        result.addAll(model.getCreationTimeEligibleColumns(nodes, tableConfig, tableInfo));
        result.setSelectedItem(tableConfig.getCreationTimestampColumn());

        if (nodes.getDatabaseProperties().getType().supportsSchemaModification()) {
            result.add(new AbstractAction("Create it for me") {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    final JLabel msg = new JLabel(MessageFormat.format(resourceBundle.getString("gui.thisWillCreateCreationTimestamps")
                                                                                     .replace("'", "''"), tableInfo.getTableName()));

                    final JTextField input = new JTextField(model.newCreationTimestampName);
                    if (JOptionPane.showConfirmDialog(PrimaryKeyAndModStampMappingPanel.this,
                            new JComponent[] { msg, input },
                            resourceBundle.getString("gui.createCreationTime.title"),
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                        final String text = input.getText();
                        if (StringUtils.nonEmpty(text)) {
                            try {
                                ColumnInfo newlyAddedColumn = createCreationstamp(text, tableConfig.getTableName());
                                if (newlyAddedColumn != null) {
                                    // Added to the list before the combo selects it, for the same
                                    // non-editable JComboBox reason as in the modification list.
                                    result.add(newlyAddedColumn);
                                    ((JComboBox)e.getSource()).setSelectedItem(newlyAddedColumn);
                                    List<TableConfig> otherMissing = new ArrayList<>(allConfigs.size());
                                    for (TableConfig otherConfig : allConfigs) {
                                        if (otherConfig == tableConfig) continue;
                                        if (otherConfig.getCreationTimestampColumn() != null) {
                                            // Already has a creation stamp; no need to ask for this one.
                                            continue;
                                        }
                                        otherMissing.add(otherConfig);
                                    }
                                    if (! otherMissing.isEmpty()) {
                                        // Offer to create the stamp on all other tables
                                        final int choice = JOptionPane.showConfirmDialog(PrimaryKeyAndModStampMappingPanel.this,
                                                                                         resourceBundle.getString("gui.createAllCreateTime.prompt"), resourceBundle.getString("gui.createAllCreateTime.title"),
                                                                                         JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                        if (choice == JOptionPane.YES_OPTION) {
                                            for (TableConfig missing : otherMissing) {
                                                newlyAddedColumn = createCreationstamp(text, missing.getTableName());
                                                // The other table's combo model is looked up in the
                                                // map filled by populatePanel, so its combo shows
                                                // the new column too; its selection sets the column on
                                                // the config. The column is appended to its list, which
                                                // tells the combo.
                                                final ListModelWrapper<Object> otherModel = creationModels.get(missing);
                                                otherModel.setSelectedItem(newlyAddedColumn);
                                                otherModel.add(newlyAddedColumn);
                                            }
                                        }
                                    }
                                }
                                return;
                            } catch (final Exception e1) {
                                final Throwable t = Application.convertException(e1);
                                new ConfigClientBugReport().reportAndLogException(Level.WARNING, PrimaryKeyAndModStampMappingPanel.this,
                                                                                  "Could not add creation timestamp '" + text + "': " + t.getMessage(), e1);
                            }
                        }
                    }
                    ((JComboBox)e.getSource()).setSelectedIndex(0);
                }

                // Passes false to createTimestampColumn, the only difference in that call from
                // createModstamp.
                private ColumnInfo createCreationstamp(final String fieldName, final String tableName) throws CanceledException, FeedbackException {
                    final TableInfo refreshedInfo = new DatabaseIntrospector(model.getConfigServer(), nodes.getDatabaseProperties())
                            .createTimestampColumn(PrimaryKeyAndModStampMappingPanel.this, tableName, fieldName, false);
                    nodes.storeTableInfo(refreshedInfo);
                    model.newCreationTimestampName = fieldName;
                    return refreshedInfo.getColumnWithName(fieldName, true)
                            .orElseThrow(() -> new RuntimeException("Could not create creation timestamp '" + fieldName + "' in table '" + tableName  + "', or else it could not be detected after creation."));
                }
            });
        }
        return result;
    }


    /**
     * Two stages: validatePrimaryKeyAndModStamps runs on the calling thread and its
     * FeedbackException propagates and blocks the save; then a background server validation of the
     * temp config with CHECK_SYNC_FIELDS runs. Returns true when validation passes, when it is
     * canceled, or when the user picks Proceed after a FeedbackException or SQLException; it
     * returns false when the user cancels or closes that dialog, and other failure causes become a
     * FeedbackException.
     */
    @Override
    boolean saveChanges() throws FeedbackException {
        model.validatePrimaryKeyAndModStamps();

        final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
            @Override
            protected Object doInBackground() throws Exception {
                model.validateSyncConfiguration(
                        model.getTempConfig(),
                        EnumSet.of(ValidationParam.CHECK_SYNC_FIELDS),
                        true,
                        true,
                        true,
                        false
                );
                return null;
            }
        };
        try {
            new SwingWaiter<>(worker, this, "Validating fields on server...", null, false).execute();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof FeedbackException || e.getCause() instanceof SQLException) {
                try {
                    // The question dialog is built and shown through SwingUtils.invokeGUI and its
                    // answer awaited with get(); any failure along that path is rethrown as an
                    // unchecked RuntimeException.
                    return SwingUtils.invokeGUI(() -> {
                        final String message = "Configuration problems were found. Do you wish to ignore these warnings and proceed?\n\n"
                                               + e.getCause().getMessage() + "\n\nUse the [Refresh] button if you have made changes to your database definitions.";
                        final JComponent label = ExceptionUtils.createFixedWidthHtmlMessage(message, 900);
                        final String[] options = { "Proceed", "Cancel" };
                        final int choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
                                                                        label,
                                                                        "Validation failed",
                                                                        JOptionPane.DEFAULT_OPTION,
                                                                        JOptionPane.WARNING_MESSAGE,
                                                                        null,
                                                                        options,
                                                                        options[0]);
                        // Index 0 is Proceed; Cancel (1) or closing the dialog (CLOSED_OPTION, -1)
                        // gives false.
                        return choice == 0;
                    }).get();
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }
            } else {
                throw new FeedbackException(e.getCause());
            }
        } catch (CanceledException e) {
            // Cancellation is logged and treated as a pass, falling through to return true.
            log.log(Level.WARNING, "Validation was canceled; proceeding anyway");
        }
        return true;
    }

    @Override
    public String getCrumbName() {
        return resourceBundle.getString("crumb.pkAndTimestampMapping");
    }

    /**
     * Combo that renders the mixed list entries (null, ColumnInfo, the "-" separator string and
     * Actions) and runs an Action entry when it is chosen. required decides how the null entry
     * looks: blank for required fields, gray "<Not required>" otherwise.
     */
    private static class FieldComboBox<T> extends JComboBox<T> {

        private final boolean required;

        public FieldComboBox(final ListModelWrapper<Object> columnsModel, final boolean required) {
            super((ComboBoxModel<T>)columnsModel);
            this.required = required;
            setRenderer(new DefaultListCellRenderer(){

                @Override
                public Component getListCellRendererComponent(final JList list,
                                                              Object value, final int index,
                                                              final boolean isSelected,
                                                              final boolean cellHasFocus) {

                    final Component result;
                    // Action entries show their NAME value as text and their SMALL_ICON, which is
                    // null for actions built without an icon.
                    if (value instanceof AbstractAction)    {
                        result = super.getListCellRendererComponent(list,
                                                                    ((AbstractAction)value).getValue(Action.NAME), index,
                                                                    isSelected,
                                                                    cellHasFocus);
                        setIcon((Icon)((AbstractAction)value).getValue(Action.SMALL_ICON));
                    } else if ("-".equals(value)) {
                        // The "-" string entries render as a separator line instead of text.
                        result = new JSeparator();
                    } else {
                        if (value == null) {
                            if (required) {
                                value = " ";
                                result = super.getListCellRendererComponent(list,
                                                                            value, index,
                                                                            isSelected,
                                                                            cellHasFocus);
                            } else {
                                value = "<Not required>";
                                result = super.getListCellRendererComponent(list,
                                                                            value, index,
                                                                            isSelected,
                                                                            cellHasFocus);
                                // The gray applies to this cell only; the next super call sets the
                                // foreground again.
                                result.setForeground(Color.GRAY);
                            }

                        } else {
                            result = super.getListCellRendererComponent(list,
                                                                        value, index,
                                                                        isSelected,
                                                                        cellHasFocus);
                        }
                        // DefaultListCellRenderer returns itself for every cell, so the icon set
                        // for an Action row must be cleared here or it would remain on later rows.
                        setIcon(null);
                    }
                    return result;
                }
            });
            // Fires on every selection change, including those the actions make themselves; those
            // select a ColumnInfo or index 0 rather than an Action, so no action runs again.
            // Passing the event on makes e.getSource() this combo inside the action.
            addActionListener(e -> {
                final Object selectedItem = ((JComboBox)e.getSource()).getSelectedItem();
                if (selectedItem instanceof Action) {
                    ((Action)selectedItem).actionPerformed(e);
                }
            });
        }


        @Override
        public void paint(final Graphics g) {
            if (getSelectedItem() == null && ! required) {
                super.paint(g);
            } else {
                super.paint(g);
            }
        }
    }
}
