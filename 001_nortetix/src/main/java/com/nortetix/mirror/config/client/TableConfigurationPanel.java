/*
 * Builds the wizard step where the user sets sync options for the tables in the model's table map:
 * direction, key type, field limits, auto-merge and conflict strategy, plus the admin e-mail, the
 * time zone answer and express or custom setup. initComponents lays out two cards:
 * singleTableConfig, whose controls are bound to firstHubConfig, and multiRowHeader, a grid with
 * one row per table. The homogenous checkbox switches between the two cards. prepareToMakeVisible
 * must run before the setters or saveChanges: it loads hubConfigs, points firstHubConfig at the
 * first of them, installs the bindings and fills the grid, and willHide later removes those rows
 * and the listeners added for them. In homogeneous mode each single-card binding copies its edited
 * value from firstHubConfig onto every table.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.Binding;
import com.nortetix.binding.BindingButtonGroup;
import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.DeletionOption;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.swing.HyperlinkMouseAdapter;
import com.nortetix.swing.ScrollableWrapper;
import com.nortetix.sync.SyncDirection;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Wizard panel for the per-table sync options (direction, primary keys, field selection, merging and conflict
 * handling) together with the admin e-mail and time zone settings. When all tables are configured the same, a single
 * set of controls applies to every table; otherwise each table gets its own row of controls.
 */
public class TableConfigurationPanel extends WizardPanel
{
	/**
	 * The wizard state read by shouldDisplay, prepareToMakeVisible and saveChanges; the
	 * express-setup binding in initComponents also targets it directly.
	 */
	private final WizardModel model;
	/**
	 * Tables' configs in sorted order, rebuilt by every prepareToMakeVisible; it is null until the
	 * first show, so the public setters and the homogenous item listener depend on a show having
	 * happened.
	 */
	private List<TableConfig> hubConfigs;
	/**
	 * Shared icon instances: directionToggleAction compares icons with ==, and the direction
	 * bindings link values to these exact objects, so an arrow is recognised only if it holds one
	 * of these three instances.
	 */
	private static final ImageIcon arrowBoth = new ImageIcon(TableConfigurationPanel.class.getResource("/com/nortetix/mirror/config/images/arrow_both.png"));
	private static final ImageIcon arrowRight = new ImageIcon(TableConfigurationPanel.class.getResource("/com/nortetix/mirror/config/images/arrow_right.png"));
	private static final ImageIcon arrowLeft = new ImageIcon(TableConfigurationPanel.class.getResource("/com/nortetix/mirror/config/images/arrow_left.png"));
	/**
	 * The deletion-option binding made in initComponents targets this first instance, not the
	 * table config that replaces it in prepareToMakeVisible.
	 */
	private TableConfig firstHubConfig = new TableConfig();  // replaced by the first table's config when the panel is shown
	/**
	 * Cycles an arrow button's icon; directionArrow and every per-table direction button share
	 * this one instance.
	 */
	private ActionListener directionToggleAction;
	/**
	 * Added to firstHubConfig on each show and removed in willHide, so it listens to one table
	 * config at a time and refreshes the spoke-change panel when that config's direction changes.
	 */
	private PropertyChangeListener syncDirectionListener;
	/**
	 * Kept from initComponents for the lookups made later in prepareToMakeVisible, saveChanges and
	 * getCrumbName.
	 */
	private ResourceBundle resourceBundle;
	/**
	 * The per-table card: its own header labels sit in row 0, and addMultiConfigRow places the
	 * table rows from row 1 down.
	 */
	private MultiRowHeader multiRowHeader;
	/**
	 * Everything put into multiRowHeader during a show (row cells and the trailing spacer), so
	 * willHide can remove exactly those and leave the header labels in place.
	 */
	private List<Component> addedComponents = new LinkedList<>();
	/**
	 * Listener removals registered by the rows of a show; willHide runs and clears them.
	 */
	private final List<Runnable> rowCleanups = new LinkedList<>();
	
	/**
	 * Leaves model null and builds the controls; shouldDisplay, prepareToMakeVisible and
	 * saveChanges all read model.
	 */
	public TableConfigurationPanel()
	{
		model = null;
		initComponents();
	}

	/**
	 * The model is stored before initComponents runs because the express-setup binding created
	 * there targets it.
	 */
	public TableConfigurationPanel(final WizardModel model)
	{
		this.model = model;
		initComponents();
	}// end constructor

	/**
	 * Opens the notifications dialog on the frame that holds this panel; pack runs before
	 * setLocationRelativeTo so the dialog's size is known when it is centred on this panel.
	 */
	private void advancedNotificationsActionPerformed()
	{
		final AdvancedNotificationsDialog notifications = new AdvancedNotificationsDialog(JOptionPane.getFrameForComponent(this), model);
		notifications.pack();
		notifications.setLocationRelativeTo(this);
		notifications.setVisible(true);
	}


	/**
	 * Creates every control first, then lays out the two cards and the top panel, then groups the
	 * toggle buttons, and only then adds listeners and the two bindings that do not depend on a
	 * table (deletion option and express setup); the table-dependent bindings wait for
	 * prepareToMakeVisible.
	 */
	private void initComponents()
	{
		final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
		singleTableConfig = new JPanel();
		final JPanel panel6 = new JPanel();
		hubLabel = new JLabel();
		directionArrow = new JButton();
		spokeLabel = new JLabel();
		deletionOptionsPanel = new JPanel();
		label5 = new JLabel();
		deleteBothDirections = new JRadioButton();
		deleteSpokeOnly = new JRadioButton();
		spokeChangePanel = new JPanel();
		label3 = new JLabel();
		ignoreSpoke = new JRadioButton();
		revertSpoke = new JRadioButton();
		directionLabel = new JLabel();
		final JPanel panel5 = new JPanel();
		msManaged = new JToggleButton();
		devManaged = new JToggleButton();
		fieldSelectionPanel = new JPanel();
		syncTableFieldsButton = new JToggleButton();
		syncLayoutFieldsButton = new JToggleButton();
		final JPanel panel4 = new JPanel();
		label7 = new JLabel();
		autoMergeTrue = new JToggleButton();
		autoMergeFalse = new JToggleButton();
		final JPanel panel3 = new JPanel();
		label6 = new JLabel();
		conflictButtonPanel = new JPanel();
		userPicks = new JToggleButton();
		newestWins = new JToggleButton();
		hubWins = new JToggleButton();
		adminWins = new JToggleButton();
		panel1 = new JPanel();
		label1 = new JLabel();
		adminEmailInput = new JTextField();
		panel7 = new JPanel();
		label2 = new JLabel();
		adminEmailLevel = new JComboBox<>();
		advancedNotifications = new JButton();
		timeZonePanel = new JPanel();
		timeZoneHeader = new JLabel();
		label8 = new JLabel();
		tzWarningLabel = new JLabel();
		panel2 = new JPanel();
		tzNoButton = new JRadioButton();
		tzYesButton = new JRadioButton();
		label4 = new JLabel();
		panel9 = new JPanel();
		homogenous = new JCheckBox();
		expressSetupButton = new JRadioButton();
		customSetupButton = new JRadioButton();
		final JScrollPane jScrollPane1 = new JScrollPane();
		cardPanel = new JPanel();
		spokeChangesGroup = new BindingButtonGroup();
		pkChoice = new BindingButtonGroup();
		limitFieldsToLayoutGroup = new BindingButtonGroup();
		mergeChoice = new BindingButtonGroup();
		conflictChoice = new BindingButtonGroup();
		
		// Sections go in even rows 0, 2, 4, 6 and 8, with 13-pixel gap rows at 1, 3, 5 and 7; row
		// 9 has weight 1.0 and takes any spare height so the sections stay packed at the top.
		singleTableConfig.setLayout(new GridBagLayout());
		((GridBagLayout)singleTableConfig.getLayout()).columnWidths = new int[] {52, 0, 0};
		((GridBagLayout)singleTableConfig.getLayout()).rowHeights = new int[] {0, 13, 0, 13, 0, 13, 0, 13, 0, 0, 0};
		((GridBagLayout)singleTableConfig.getLayout()).columnWeights = new double[] {0.0, 1.0, 0.0001};
		((GridBagLayout)singleTableConfig.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0001};
		
		// Direction section: hub label, arrow button, spoke label and deletion options across row
		// 0, the spoke-change radios in row 1, and the direction label in row 2, both of the
		// latter spanning columns 1 to 4.
		panel6.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(), bundle.getString("TableConfigurationPanel.panel6.border"), TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION, new Font("Lucida Grande", Font.BOLD, 16)));
		panel6.setLayout(new GridBagLayout());
		((GridBagLayout)panel6.getLayout()).columnWidths = new int[] {0, 0, 0, 0, 0, 0};
		((GridBagLayout)panel6.getLayout()).rowHeights = new int[] {0, 0, 0, 0};
		((GridBagLayout)panel6.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0001};
		((GridBagLayout)panel6.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0001};
		
		hubLabel.setText(bundle.getString("TableConfigurationPanel.hubLabel.text"));
		panel6.add(hubLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		
		// This icon is a separate instance, not arrowBoth, so directionToggleAction's identity
		// checks do not match it, and a click while it is shown falls to the else branch and sets
		// arrowBoth.
		directionArrow.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/arrow_both.png")));
		panel6.add(directionArrow, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		
		spokeLabel.setText(bundle.getString("TableConfigurationPanel.spokeLabel.text"));
		panel6.add(spokeLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		
		// Starts hidden; its two radio buttons are still grouped and linked to DeletionOption
		// values further down.
		deletionOptionsPanel.setVisible(false);
		deletionOptionsPanel.setLayout(new FlowLayout());
		
		label5.setText(bundle.getString("TableConfigurationPanel.label5.text"));
		deletionOptionsPanel.add(label5);
		
		deleteBothDirections.setText(bundle.getString("TableConfigurationPanel.deleteBothDirections.text"));
		deletionOptionsPanel.add(deleteBothDirections);
		
		deleteSpokeOnly.setText(bundle.getString("TableConfigurationPanel.deleteSpokeOnly.text"));
		deletionOptionsPanel.add(deleteSpokeOnly);
		
		panel6.add(deletionOptionsPanel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		// Shown by updateSpokeChangePanelVisibility for the two write-only directions and hidden
		// for the others.
		spokeChangePanel.setLayout(new FlowLayout());
		
		label3.setText(bundle.getString("TableConfigurationPanel.label3.text"));
		spokeChangePanel.add(label3);
		
		ignoreSpoke.setText(bundle.getString("TableConfigurationPanel.ignoreSpoke.text"));
		spokeChangePanel.add(ignoreSpoke);
		
		revertSpoke.setText(bundle.getString("TableConfigurationPanel.revertSpoke.text"));
		spokeChangePanel.add(revertSpoke);
		
		panel6.add(spokeChangePanel, new GridBagConstraints(1, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		// Placeholder text; at show time a binding to firstHubConfig's syncDirectionLabel property
		// supplies the text.
		directionLabel.setText(bundle.getString("TableConfigurationPanel.directionLabel.text"));
		panel6.add(directionLabel, new GridBagConstraints(1, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		singleTableConfig.add(panel6, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		// Key-type section: columns 1 and 2 are fixed at 405 pixels and the outer columns 0 and 3
		// share the spare width equally, which centres the two buttons.
		panel5.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(), bundle.getString("TableConfigurationPanel.panel5.border"), TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION, new Font("Lucida Grande", Font.BOLD, 16)));
		panel5.setLayout(new GridBagLayout());
		((GridBagLayout)panel5.getLayout()).columnWidths = new int[] {0, 405, 405, 0, 0};
		((GridBagLayout)panel5.getLayout()).rowHeights = new int[] {0, 0};
		((GridBagLayout)panel5.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0, 1.0, 0.0001};
		((GridBagLayout)panel5.getLayout()).rowWeights = new double[] {0.0, 0.0001};
		
		// Linked to UUID false in prepareToMakeVisible; devManaged below is linked to UUID true.
		msManaged.setText(bundle.getString("TableConfigurationPanel.msManaged.text"));
		msManaged.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/keys_sequential2.png")));
		panel5.add(msManaged, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		
		devManaged.setText(bundle.getString("TableConfigurationPanel.devManaged.text"));
		devManaged.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/keys_uuid2.png")));
		panel5.add(devManaged, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		
		singleTableConfig.add(panel5, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		// Same centred two-column layout as the key-type section; prepareToMakeVisible shows this
		// panel only when the current config reports isFileMakerHub.
		fieldSelectionPanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(), bundle.getString("TableConfigurationPanel.fieldSelectionPanel.border"), TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION, new Font("Lucida Grande", Font.BOLD, 16)));
		fieldSelectionPanel.setLayout(new GridBagLayout());
		((GridBagLayout)fieldSelectionPanel.getLayout()).columnWidths = new int[] {0, 405, 405, 0, 0};
		((GridBagLayout)fieldSelectionPanel.getLayout()).rowHeights = new int[] {0, 0};
		((GridBagLayout)fieldSelectionPanel.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0, 1.0, 0.0001};
		((GridBagLayout)fieldSelectionPanel.getLayout()).rowWeights = new double[] {0.0, 0.0001};
		
		// Linked to limitedToFieldsOnLayout false; syncLayoutFieldsButton is linked to true.
		syncTableFieldsButton.setText(bundle.getString("TableConfigurationPanel.syncTableFieldsButton.syncAllFields"));
		syncTableFieldsButton.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		fieldSelectionPanel.add(syncTableFieldsButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		
		syncLayoutFieldsButton.setText(bundle.getString("TableConfigurationPanel.syncLayoutFieldsButton.syncFieldsOnLayout"));
		syncLayoutFieldsButton.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		syncLayoutFieldsButton.setMinimumSize(new Dimension(91, 48));
		syncLayoutFieldsButton.setPreferredSize(new Dimension(160, 48));
		fieldSelectionPanel.add(syncLayoutFieldsButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		
		singleTableConfig.add(fieldSelectionPanel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		// Merge section: row 0 holds the caption across columns 0 to 3 and takes the spare height,
		// and row 1, 66 pixels high, holds the two centred choice buttons.
		panel4.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(), bundle.getString("TableConfigurationPanel.panel4.border"), TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION, new Font("Lucida Grande", Font.BOLD, 16)));
		panel4.setLayout(new GridBagLayout());
		((GridBagLayout)panel4.getLayout()).columnWidths = new int[] {0, 405, 405, 0, 0};
		((GridBagLayout)panel4.getLayout()).rowHeights = new int[] {0, 66, 0};
		((GridBagLayout)panel4.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0, 1.0, 0.0001};
		((GridBagLayout)panel4.getLayout()).rowWeights = new double[] {1.0, 0.0, 0.0001};
		
		label7.setText(bundle.getString("TableConfigurationPanel.label7.text"));
		panel4.add(label7, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		// Linked to autoMergeEnabled true; autoMergeFalse below is linked to false.
		autoMergeTrue.setText(bundle.getString("TableConfigurationPanel.autoMergeTrue.text"));
		autoMergeTrue.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/arrow_merge2.png")));
		autoMergeTrue.setMinimumSize(new Dimension(95, 48));
		panel4.add(autoMergeTrue, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		
		autoMergeFalse.setText(bundle.getString("TableConfigurationPanel.autoMergeFalse.text"));
		autoMergeFalse.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/flag.png")));
		panel4.add(autoMergeFalse, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		
		singleTableConfig.add(panel4, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		// Conflict section: the caption in row 0 and a 77-pixel row holding the four strategy
		// buttons.
		panel3.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(), bundle.getString("TableConfigurationPanel.panel3.border"), TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION, new Font("Lucida Grande", Font.BOLD, 16)));
		panel3.setLayout(new GridBagLayout());
		((GridBagLayout)panel3.getLayout()).columnWidths = new int[] {0, 0};
		((GridBagLayout)panel3.getLayout()).rowHeights = new int[] {0, 77, 0};
		((GridBagLayout)panel3.getLayout()).columnWeights = new double[] {1.0, 0.0001};
		((GridBagLayout)panel3.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0001};
		
		label6.setText(bundle.getString("TableConfigurationPanel.label6.text"));
		panel3.add(label6, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		// One row of four equal cells with 10-pixel gaps; prepareToMakeVisible may take userPicks
		// out and later put it back at index 0 so the button order is kept.
		conflictButtonPanel.setLayout(new GridLayout(1, 4, 10, 10));
		
		userPicks.setText(bundle.getString("TableConfigurationPanel.userPicks.text"));
		userPicks.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/user.png")));
		userPicks.setMaximumSize(new Dimension(200, 58));
		userPicks.setPreferredSize(new Dimension(200, 58));
		conflictButtonPanel.add(userPicks);
		
		newestWins.setText(bundle.getString("TableConfigurationPanel.newestWins.text"));
		newestWins.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/time.png")));
		newestWins.setMaximumSize(new Dimension(200, 58));
		newestWins.setPreferredSize(new Dimension(200, 58));
		conflictButtonPanel.add(newestWins);
		
		hubWins.setText(bundle.getString("TableConfigurationPanel.hubWins.text"));
		hubWins.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/options.png")));
		hubWins.setMaximumSize(new Dimension(200, 58));
		hubWins.setPreferredSize(new Dimension(200, 58));
		conflictButtonPanel.add(hubWins);
		
		// Linked to ConflictStrategy.EmailAdministrator; the three buttons above map to UserPicks,
		// MostRecentWins and HubWins in that order.
		adminWins.setText(bundle.getString("TableConfigurationPanel.adminWins.text"));
		adminWins.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/mail.png")));
		adminWins.setMaximumSize(new Dimension(200, 72));
		adminWins.setPreferredSize(new Dimension(200, 72));
		conflictButtonPanel.add(adminWins);
		
		panel3.add(conflictButtonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		singleTableConfig.add(panel3, new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		// panel1 fills the top of the panel and the scrolling card area takes the centre.
		setLayout(new BorderLayout());
		
		// Row 0 holds the e-mail controls, row 2 the time zone panel, row 3 label4 and row 4 the
		// homogenous and setup choices; no component goes in row 1, and row 4 takes the spare
		// height.
		panel1.setLayout(new GridBagLayout());
		((GridBagLayout)panel1.getLayout()).columnWidths = new int[] {0, 150, 0, 0};
		((GridBagLayout)panel1.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 1, 0};
		((GridBagLayout)panel1.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0, 0.0001};
		((GridBagLayout)panel1.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0, 0.0001};
		
		label1.setText(bundle.getString("TableConfigurationPanel.label1.text"));
		label1.setHorizontalAlignment(SwingConstants.RIGHT);
		panel1.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		panel1.add(adminEmailInput, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		panel7.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		
		label2.setText(bundle.getString("TableConfigurationPanel.label2.text"));
		panel7.add(label2);
		
		panel7.add(adminEmailLevel);
		
		advancedNotifications.setText(bundle.getString("TableConfigurationPanel.advancedNotifications.text"));
		// Opens the notifications dialog for the same model the rest of this panel edits.
		advancedNotifications.addActionListener(e -> advancedNotificationsActionPerformed());
		panel7.add(advancedNotifications);
		
		panel1.add(panel7, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// Shown by prepareToMakeVisible only when the source or the destination database type is
		// the FileMakerServerV6 class.
		timeZonePanel.setLayout(new GridBagLayout());
		((GridBagLayout)timeZonePanel.getLayout()).columnWidths = new int[] {0, 0};
		((GridBagLayout)timeZonePanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
		((GridBagLayout)timeZonePanel.getLayout()).columnWeights = new double[] {1.0, 0.0001};
		((GridBagLayout)timeZonePanel.getLayout()).rowWeights = new double[] {0.0, 1.0, 0.0, 0.0, 0.0001};
		
		timeZoneHeader.setText(bundle.getString("TableConfigurationPanel.timeZoneHeader.text"));
		timeZonePanel.add(timeZoneHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
		
		label8.setText(bundle.getString("TableConfigurationPanel.label8.text"));
		timeZonePanel.add(label8, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
		
		// Visible only while the current config's multipleTimeZones is Boolean.TRUE; refreshed at
		// each show and after each time zone choice.
		tzWarningLabel.setText(bundle.getString("TableConfigurationPanel.tzWarningLabel.text"));
		timeZonePanel.add(tzWarningLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		panel2.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		
		tzNoButton.setText(bundle.getString("TableConfigurationPanel.tzNoButton.text"));
		panel2.add(tzNoButton);
		
		tzYesButton.setText(bundle.getString("TableConfigurationPanel.tzYesButton.text"));
		panel2.add(tzYesButton);
		
		timeZonePanel.add(panel2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
		
		panel1.add(timeZonePanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		label4.setText(bundle.getString("TableConfigurationPanel.label4.text"));
		panel1.add(label4, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// Holds the homogenous checkbox and the express and custom setup radios in one
		// left-aligned line.
		panel9.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		homogenous.setText(bundle.getString("TableConfigurationPanel.homogenous.text"));
		// Selected before the item listener is attached below, so this call does not run that
		// listener, which would loop over hubConfigs while it is still null.
		homogenous.setSelected(true);
		panel9.add(homogenous);
		
		expressSetupButton.setText(bundle.getString("TableConfigurationPanel.expressSetupButton.text"));
		// Both setup radios carry the same tooltip text.
		expressSetupButton.setToolTipText("<html><p>Select custom setup if you want to specify writeback values (serial numbers that must stay consistent between the hub and spoke). Also use custom setup to override the auto-detected primary keys, modification timestamps, creation timestamps, or foreign keys.</p></html>");
		panel9.add(expressSetupButton);
		
		customSetupButton.setText(bundle.getString("TableConfigurationPanel.customSetupButton.text"));
		customSetupButton.setToolTipText("<html><p>Select custom setup if you want to specify writeback values (serial numbers that must stay consistent between the hub and spoke). Also use custom setup to override the auto-detected primary keys, modification timestamps, creation timestamps, or foreign keys.</p></html>");
		panel9.add(customSetupButton);
		
		panel1.add(panel9, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		add(panel1, BorderLayout.NORTH);
		
		// Horizontal scrolling is switched off, so the cards have to fit the viewport's width.
		jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		// CardLayout shows the first card added, which is singleTableConfig, until the homogenous
		// listener switches cards.
		cardPanel.setLayout(new CardLayout());
		jScrollPane1.setViewportView(cardPanel);
		add(jScrollPane1, BorderLayout.CENTER);
		
        // Local because its only binding, the deletion option, is installed at the end of this
        // method and needs no later reference.
        final BindingButtonGroup deletionOptionGroup = new BindingButtonGroup();
        deletionOptionGroup.add(deleteBothDirections);
        deletionOptionGroup.add(deleteSpokeOnly);
		
        
        // spokeChangesGroup is linked to the two write-only directions at each show, not here.
        spokeChangesGroup.add(ignoreSpoke);
		spokeChangesGroup.add(revertSpoke);
		
		pkChoice.add(msManaged);
		pkChoice.add(devManaged);
		
		limitFieldsToLayoutGroup.add(syncTableFieldsButton);
		limitFieldsToLayoutGroup.add(syncLayoutFieldsButton);
		
		mergeChoice.add(autoMergeTrue);
		mergeChoice.add(autoMergeFalse);
		
		conflictChoice.add(userPicks);
		conflictChoice.add(newestWins);
		conflictChoice.add(hubWins);
		conflictChoice.add(adminWins);
		
		// A plain ButtonGroup keeps the two time zone radios mutually exclusive before
		// prepareToMakeVisible adds them to a binding group.
		final ButtonGroup buttonGroup1 = new ButtonGroup();
		buttonGroup1.add(tzNoButton);
		buttonGroup1.add(tzYesButton);
		// Local group for express or custom setup, linked and bound further down in this method.
		final BindingButtonGroup expressGroup = new BindingButtonGroup();
		expressGroup.add(expressSetupButton);
		expressGroup.add(customSetupButton);
		
		resourceBundle = bundle;
		
		// The six entries follow the order of the Level links in prepareToMakeVisible: index 0
		// stores Level.OFF and index 5 stores Level.FINE; for example choosing the
		// failures-or-warnings entry at index 2 stores Level.WARNING.
		adminEmailLevel.setModel(new DefaultComboBoxModel<>(new String[] { bundle.getString("gui.emailWhen.noEmails"),  //NOI18N
			bundle.getString("gui.emailOn.syncFailuresOnly"),  //NOI18N
			bundle.getString("gui.emailOn.failuresOrWarnings"),  //NOI18N
			bundle.getString("gui.emailOn.syncSummaryWithChanges"),  //NOI18N
			bundle.getString("gui.emailOn.syncDetailMessageWithChanges"),  //NOI18N
			bundle.getString("gui.emailOn.syncDetailMessageEvenWithoutChanges")  //NOI18N
		}));
		tzWarningLabel.addMouseListener(new HyperlinkMouseAdapter(tzWarningLabel));
		
		// The card names given here are the ones the homogenous listener passes to
		// CardLayout.show.
		cardPanel.add("singleTableConfig", singleTableConfig);
		// The field is assigned inside the add call, so multiRowHeader exists as soon as
		// initComponents returns.
		cardPanel.add("multiTableConfig", multiRowHeader = new MultiRowHeader());
		// Replaces the bare cardPanel set as viewport view above with a ScrollableWrapper around
		// it.
		jScrollPane1.setViewportView(new ScrollableWrapper(cardPanel, true, false));
		
		// Kept as a field so willHide can remove exactly this instance from firstHubConfig.
		syncDirectionListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent evt)
			{
				updateSpokeChangePanelVisibility();
			}
		};
		
		// When turned on, every table takes firstHubConfig's auto-merge, conflict strategy, sync
		// direction, UUID and field-limit values, so per-table choices made on the other card are
		// overwritten. The deletion option is not copied. When turned off, tables keep their
		// current values, now editable per row.
		homogenous.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				// Reads the checkbox itself rather than the event, so the branch follows the box's
				// current state.
				if (homogenous.isSelected())
				{
					// firstHubConfig is one of hubConfigs, so its own values are written back
					// unchanged while every other table takes them.
					for (final TableConfig config : hubConfigs)
					{
						config.setAutoMergeEnabled(firstHubConfig.isAutoMergeEnabled());
						config.setConflictStrategy(firstHubConfig.getConflictStrategy());
						config.setSyncDirection(firstHubConfig.getSyncDirection());
						config.setUUID(firstHubConfig.isUUID());
						config.setLimitedToFieldsOnLayout(firstHubConfig.isLimitedToFieldsOnLayout());
					}
					((CardLayout)cardPanel.getLayout()).show(cardPanel, "singleTableConfig");
				}
				else
					((CardLayout)cardPanel.getLayout()).show(cardPanel, "multiTableConfig");
			}
		});
		
		// Cycles by icon identity: arrowBoth becomes arrowRight, arrowRight becomes arrowLeft, and
		// anything else, including arrowLeft, another icon or none, becomes arrowBoth. The
		// icon-bound direction bindings link both write-only directions to arrowRight, so the icon
		// alone does not tell strict from relaxed; the spoke-change radios choose between them.
		directionToggleAction = new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// The cast holds because the only registrations of this listener are on JButtons.
				final JButton component = (JButton)e.getSource();
				//toggle it
				if (component.getIcon() == arrowBoth)
					component.setIcon(arrowRight);
				else if (component.getIcon() == arrowRight)
					component.setIcon(arrowLeft);
				else
					component.setIcon(arrowBoth);
			}
		};
		
		// The single-card arrow and each row's direction button share this listener.
		directionArrow.addActionListener(directionToggleAction);
		
		
        // Links each DeletionOption value to one radio, so the group's linkedObject is the option
        // of the selected radio.
        deletionOptionGroup.link(DeletionOption.bothDirections, deleteBothDirections.getModel());
        deletionOptionGroup.link(DeletionOption.spokeOnly, deleteSpokeOnly.getModel());
		
		// Bound to the TableConfig that firstHubConfig holds at this moment, the one created with
		// the field, because this binding is installed during construction.
		final ComponentBinding deletionOptionsBinding = new ComponentBinding(
			firstHubConfig,
			"deletionOption",
			deletionOptionGroup,
			"linkedObject");
		
		deletionOptionsBinding.install();
		
		// Selecting express stores TRUE and selecting custom stores FALSE in the current config's
		// expressSetup.
		expressGroup.link(Boolean.TRUE, expressSetupButton.getModel());
		expressGroup.link(Boolean.FALSE, customSetupButton.getModel());
		// Express setup belongs to the current configuration as a whole, so it is bound through
		// the model, not to firstHubConfig.
		new ComponentBinding(model, "currentConfig.expressSetup", expressGroup, "linkedObject").install();
	}// end method

	/**
	 * Shows the spoke-change choices for writeOnlyRelaxed or writeOnlyStrict and hides them for
	 * any other direction; it reads firstHubConfig, so it follows whichever table config is
	 * current.
	 */
	private void updateSpokeChangePanelVisibility()
	{
		spokeChangePanel.setVisible(
			firstHubConfig.getSyncDirection() == SyncDirection.writeOnlyRelaxed ||
			firstHubConfig.getSyncDirection() == SyncDirection.writeOnlyStrict);
	}// end method

	/**
	 * Adds a multipanel on a single row, moving the components of a new MultiTablePanel into the header's grid.
	 *
	 * @param config - TableConfig object that the panels on this row should be bound to
	 * @param rowIndex - row number in grid layout
	 */
	private void addMultiConfigRow(final TableConfig config, final int rowIndex)
	{
		// The row is built as a normal panel so its bindings and listeners are set up in
		// MultiTablePanel, and only its children are used afterwards.
		final MultiTablePanel panelForRow = new MultiTablePanel(config);
		// The children are copied out first because adding a component to another container
		// removes it from its old parent, which would shift the indices while looping over
		// panelForRow directly.
		final List<Component> subcomponents = new ArrayList<>(panelForRow.getComponentCount());
		{
			for (int n = 0; n < panelForRow.getComponentCount(); n++)
				subcomponents.add(panelForRow.getComponent(n));
		}

		// panelForRow is dropped after this; only its former children stay on screen, inside the
		// header's grid.
		panelForRow.removeAll();
		// Children keep their add order, so a row's seven cells land in columns 0 to 6, under the
		// seven header labels in the same columns.
		int colIndex = 0;
		for (final Component subcomponent : subcomponents)
		{
			multiRowHeader.add(
				subcomponent,
				new GridBagConstraints(colIndex++, rowIndex, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		}// end for
		// Recorded so willHide can take these cells out again before the next show builds fresh
		// rows.
		addedComponents.addAll(subcomponents);
	}// end method

	/**
	 * Returns the first table's direction, which stands for all tables only while they are
	 * configured the same.
	 */
	public SyncDirection getSyncDirection()
	{
		return firstHubConfig.getSyncDirection();
	}// end method

	/**
	 * Applies to every table regardless of homogenous. It needs prepareToMakeVisible to have run
	 * first, since hubConfigs is null before that. The old value is read from firstHubConfig first
	 * because firstHubConfig is one of the tables the loop changes.
	 */
	public void setSyncDirection(final SyncDirection syncDirection)
	{
		final SyncDirection oldValue = firstHubConfig.getSyncDirection();

		for (final TableConfig config : hubConfigs)
			config.setSyncDirection(syncDirection);

		// Fires on this panel's own support, not on the tables; PropertyChangeSupport sends
		// nothing when old and new values are equal and non-null.
		getPcs().firePropertyChange("syncDirection", oldValue, syncDirection);
	}// end method

	/**
	 * Returns the first table's strategy, which stands for all tables only in homogeneous mode.
	 */
	public ConflictStrategy getConflictStrategy()
	{
		return firstHubConfig.getConflictStrategy();
	}// end method

	/**
	 * Same rules as setSyncDirection: every table is updated, and the old value is taken from
	 * firstHubConfig before the loop.
	 */
	public void setConflictStrategy(final ConflictStrategy conflictStrategy)
	{
		final Object oldValue = firstHubConfig.getConflictStrategy();

		for (final TableConfig config : hubConfigs)
			config.setConflictStrategy(conflictStrategy);

		getPcs().firePropertyChange("conflictStrategy", oldValue, conflictStrategy);
	}// end method

	/**
	 * Reads the first table's key type in the same way as the other getters.
	 */
	public boolean isUUID()
	{
		return firstHubConfig.isUUID();
	}// end method

	/**
	 * Needs a prior show, since it loops over hubConfigs; the old value is read before the loop
	 * because firstHubConfig is among the tables changed.
	 */
	public void setUUID(final boolean uuid)
	{
		final Object oldValue = firstHubConfig.isUUID();

		for (final TableConfig config : hubConfigs)
			config.setUUID(uuid);

		// The boolean values are boxed to Boolean, so no event goes out when uuid equals the old
		// value.
		getPcs().firePropertyChange("UUID", oldValue, uuid);
	}// end method

	/**
	 * Exposed as autoMerge here although TableConfig's property is autoMergeEnabled, so listeners
	 * on this panel use the name autoMerge.
	 */
	public boolean isAutoMerge()
	{
		return firstHubConfig.isAutoMergeEnabled();
	}// end method

	public void setAutoMerge(final boolean autoMerge)
	{
		// Read before the loop because firstHubConfig is among the tables the loop changes.
		final Object oldValue = firstHubConfig.isAutoMergeEnabled();

		for (final TableConfig config : hubConfigs)
			config.setAutoMergeEnabled(autoMerge);

		getPcs().firePropertyChange("autoMerge", oldValue, autoMerge);
	}// end method

	/**
	 * prepareToMakeVisible takes the first element of the table map's values, so this check, which
	 * hides the panel for an empty map, is what keeps that step from running on an empty list.
	 */
	@Override
	DisplayMode shouldDisplay()
	{
		if (!model.isTableMapEmpty())
			return DisplayMode.display;
		else
			return DisplayMode.invisible;
	}// end method

	/**
	 * Order matters: hubConfigs and firstHubConfig are set first, then the homogenous state, then
	 * bindings to firstHubConfig, the model-level settings, the conflict and setup buttons, and
	 * finally the per-table rows and the labels.
	 */
	@Override
	void prepareToMakeVisible(final WizardDialog wizard)
	{
		// Hidden until updateSpokeChangePanelVisibility decides from firstHubConfig further down.
		spokeChangePanel.setVisible(false);
		// Rebuilt from the current table map on every show, so tables added or removed since the
		// last show get rows and bindings.
		hubConfigs = model.getTableMap().values().stream().sorted(java.util.Comparator.comparing(pair -> pair.a)).map(pair -> pair.a).collect(Collectors.toList());  // sorted for a stable row order

		// Relies on shouldDisplay: this panel is shown only when the table map is non-empty, and
		// an empty list would make next() throw NoSuchElementException. From here on firstHubConfig is
		// the object that every single-table control edits.
		firstHubConfig = hubConfigs.iterator().next(); // arbitrarily point to the first config in the set in either case
		// The item listener fires only when the state actually changes. Selecting copies firstHubConfig's
		// settings onto every table. Deselecting switches to the per-table card.
		homogenous.setSelected(model.areTableOptionsConfiguredTheSame());

		// Keeps the spoke-change panel in step with firstHubConfig's direction. willHide removes this
		// listener because firstHubConfig is replaced on the next show.
		firstHubConfig.addPropertyChangeListener("syncDirection", syncDirectionListener);
		// After the binding writes the new direction into firstHubConfig, homogeneous mode copies it onto
		// every table so all tables stay identical; in per-table mode only firstHubConfig changes. Each
		// writeToPrimary override below follows the same rule for its own property.
		final Binding syncDirectionBinding = new ComponentBinding(firstHubConfig, "syncDirection", directionArrow, "icon") 
		{
			@Override
			protected void writeToPrimary(final PropertyDescriptor property, final Object target, final Object oldValue, final Object newValue) throws ParseException, InvocationTargetException
			{
				// super runs first so firstHubConfig already holds the new direction when it is
				// copied to the other tables.
				super.writeToPrimary(property, target, oldValue, newValue);
				if (homogenous.isSelected())
				{
					for (final TableConfig config : hubConfigs)
						config.setSyncDirection(firstHubConfig.getSyncDirection());
				}
			}// end method
		};

		// readWrite shows arrowBoth, both write-only directions show arrowRight and readOnly shows
		// arrowLeft.
		syncDirectionBinding.link(SyncDirection.readWrite, arrowBoth);
		syncDirectionBinding.link(SyncDirection.writeOnlyStrict, arrowRight);
		syncDirectionBinding.link(SyncDirection.writeOnlyRelaxed, arrowRight);
		syncDirectionBinding.link(SyncDirection.readOnly, arrowLeft);
		syncDirectionBinding.install();

		// The spoke-change radios write syncDirection too: revert selects writeOnlyStrict and
		// ignore selects writeOnlyRelaxed.
		spokeChangesGroup.link(SyncDirection.writeOnlyStrict, revertSpoke.getModel());
		spokeChangesGroup.link(SyncDirection.writeOnlyRelaxed, ignoreSpoke.getModel());

		
		// Bound to the same syncDirection property as the arrow, so switching the radio changes
		// strict to relaxed or back while the arrow keeps showing arrowRight.
		final ComponentBinding spokeChangesBinding = new ComponentBinding(firstHubConfig, "syncDirection", spokeChangesGroup, "linkedObject") 
		{
			@Override
			protected void writeToPrimary(final PropertyDescriptor property, final Object target, final Object oldValue, final Object newValue) throws ParseException, InvocationTargetException
			{
				super.writeToPrimary(property, target, oldValue, newValue);
				if (homogenous.isSelected())
				{
					for (final TableConfig config : hubConfigs)
						config.setSyncDirection(firstHubConfig.getSyncDirection());
				}
			}// end method

		};
		spokeChangesBinding.install();
		// Run after the bindings so the panel's visibility matches the direction of the table
		// firstHubConfig now points to.
		updateSpokeChangePanelVisibility();

		// The direction label follows firstHubConfig's syncDirectionLabel property.
		new Binding(firstHubConfig, "syncDirectionLabel", directionLabel, "text").install();

		// Admin e-mail and its level belong to the current configuration as a whole, so they are
		// bound to the model's config and not to any table.
		final Binding adminEmailBinding = new ComponentBinding(model.getCurrentConfig(), "adminEmail", adminEmailInput, "text"); //NOI18N

		adminEmailBinding.install();
		final ComponentBinding adminEmailLevelBinding = new ComponentBinding(model.getCurrentConfig(), "adminEmailLevel", adminEmailLevel, "selectedIndex");  //NOI18N
		// Index order must match the six combo entries built in initComponents; reordering one
		// without the other stores the wrong Level.
		adminEmailLevelBinding.link(Level.OFF, 0);
		adminEmailLevelBinding.link(Level.SEVERE, 1);
		adminEmailLevelBinding.link(Level.WARNING, 2);
		adminEmailLevelBinding.link(Level.INFO, 3);
		adminEmailLevelBinding.link(Level.CONFIG, 4);
		adminEmailLevelBinding.link(Level.FINE, 5);
		adminEmailLevelBinding.install();

		// Compares exact classes with ==, so a subclass of FileMakerServerV6 does not show the
		// time zone panel.
		timeZonePanel.setVisible(model.getSource().getDatabaseProperties().getType().getClass() == FileMakerServerV6.class
			||
			model.getDestinationType().getClass() == FileMakerServerV6.class);

		// The same two time zone radios also belong to the plain ButtonGroup from initComponents;
		// this group is what maps them to FALSE and TRUE.
		final BindingButtonGroup tzGroup = new BindingButtonGroup();
		tzGroup.add(tzNoButton);
		tzGroup.add(tzYesButton);
		tzGroup.link(Boolean.FALSE, tzNoButton.getModel());
		tzGroup.link(Boolean.TRUE, tzYesButton.getModel());
		new ComponentBinding(model.getCurrentConfig(), "multipleTimeZones", tzGroup, "linkedObject") //NOI18N
		{
			@Override
			protected void writeToPrimary(final PropertyDescriptor property, final Object target, final Object oldValue, final Object newValue) throws ParseException, InvocationTargetException
			{
				// super stores the choice first, so the warning below reads the value just picked.
				super.writeToPrimary(property, target, oldValue, newValue);
				// Boolean.TRUE.equals treats a null answer, meaning neither radio picked, as false
				// and keeps the warning hidden.
				tzWarningLabel.setVisible(Boolean.TRUE.equals(model.getCurrentConfig().getMultipleTimeZones()));
			}
		}.install();

		// Sequential keys store UUID false and developer-managed keys store UUID true.
		pkChoice.link(Boolean.FALSE, msManaged.getModel());
		pkChoice.link(Boolean.TRUE, devManaged.getModel());
		
		new Binding(firstHubConfig, "UUID", pkChoice, "linkedObject") 
		{
			@Override
			protected void writeToPrimary(final PropertyDescriptor property, final Object target, final Object oldValue, final Object newValue) throws ParseException, InvocationTargetException
			{
				// super updates firstHubConfig first; homogeneous mode then copies its UUID to
				// every table.
				super.writeToPrimary(property, target, oldValue, newValue);
				if (homogenous.isSelected())
				{
					for (final TableConfig config : hubConfigs)
						config.setUUID(firstHubConfig.isUUID());
				}
			}// end method

		}.install();

		// Auto-merge off stores false and auto-merge on stores true.
		mergeChoice.link(Boolean.FALSE, autoMergeFalse.getModel());
		mergeChoice.link(Boolean.TRUE, autoMergeTrue.getModel());
		new Binding(firstHubConfig, "autoMergeEnabled", mergeChoice, "linkedObject") 
		{
			@Override
			protected void writeToPrimary(final PropertyDescriptor property, final Object target, final Object oldValue, final Object newValue) throws ParseException, InvocationTargetException
			{
				// super updates firstHubConfig first; homogeneous mode then copies the merge
				// choice to every table.
				super.writeToPrimary(property, target, oldValue, newValue);
				if (homogenous.isSelected())
				{
					for (final TableConfig config : hubConfigs)
						config.setAutoMergeEnabled(firstHubConfig.isAutoMergeEnabled());
				}
			}// end method

		}.install();

		// Each of the four strategy buttons stores one ConflictStrategy; the order matches the
		// buttons' positions in conflictButtonPanel.
		conflictChoice.link(ConflictStrategy.UserPicks, userPicks.getModel());
		conflictChoice.link(ConflictStrategy.MostRecentWins, newestWins.getModel());
		conflictChoice.link(ConflictStrategy.HubWins, hubWins.getModel());
		conflictChoice.link(ConflictStrategy.EmailAdministrator, adminWins.getModel());
		
		new Binding(firstHubConfig, "conflictStrategy", conflictChoice, "linkedObject") 
		{
			@Override
			protected void writeToPrimary(final PropertyDescriptor property, final Object target, final Object oldValue, final Object newValue) throws ParseException, InvocationTargetException
			{
				// super updates firstHubConfig first; homogeneous mode then copies the strategy to
				// every table.
				super.writeToPrimary(property, target, oldValue, newValue);
				if (homogenous.isSelected())
				{
					for (final TableConfig config : hubConfigs)
						config.setConflictStrategy(firstHubConfig.getConflictStrategy());
				}
			}// end method

		}.install();
		
		// Enabled state follows the model's support for user conflict resolution; visibility and
		// panel membership then follow it.
		userPicks.setEnabled(model.isUserConflictResolutionSupported());
		if (userPicks.isEnabled())
		{
			// Index 0 puts the button back in the first cell, ahead of the other three strategies.
			if (!userPicks.isVisible())
			{
				// put it back in the panel
				conflictButtonPanel.add(userPicks,0);
				userPicks.setVisible(true);
			}
		}
		else if (userPicks.isVisible())
		{
			// take it out of the panel
			conflictButtonPanel.remove(userPicks);
			userPicks.setVisible(false);
			// if any configs are using it
			for (final TableConfig eachConfig : hubConfigs)
			{
				if (eachConfig.getConflictStrategy() == ConflictStrategy.UserPicks)
					// revert back to most recent wins
					eachConfig.setConflictStrategy(ConflictStrategy.MostRecentWins);
			}
		}

		// When the configuration cannot use express setup, both radios are hidden and expressSetup
		// is forced to false, which saveChanges reads to decide whether to validate tables.
		final boolean expressSetupEligible = model.getCurrentConfig().isExpressSetupEligible();
		expressSetupButton.setVisible(expressSetupEligible);
		customSetupButton.setVisible(expressSetupEligible);
		if (!expressSetupEligible)
			model.getCurrentConfig().setExpressSetup(false);

		// Layout-only stores true and all-fields stores false in limitedToFieldsOnLayout.
		limitFieldsToLayoutGroup.link(Boolean.TRUE, syncLayoutFieldsButton.getModel());
		limitFieldsToLayoutGroup.link(Boolean.FALSE, syncTableFieldsButton.getModel());
		new Binding(firstHubConfig, "limitedToFieldsOnLayout", limitFieldsToLayoutGroup, "linkedObject") 
		{
			@Override
			protected void writeToPrimary(final PropertyDescriptor property, final Object target, final Object oldValue, final Object newValue) throws ParseException, InvocationTargetException
			{
				// super updates firstHubConfig first; homogeneous mode then copies the field limit
				// to every table.
				super.writeToPrimary(property, target, oldValue, newValue);
				if (homogenous.isSelected())
				{
					for (final TableConfig config : hubConfigs)
						config.setLimitedToFieldsOnLayout(firstHubConfig.isLimitedToFieldsOnLayout());
				}
			}// end method

		}.install();

		fieldSelectionPanel.setVisible(model.getCurrentConfig().isFileMakerHub());

		// Starts at 1 because row 0 of multiRowHeader holds the column headings; three tables, for
		// example, fill rows 1, 2 and 3.
		int rowIndex = 1;
		for (final TableConfig config : hubConfigs)
			addMultiConfigRow(config, rowIndex++);
		// RELATIVE gridy places the spacer below the last cell added, and its weighty of 1.0 takes
		// the spare height so the table rows stay at the top.
		final JLabel spacer = new JLabel("");
		multiRowHeader.add(spacer,
			new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		addedComponents.add(spacer);
		// Needed after adding components to a container that is already showing, so the grid lays
		// out the new rows.
		multiRowHeader.revalidate();
		// Sets the warning from the saved answer on entry, since the radio binding only updates it
		// after a change.
		tzWarningLabel.setVisible(Boolean.TRUE.equals(model.getCurrentConfig().getMultipleTimeZones()));
		// The bundle text is used as a format string, filled here with the source's description;
		// initComponents set the unformatted text.
		hubLabel.setText(String.format(resourceBundle.getString("TableConfigurationPanel.hubLabel.text"), model.getSource().getDatabaseProperties().getDescription()));
		spokeLabel.setText(String.format(resourceBundle.getString("TableConfigurationPanel.spokeLabel.text"), model.getDestinationDescriptions()));
	}// end method

	/**
	 * Returns true when the step may be left and throws FeedbackException with a message for the
	 * user when it may not.
	 */
	@Override
	boolean saveChanges() throws FeedbackException
	{
		// Runs before the checks below, which read the values the bindings write into the configs.
		ComponentBinding.triggerActiveBinding();
		// A null multipleTimeZones while the time zone panel is shown means neither radio was
		// picked, and the step is refused until one is.
		if (shouldDisplay() == DisplayMode.display && timeZonePanel.isVisible() && model.getCurrentConfig().getMultipleTimeZones() == null)
		{
			throw new FeedbackException(resourceBundle.getString("TableConfigurationPanel.pleaseSpecifyMultipleTimeZone"));
		}

		try
		{
			// A FeedbackException from updateConfiguration does not stop the save: express setup
			// is switched off and the tables are validated instead; for example, a failed update
			// leaves expressSetup false, so validateTableConfiguration runs next.
			try
			{
				model.updateConfiguration(null);
			}
			catch (final FeedbackException e)
			{
				model.getCurrentConfig().setExpressSetup(false);
			}
			// Table validation runs only for custom setup, so an express save that updated the
			// configuration skips it.
			if (!model.getCurrentConfig().isExpressSetup())
				model.validateTableConfiguration(hubConfigs);
		}
		catch (final NoSuchTableException e)
		{
            // The hint appended to the message depends on isDetectLayouts, since the way to drop a
            // missing layout differs between the two cases.
            String msg = e.getMessage();
            if (model.getCurrentConfig().isDetectLayouts())
            {
                msg += ". You can remove the layout from the sync by deleting the layout, going back to the table selection panel, and click the refresh button.";
            }
            else
            {
                msg += ". You can remove the layout from the sync by going back to the table selection panel and unchecking it.";
            }
			throw new FeedbackException(msg, e);
		}
		catch (final RemoteException e)
		{
			throw new FeedbackException(e);
		}
		return true;
	}

	/**
	 * Reverses the per-show work of prepareToMakeVisible, so the next show starts from the header
	 * labels alone and adds fresh rows and listeners.
	 */
	@Override
	public void willHide()
	{
		for (final Component component : addedComponents)
			multiRowHeader.remove(component);
		addedComponents.clear();
		for (final Runnable cleanup : rowCleanups)
			cleanup.run();
		rowCleanups.clear();
		// firstHubConfig is reassigned only in prepareToMakeVisible, so this is the same config
		// the listener was added to on this show.
		firstHubConfig.removePropertyChangeListener("syncDirection", syncDirectionListener);
	}

	@Override
	public String getCrumbName()
	{
		// Label shown for this step in the wizard's breadcrumb trail.
		return resourceBundle.getString("crumb.tableConfig");
	}
	/**
	 * Created on first use by getPcs; transient keeps it out of serialization.
	 */
	private transient PropertyChangeSupport pcs = null;
	private JPanel singleTableConfig;
	private JLabel hubLabel;
	private JButton directionArrow;
	private JLabel spokeLabel;
	private JPanel deletionOptionsPanel;
	private JLabel label5;
	private JRadioButton deleteBothDirections;
	private JRadioButton deleteSpokeOnly;
	private JPanel spokeChangePanel;
	private JLabel label3;
	private JRadioButton ignoreSpoke;
	private JRadioButton revertSpoke;
	private JLabel directionLabel;
	private JToggleButton msManaged;
	private JToggleButton devManaged;
	private JPanel fieldSelectionPanel;
	private JToggleButton syncTableFieldsButton;
	private JToggleButton syncLayoutFieldsButton;
	private JLabel label7;
	private JToggleButton autoMergeTrue;
	private JToggleButton autoMergeFalse;
	private JLabel label6;
	private JPanel conflictButtonPanel;
	private JToggleButton userPicks;
	private JToggleButton newestWins;
	private JToggleButton hubWins;
	private JToggleButton adminWins;
	private JPanel panel1;
	private JLabel label1;
	private JTextField adminEmailInput;
	private JPanel panel7;
	private JLabel label2;
	private JComboBox adminEmailLevel;
	private JButton advancedNotifications;
	private JPanel timeZonePanel;
	private JLabel timeZoneHeader;
	private JLabel label8;
	private JLabel tzWarningLabel;
	private JPanel panel2;
	private JRadioButton tzNoButton;
	private JRadioButton tzYesButton;
	private JLabel label4;
	private JPanel panel9;
	/**
	 * Checked means the single-table card is shown and all tables share firstHubConfig's values.
	 */
	private JCheckBox homogenous;
	private JRadioButton expressSetupButton;
	private JRadioButton customSetupButton;
	private JPanel cardPanel;
	/**
	 * The value links for these groups are added in prepareToMakeVisible, after firstHubConfig
	 * points at a real table.
	 */
	private BindingButtonGroup spokeChangesGroup;
	private BindingButtonGroup pkChoice;
	private BindingButtonGroup limitFieldsToLayoutGroup;
	private BindingButtonGroup mergeChoice;
	private BindingButtonGroup conflictChoice;

	/**
	 * Creates the support object the first time any listener method or setter needs it.
	 */
	private PropertyChangeSupport getPcs()
	{
		if (pcs == null)
			pcs = new PropertyChangeSupport(this);
		return pcs;
	}

	/**
	 * Does not call super, so listeners added here receive only the events this class fires
	 * through getPcs, not the property changes Component reports through its own support.
	 */
	@Override
	public void addPropertyChangeListener(final PropertyChangeListener listener)
	{
		getPcs().addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
	{
		getPcs().addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(final PropertyChangeListener listener)
	{
		getPcs().removePropertyChangeListener(listener);
	}

	/**
	 * Matches the named add method above; listeners removed here come out of the same support
	 * object.
	 */
	@Override
	public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
	{
		getPcs().removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * One table's row of controls, bound directly to that table's TableConfig rather than to
	 * firstHubConfig. Its children are moved into multiRowHeader, so the panel itself is never shown.
	 */
	private class MultiTablePanel extends javax.swing.JPanel
	{
		/**
		 * The table this row edits; every binding in the row targets it directly, so in per-table
		 * mode a change here affects no other table.
		 */
		private final TableConfig config;
		private javax.swing.JLabel tableName;
		private javax.swing.JButton tableDirectionButton;
		private javax.swing.JPanel spokeBehaviorPanel;
		private javax.swing.JComboBox pkMenu;
		private javax.swing.JCheckBox autoMergeCheckbox;
		private javax.swing.JComboBox conflictMenu;
		private javax.swing.JPanel whichFieldsPanel;
		private javax.swing.JRadioButton allInTableButton;
		private javax.swing.JRadioButton onlyOnLayoutButton;

		private MultiTablePanel(final TableConfig config)
		{
			this.config = config;
			initComponents();
		}

		private MultiTablePanel()
		{
			this(null);
		}

		/**
		 * Builds seven cells in columns 0 to 6 (name, direction, spoke behaviour, key type,
		 * auto-merge, conflict, field choice) and binds each one to config; addMultiConfigRow
		 * relies on that add order.
		 */
		private void initComponents()
		{
			final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
			tableName = new javax.swing.JLabel();
			tableDirectionButton = new javax.swing.JButton();
			spokeBehaviorPanel = new javax.swing.JPanel();
			// Local, but kept alive by the direction listener below, which switches between this
			// label and the two radios.
			final javax.swing.JLabel spokeNotApplicableTable = new javax.swing.JLabel();
			final javax.swing.JRadioButton spokeRevertTable = new javax.swing.JRadioButton();
			final javax.swing.JRadioButton spokeIgnoreTable = new javax.swing.JRadioButton();
			pkMenu = new javax.swing.JComboBox();
			autoMergeCheckbox = new javax.swing.JCheckBox();
			conflictMenu = new javax.swing.JComboBox();
			whichFieldsPanel = new javax.swing.JPanel();
			allInTableButton = new javax.swing.JRadioButton();
			onlyOnLayoutButton = new javax.swing.JRadioButton();

			// Eight column entries with a tiny last weight, the same as the MultiRowHeader layout,
			// so both describe seven real columns.
			setLayout(new java.awt.GridBagLayout());
			((java.awt.GridBagLayout)this.getLayout()).columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			((java.awt.GridBagLayout)this.getLayout()).rowHeights = new int[]{0, 0};
			( (java.awt.GridBagLayout)this.getLayout()).columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};
			( (java.awt.GridBagLayout)this.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};
			tableName.setText(bundle.getString("TableConfigurationPanel.tableName.text"));  // NOI18N
			add(tableName, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			add(tableDirectionButton, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			spokeBehaviorPanel.setLayout(new java.awt.FlowLayout());
			spokeNotApplicableTable.setText(bundle.getString("TableConfigurationPanel.spokeNotApplicableTable.text"));  // NOI18N
			spokeBehaviorPanel.add(spokeNotApplicableTable);
			spokeRevertTable.setText(bundle.getString("TableConfigurationPanel.spokeRevertTable.text"));  // NOI18N
			spokeBehaviorPanel.add(spokeRevertTable);
			spokeIgnoreTable.setText(bundle.getString("TableConfigurationPanel.spokeIgnoreTable.text"));  // NOI18N
			spokeBehaviorPanel.add(spokeIgnoreTable);
			add(spokeBehaviorPanel, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			add(pkMenu, new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			autoMergeCheckbox.setText(bundle.getString("TableConfigurationPanel.autoMergeCheckbox.text"));  // NOI18N
			add(autoMergeCheckbox, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			// Placeholder model; it is replaced further down by the ConflictStrategy values.
			conflictMenu.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"[ConflictStrategy Enum Values]"}));  // NOI18N
			add(conflictMenu, new java.awt.GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			whichFieldsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
			allInTableButton.setText(bundle.getString("TableConfigurationPanel.allInTableButton.text"));  // NOI18N
			whichFieldsPanel.add(allInTableButton);
			onlyOnLayoutButton.setText(bundle.getString("TableConfigurationPanel.onlyOnLayoutButton.text"));  // NOI18N
			whichFieldsPanel.add(onlyOnLayoutButton);
			add(whichFieldsPanel, new java.awt.GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
			// Groups the two field radios so selecting one clears the other; the value links come
			// later.
			final BindingButtonGroup whichFieldsGroup = new BindingButtonGroup();
			whichFieldsGroup.add(allInTableButton);
			whichFieldsGroup.add(onlyOnLayoutButton);
			// The entry order matches the order of the values passed to linkIndexSecondary for the
			// UUID binding: FALSE first, then TRUE.
			pkMenu.setModel(new javax.swing.DefaultComboBoxModel(new String[]
				{
					bundle.getString("gui.pkType.msManaged"),  //NOI18N
					bundle.getString("gui.pkType.developerManaged")  //NOI18N
				}));
			// Entries follow ConflictStrategy.values(); the conflict binding below names the four
			// strategies explicitly.
			conflictMenu.setModel(new javax.swing.DefaultComboBoxModel(ConflictStrategy.values()));
			new ComponentBinding(config, "tableName", tableName, "text").install();  //NOI18N
			// No writeToPrimary override here, so a direction change in this row changes only this
			// table's config.
			final Binding syncDirectionBinding = new ComponentBinding(config, "syncDirection", tableDirectionButton, "icon");
			syncDirectionBinding.link(SyncDirection.readWrite, arrowBoth);
			syncDirectionBinding.link(SyncDirection.writeOnlyStrict, arrowRight);
			syncDirectionBinding.link(SyncDirection.writeOnlyRelaxed, arrowRight);
			syncDirectionBinding.link(SyncDirection.readOnly, arrowLeft);
			syncDirectionBinding.install();

			// In a write-only direction the revert and ignore radios show; otherwise the
			// not-applicable label shows in their place.
			final PropertyChangeListener pcl = new PropertyChangeListener()
			{
				@Override
				public void propertyChange(final PropertyChangeEvent evt)
				{
					final boolean isWriteOnly = (evt.getNewValue() == SyncDirection.writeOnlyRelaxed || evt.getNewValue() == SyncDirection.writeOnlyStrict);
					spokeNotApplicableTable.setVisible(!isWriteOnly);
					spokeRevertTable.setVisible(isWriteOnly);
					spokeIgnoreTable.setVisible(isWriteOnly);
				}// end method
			};
			config.addPropertyChangeListener("syncDirection", pcl);
			// The cleanup goes into the outer rowCleanups so willHide can detach the listener from
			// config once this row is removed.
			rowCleanups.add(() -> config.removePropertyChangeListener("syncDirection", pcl));
			// Called once by hand because the listener reacts only to later changes; this sets the
			// starting visibility from the current direction.
			pcl.propertyChange(new PropertyChangeEvent(config, "syncDirection", null, config.getSyncDirection()));

			final BindingButtonGroup spokeGroup = new BindingButtonGroup();
			spokeGroup.add(spokeIgnoreTable);
			spokeGroup.add(spokeRevertTable);
			// Revert selects writeOnlyStrict and ignore selects writeOnlyRelaxed, the same mapping
			// as the single-table spoke radios.
			spokeGroup.link(SyncDirection.writeOnlyStrict, spokeRevertTable.getModel());
			spokeGroup.link(SyncDirection.writeOnlyRelaxed, spokeIgnoreTable.getModel());
			new ComponentBinding(config, "syncDirection", spokeGroup, "linkedObject").install();

			whichFieldsGroup.link(Boolean.FALSE, allInTableButton.getModel());
			whichFieldsGroup.link(Boolean.TRUE, onlyOnLayoutButton.getModel());
			// Layout-only stores true and all-fields stores false in this table's
			// limitedToFieldsOnLayout.
			new ComponentBinding(config, "limitedToFieldsOnLayout", whichFieldsGroup, "linkedObject").install();
			new ComponentBinding(config, "syncDirectionLabel", tableDirectionButton, "text");
			// Shares the outer toggle, so this button cycles its icon the same way as the
			// single-table arrow.
			tableDirectionButton.addActionListener(directionToggleAction);
			// The button's text follows this table's syncDirectionLabel property.
			new Binding(config, "syncDirectionLabel", tableDirectionButton, "text").install();

			final Binding uuidBinding = new ComponentBinding(config, "UUID", pkMenu, "selectedIndex");
			// Maps combo index 0 to UUID false and index 1 to UUID true, matching the two entries
			// set in pkMenu's model.
			uuidBinding.linkIndexSecondary(Boolean.FALSE, Boolean.TRUE);
			uuidBinding.install();

			// The checkbox's selected state follows this table's autoMergeEnabled directly.
			new ComponentBinding(config, "autoMergeEnabled", autoMergeCheckbox, "selected").install();
			final ComponentBinding conflictBinding = new ComponentBinding(config, "conflictStrategy", conflictMenu, "selectedIndex");
			// Index order here is UserPicks, MostRecentWins, HubWins, EmailAdministrator, which is
			// the order the combo shows them.
			conflictBinding.linkIndexSecondary(ConflictStrategy.UserPicks, ConflictStrategy.MostRecentWins, ConflictStrategy.HubWins, ConflictStrategy.EmailAdministrator);
			conflictBinding.install();

		}// end method
	}// end inner class

	/**
	 * The per-table card: row 0 holds seven heading labels in columns 0 to 6, and
	 * addMultiConfigRow places each table's cells in the same columns from row 1 down.
	 */
	private class MultiRowHeader extends JPanel
	{
		private javax.swing.JLabel whichFieldsLabel;

		private MultiRowHeader()
		{
			initComponents();
		}// end constructor

		/**
		 * Only the heading row is built here; table rows and the spacer are added and removed on
		 * each show by the outer class.
		 */
		private void initComponents()
		{
			final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
			final javax.swing.JLabel label9 = new javax.swing.JLabel();
			final javax.swing.JLabel label10 = new javax.swing.JLabel();
			final javax.swing.JLabel label14 = new javax.swing.JLabel();
			final javax.swing.JLabel label11 = new javax.swing.JLabel();
			final javax.swing.JLabel label12 = new javax.swing.JLabel();
			final javax.swing.JLabel label13 = new javax.swing.JLabel();
			whichFieldsLabel = new javax.swing.JLabel();

			setLayout(new java.awt.GridBagLayout());
			((java.awt.GridBagLayout)this.getLayout()).columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			((java.awt.GridBagLayout)this.getLayout()).rowHeights = new int[]{0, 0};
			( (java.awt.GridBagLayout)this.getLayout()).columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};
			( (java.awt.GridBagLayout)this.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};
			label9.setText(bundle.getString("TableConfigurationPanel.label9.text"));  //NOI18N
			// Each heading is set bold and two points smaller than the label's default font.
			label9.setFont(label9.getFont().deriveFont(label9.getFont().getStyle() | java.awt.Font.BOLD, label9.getFont().getSize() - 2.0f));
			add(label9, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			label10.setText(bundle.getString("TableConfigurationPanel.label10.text"));  //NOI18N
			label10.setFont(label10.getFont().deriveFont(label10.getFont().getStyle() | java.awt.Font.BOLD, label10.getFont().getSize() - 2.0f));
			add(label10, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			label14.setText(bundle.getString("TableConfigurationPanel.label14.text"));  //NOI18N
			label14.setFont(label14.getFont().deriveFont(label14.getFont().getStyle() | java.awt.Font.BOLD, label14.getFont().getSize() - 2.0f));
			add(label14, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			label11.setText(bundle.getString("TableConfigurationPanel.label11.text"));  //NOI18N
			label11.setFont(label11.getFont().deriveFont(label11.getFont().getStyle() | java.awt.Font.BOLD, label11.getFont().getSize() - 2.0f));
			add(label11, new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			label12.setText(bundle.getString("TableConfigurationPanel.label12.text"));  //NOI18N
			label12.setFont(label12.getFont().deriveFont(label12.getFont().getStyle() | java.awt.Font.BOLD, label12.getFont().getSize() - 2.0f));
			add(label12, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			label13.setText(bundle.getString("TableConfigurationPanel.label13.text"));  //NOI18N
			label13.setFont(label13.getFont().deriveFont(label13.getFont().getStyle() | java.awt.Font.BOLD, label13.getFont().getSize() - 2.0f));
			add(label13, new java.awt.GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 5), 0, 0));
			whichFieldsLabel.setText(bundle.getString("TableConfigurationPanel.whichFieldsLabel.text"));  //NOI18N
			whichFieldsLabel.setFont(whichFieldsLabel.getFont().deriveFont(whichFieldsLabel.getFont().getStyle() | java.awt.Font.BOLD, whichFieldsLabel.getFont().getSize() - 2.0f));
			// The last heading has no right inset, like the last cell of each MultiTablePanel row.
			add(whichFieldsLabel, new java.awt.GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		}
	}// end inner class

}// end class
