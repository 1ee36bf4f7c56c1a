/*
 * Wizard page where the user maps foreign keys for each source table, showing one grid row per
 * table that holds editor rows pairing a column of that table with a related table.
 * prepareToMakeVisible rebuilds the whole grid from the model's table configs. It drops keys whose
 * column or target table is gone and appends a blank editor for each table; rebuildMainPanel
 * reruns it after auto-detection or a deletion. Each editor's combo boxes write straight into a
 * ForeignKeyInfo, and a completed blank row is appended to the source TableConfig's key list, so
 * edits land in the model's own objects. saveChanges checks every editor, then asks the model to
 * establish and validate the keys, and shows any FeedbackException from that step in a dialog.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.data.tuple.Pair;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.swing.ActionListenerThrowable;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.Nullable;

public class ForeignKeyMappingPanel extends WizardPanel {
    /**
     * Wizard state shared with the other pages; every table, column and key shown here is read
     * from it, and every edit is written into its TableConfig objects.
     */
    private final WizardModel model;

    /**
     * Holder for the editor rows of the table currently being laid out; it is reassigned for each
     * table in prepareToMakeVisible, so after a rebuild it refers to the last table's holder.
     */
    private JPanel foreignKeyHolder;
    /**
     * Guards the one automatic detection per panel instance; the button path never reads it.
     */
    private boolean didAutoDetect;
    /**
     * Assigned at the end of initComponents; every message shown after construction is read from
     * it.
     */
    private ResourceBundle resourceBundle;

    private JPanel panel1;
    private JLabel header;
    private JPanel panel4;
    private JLabel help;
    private JPanel panel5;
    private JScrollPane scrollPane1;
    private JPanel panel3;
    /**
     * GridBagLayout grid of header labels, separators, table names and key holders, emptied and
     * refilled on each rebuild.
     */
    private MainPanel mainPanel;
    private JPanel autoDetectPanel;
    private JButton autoDetectButton;

    public ForeignKeyMappingPanel(final WizardModel model) {
        this.model = model;
        initComponents();
    }

    /**
     * Detection started from the button. When any hub table already has keys, the user must
     * confirm with OK before detection runs; with none, no confirmation is shown and detection
     * starts at once.
     */
    private void autoDetectButtonActionPerformed() {
        boolean hasAtLeastOneRelationship = false;
        for (TableConfig eachHubTable : model.getAllHubTableConfigs()) {
            if (!eachHubTable.getForeignKeys().isEmpty()) {
                hasAtLeastOneRelationship = true;
                break;
            }
        }
        if (!hasAtLeastOneRelationship ||
            JOptionPane.showConfirmDialog(this,
                                          resourceBundle.getString("ForeignKeyMappingPanel.autoDetectConfirm"),
                                          "Auto-Detect Relationships", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {

            try {
                _autoDetect();

                // Only the source side (pair.a) of each table mapping is checked for detected
                // keys.
                boolean atLeastOneKeyDetected = false;
                for (Pair<TableConfig, TableConfig> pair : model.getTableMap().values()) {
                    TableConfig tableConfig = pair.a;
                    if (tableConfig.getForeignKeys().size() > 0) {
                        atLeastOneKeyDetected = true;
                        break;
                    }
                }
                // An empty result is reported only for sources that are not FileMaker Server; for
                // FileMaker Server the rebuild below follows without a notice.
                if (!atLeastOneKeyDetected && !(model.getSource().getDatabaseProperties().getType() instanceof FileMakerServer)) {
                    JOptionPane.showMessageDialog(this, resourceBundle.getString("ForeignKeyMappingPanel.NoForeignKeysDetected"));
                }
                // Rebuilds after the checks as well; on success _autoDetect has already rebuilt
                // the grid once.
                rebuildMainPanel();

                DatabaseProperties hubDatabaseProperties = model.getCurrentConfig().getHubDatabaseProperties();
                // For a JDBC-only FileMaker hub the user is told which script refreshes
                // relationship metadata; the name is built from the configuration name, e.g. a
                // config named Sales gives 'MirrorSync Metadata (Sales)'.
                if (hubDatabaseProperties instanceof FMServerProperties && ((FMServerProperties) hubDatabaseProperties).isJdbcOnly()) {
                    String mirrorSyncSetupScriptName = "MirrorSync Metadata (" + model.getCurrentConfig().getName() + ")";
                    JOptionPane.showMessageDialog(this,
                                                  "Relationships have been detected. If you do not see the relationships you're expecting, " +
                                                      "re-run the '"+mirrorSyncSetupScriptName+"' script in FileMaker Pro and auto-detect again.");
                    return;
                }


            } catch (Exception e) {
                // Failures from detection, including the FeedbackException and SQLException that
                // _autoDetect rethrows unwrapped, are converted for display and reported at
                // warning level with the converted message appended.
                Throwable t = Application.convertException(e);
                new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                                                                  JOptionPane.getRootFrame(),
                                                                  "<html>" +
                                                                  resourceBundle.getString("ForeignKeyMappingPanel.CouldNotDetermineForeignKeys") +
                                                                  t.getMessage() +
                                                                  "</html>",
                                                                  e);
            }

        }
    }


    /**
     * Runs model.autoDetectForeignKeys on a SwingWorker wrapped in a SwingWaiter that shows
     * progress text, then rebuilds the grid. Failures are sorted by their cause: an
     * UnsupportedOperationException cause is dropped silently and the rebuild is skipped,
     * FeedbackException and SQLException causes are rethrown as themselves, and anything else,
     * including an exception with no cause, is wrapped in RuntimeException.
     */
    private void _autoDetect() throws FeedbackException, SQLException {
        try {
            new SwingWaiter<Void>(new SwingWorker<Void, Object>() {
                @Override
                protected Void doInBackground() throws Exception {
                    model.autoDetectForeignKeys(null, true);
                    return null;
                }
            }, this, resourceBundle.getString("ForeignKeyMappingPanel.AutoDetectingForeignKeys"), resourceBundle.getString("gui.communicating.with.server")).execute();
            rebuildMainPanel();
        } catch (Exception e) {
            if (!(e.getCause() instanceof UnsupportedOperationException)) {
                if (e.getCause() instanceof FeedbackException) {
                    throw ((FeedbackException) e.getCause());
                } else if (e.getCause() instanceof SQLException) {
                    throw ((SQLException) e.getCause());
                }
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Refills the grid through prepareToMakeVisible with no dialog; revalidate and repaint are
     * needed because the components were replaced after the panel had been laid out.
     */
    private void rebuildMainPanel() {
        prepareToMakeVisible(null);
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /**
     * Builds the fixed frame: bold title and help text on top, then the auto-detect button above a
     * scroll pane whose view holds mainPanel. The table rows inside mainPanel are added later by
     * prepareToMakeVisible.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        panel1 = new JPanel();
        header = new JLabel();
        panel4 = new JPanel();
        help = new JLabel();
        panel5 = new JPanel();
        scrollPane1 = new JScrollPane();
        panel3 = new JPanel();
        mainPanel = new MainPanel();
        autoDetectPanel = new JPanel();
        autoDetectButton = new JButton();

        //======== this ========
        setLayout(new BorderLayout());

        //======== panel1 ========
        {
            panel1.setLayout(new BorderLayout());

            //---- header ----
            header.setText(bundle.getString("ForeignKeyMappingPanel.header.text"));
            header.setHorizontalAlignment(SwingConstants.CENTER);
            // Keeps the label's current style, adds bold and enlarges the font by 5 points, e.g. a
            // 12-point font becomes 17-point bold.
            header.setFont(header.getFont().deriveFont(header.getFont().getStyle() | Font.BOLD, header.getFont().getSize() + 5f));
            panel1.add(header, BorderLayout.NORTH);

            //======== panel4 ========
            {
                panel4.setBorder(new EmptyBorder(0, 0, 12, 0));
                panel4.setLayout(new BorderLayout(5, 0));

                //---- help ----
                help.setText(bundle.getString("ForeignKeyMappingPanel.help.text"));
                panel4.add(help, BorderLayout.CENTER);
            }
            panel1.add(panel4, BorderLayout.CENTER);
        }
        add(panel1, BorderLayout.PAGE_START);

        //======== panel5 ========
        {
            panel5.setLayout(new BorderLayout());

            //======== panel3 ========
            {
                panel3.setLayout(new BorderLayout());
                // Placed at NORTH so mainPanel keeps its preferred height at the top of the
                // scrolled area instead of being stretched to fill it.
                panel3.add(mainPanel, BorderLayout.NORTH);
            }
            scrollPane1.setViewportView(panel3);
            panel5.add(scrollPane1, BorderLayout.CENTER);

            //======== autoDetectPanel ========
            {
                autoDetectPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

                //---- autoDetectButton ----
                autoDetectButton.setText(bundle.getString("ForeignKeyMappingPanel.autoDetectButton.text"));
                autoDetectButton.setFocusable(false);
                autoDetectButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        autoDetectButtonActionPerformed();
                    }
                });
                autoDetectPanel.add(autoDetectButton);
            }
            panel5.add(autoDetectPanel, BorderLayout.NORTH);
        }
        add(panel5, BorderLayout.CENTER);
        // Stored only after the components are built, so methods that read resourceBundle must not
        // run before this point.
        resourceBundle = bundle;
        configureHelp(help);
    }

    @Override
    DisplayMode shouldDisplay() {
        // Express setups skip this page; saveChanges then skips the per-editor checks but still
        // establishes and validates keys through the model.
        return model.getCurrentConfig().isExpressSetup() ? DisplayMode.invisible : DisplayMode.display;
    }

    /**
     * Called with a dialog when the page is shown and with null from rebuildMainPanel; each call
     * discards and recreates every row from the current TableConfigs.
     */
    @Override
    void prepareToMakeVisible(@Nullable WizardDialog dialog) {
        autoDetectPanel.setVisible(true);
        // Detection runs here at most once per panel, and only for a brand-new config. The flag is
        // set before the call because _autoDetect rebuilds through this same method, and the
        // nested call must not start detection again.
        if (model.getCurrentConfig().isBrandNew() && !didAutoDetect) {
            didAutoDetect = true;
            try {
                _autoDetect();
            } catch (Exception e) {
                // A failed first detection is reported as a warning, and the page is still built
                // so keys can be entered by hand.
                Throwable t = Application.convertException(e);
                new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                                                                  JOptionPane.getRootFrame(),
                                                                  "<html>" +
                                                                  resourceBundle.getString("ForeignKeyMappingPanel.AutoDetectingForeignKeys") +
                                                                  t.getMessage() +
                                                                  "<p>" +
                                                                  resourceBundle.getString("ForeignKeyMappingPanel.EnterForeignKeyInfoManually") +
                                                                  "</html>",
                                                                  e);
            }
        }
        // Clearing first lets the grid be rebuilt from scratch, so no editor from an earlier build
        // survives.
        mainPanel.removeAll();

        // Shared constraints: every cell stretches horizontally with equal weight and 5-pixel side
        // insets, and gridx RELATIVE puts each add to the right of the previous one in the same
        // row.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 5, 0, 5);
        gbc.weightx = 1;
        gbc.gridy = 0;
        gbc.gridx = GridBagConstraints.RELATIVE;

        mainPanel.add(new JLabel("<html><strong>" + resourceBundle.getString("ForeignKeyMappingPanel.HeaderTableName") + "</strong></html>"), gbc);

        mainPanel.add(new JLabel("<html><strong>" + resourceBundle.getString("ForeignKeyMappingPanel.HeaderForeignKeys") + "</strong></html>"), gbc);

        // A LinkedHashSet keeps the model's order and gives quick membership tests for the pruning
        // step below.
        Set<String> sourceTableNames = new LinkedHashSet<String>(model.getSourceTableNames());
        List<TableInfo> tableInfos;
        try {
            // Any lookup failure aborts the rebuild as an unchecked exception.
            tableInfos = new ArrayList<>(model.getSource().getTableInfos(sourceTableNames).values());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // TableInfo's natural ordering decides the order of the table rows.
        Collections.sort(tableInfos);

        for (TableInfo tableInfo : tableInfos) {
            // gridy starts at 0 and only grows, so this test holds for every table and a separator
            // spanning four columns comes before each one. Trace: the headers sit on row 0, the
            // first table's separator on row 1 and its name and holder on row 2, then the second
            // table's separator on row 3, and so on.
            if (gbc.gridy >= 0) {
                gbc.gridy += 1;
                gbc.gridwidth = 4;
                mainPanel.add(new JSeparator(), gbc);
                gbc.gridwidth = 1;
            }
            gbc.gridy += 1;
            mainPanel.add(new JLabel(tableInfo.getTableName()), gbc);

            // A one-column GridLayout with as many rows as editors, so inserting an editor pushes
            // the later ones down.
            foreignKeyHolder = new JPanel(new GridLayout(0, 1, 0, 0));
            mainPanel.add(foreignKeyHolder, gbc);

            TableConfig tableConfig;
            try {
                // A missing config becomes a RuntimeException, which the catch below wraps again.
                tableConfig = model.getSource().getTableConfigWithName(tableInfo.getTableName(), true).orElseThrow(
                        () -> new RuntimeException("No table configuration exists named '" + tableInfo.getTableName()+"'"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            {   // Drop foreign keys whose column no longer exists or whose referenced table is not a source table.
                // Removal goes through the iterator so the key list can shrink while it is being
                // walked.
                ListIterator<ForeignKeyInfo> it = tableConfig.getForeignKeys().listIterator();
                while (it.hasNext()) {
                    ForeignKeyInfo fk = it.next();
                    if (!tableInfo.getColumnWithName(fk.getFromColumn(), false).isPresent()) {
                        // remove invalid foreign key here.
                        it.remove();
                    } else if (!sourceTableNames.contains(fk.getToTable())) {
                        it.remove();
                    }
                }
            }


            // Each remaining key gets an editor bound to that same ForeignKeyInfo object, so
            // changes in its combo boxes edit the key directly.
            for (ForeignKeyInfo eachForeignKey : tableConfig.getForeignKeys()) {
                final ForeignKeyEditor editor = new ForeignKeyEditor(tableInfo, tableConfig, eachForeignKey);
                foreignKeyHolder.add(editor);
            }
            // add an empty (for new data)
            ForeignKeyEditor editor = new ForeignKeyEditor(tableInfo, tableConfig, new ForeignKeyInfo(null, null));
            foreignKeyHolder.add(editor);

        }
    }

    /**
     * Offers the columns that are primary-key eligible, sorted case-insensitively. Columns in the
     * table's primary key list are left out unless a second primary key is set. Example: with a
     * single key id and columns id, CustID and name, where name is not eligible, the list is just
     * CustID; with a compound key it is CustID, id.
     */
    private ComboBoxModel<String> comboBoxModelForForeignKeys(final TableConfig tableConfig, final ForeignKeyInfo eachForeignKey, final List<ColumnInfo> columns) {
        ArrayList<String> result = new ArrayList<>();
        boolean isCompoundKeys = tableConfig.getPrimaryKey2() != null;
        for (ColumnInfo eachColumn : columns) {
            if (eachColumn.isPrimaryKeyEligible() &&
                (isCompoundKeys || !tableConfig.getPrimaryKeys().contains(eachColumn))) {
                result.add(eachColumn.getName());
            }
        }
        result.sort(String.CASE_INSENSITIVE_ORDER);

        // Each selection is written into eachForeignKey, so the combo box and the ForeignKeyInfo
        // stay in step; the initializer selects the stored column, which writes the same value
        // back.
        return new ListModelWrapper<String>(result) {
            {
                setSelectedItem(eachForeignKey.getFromColumn());
            }

            @Override
            public void setSelectedItem(final Object anItem) {
                eachForeignKey.setFromColumn(anItem == null ? null : anItem.toString());
                super.setSelectedItem(anItem);
            }
        };
    }

    /**
     * Choices come from model.getRelatedTableNames for this key. A stored target table that is not
     * in that list is replaced by null, and because selection writes through, the key's toTable is
     * cleared too.
     */
    private ComboBoxModel<String> comboBoxModelForRelatesTo(final ForeignKeyInfo foreignKey) {
        List<String> tableNames = model.getRelatedTableNames(foreignKey);
        return new ListModelWrapper<String>(tableNames) {
            {
                if (tableNames.contains(foreignKey.getToTable())) {
                    setSelectedItem(foreignKey.getToTable());
                } else {
                    setSelectedItem(null);
                }
            }

            @Override
            public void setSelectedItem(@Nullable final Object anItem) {
                foreignKey.setToTable(anItem == null ? null : anItem.toString());
                super.setSelectedItem(anItem);
            }
        };
    }

    /**
     * An editor check that fails throws its FeedbackException straight to the caller. Only
     * failures from establishing or validating the keys are shown here in a dialog, and the
     * returned flag then depends on how that dialog was closed.
     */
    @Override
    boolean saveChanges() throws FeedbackException {

        if (shouldDisplay() == DisplayMode.display) {
            // Every table has its own holder in the main panel, so the editors of all tables are checked.
            for (Component holder : mainPanel.getComponents()) {
                // Every child of mainPanel is cast to Container; labels and separators pass the
                // cast as Swing components but hold no editors, so only the key holders contribute
                // checks.
                for (Component component : ((Container) holder).getComponents()) {
                    if (component instanceof ForeignKeyEditor) {
                        ((ForeignKeyEditor) component).validateData();
                    }
                }
            }
        }

        try {
            model.establishForeignKeys();
            model.validateForeignKeys(false);
        } catch (final FeedbackException e) {
            // A one-element array lets the Runnable hand its answer back, since a local variable
            // captured by the inner class must be effectively final.
            boolean[] result = new boolean[1];
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String[] options = {resourceBundle.getString("gui.fix")};
                    int choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
                                                              e.getMessage(),
                                                              resourceBundle.getString("gui.error.validation.problem"),
                                                              JOptionPane.DEFAULT_OPTION,
                                                              JOptionPane.WARNING_MESSAGE,
                                                              null,
                                                              options,
                                                              options[0]);
                    // The only option sits at index 0, which equals YES_OPTION, so pressing it
                    // yields false; closing the dialog returns CLOSED_OPTION (-1) and yields true.
                    result[0] = choice != JOptionPane.YES_OPTION;
                }
            };
            // The dialog must be shown on the event dispatch thread; from any other thread
            // invokeAndWait blocks until the user answers.
            if (EventQueue.isDispatchThread()) {
                r.run();
            } else {
                // We shouldn't be here, but just in case...
                try {
                    EventQueue.invokeAndWait(r);
                } catch (InterruptedException | InvocationTargetException e1) {
                    throw new RuntimeException(e1);
                }
            }
            return result[0];
        }

        return true;
    }

    @Override
    public String getCrumbName() {
        return resourceBundle.getString("crumb.relationships");
    }

    /**
     * One editor row: a from-column combo box, a related-table combo box and a delete button, all
     * bound to a single ForeignKeyInfo. A row built for a blank key hides its delete button until
     * something is picked.
     */
    private class ForeignKeyEditor extends JPanel {
        private final TableConfig sourceTableConfig;
        private ForeignKeyInfo foreignKeyInfo;
        private TableInfo tableInfo;
        /**
         * True once foreignKeyInfo is in sourceTableConfig's key list, so the same object is never
         * appended twice.
         */
        private boolean wasAddedToTableConfig = false;
        private JLabel foreignKeyFieldLabel;
        private JComboBox<String> foreignKey;
        private JLabel relatesToField;
        private JComboBox<String> relatesTo;
        private JButton deleteButton;

        /**
         * Builds the widgets only; every reference field stays null, and update() dereferences
         * sourceTableConfig.
         */
        private ForeignKeyEditor() {
            initComponents();
            sourceTableConfig = null;
        }

        public ForeignKeyEditor(final TableInfo tableInfo, final TableConfig tableConfig, ForeignKeyInfo key) {
            this.tableInfo = tableInfo;
            this.sourceTableConfig = tableConfig;
            this.foreignKeyInfo = key;
            initComponents();
            update();
        }

        /**
         * Installs new combo models bound to foreignKeyInfo. A key with neither side set is
         * treated as the blank row; any other key was passed in from the config's list, so it is
         * marked as already added.
         */
        void update() {
            foreignKey.setModel(comboBoxModelForForeignKeys(sourceTableConfig, foreignKeyInfo, sourceTableConfig.getDataColumns()));
            relatesTo.setModel(comboBoxModelForRelatesTo(foreignKeyInfo));

            if (foreignKeyInfo.getFromColumn() == null && foreignKeyInfo.getToTable() == null) {
                deleteButton.setVisible(false);
            } else {
                wasAddedToTableConfig = true;
            }
        }

        /**
         * After confirmation the key is removed from both the destination config (pair.b) and the
         * source config, and the grid is then rebuilt from those lists.
         */
        private void deleteButtonActionPerformed() {
            if (JOptionPane.showConfirmDialog(this,
                                              resourceBundle.getString("ForeignKeyMappingPanel.RemoveForeignKeyMapping"),
                                              resourceBundle.getString("ForeignKeyMappingPanel.RemoveForeignKeyTitle"),
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.INFORMATION_MESSAGE) == JOptionPane.OK_OPTION) {
                try {
                    // The table map is keyed by source table name; a missing entry leaves pair
                    // null, and the resulting failure is reported by the catch below.
                    Pair<TableConfig, TableConfig> pair = model.getTableMap().get(sourceTableConfig.getTableName());
                    final TableConfig destConfig = pair.b;
                    // Removal happens while foreignKeyInfo still holds its values, because
                    // clearing the combo boxes next writes nulls into that same object.
                    destConfig.getForeignKeys().remove(foreignKeyInfo);
                    sourceTableConfig.getForeignKeys().remove(foreignKeyInfo);
                    foreignKey.setSelectedItem(null);
                    relatesTo.setSelectedItem(null);

                    rebuildMainPanel();
                } catch (Exception e) {
                    Throwable t = Application.convertException(e);
                    new ConfigClientBugReport().reportAndLogException(Level.SEVERE,
                                                                      ForeignKeyMappingPanel.this,
                                                                      resourceBundle.getString("ForeignKeyMappingPanel.CouldNotGetTableInfo") +
                                                                      t.toString(),
                                                                      e);
                }
            }
        }

        /**
         * Lays out five cells in one row (label, combo box, label, combo box, delete button), with
         * a sixth column of near-zero weight taking the spare width.
         */
        private void initComponents() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
            foreignKeyFieldLabel = new JLabel();
            foreignKey = new JComboBox<>();
            relatesToField = new JLabel();
            relatesTo = new JComboBox<>();
            deleteButton = new JButton();

            //======== this ========
            setLayout(new GridBagLayout());
            ((GridBagLayout) getLayout()).columnWidths = new int[]{0, 0, 0, 0, 0, 0};
            ((GridBagLayout) getLayout()).rowHeights = new int[]{0, 0};
            ((GridBagLayout) getLayout()).columnWeights = new double[]{0, 0, 0, 0, 0, 1.0E-4};
            ((GridBagLayout) getLayout()).rowWeights = new double[]{0, 1.0E-4};

            //---- foreignKeyFieldLabel ----
            foreignKeyFieldLabel.setText(bundle.getString("ForeignKeyMappingPanel.foreignKeyFieldLabel.text"));
            add(foreignKeyFieldLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                                             GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                             new Insets(0, 0, 0, 5), 0, 0));
            add(foreignKey, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                                   GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                   new Insets(0, 0, 0, 5), 0, 0));

            //---- relatesToField ----
            relatesToField.setText(bundle.getString("ForeignKeyMappingPanel.relatesToField.text"));
            add(relatesToField, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                       new Insets(0, 0, 0, 5), 0, 0));
            add(relatesTo, new GridBagConstraints(3, 0, 1, 1, 0, 0,
                                                  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 5), 0, 0));

            //---- deleteButton ----
            deleteButton.setText(bundle.getString("ForeignKeyMappingPanel.deleteButton.text"));
            deleteButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    deleteButtonActionPerformed();
                }
            });
            add(deleteButton, new GridBagConstraints(4, 0, 1, 1, 0, 0,
                                                     GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                     new Insets(0, 0, 0, 0), 0, 0));


            // Shared by both combo boxes and run on every selection change, whether from the user
            // or from code such as the delete handler.
            ActionListener toggleDeleteVisibility = new ActionListenerThrowable() {
                @Override
                public void actionPerformedThrowable(ActionEvent e) {
                    // Once the blank row gets a value, show its delete button and add a new blank row below it.
                    if (!deleteButton.isVisible() && (foreignKey.getSelectedItem() != null || relatesTo.getSelectedItem() != null)) {
                        deleteButton.setVisible(true);

                        int thisComponentIndex;
                        // Finds this editor's position in its holder by identity; the loop has an
                        // empty body and stops at the match.
                        for (thisComponentIndex = 0; getParent().getComponent(thisComponentIndex) != ForeignKeyEditor.this; thisComponentIndex++) ;

                        // now add the new one below this one
                        getParent().add(new ForeignKeyEditor(tableInfo, sourceTableConfig, new ForeignKeyInfo(null, null)), thisComponentIndex + 1);
                        mainPanel.revalidate();
                        mainPanel.repaint();
                    }

                    // A blank row joins the config's key list only when both sides are set; its
                    // combo boxes keep writing into foreignKeyInfo afterwards, so the list entry
                    // stays current.
                    if (!wasAddedToTableConfig && foreignKey.getSelectedItem() != null && relatesTo.getSelectedItem() != null) {
                        sourceTableConfig.getForeignKeys().add(foreignKeyInfo);
                        wasAddedToTableConfig = true;
                    }
                }
            };

            foreignKey.addActionListener(toggleDeleteVisibility);
            relatesTo.addActionListener(toggleDeleteVisibility);
        }

        /**
         * Exactly one side chosen is an error; rows with both sides or with neither pass, so
         * untouched blank rows are accepted.
         */
        public void validateData() throws FeedbackException {
            if (foreignKey.getSelectedItem() != null && relatesTo.getSelectedItem() == null) {
                String message = MessageFormat.format(resourceBundle.getString("ForeignKeyMappingPanel.SelectTableReferenceByKey"),
                                                      foreignKey.getSelectedItem());
                throw new FeedbackException(message);
            } else if (foreignKey.getSelectedItem() == null && relatesTo.getSelectedItem() != null) {
                String message = MessageFormat.format(resourceBundle.getString("ForeignKeyMappingPanel.MissingLeftSide"),
                                                      relatesTo.getSelectedItem());
                throw new FeedbackException(message);
            }
        }
    }

    /**
     * Grid container for the table rows. As a Scrollable it reports its preferred size as its
     * viewport size, does not track the viewport's width or height, and scrolls by 10 pixels per
     * unit and 100 per block.
     */
    private static class MainPanel extends JPanel implements Scrollable {
        private MainPanel() {
            initComponents();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
            return 10;
        }

        @Override
        public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
            return 100;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        private void initComponents() {
            setLayout(new GridBagLayout());
            ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
            ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0};
            ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 1.0E-4};
        }

    }
}
