/*
 * Wizard step where the user picks which source tables or layouts to sync, either by ticking rows
 * in a checkbox tree or by giving a name prefix to match. prepareToMakeVisible rebuilds the tree
 * through populateModels, which fetches names on a background worker (or reads them from the
 * mock_tablenames system property), pre-checks those already in the model's table map and sets
 * title and instructions by source type. Bindings installed in initComponents tie the prefix field
 * and radio buttons to currentConfig's layoutScanPrefix and detectLayouts, and disable the tree
 * while prefix mode is on. saveChanges first flushes pending bindings, then either checks the
 * prefix against the fetched names and calls addRemoveTables, or collects the checked names and
 * calls buildTableMap.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.BindingButtonGroup;
import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.data.tuple.Pair;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.swing.CheckBoxTree;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingworker.SwingWorker;

public class TableSelectionPanel extends WizardPanel
{
    /**
     * Placed as the first tree row; the renderer and the check listener compare it by reference,
     * so only this exact instance acts as the toggle-all row, and its shown text comes from the
     * bundle.
     */
    private static final String ALL_ENTRY = "Check/Uncheck All";

    private final WizardModel model;
    private final ConfigClientNodes sourceNodes;
    /**
     * Assigned near the end of initComponents; the renderer, prepareToMakeVisible and getCrumbName
     * all read it afterwards.
     */
    private ResourceBundle resourceBundle;

    /**
     * Assigned only inside the background fetch in populateModels and read by saveChanges to check
     * the prefix; names from the mock property do not update it.
     */
    private Collection<String> tableNames;
    /**
     * Set in prepareToMakeVisible; picks "layout" or "table" in the saveChanges error text.
     */
    private boolean sourceIsFileMaker;

    public TableSelectionPanel(final WizardModel model)
    {
        this.model = model;
        this.sourceNodes = model.getSource();

        initComponents();
    }

    /**
     * Row indices are saved before the tree model is replaced and restored afterwards, so the same
     * row numbers are reselected even if the list changed; the dialog shows only for a JDBC-only
     * FMServerProperties hub.
     */
    private void refreshButtonActionPerformed()
    {
        int[] indices = tableList.getSelectionRows();
        populateModels();
        model.refreshTables();
        tableList.setSelectionRows(indices);

        DatabaseProperties hubDatabaseProperties = model.getCurrentConfig().getHubDatabaseProperties();
        if (hubDatabaseProperties instanceof FMServerProperties && ((FMServerProperties) hubDatabaseProperties).isJdbcOnly()) 
        {
            String mirrorSyncSetupScriptName = "MirrorSync Metadata (" + model.getCurrentConfig().getName() + ")";
            JOptionPane.showMessageDialog(this, "Layouts have been refreshed. If you do not see the layouts you're expecting, re-run the '"+mirrorSyncSetupScriptName+"' script in FileMaker Pro and then refresh again.");
        }
    }

    /**
     * Rebuilds the tree from scratch; the server fetch runs in a SwingWorker while SwingWaiter
     * shows a progress dialog and waits for the result. Example: mock_tablenames "b\nA" gives [A,
     * b] after sorting, then rows: all-entry, A, b.
     */
    private void populateModels()
    {
        try
        {
            String mockTableNames = System.getProperty("mock_tablenames");
            ArrayList<String> backingArray;
            if (mockTableNames != null)
                backingArray = new ArrayList<>(Arrays.asList(mockTableNames.split("\n")));
            else//source
                backingArray = new SwingWaiter<>(new SwingWorker<ArrayList<String>, Object> () {
                    protected ArrayList<String> doInBackground() throws Exception
                    {
                        tableNames = sourceNodes.getTableNames(true);
                        return new ArrayList<String>(tableNames);
                    }
                }, TableSelectionPanel.this, "Fetching table names", "Communicating With Server").execute();
            assert backingArray != null;
            // Removes only the first exact, case-sensitive match of this name.
            backingArray.remove("MirrorSync");

            // Case-insensitive, so "apple" sorts before "Banana".
            backingArray.sort(String.CASE_INSENSITIVE_ORDER);
            // Inserted after sorting so it is always row 0.
            backingArray.add(0, ALL_ENTRY);

            // The root is hidden and children cannot have children, so the tree is a flat list
            // where visible row i is backingArray index i.
            DefaultMutableTreeNode root = new DefaultMutableTreeNode(null, true);
            for (String eachName: backingArray)
            {
                DefaultMutableTreeNode child = new DefaultMutableTreeNode(eachName, false);
                root.add(child);
            }
            tableList.setModel(new DefaultTreeModel(root));

            // Pre-checks tables already mapped, using each pair's first element; the list index
            // doubles as the tree row because of the flat, root-hidden layout.
            for (Pair<TableConfig, TableConfig> pair: model.getTableMap().values()) {
                TableConfig eachSynced = pair.a;
                int index = backingArray.indexOf(eachSynced.getTableName());
                if (index != -1)
                    tableList.checkSubTree(tableList.getPathForRow(index), true);
            }
        }
        catch (Exception e)
        {
            // The converted throwable supplies the message, while the original exception is what
            // gets logged.
            Throwable t = Application.convertException(e);
            new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, "<html>Could not load tables for " + sourceNodes.getDatabaseProperties().getName() + ": " + t.getMessage() + "</html>", e);
        }
    }

    /**
     * Builds the layout, then the renderer, check listener and bindings, which need the components
     * created above.
     */
    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");

        panel4 = new JPanel();
        title = new JLabel();
        instructions = new JLabel();
        panel1 = new JPanel();
        panel2 = new JPanel();
        refreshButton = new JButton();
        selectedLayoutsButton = new JRadioButton();
        prefixLayoutButton = new JRadioButton();
        layoutPrefix = new JTextField();
        scrollPane3 = new JScrollPane();
        tableList = new CheckBoxTree();

        setLayout(new BorderLayout());

        {
            panel4.setLayout(new BorderLayout());

            title.setText(bundle.getString("TableMappingPanel.title.text"));
            title.setHorizontalAlignment(SwingConstants.CENTER);
            // Title is bold and 5 points larger than the default font.
            title.setFont(title.getFont().deriveFont(title.getFont().getStyle() | Font.BOLD, title.getFont().getSize()+5f));
            title.setIcon(null);
            panel4.add(title, BorderLayout.NORTH);

            instructions.setText("Instructions");
            panel4.add(instructions, BorderLayout.CENTER);
        }
        add(panel4, BorderLayout.NORTH);

        {
            // One column fills the width; row 0 (buttons) keeps its height while row 1 (tree)
            // takes all extra vertical space.
            panel1.setLayout(new GridBagLayout());
            ((GridBagLayout)panel1.getLayout()).columnWidths = new int[] {196};
            ((GridBagLayout)panel1.getLayout()).columnWeights = new double[] {1.0};
            ((GridBagLayout)panel1.getLayout()).rowWeights = new double[] {0.0, 1.0};

            {
                panel2.setLayout(new FlowLayout(FlowLayout.LEFT));

                refreshButton.setText(bundle.getString("TableMappingPanel.refreshButton.text"));
                refreshButton.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/arrow_refresh.png")));
                refreshButton.setFocusable(false);
                refreshButton.addActionListener(e -> refreshButtonActionPerformed());
                panel2.add(refreshButton);

                selectedLayoutsButton.setText(bundle.getString("TableMappingPanel.selectedLayoutsButton.text"));
                panel2.add(selectedLayoutsButton);

                prefixLayoutButton.setText(bundle.getString("TableMappingPanel.prefixLayoutButton.text"));
                panel2.add(prefixLayoutButton);

                layoutPrefix.setPreferredSize(new Dimension(100, 26));
                panel2.add(layoutPrefix);
            }
            panel1.add(panel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

            tableList.setRootVisible(false);
            scrollPane3.setViewportView(tableList);
            panel1.add(scrollPane3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        add(panel1, BorderLayout.CENTER);

        // The group doubles as a bound value: each radio button is linked to a Boolean below.
        BindingButtonGroup layoutSelectionGroup = new BindingButtonGroup();
        layoutSelectionGroup.add(selectedLayoutsButton);
        layoutSelectionGroup.add(prefixLayoutButton);

        resourceBundle = bundle;
        tableList.setCellRenderer(new CheckBoxTree.CheckBoxCellRenderer() {
            public Component getTreeCellRendererComponent(final JTree jTree, Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
            {
                Font font = jTree.getFont();
                if (value == ALL_ENTRY)
                {
                    // Bold is derived from the renderer's own font, and the sentinel is swapped
                    // for its localized label.
                    font = getFont().deriveFont(Font.BOLD);
                    value = resourceBundle.getString("gui.check.uncheck.all");
                }

                Component result = super.getTreeCellRendererComponent(jTree, value, selected, expanded, leaf, row, hasFocus);
                result.setFont(font);
                return result;
            }
        });
        tableList.addCheckChangeEventListener(new CheckBoxTree.CheckChangeEventListener() {
            public void checkStateChanged(final CheckBoxTree.CheckChangeEvent event)
            {
                // Checking the all row checks or unchecks the whole subtree from the root, i.e.
                // every row.
                if (((DefaultMutableTreeNode) event.getSource().getLastPathComponent()).getUserObject() == ALL_ENTRY)
                    tableList.checkSubTree(new TreePath(tableList.getModel().getRoot()), event.isChecked());
            }
        });

        // Keeps the prefix field tied to currentConfig.layoutScanPrefix.
        new ComponentBinding(model, "currentConfig.layoutScanPrefix", layoutPrefix, "text").install();

        // link the two radio buttons to the detectLayouts flag
        layoutSelectionGroup.link(false, selectedLayoutsButton.getModel());
        layoutSelectionGroup.link(true, prefixLayoutButton.getModel());
        // Choosing a radio button sets detectLayouts to false (selected layouts) or true (prefix).
        new ComponentBinding(model, "currentConfig.detectLayouts", layoutSelectionGroup, "linkedObject").install();

        // The prefix field is enabled only while detectLayouts is true.
        new ComponentBinding(model, "currentConfig.detectLayouts", layoutPrefix, "enabled").install();

        // Inverse mapping: prefix mode (TRUE) disables the tree, selected mode (FALSE) enables it.
        new ComponentBinding(layoutSelectionGroup, "linkedObject", tableList, "enabled")
                .link(Boolean.TRUE, Boolean.FALSE)
                .link(Boolean.FALSE, Boolean.TRUE)
                .install();
    }

    DisplayMode shouldDisplay()
    {
        return DisplayMode.display;
    }

    /**
     * Runs each time the step is shown, so the list is refetched and the wording follows the
     * current source type.
     */
    public void prepareToMakeVisible(final WizardDialog wizard)
    {
        populateModels();
        sourceIsFileMaker = sourceNodes.getDatabaseProperties().getType() instanceof FileMakerServer;

        String instructionsText;
        if (sourceIsFileMaker)
        {
            instructionsText = resourceBundle.getString("gui.instructions.selectSyncLayout.body");
            title.setText(resourceBundle.getString("gui.instructions.selectSyncLayout.title"));
        }
        else
        {
            instructionsText = resourceBundle.getString("gui.instructions.selectTables.body");
            title.setText(resourceBundle.getString("gui.instructions.selectTables.title"));
        }
        instructions.setText(instructionsText);
        configureHelp(instructions);
    }

    /**
     * Returns true on success; any failure, including the prefix FeedbackException thrown below,
     * is caught, reported later on the event thread, and turned into false so the wizard can stay
     * on this step.
     */
    public boolean saveChanges() throws FeedbackException
    {
        // Pushes pending field edits, such as a prefix being typed, into the model before
        // currentConfig is read.
        ComponentBinding.triggerActiveBinding();

        try {
            if (model.getCurrentConfig().isDetectLayouts()) {
                // Case-insensitive match: prefix "Web" accepts "web_Contacts".
                String lowerCasePrefix = model.getCurrentConfig().getLayoutScanPrefix().toLowerCase();
                if (!tableNames.stream().anyMatch(name -> name.toLowerCase().startsWith(lowerCasePrefix))) {
                    String tableLayoutLabel = sourceIsFileMaker ? "layout" : "table";
                    throw new FeedbackException("None of the " + tableLayoutLabel + "s in the database start with the prefix '" + model.getCurrentConfig().getLayoutScanPrefix() + "'; please make sure that you've entered it correctly, or create at least one " + tableLayoutLabel + " starting with that name and click the refresh button.");
                }
                model.addRemoveTables();
            }
            else {
                TreePath[] checkedPaths = tableList.getCheckedPaths();
                List<String> selectedTableNames = new ArrayList<>(checkedPaths.length);
                new DatabaseIntrospector(model.getConfigServer(), model.getSource().getDatabaseProperties()).getTableInfo(
                        this,
                        model.getConfigClientNodes(true),
                        selectedTableNames
                );
                for (TreePath checkedPath: checkedPaths)
                {
                    Object userObject = ((DefaultMutableTreeNode) checkedPath.getLastPathComponent()).getUserObject();
                    // Drops the toggle-all row and keeps only String user objects.
                    if (userObject instanceof String && !ALL_ENTRY.equals(userObject))
                        selectedTableNames.add((String) userObject);
                }
                model.buildTableMap(selectedTableNames);
            }

            return true;
        }
        catch (Exception e)
        {
            // Deferred so the report dialog opens after saveChanges has returned false.
            EventQueue.invokeLater(() -> new ConfigClientBugReport().reportAndLogException(Level.SEVERE, JOptionPane.getRootFrame(), "Could not validate tables: " + e.getLocalizedMessage(), e));
            return false;
        }
    }

    public String getCrumbName()
    {
        // Label this panel shows as its breadcrumb.
        return resourceBundle.getString("crumb.chooseTables");
    }

    /**
     * All created and laid out in initComponents.
     */
    private JPanel panel4;
    private JLabel title;
    private JLabel instructions;
    private JPanel panel1;
    private JPanel panel2;
    private JButton refreshButton;
    private JRadioButton selectedLayoutsButton;
    private JRadioButton prefixLayoutButton;
    private JTextField layoutPrefix;
    private JScrollPane scrollPane3;
    private CheckBoxTree tableList;
}
