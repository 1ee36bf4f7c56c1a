/*
 * Shows, one hub/spoke table pair at a time, how the columns of the hub table map to the columns
 * of the spoke table, and lets the user change that mapping. Three side-by-side JLists (hub
 * fields, a checkbox or direction-arrow column, and destination fields) share one ListModelWrapper
 * of MappingRow objects, so toggling a row or swapping destination fields repaints all three.
 * shouldDisplay assembles the mappings through model.updateFieldMappings and records whether the
 * page is shown. prepareToMakeVisible builds the table list from model.getTableMap(), and
 * updateJLists then loads the rows for the chosen index. The navigation buttons move tableIndex,
 * and saveChanges advances through the tables before writing all mappings.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.data.tuple.Pair;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.StringUtils;
import com.nortetix.swing.DraggableJListFactory;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.SmoothDragTransferHandler;
import com.nortetix.swing.SwingWaiter;
import com.nortetix.sync.SyncDirection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.Nullable;

/**
 * A wizard page whose shouldDisplay, prepareToMakeVisible and saveChanges overrides drive its life
 * cycle. All navigation goes through updateJLists, which is the single place that reloads the
 * lists for a table index.
 */
public class FieldMappingPanel extends WizardPanel {
    private static final Logger log = Logger.getLogger(FieldMappingPanel.class.getName());
    /**
     * Foreground for a field whose name equals its counterpart's name, ignoring case.
     */
    public static final Color FG_MATCHING_NAMES = new Color(0, 123, 0);
    /**
     * Orange foreground used for binary fields that have a counterpart, and for rows that carry a
     * warning reason.
     */
    private static final Color FG_WARNING = new Color(217, 126, 30);

    /**
     * Shared wizard state that supplies the table map, the per-table MappingRow lists, validation
     * and saving.
     */
    private final WizardModel model;
    /**
     * Hub/spoke TableConfig pairs in the iteration order of model.getTableMap().values(). The list
     * is rebuilt each time prepareToMakeVisible runs.
     */
    private List<Pair<TableConfig, TableConfig>> tables;
    /**
     * Index into tables of the pair being shown. The navigation methods do not check bounds
     * themselves; they rely on updateJLists enabling only the buttons that keep this index between
     * 0 and tables.size() - 1.
     */
    private int tableIndex;
    /**
     * Hub and spoke halves of the current pair, cached by updateJLists; the renderers and
     * validation read them.
     */
    private TableConfig currentHubTable;
    private TableConfig currentSpokeTable;
    /**
     * Direction icons for the middle column in mapped-schema mode, plus the reorder hint shown on
     * draggable destination cells.
     */
    private static final ImageIcon MAP_ONEWAY_RIGHT = new ImageIcon(FieldMappingPanel.class.getResource("/com/nortetix/mirror/config/images/oneway_right.png"));
    private static final ImageIcon MAP_ONEWAY_LEFT = new ImageIcon(FieldMappingPanel.class.getResource("/com/nortetix/mirror/config/images/oneway_left.png"));
    private static final ImageIcon MAP_BIDIRECTIONAL = new ImageIcon(FieldMappingPanel.class.getResource("/com/nortetix/mirror/config/images/bidirectional.png"));
    private static final ImageIcon REORDER = new ImageIcon(FieldMappingPanel.class.getResource("/com/nortetix/mirror/config/images/reorder.png"));
    /**
     * Set by shouldDisplay, and true only when it returned display without an error. saveChanges
     * reads it to decide whether to step through the remaining tables first.
     */
    private boolean displayed;
    /**
     * Ensures that DraggableJListFactory.apply runs on destFieldList just once, even though
     * prepareToMakeVisible runs each time the page is shown.
     */
    private boolean appliedDnD;
    /**
     * Assigned in initComponents after the widgets are built. Dialogs, the sub-header text and
     * getCrumbName read it.
     */
    private ResourceBundle resourceBundle;
    /**
     * Maps each visible table index to the index used in model.getMappings(). Both counters
     * advance together for every pair, so each key currently equals its value.
     */
    private Map<Integer, Integer> visibleIndexToModelIndex;

    /**
     * initComponents builds and wires every widget, but the lists receive no model until
     * updateJLists runs from prepareToMakeVisible.
     */
    public FieldMappingPanel(final WizardModel model) {
        super();
        this.model = model;
        appliedDnD = false;
        initComponents();
    }

    /**
     * Creates the hub and destination lists before initComponents lays them out; each list adds
     * row-based tooltips and faster wheel scrolling.
     */
    private void createUIComponents() {
        class MyJList<T> extends JList<T> {
            @Override
            public String getToolTipText(final MouseEvent event) {
                // The cast assumes the list model holds MappingRow objects, which updateJLists
                // guarantees by installing a ListModelWrapper of rows.
                final int index = locationToIndex(event.getPoint());
                final MappingRow item = (MappingRow) getModel().getElementAt(index);
                String text = "";
                // Tooltip priority: the disabled reason first, then the error reason, then the
                // warning reason. Because text starts empty, each concatenation yields just that
                // reason.
                if (item.isDisabled() && item.getDisabledReason().length() > 0) {
                    text = item.getDisabledReason();
                } else if (!StringUtils.isEmpty(item.errorReason)) {
                    text = text + item.errorReason;
                } else if (!StringUtils.isEmpty(item.warningReason)) {
                    text = text + item.warningReason;
                }
                // With no reason to show, the row's own tooltip is used. Otherwise the text is
                // wrapped in html so that it renders as markup.
                if (text.length() == 0) {
                    return item.getTooltip();
                } else {
                    return "<html>" + text + "</html>";
                }
            }

            @Override
            public int getScrollableUnitIncrement(final Rectangle visibleRect,
                                                  final int orientation,
                                                  final int direction) {
                // The default step is multiplied by four, so a step that would scroll one 18-pixel
                // row now scrolls about 72 pixels.
                final int defaultValue = super.getScrollableUnitIncrement(visibleRect,
                        orientation,
                        direction);
                // Scroll faster then normal
                return defaultValue * 4;
            }
        }
        // Both hub and destination fields use the tooltip-aware subclass; the middle enabledList
        // is created as a plain JList in initComponents.
        sourceFieldList = new MyJList();
        destFieldList = new MyJList();
    }

    /**
     * Steps forward one table at a time, so each table passes the same validation as the Next
     * button. The loop ends at the last table, or as soon as the index stops changing because the
     * user chose to fix a validation problem. For example, with 5 tables at index 1 it tries
     * indexes 2, 3 and 4, and stops early on any table the user decides to fix.
     */
    private void lastTableActionPerformed() {
        while (tableIndex + 1 < tables.size()) {
            final int indexBefore = tableIndex;
            nextTableButtonActionPerformed();
            if (tableIndex == indexBefore) {
                break;
            }
        }
    }

    private void nextTableButtonActionPerformed() {
        nextTableAction();
    }

    /**
     * Validates only the table being left. On a FeedbackException it asks the user whether to fix
     * or ignore the problem. It advances tableIndex and reloads the lists unless the user chose to
     * fix.
     */
    private void nextTableAction() {
        // A one-element array acts as a mutable flag, because the anonymous Runnable can only
        // capture effectively final locals.
        final boolean[] proceed = new boolean[]{true};
        try {
            // we check for errors only when clicking the "next" button
            model.validateFieldMappings(currentHubTable);
        } catch (FeedbackException validationException) {
            log.log(Level.WARNING, "Validation failure for table " + currentHubTable.getTableName(), validationException);
            try {
                Runnable doRun = new Runnable() {
                    @Override
                    public void run() {
                        String[] options = new String[]{
                                resourceBundle.getString("gui.fix"),
                                resourceBundle.getString("gui.ignore")
                        };
                        // Wraps the validation message in a component 600 pixels wide, so that
                        // long messages break into lines.
                        final JComponent fixedWidthHtmlMessage = ExceptionUtils.createFixedWidthHtmlMessage(validationException.getLocalizedMessage(), 600);
                        final int choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
                                fixedWidthHtmlMessage,
                                resourceBundle.getString("gui.error.validation.problem"),
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                options,
                                options[0]);
                        // With DEFAULT_OPTION and custom options, the return value is the index of
                        // the button pressed, so YES_OPTION (0) means the first option, "fix".
                        // Closing the dialog returns CLOSED_OPTION and therefore proceeds the same
                        // way as ignore.
                        if (choice == JOptionPane.YES_OPTION) {
                            // Fix was chosen; DO NOT PROCEED
                            proceed[0] = false;
                        }
                    }
                };
                // Runs the dialog directly when already on the event thread. Otherwise
                // invokeAndWait blocks until the user answers, so proceed[0] is settled before it
                // is read below.
                if (SwingUtilities.isEventDispatchThread()) {
                    doRun.run();
                } else {
                    SwingUtilities.invokeAndWait(doRun);
                }
            } catch (InterruptedException | InvocationTargetException e) {
                // Interruption, or an exception thrown inside the dialog code, is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        // There is no upper-bound check here. The callers keep the index in range: the Next button
        // is enabled only before the last table, lastTableAction loops only while index+1 < size,
        // and saveChanges checks the button first.
        if (proceed[0]) {
            tableIndex++;
            updateJLists(tableIndex);
        }
    }

    /**
     * Relies on the Previous button being disabled at index 0, so the index never goes negative.
     */
    private void previousTableButtonActionPerformed() {
        tableIndex--;
        updateJLists(tableIndex);
    }

    private void firstTableButtonActionPerformed() {
        tableIndex = 0;
        updateJLists(tableIndex);
    }

    /**
     * Builds the layout, then configures selection, renderers, click toggling and drag-and-drop.
     * createUIComponents must run first because the layout adds sourceFieldList and destFieldList.
     */
    private void initComponents() {
        createUIComponents();

        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        panel1 = new JPanel();
        panel5 = new JPanel();
        label1 = new HelpLabel();
        progressLabel = new JLabel();
        panel3 = new JPanel();
        refreshButton = new JButton();
        subHeader = new JLabel();
        scrollPane1 = new JScrollPane();
        panel2 = new JPanel();
        curSourceTable = new JLabel();
        curDestTable = new JLabel();
        enabledList = new JList<>();
        panel4 = new JPanel();
        firstTableButton = new JButton();
        previousTableButton = new JButton();
        progressLabelBottom = new JLabel();
        nextTableButton = new JButton();
        lastTable = new JButton();

        //======== this ========
        setLayout(new BorderLayout());

        //======== panel1 ========
        {
            // Stacks the title row and the refresh/sub-header row vertically in the NORTH region.
            panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));

            //======== panel5 ========
            {
                panel5.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 5));

                //---- label1 ----
                label1.setText(bundle.getString("FieldMappingPanel.label1.text_3"));
                label1.setHorizontalAlignment(SwingConstants.CENTER);
                // Keeps the current style, adds bold and enlarges the font by 5 points;
                // progressLabel and progressLabelBottom use the same treatment.
                label1.setFont(label1.getFont().deriveFont(label1.getFont().getStyle() | Font.BOLD, label1.getFont().getSize() + 5f));
                label1.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
                label1.setToolTipText(bundle.getString("FieldMappingPanel.label1.toolTipText"));
                label1.setHelpUrl(bundle.getString("FieldMappingPanel.label1.helpUrl"));
                panel5.add(label1);

                //---- progressLabel ----
                progressLabel.setText(bundle.getString("FieldMappingPanel.progressLabel.text"));
                progressLabel.setHorizontalAlignment(SwingConstants.CENTER);
                progressLabel.setFont(progressLabel.getFont().deriveFont(progressLabel.getFont().getStyle() | Font.BOLD, progressLabel.getFont().getSize() + 5f));
                panel5.add(progressLabel);
            }
            panel1.add(panel5);

            //======== panel3 ========
            {
                panel3.setLayout(new FlowLayout());

                //---- refreshButton ----
                refreshButton.setText(bundle.getString("FieldMappingPanel.refreshButton.text"));
                refreshButton.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/arrow_refresh.png")));
                refreshButton.setAlignmentX(0.5F);
                refreshButton.addActionListener(e -> refreshButtonActionPerformed());
                panel3.add(refreshButton);

                //---- subHeader ----
                subHeader.setText(bundle.getString("FieldMappingPanel.subHeader.text_2"));
                subHeader.setHorizontalAlignment(SwingConstants.LEFT);
                panel3.add(subHeader);
            }
            panel1.add(panel3);
        }
        add(panel1, BorderLayout.NORTH);

        //======== scrollPane1 ========
        {

            //======== panel2 ========
            {
                // Column 0 holds the hub list at 305 pixels and column 1 the 24-pixel checkbox
                // column. Column 2, the destination list, is the only one with weight and so takes
                // the extra width. Row 0 holds the table captions and row 1 the lists.
                panel2.setLayout(new GridBagLayout());
                ((GridBagLayout)panel2.getLayout()).columnWidths = new int[] {305, 24, 0, 0};
                ((GridBagLayout)panel2.getLayout()).rowHeights = new int[] {0, 0, 0};
                ((GridBagLayout)panel2.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0, 1.0E-4};
                ((GridBagLayout)panel2.getLayout()).rowWeights = new double[] {0.0, 1.0, 1.0E-4};

                //---- curSourceTable ----
                curSourceTable.setText(bundle.getString("FieldMappingPanel.curSourceTable.text_2"));
                panel2.add(curSourceTable, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));

                //---- curDestTable ----
                curDestTable.setText(bundle.getString("FieldMappingPanel.curDestTable.text"));
                panel2.add(curDestTable, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- sourceFieldList ----
                panel2.add(sourceFieldList, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- enabledList ----
                panel2.add(enabledList, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- destFieldList ----
                panel2.add(destFieldList, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            // All three lists sit in one panel inside one scroll pane, so they scroll together and
            // their rows stay aligned.
            scrollPane1.setViewportView(panel2);
        }
        add(scrollPane1, BorderLayout.CENTER);

        //======== panel4 ========
        {
            // Bottom bar: the first and previous buttons, a stretching progress label, then the
            // next and last buttons.
            panel4.setLayout(new GridBagLayout());
            ((GridBagLayout)panel4.getLayout()).columnWidths = new int[] {0, 0, 0, 0, 0, 0};
            ((GridBagLayout)panel4.getLayout()).rowHeights = new int[] {0, 0};
            ((GridBagLayout)panel4.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0, 0.0, 0.0, 1.0E-4};
            ((GridBagLayout)panel4.getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

            //---- firstTableButton ----
            firstTableButton.setAction(null);
            firstTableButton.setText(bundle.getString("FieldMappingPanel.firstTableButton.text"));
            firstTableButton.addActionListener(e -> firstTableButtonActionPerformed());
            panel4.add(firstTableButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));

            //---- previousTableButton ----
            previousTableButton.setAction(null);
            previousTableButton.setText(bundle.getString("FieldMappingPanel.previousTableButton.text"));
            previousTableButton.addActionListener(e -> previousTableButtonActionPerformed());
            panel4.add(previousTableButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));

            //---- progressLabelBottom ----
            progressLabelBottom.setText(bundle.getString("FieldMappingPanel.progressLabelBottom.text"));
            progressLabelBottom.setHorizontalAlignment(SwingConstants.CENTER);
            progressLabelBottom.setFont(progressLabelBottom.getFont().deriveFont(progressLabelBottom.getFont().getStyle() | Font.BOLD, progressLabelBottom.getFont().getSize() + 5f));
            panel4.add(progressLabelBottom, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));

            //---- nextTableButton ----
            nextTableButton.setAction(null);
            nextTableButton.setText(bundle.getString("FieldMappingPanel.nextTableButton.text"));
            nextTableButton.addActionListener(e -> nextTableButtonActionPerformed());
            panel4.add(nextTableButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));

            //---- lastTable ----
            lastTable.setAction(null);
            lastTable.setText(bundle.getString("FieldMappingPanel.lastTable.text"));
            lastTable.addActionListener(e -> lastTableActionPerformed());
            panel4.add(lastTable, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        add(panel4, BorderLayout.SOUTH);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents

        resourceBundle = bundle;
        // One selection model that refuses selection is shared by the hub and checkbox lists.
        // destFieldList keeps its default model because the drag handler reads its selected index.
        final UnselectableListSelectionModel noSelectionModel = new UnselectableListSelectionModel();
        sourceFieldList.setSelectionModel(noSelectionModel);
        // Every list uses an 18-pixel cell height, so row i lines up across all three columns.
        sourceFieldList.setFixedCellHeight(18);
        sourceFieldList.setCellRenderer(new MappingCellRenderer(true));
        enabledList.setSelectionModel(noSelectionModel);
        enabledList.setFixedCellHeight(18);
        // A click flips row.map unless the row is locked or disabled. Writing the same row back
        // through listModel.set fires a change event, so all three lists sharing the model
        // repaint.
        enabledList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                final int clickedRow = enabledList.locationToIndex(e.getPoint());
                final ListModelWrapper<MappingRow> listModel = (ListModelWrapper<MappingRow>) enabledList.getModel();
                final MappingRow row = listModel.get(clickedRow);
                if (row.isLocked() || row.isDisabled()) {
                    return;
                }
                row.map = !row.map;
                listModel.set(clickedRow, row);
            }
        });
        // When the schema is not mapped, the middle column shows one of four reusable checkboxes.
        // In mapped-schema mode it returns the label with a direction arrow, or blank for rows
        // that are not synced.
        enabledList.setCellRenderer(new DefaultListCellRenderer() {
            final JCheckBox checked = new JCheckBox("", true);
            final JCheckBox unchecked = new JCheckBox("", false);
            final JCheckBox disabled = new JCheckBox("", false);
            final JCheckBox locked = new JCheckBox("", true);

            {
                checked.setBackground(Color.WHITE);
                checked.setOpaque(true);
                unchecked.setBackground(Color.WHITE);
                unchecked.setOpaque(true);
                disabled.setBackground(Color.WHITE);
                disabled.setOpaque(true);
                disabled.setEnabled(false);
                locked.setBackground(Color.WHITE);
                locked.setOpaque(true);
                locked.setEnabled(false);
            }

            @Override
            public Component getListCellRendererComponent(final JList list,
                                                          final Object value,
                                                          final int index,
                                                          final boolean isSelected,
                                                          final boolean cellHasFocus) {
                final JLabel result = (JLabel) super.getListCellRendererComponent(list,
                        value,
                        index,
                        isSelected,
                        cellHasFocus);
                // Clears the text that DefaultListCellRenderer takes from the row's toString,
                // leaving only an icon.
                result.setText("");
                final MappingRow row = (MappingRow) value;
                boolean mappedSchema = model.getCurrentConfig().isSchemaMapped();
                if (row.isSync()) {
                    if (!mappedSchema) {
                        if (row.isLocked()) {
                            return locked;
                        } else {
                            return checked;
                        }
                    } else {
                        // A read-only hub field forces a right arrow and a read-only destination
                        // field forces a left arrow. Otherwise the table's sync direction decides:
                        // readWrite gives a bidirectional arrow, another writeable direction a
                        // right arrow, and anything else a left arrow.
                        if (row.sourceField != null && !row.sourceField.isWriteable()) {
                            result.setIcon(MAP_ONEWAY_RIGHT);
                        } else if (row.getDestField() != null && !row.getDestField().isWriteable()) {
                            result.setIcon(MAP_ONEWAY_LEFT);
                        } else {
                            if (currentHubTable.getSyncDirection() == SyncDirection.readWrite) {
                                result.setIcon(MAP_BIDIRECTIONAL);
                            } else if (currentHubTable.getSyncDirection().isWriteable()) {
                                result.setIcon(MAP_ONEWAY_RIGHT);
                            } else {
                                result.setIcon(MAP_ONEWAY_LEFT);
                            }
                        }
                    }
                } else {
                    if (!mappedSchema) {
                        if (row.isDisabled()) {
                            return disabled;
                        } else {
                            return unchecked;
                        }
                    } else {
                        // In mapped-schema mode, unsynced rows show an empty cell rather than a
                        // checkbox.
                        result.setIcon(null);
                    }
                }
                // Uses 19 by 18 pixels so that the icon cell matches the fixed row height of the
                // neighbouring lists.
                final Dimension size = new Dimension(19, 18);
                result.setPreferredSize(size);
                return result;
            }
        });
        destFieldList.setFixedCellHeight(18);
        destFieldList.setCellRenderer(new MappingCellRenderer(false));
        // Reordering here never moves rows. Dropping row X on row Y exchanges their destination
        // fields, and every hub field stays where it is.
        destFieldList.setTransferHandler(new SmoothDragTransferHandler() {
            // Index of the dragged row, recorded in createTransferable. It is reset to -1 after a
            // swap, so any further import for the same drag does nothing.
            int dragIndex;
            final DataFlavor DATA_FLAVOR;

            {
                // Uses the JVM-local object-reference flavor, so the drop receives the same
                // MappingRow instance that sits in the list model.
                try {
                    DATA_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;representationclass=" + Object.class.getName());
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public int getSourceActions(final JComponent c) {
                return MOVE;
            }

            @Override
            protected Transferable createTransferable(final JComponent c) {
                // remember from where i dragged it
                dragIndex = destFieldList.getSelectedIndex();
                return new DataHandler(((JList) c).getSelectedValue(), DATA_FLAVOR.getMimeType());
            }

            @Override
            public boolean canImport(final TransferHandler.TransferSupport support) {
                try {
                    // Locked rows cannot be dropped anywhere. Only the first offered flavor is
                    // read.
                    final MappingRow dragObject = (MappingRow) support.getTransferable().getTransferData(support.getDataFlavors()[0]);
                    if (dragObject.isLocked()) {
                        return false;
                    }
                    final int dropIndex = ((JList.DropLocation) support.getDropLocation()).getIndex();
                    // A drop index of -1 means no row lies under the pointer; dropping a row onto
                    // itself is also refused.
                    return dropIndex != -1 && dropIndex != dragIndex;
                } catch (Exception e) {
                    // Any failure while inspecting the drag is reported and treated as "cannot
                    // import".
                    new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                            FieldMappingPanel.this,
                            "Drag and drop failed because of an internal error: " + e.toString(),
                            e);
                    return false;
                }
            }

            @Override
            public boolean importData(final TransferHandler.TransferSupport support) {
                // After delegating to the superclass, an index of -1 means the swap has already
                // happened, so the drop counts as successful.
                super.importData(support);
                if (dragIndex == -1) {
                    return true;
                }
                try {
                    final int dropIndex = ((JList.DropLocation) support.getDropLocation()).getIndex();
                    final ListModelWrapper<MappingRow> listModel = (ListModelWrapper<MappingRow>) destFieldList.getModel();
                    MappingRow dropObject = listModel.get(dropIndex);
                    final MappingRow dragObject = (MappingRow) support.getTransferable().getTransferData(support.getDataFlavors()[0]);

                    // swap field positions
                    final ColumnInfo swapField = dropObject.getDestField();
                    dropObject.setDestField(dragObject.getDestField());
                    dropObject.map = true;
                    dragObject.setDestField(swapField);

                    // Writing both rows back notifies the shared model, so all three lists
                    // repaint.
                    listModel.set(dragIndex, dragObject);
                    listModel.set(dropIndex, dropObject);
                    dragIndex = -1;
                    return true;
                } catch (Exception e) {
                    final String msg = "Drag and drop failed because of an internal error: " + e.toString();
                    log.log(Level.SEVERE, msg, e);
                    new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                            JOptionPane.getRootFrame(),
                            msg,
                            "Error",
                            e);
                    return false;
                }
            }

            @Override
            public void importData(final Transferable transferable, final Point dropLocation) {
                if (dragIndex == -1) {
                    return;
                }
                try {
                    // locationToIndex picks the row nearest to the drop point.
                    final int dropIndex = destFieldList.locationToIndex(dropLocation);
                    final ListModelWrapper<MappingRow> listModel = (ListModelWrapper<MappingRow>) destFieldList.getModel();
                    MappingRow dropObject = listModel.get(dropIndex);
                    final MappingRow dragObject = (MappingRow) transferable.getTransferData(transferable.getTransferDataFlavors()[0]);

                    // swap field positions
                    final ColumnInfo swapField = dropObject.getDestField();
                    dropObject.setDestField(dragObject.getDestField());
                    dropObject.map = true;
                    dragObject.setDestField(swapField);

                    listModel.set(dragIndex, dragObject);
                    listModel.set(dropIndex, dropObject);

                    dragIndex = -1;
                } catch (Exception e) {
                    final String msg = "Drag and drop failed because of an internal error: " + e.toString();
                    log.log(Level.SEVERE, msg, e);
                    new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                            JOptionPane.getRootFrame(),
                            msg,
                            "Error",
                            e);
                }
            }
        });
    }

    @Override
    DisplayMode shouldDisplay() {
        final boolean shouldDisplay = model.getCurrentConfig().isSchemaMapped() &&
                !model.isTableMapEmpty() &&
                !model.getFirstDestination().getDatabaseProperties().getType().isDynamicFields();
        final DisplayMode result;
        if (shouldDisplay) {
            result = DisplayMode.display;
        } else {
            result = DisplayMode.invisible;
        }

        // Retrieve table information and assemble field mappings
        try {
            model.updateFieldMappings(null);
            // displayed is updated only on success; on failure the method returns display and
            // leaves the previous value.
            displayed = result == DisplayMode.display;
            return result;
        } catch (MirrorSyncException | NoSuchTableException e) {
            new ConfigClientBugReport().reportAndLogException(Level.SEVERE,
                    this,
                    "Could not update table information: " + e.getLocalizedMessage(),
                    e);
            // When table information cannot be loaded, the page is still shown so that the user
            // sees the reported error.
            return DisplayMode.display;
        }
    }

    @Override
    void prepareToMakeVisible(final @Nullable WizardDialog dialog) {
        // Scrolls 20 pixels per step on the outer scroll pane, independent of the lists' own
        // increments.
        scrollPane1.getVerticalScrollBar().setUnitIncrement(20);
        final boolean schemaMapped = model.getCurrentConfig().isSchemaMapped();
        // Destination rows are draggable only when the schema is mapped; that is also when the
        // renderer adds the reorder icon.
        destFieldList.setDragEnabled(schemaMapped);
        if (!appliedDnD) {
            DraggableJListFactory.apply(destFieldList);
            appliedDnD = true;
        }
        // Without a mapped schema the hub list is hidden. The destination list is then stretched
        // to the panel width minus 29 pixels; for example, a 700-pixel panel gives 671 pixels.
        sourceFieldList.setVisible(schemaMapped);
        if (!sourceFieldList.isVisible()) {
            // grow to fill space
            destFieldList.setPreferredSize(new Dimension(panel2.getWidth() - 29, destFieldList.getPreferredSize().height));
        } else {
            // A null size restores the list's computed width when the hub list is visible again.
            destFieldList.setPreferredSize(null);
        }
        destFieldList.revalidate();

        // Load table info into list
        tables = new ArrayList<>(model.getTableMap().size());
        // Maps the visible table index to the model index
        visibleIndexToModelIndex = new HashMap<>(model.getTableMap().size());
        int visibleIndex = 0;
        int modelIndex = 0;
        // The iteration order of the table map defines both the display order and the index into
        // model.getMappings().
        for (final Pair<TableConfig, TableConfig> pair : model.getTableMap().values()) {
            tables.add(pair);
            visibleIndexToModelIndex.put(visibleIndex, modelIndex);
            visibleIndex++;
            modelIndex++;
        }

        // Each showing starts again at the first table.
        tableIndex = 0;
        updateJLists(0);

        if (schemaMapped) {
            subHeader.setText(resourceBundle.getString("gui.fieldMapping.chooseWhichFieldsToSync"));
        } else {
            subHeader.setText(resourceBundle.getString("gui.fieldMapping.dragFields"));
        }
    }

    /**
     * Reloads the table list, re-reads column information for the current hub and destination
     * tables in a background worker behind a wait dialog, rebuilds that table's mappings, and
     * redraws. Any exception is reported as a warning and leaves the current view as it was.
     */
    private void refreshButtonActionPerformed() {
        try {
            // Refresh table list
            model.refreshTables();

            // Refresh table info
            final ConfigClientNodes sourceNodes = model.getSource();
            final ConfigClientNodes destinationNodes = model.getFirstDestination();
            // The destination TableConfig is found by the current hub table's name; .b is the
            // spoke side of the pair.
            final TableConfig destTableConfig = model.getTableMap().get(currentHubTable.getTableName()).b;

            new SwingWaiter<>(new SwingWorker<Object,Object>() {
                @Override
                protected Void doInBackground() throws Exception {
                    sourceNodes.getTableInfos(Collections.singleton(currentHubTable.getTableName()));
                    destinationNodes.getTableInfos(Collections.singleton(destTableConfig.getTableName()));

                    // Passes the visible index as the mapping index. This matches
                    // visibleIndexToModelIndex because that map is the identity.
                    model.updateFieldMappings(tableIndex);
                    return null;
                }
            }, this, "Refreshing Table Data", resourceBundle.getString("gui.communicating.with.server"), false).execute();

            updateJLists(tableIndex);
        } catch (Exception e) {
            new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                    this,
                    "Couldn't refresh tables: " + e.toString(),
                    e);
        }
    }

    /**
     * Every navigation path ends here. It updates the current pair, the button states, captions
     * and progress text, marks the table as configured, and installs its rows in the lists.
     */
    private void updateJLists(final int visibleIndex) {
        currentHubTable = tables.get(visibleIndex).a;
        currentSpokeTable = tables.get(visibleIndex).b;
        // With 3 tables at index 2, First and Previous are enabled and Next and Last are disabled.
        // These states are what keep tableIndex in range for the navigation methods.
        previousTableButton.setEnabled(visibleIndex > 0);
        firstTableButton.setEnabled(previousTableButton.isEnabled());
        nextTableButton.setEnabled(visibleIndex < tables.size() - 1);
        lastTable.setEnabled(nextTableButton.isEnabled());

        final String sourceText = model.getCurrentConfig().getHubDatabaseProperties().getDescription() + ": " + tables.get(visibleIndex).a.getTableName();
        final String destText = model.getDestinationDescriptions() + ": " + tables.get(visibleIndex).b.getTableName();
        curSourceTable.setText(sourceText);
        curDestTable.setText(destText);

        // For example, "2/3 ORDERS" for the second of three tables; the bottom label copies the
        // same text.
        progressLabel.setText((visibleIndex + 1) + "/" + tables.size() + " " + currentHubTable.getTableName());
        progressLabelBottom.setText(progressLabel.getText());

        // Each table the user views is reported to the model as configured.
        model.addConfiguredTable(currentHubTable);

        // When the model has no rows for this index, the lists keep showing their previous model.
        final List<MappingRow> rows = model.getMappings().get(visibleIndexToModelIndex.get(visibleIndex));
        if (rows != null) {
            // One wrapper instance backs all three lists, so a change made through any of them
            // notifies the others.
            final ListModelWrapper<MappingRow> listModel = new ListModelWrapper<>(rows);
            sourceFieldList.setModel(listModel);
            destFieldList.setModel(listModel);
            enabledList.setModel(listModel);
        }
    }

    @Override
    boolean saveChanges() throws FeedbackException {
        try {
            if (displayed) {
                if (nextTableButton.isEnabled()) {
                    nextTableButtonActionPerformed();
                    return false;
                }

                model.setAllFieldMappings(null);
            } else {
                // Save all field mappings
                model.setAllFieldMappings(null);
            }
            return true;
        } catch (IOException e) {
            // I/O failures while writing mappings surface as a FeedbackException carrying the same
            // message.
            throw new FeedbackException(e.getMessage(), e);
        }
    }

    @Override
    public String getCrumbName() {
        return resourceBundle.getString("crumb.fields");
    }
    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panel1;
    private JPanel panel5;
    private HelpLabel label1;
    private JLabel progressLabel;
    private JPanel panel3;
    private JButton refreshButton;
    private JLabel subHeader;
    private JScrollPane scrollPane1;
    private JPanel panel2;
    private JLabel curSourceTable;
    private JLabel curDestTable;
    /**
     * sourceFieldList and destFieldList hold the tooltip-aware list instances from
     * createUIComponents. Every list shares a model of MappingRow objects once updateJLists runs.
     */
    private JList sourceFieldList;
    private JList enabledList;
    private JList destFieldList;
    private JPanel panel4;
    private JButton firstTableButton;
    private JButton previousTableButton;
    private JLabel progressLabelBottom;
    private JButton nextTableButton;
    private JButton lastTable;
    // JFormDesigner - End of variables declaration  //GEN-END:variables

    private final class MappingCellRenderer extends DefaultListCellRenderer {
        /**
         * True when rendering the hub column, false when rendering the destination column; it
         * decides which field is "mine" and which is the counterpart.
         */
        final boolean hub;

        private MappingCellRenderer(final boolean hub) {
            this.hub = hub;
        }

        @Override
        public Component getListCellRendererComponent(final JList list,
                                                      final Object value,
                                                      final int index,
                                                      final boolean isSelected,
                                                      final boolean cellHasFocus) {
            final JLabel result = (JLabel) super.getListCellRendererComponent(list,
                    value,
                    index,
                    isSelected,
                    cellHasFocus);
            final MappingRow mappingRow = (MappingRow) value;
            // Disabled rows paint greyed out in both field columns.
            result.setEnabled(!mappingRow.isDisabled());
            final ColumnInfo myField;
            final ColumnInfo otherField;
            if (hub) {
                myField = mappingRow.sourceField;
                otherField = mappingRow.getDestField();
            } else {
                myField = mappingRow.getDestField();
                otherField = mappingRow.sourceField;
            }
            // An empty cell stands for a row with no field on this side; otherwise the name
            // carries its repetition count.
            result.setText(myField == null ? "" : myField.getNameWithRepetitionCount());

            // Hub names are right-aligned toward the middle column. Destination cells get the
            // reorder icon only when dragging is possible, that is, when the schema is mapped and
            // the row is not locked.
            if (hub) {
                result.setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                if (model.getCurrentConfig().isSchemaMapped() && !mappingRow.isLocked()) {
                    result.setIcon(REORDER);
                }
            }
            // Colours are chosen only when there is no disabled reason. The order is: error red,
            // then a binary field with a counterpart orange, then any warning orange, then white
            // for a selected cell. Otherwise names that match ignoring case, such as "id" and
            // "ID", are green and the rest black.
            if (StringUtils.isEmpty(mappingRow.getDisabledReason())) {
                if (mappingRow.errorReason != null) {
                    result.setForeground(Color.RED);
                } else if (myField != null &&
                        myField.isBinary() &&
                        otherField != null) {
                    result.setForeground(FG_WARNING);
                } else if (mappingRow.warningReason.length() > 0) {
                    result.setForeground(FG_WARNING);
                } else {
                    if (isSelected) {
                        result.setForeground(Color.WHITE);
                    } else {
                        if (myField != null &&
                                otherField != null &&
                                myField.getName().equalsIgnoreCase(otherField.getName())) {
                            result.setForeground(FG_MATCHING_NAMES);
                        } else {
                            result.setForeground(Color.BLACK);
                        }
                    }
                }
            }
            // Non-nullable fields are shown in bold and all others plain, so that a reused label
            // never keeps a bold font from a previous cell.
            if (myField != null &&
                    !myField.isNullable()) {
                result.setFont(result.getFont().deriveFont(Font.BOLD, result.getFont().getSize()));
            } else {
                result.setFont(result.getFont().deriveFont(Font.PLAIN, result.getFont().getSize()));
            }
            return result;
        }
    }
}
