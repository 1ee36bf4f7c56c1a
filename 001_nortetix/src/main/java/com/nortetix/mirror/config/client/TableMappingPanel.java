/*
 * A wizard step that pairs source tables with destination tables by row. The left list shows the
 * source TableConfigs, and the right list shows destination table names that the user reorders by
 * drag and drop. Both list models come from WizardModel through populateModels, which
 * shouldDisplay calls whether or not the step is shown. saveChanges then reads row n of each list
 * into one mapping and hands it to the model for validation. The panel is shown only for
 * schema-mapped configurations. When it stays hidden, unmatched rows fall back to the source
 * table's own name.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.swing.ListModelWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

@SuppressWarnings({"FieldCanBeLocal", "CommentedOutCode", "ExtractMethodRecommender"})
public class TableMappingPanel extends WizardPanel {
    private final WizardModel model;
    private boolean appliedDnD;
    private ResourceBundle resourceBundle;
    // Set by shouldDisplay after a successful populate and read by saveChanges. It stays null if
    // shouldDisplay has never completed without an exception.
    private DisplayMode displayMode;

    public TableMappingPanel(final WizardModel model) {
        this.model = model;
        this.appliedDnD = false;
        initComponents();
    }

    // Passes true so the model reloads the destination table list. Failures are reported at
    // WARNING level and not rethrown, so the panel stays usable.
    private void refreshButtonActionPerformed() {
        try {
            populateModels(true);
        } catch (Exception e) {
            Throwable t = Application.convertException(e);
            new ConfigClientBugReport().reportAndLogException(
                Level.WARNING,
                this,
                "Could not refresh table listing for " + model
                    .getFirstDestination().getDatabaseProperties().getName() + ": " + t.getMessage(),
                e);
        }
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        label1 = new JLabel();
        panel2 = new JPanel();
        scrollPane1 = new JScrollPane();
        panel1 = new JPanel();
        panel5 = new JPanel();
        sourceLabel = new JLabel();
        destinationLabelWrapper = new JPanel();
        destinationLabel = new JLabel();
        refreshButton = new JButton();
        leftList = new JList<>();
        rightList = new JList<>();

        //======== this ========
        setLayout(new BorderLayout());

        //---- label1 ----
        label1.setText(bundle.getString("TableMappingPanel.label1.text_2"));
        label1.setHorizontalAlignment(SwingConstants.CENTER);
        // Keeps the label font's existing style, adds bold, and raises the size by 5 points.
        label1.setFont(label1.getFont().deriveFont(label1.getFont().getStyle() | Font.BOLD, label1.getFont().getSize() + 5f));
        add(label1, BorderLayout.NORTH);

        //======== panel2 ========
        {
            panel2.setLayout(new GridBagLayout());
            ((GridBagLayout)panel2.getLayout()).columnWeights = new double[] {1.0};
            ((GridBagLayout)panel2.getLayout()).rowWeights = new double[] {1.0};

            //======== panel1 ========
            {
                panel1.setLayout(new GridBagLayout());
                ((GridBagLayout)panel1.getLayout()).columnWeights = new double[] {1.0, 1.0};
                ((GridBagLayout)panel1.getLayout()).rowWeights = new double[] {0.0, 1.0};

                //======== panel5 ========
                {
                    panel5.setLayout(new GridBagLayout());
                    ((GridBagLayout)panel5.getLayout()).columnWeights = new double[] {1.0};

                    //---- sourceLabel ----
                    sourceLabel.setText(bundle.getString("TableMappingPanel.sourceLabel.text"));
                    panel5.add(sourceLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
                }
                panel1.add(panel5, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));

                //======== destinationLabelWrapper ========
                {
                    destinationLabelWrapper.setLayout(new FlowLayout(FlowLayout.LEFT));

                    //---- destinationLabel ----
                    destinationLabel.setText(bundle.getString("TableMappingPanel.destinationLabel.text"));
                    destinationLabelWrapper.add(destinationLabel);

                    //---- refreshButton ----
                    refreshButton.setText(bundle.getString("TableMappingPanel.refreshButton.text"));
                    refreshButton.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/arrow_refresh.png")));
                    refreshButton.addActionListener(e -> refreshButtonActionPerformed());
                    destinationLabelWrapper.add(refreshButton);
                }
                panel1.add(destinationLabelWrapper, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));
                panel1.add(leftList, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- rightList ----
                rightList.setDragEnabled(true);
                // With DropMode.ON, a dragged name is dropped onto an existing row rather than
                // between rows. The transfer handler set below carries out the reorder.
                rightList.setDropMode(DropMode.ON);
                panel1.add(rightList, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            scrollPane1.setViewportView(panel1);
            panel2.add(scrollPane1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        add(panel2, BorderLayout.CENTER);

        resourceBundle = bundle;
        // The renderer marks each destination row against the source row at the same index,
        // because the mapping is positional.
        rightList.setCellRenderer(new DefaultListCellRenderer() {

            // The icon is loaded once when the renderer is created; a missing resource throws at
            // that point, during initComponents.
            final ImageIcon reorderIcon = ClassUtils.getResource(getClass(), "/com/nortetix/mirror/config/images/reorder.png")
                .map(ImageIcon::new)
                .orElseThrow(() -> new RuntimeException("Could not load reorder.png resource; contact support@vendor.example"));

            @Override
            public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // gray out the placeholder entry; highlight names that match the left list at the same row
                setIcon(reorderIcon);
                // This is an identity comparison, so only the CREATE_THIS_TABLE constant itself is
                // grayed, not an equal string.
                if (WizardModel.CREATE_THIS_TABLE == value)
                    result.setForeground(Color.GRAY);
                else if (!isSelected) {
                    // The index is guarded because the right list can have more rows than the
                    // left; past the end, otherValue is null and no match is possible.
                    String otherValue = leftList.getModel().getSize() > index
                        ? String.valueOf(leftList.getModel().getElementAt(index))
                        : null;
                    // For example, left row 2 "Customers" and right row 2 "customers" match
                    // ignoring case and get the matching color. Selected rows keep the selection
                    // colors.
                    if (String.valueOf(value).equalsIgnoreCase(otherValue)) {
                        result.setForeground(FieldMappingPanel.FG_MATCHING_NAMES);
                    }
                }
                return result;
            }
        });
        rightList.setTransferHandler(new ReorderTransferHandler());
        ((DefaultListCellRenderer) leftList.getCellRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
        // Single selection fits the drag model of moving one destination name at a time.
        rightList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        leftList.setSelectionModel(new UnselectableListSelectionModel());
        // The prototype values let each JList size its cells from one sample instead of measuring
        // every element.
        final TableConfig prototypeCellValue = new TableConfig();
        prototypeCellValue.setTableName("Wygp");
        leftList.setPrototypeCellValue(prototypeCellValue);
        rightList.setPrototypeCellValue("Wygp");
    }

    private JLabel label1;
    private JPanel panel2;
    private JScrollPane scrollPane1;
    private JPanel panel1;
    private JPanel panel5;
    private JLabel sourceLabel;
    private JPanel destinationLabelWrapper;
    private JLabel destinationLabel;
    private JButton refreshButton;
    private JList<TableConfig> leftList;
    private JList<String> rightList;

    // Models are populated even when the step stays hidden, because saveChanges reads the list
    // models either way. The result is cached in displayMode for saveChanges.
    @Override
    WizardPanel.DisplayMode shouldDisplay() {
        try {
            populateModels(false);

            var isCopy = !model.getCurrentConfig().isSchemaMapped();
            return (displayMode = isCopy ? WizardPanel.DisplayMode.invisible : WizardPanel.DisplayMode.display);
        } catch (Exception e) {
            final Throwable t = Application.convertException(e);
            new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                this,
                "Could not refresh table listing for " + model.getFirstDestination()
                    .getDatabaseProperties()
                    .getName() + ": " + t.getMessage(),
                e);
            // On failure the step is shown so the user can see it and use refresh; displayMode is
            // left as it was.
            return WizardPanel.DisplayMode.display;
        }
    }

    @Override
    public void prepareToMakeVisible(final WizardDialog dialog) {

    }

    // The destination model is requested with the refresh flag, so only the refresh button forces
    // the model to reload the destination tables.
    private void populateModels(boolean refresh) throws FeedbackException {
        if (!appliedDnD) {
            appliedDnD = true;
        }
        ListModelWrapper<TableConfig> sourceModel = this.model.getSourceTableModel();
        leftList.setModel(sourceModel);
        ListModelWrapper<String> destModel = this.model.getDestTableModel(refresh);
        rightList.setModel(destModel);

        // The label's bundle text serves as the format pattern for the database description.
        sourceLabel.setText(String.format(resourceBundle.getString("TableMappingPanel.sourceLabel.text"), model.getSource()
            .getDatabaseProperties()
            .getDescription()));
        // The destination label's bundle text is likewise used as a format pattern, filled with
        // the model's destination descriptions.
        destinationLabel.setText(String.format(
            resourceBundle.getString("TableMappingPanel.destinationLabel.text"),
            model.getDestinationDescriptions()));
    }

    // Builds the mapping by position: source row n is paired with destination row n. The
    // LinkedHashMap keeps the source order for validation.
    @Override
    public boolean saveChanges() throws FeedbackException {
        try {
            @SuppressWarnings("unchecked")
            ListModelWrapper<TableConfig> sourceModel = (ListModelWrapper<TableConfig>) leftList.getModel();
            @SuppressWarnings("unchecked")
            ListModelWrapper<String> destModel = (ListModelWrapper<String>) rightList.getModel();
            Map<TableConfig, String> sourceConfigToDestName = new LinkedHashMap<>(sourceModel.size());
            for (int n = 0; n < sourceModel.size(); n++) {
                final TableConfig sourceTableConfig = sourceModel.get(n);
                // If the destination entry is null and the panel was displayed, null is kept.
                // Otherwise the source name is used, so source "Orders" with a null destination
                // maps to "Orders".
                final String destTableName = Optional.ofNullable(destModel.get(n))
                    .orElse(displayMode == WizardPanel.DisplayMode.display
                        ? null
                        : sourceTableConfig.getTableName());
                sourceConfigToDestName.put(sourceTableConfig, destTableName);
            }
            model.validateTableMapping(sourceConfigToDestName);
            return true;
        } catch (Exception e) {
            // Any failure, including one from validation, is wrapped in a FeedbackException.
            throw new FeedbackException(e);
        }
    }

    @Override
    public String getCrumbName() {
        // The breadcrumb label comes from the bundle loaded in initComponents.
        return resourceBundle.getString("crumb.tableMapping");
    }
}
