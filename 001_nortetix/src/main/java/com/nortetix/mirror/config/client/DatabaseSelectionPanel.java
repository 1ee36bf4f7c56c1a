/*
 * Wizard step that lets the user pick a database type for either the hub or a spoke, then shows
 * that type's own configuration panel beside the list. prepareToMakeVisible fetches the types from
 * the config server on a background worker and filters them by role and sync type. It also
 * restores any earlier choice and then calls typesValueChanged, which builds the sub-panel by
 * reflection. saveChanges requires a selection, copies the node settings into the config and runs
 * the sub-panel's validation off the event thread. The hub flag, fixed at construction, picks
 * which ConfigClientNodes every method reads and writes, and prepareToMakeVisible must run before
 * saveChanges or getCrumbName because it sets resourceBundle.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FileMakerGoProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.SyncType;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Panel that allows user to select FileMaker or SQL. The selection determines which
 * sub-panel is displayed.
 */
public class DatabaseSelectionPanel extends WizardPanel {

	private final WizardModel model;
	/**
	 * Sub-panel for the current selection; null when the selected type names no panel class, and
	 * saveChanges treats null as passing validation.
	 */
	private DatabaseConfigPanel databaseConfigPanel;
	private final boolean hub;
	/**
	 * Assigned in prepareToMakeVisible; stays null until then.
	 */
	private ResourceBundle resourceBundle;

	public DatabaseSelectionPanel(final WizardModel model, boolean hub) {
		this.model = model;
		this.hub = hub;
		initComponents();
	}

	/**
	 * Runs on every list selection event and once at the end of prepareToMakeVisible, so the
	 * config area always matches the list.
	 */
	private void typesValueChanged() {
		final IDatabaseType selectedType = types.getSelectedValue();
		// Cleared first so the previous type's panel is never left next to the new one.
		configPanel.removeAll();
		configPanel.setVisible(true);
		if (selectedType != null) {
			// Recording the choice on the node lets model.updateConfigFromConfigClientNodes in
			// saveChanges pick it up.
			model.getConfigClientNodes(hub).setSelectedType(selectedType);
			configPanel.setVisible(true);
			String configPanelClassName = selectedType.getDatabaseConfigPanelClassName();
			if (configPanelClassName == null) {
				databaseConfigPanel = null;
			} else {
				try {
					// Loaded through the type's own class loader, so the panel class is found
					// wherever the type class itself was loaded from.
					@SuppressWarnings("unchecked") Class<? extends DatabaseConfigPanel> configPanelClass = (Class<? extends DatabaseConfigPanel>)
						selectedType.getClass().getClassLoader().loadClass(configPanelClassName);
					// The panel class needs a public constructor taking exactly these four
					// parameter types in this order; a mismatch surfaces through the generic catch
					// below as a RuntimeException.
					databaseConfigPanel = configPanelClass.getConstructor(WizardModel.class, IDatabaseType.class, boolean.class, ConfigClientNodes.class).newInstance(model, selectedType, hub, model.getConfigClientNodes(hub));
					databaseConfigPanel.prepareToMakeVisible();
					configPanel.add(databaseConfigPanel);
				} catch (ClassNotFoundException e) {
					// A type naming a class that cannot be found is treated as a programming error
					// rather than user feedback.
					throw new IllegalStateException("There is a bug in " + selectedType + "; it specifies a non-existent configPanelClassName: " + configPanelClassName);
				} catch (Exception e) {
					throw new RuntimeException("Could not create an object of type " + configPanelClassName + ": " + e.toString(), e);
				}
			}
			// Children changed after layout, so the container must be revalidated and repainted
			// for the new panel to appear.
			configPanel.revalidate();
			configPanel.repaint();
		} else if (hub) {
			configPanel.add(welcomeLabel);
		}
	}

	private void createUIComponents() {
		// Overridden so the tooltip describes whichever list item is under the pointer instead of
		// one fixed string.
		types = new JList<IDatabaseType>() {
			@Override
			public String getToolTipText(MouseEvent event) {
				int index = locationToIndex(event.getPoint());
				IDatabaseType item = getModel().getElementAt(index);
				return item.getSelectionInfo();
			}
		};
	}

	/**
	 * types is created by createUIComponents first because the code below sets its model and
	 * listener.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		createUIComponents();

		final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
		headerLabel = new JLabel();
		panel2 = new JPanel();
		configPanel = new JPanel();
		panel1 = new JPanel();
		typesScrollPane = new JScrollPane();
		dbIcon = new JLabel();
		myDbNotInListButton = new JButton();
		welcomeLabel = new JLabel();

		//======== this ========
		setLayout(new BorderLayout(5, 5));

		//---- headerLabel ----
		headerLabel.setText(bundle.getString("DatabaseSelectionPanel.headerLabel.text"));
		// OR-ing in BOLD keeps any existing style bits, such as italic, while adding bold.
		headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getStyle() | Font.BOLD));
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(headerLabel, BorderLayout.NORTH);

		//======== panel2 ========
		{
			panel2.setLayout(new BorderLayout());

			//======== configPanel ========
			{
				configPanel.setMinimumSize(new Dimension(20, 200));
				configPanel.setLayout(new GridBagLayout());
				((GridBagLayout) configPanel.getLayout()).rowHeights = new int[] {590};
				((GridBagLayout) configPanel.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0};
				((GridBagLayout) configPanel.getLayout()).rowWeights = new double[] {1.0};
			}
			panel2.add(configPanel, BorderLayout.NORTH);
		}
		add(panel2, BorderLayout.CENTER);

		//======== panel1 ========
		{
			panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));

			//======== typesScrollPane ========
			{
				//---- types ----
				types.setModel(new AbstractListModel() {
					String[] values = {
						"Customize the model",
						"in the source code"
					};
					public int getSize() { return values.length; }
					public Object getElementAt(int i) { return values[i]; }
				});
				types.addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						typesValueChanged();
					}
				});
				typesScrollPane.setViewportView(types);
			}
			panel1.add(typesScrollPane);

			//---- dbIcon ----
			dbIcon.setText("textGoesHere");
			panel1.add(dbIcon);
		}
		add(panel1, BorderLayout.WEST);

		//---- myDbNotInListButton ----
		myDbNotInListButton.setText(bundle.getString("DatabaseSelectionPanel.myDbNotInListButton.text"));

		//---- welcomeLabel ----
		welcomeLabel.setText(bundle.getString("DatabaseSelectionPanel.welcomeLabel.text"));
		// The disabled-text colour makes the welcome hint look muted.
		welcomeLabel.setForeground(UIManager.getColor("Button.disabledText"));
		welcomeLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/grayarrow.png")));
		welcomeLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		welcomeLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		welcomeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		welcomeLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	/**
	 * In the server-to-Go mode the hub is preselected as a new server type and shown, while the
	 * spoke step is skipped after giving the first destination Go properties; selection works only
	 * if the list holds an element equal to the new instance.
	 */
	@Override
	WizardPanel.DisplayMode shouldDisplay() {
		if (Application.isFmServer2FmGo()) {
			if (hub) {
				types.setSelectedValue(new FileMakerServer(), false);
				return DisplayMode.display;
			}
			model.getFirstDestination().setDatabaseProperties(new FileMakerGoProperties());
			return DisplayMode.invisible;
		}
		return DisplayMode.display;
	}

	public void prepareToMakeVisible(WizardDialog dialog) {
		resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");
		Vector<IDatabaseType> allTypes;
		try {
			// Both role labels are read before the worker starts so the progress message can name
			// the role being configured.
			final String hubString = resourceBundle.getString("hub");
			final String spoke = resourceBundle.getString("spoke");
			allTypes = new SwingWaiter<Vector<IDatabaseType>>(new SwingWorker<Vector<IDatabaseType>, Object>() {
				protected Vector<IDatabaseType> doInBackground() throws Exception {
					return new Vector<IDatabaseType>(model.getConfigServer().getDatabaseTypes());
				}
			}, this, MessageFormat.format(resourceBundle.getString("gui.fetching.database.types")
				.replace("'", "''"), hub ? hubString : spoke), resourceBundle.getString("gui.communicating.with.server")).execute();
		} catch (Exception e) {
			throw new RuntimeException("Couldn't get the list of database types from the server", e);
		}
		// The hub keeps only types that can be a hub; a spoke keeps only spoke-capable types and,
		// for serverToServer sync, also drops every fmClient-classified type.
		if (hub) {
			allTypes.removeIf(type -> !type.isCanBeHub());
		} else {
			allTypes.removeIf(type -> !type.isCanBeSpoke());
			if (model.getCurrentConfig().getSyncType() == SyncType.serverToServer) {
				allTypes.removeIf(type -> type.getDatabaseClassification() == DatabaseClassification.fmClient);
			}
		}
		types.setModel(new DefaultComboBoxModel<IDatabaseType>(allTypes));
		types.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
				Component label = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setIcon(((IDatabaseType) value).getIcon());
				final String selectionInfo = ((IDatabaseType) value).getSelectionInfo();
				if (label instanceof JLabel) {
					((JLabel) label).setText(((IDatabaseType) value).getSelectionName());
				}
				if (selectionInfo == null) return label;
				JLabel tooltip = new JLabel(Application.getHelpIcon());
				tooltip.setToolTipText(selectionInfo);
				tooltip.setOpaque(false);
				JComponent result = new JPanel(new FlowLayout(FlowLayout.LEFT));
				// The wrapper copies the list's selection colours, otherwise a selected row with a
				// help icon would not look highlighted.
				if (isSelected) {
					result.setBackground(list.getSelectionBackground());
					result.setForeground(list.getSelectionForeground());
				} else {
					result.setBackground(list.getBackground());
					result.setForeground(list.getForeground());
				}
				((JComponent) label).setBorder(null);
				result.add(label);
				result.add(tooltip);
				return result;
			}
		});
		DatabaseProperties databaseProperties = model.getConfigClientNodes(hub).getDatabaseProperties();
		dbIcon.setVisible(false);
		// A saved choice is restored; for the hub with fmClientTofmServer, or a spoke with
		// fmClientTofmServer or fmClientToSqlServer, the list is swapped for a fixed icon label
		// showing the saved type and name.
		if (databaseProperties != null) {
			types.setSelectedValue(databaseProperties.getType(), false);
			SyncType syncType = model.getCurrentConfig().getSyncType();
			boolean hideDbTypeSelection = (hub && syncType == SyncType.fmClientTofmServer)
											|| (!hub && (syncType == SyncType.fmClientTofmServer || syncType == SyncType.fmClientToSqlServer));
			if (hideDbTypeSelection) {
				typesScrollPane.setVisible(false);
				dbIcon.setVisible(true);
				dbIcon.setIcon(databaseProperties.getType().getIcon());
				dbIcon.setText(databaseProperties.getName());
				dbIcon.setSize(dbIcon.getPreferredSize());
			}
		}
		if (hub) {
			headerLabel.setText(resourceBundle.getString("gui.selectTypeAndLocationOfHub"));
		} else if (model.isCreateDatabase()) {
			headerLabel.setText(resourceBundle.getString("gui.enterInfoForDatabaseToBeCreated"));
		} else {
			headerLabel.setText(resourceBundle.getString("gui.enterInfoForSpokeDatabase"));
		}
		// fmClientTofmServer hides the list even with no saved properties; otherwise a single
		// remaining type is selected automatically, e.g. a one-element list gets index 0.
		if (model.getCurrentConfig().getSyncType() == SyncType.fmClientTofmServer) {
			typesScrollPane.setVisible(false);
		} else if (types.getModel().getSize() == 1) {
			types.setSelectedIndex(0);
		}
		// Called directly so the config area is rebuilt even when no selection event fired, such
		// as when nothing is selected.
		typesValueChanged();
	}

	/**
	 * Returns true to let the wizard move on, false to stay, or throws FeedbackException with a
	 * message for the user.
	 */
	public boolean saveChanges() throws FeedbackException {
		// Called before any check so the currently active binding is triggered ahead of reading
		// the model.
		ComponentBinding.triggerActiveBinding();
		if (types.getSelectedValue() == null) {
			throw new FeedbackException(resourceBundle.getString("gui.error.select.a.database.type"));
		}
		// The config is updated from the nodes before the sub-panel validates.
		model.updateConfigFromConfigClientNodes();
		SwingWorker<Boolean, Object> swingWorker = new SwingWorker<Boolean, Object>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				// Validation may contact the server, so it runs in the worker; with no sub-panel
				// the step passes.
				return databaseConfigPanel == null || databaseConfigPanel.validateBeforeNext();
			}
		};
		try {
			return new SwingWaiter<Boolean>(swingWorker, this, null, resourceBundle.getString("gui.communicating.with.server")).execute();
		} catch (Exception e) {
			// A license failure schedules the license dialog on the event thread and keeps the
			// user on this step; any other failure becomes a FeedbackException carrying its
			// message.
			if (e.getCause() instanceof InvalidLicenseException) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						LicenseManagementDialog.handleLicenseException((InvalidLicenseException) e.getCause());
					}
				});
				return false;
			}
			throw new FeedbackException(e.getMessage(), e);
		}
	}

	/**
	 * Breadcrumb text depends on the role and needs resourceBundle, which is set in
	 * prepareToMakeVisible.
	 */
	public String getCrumbName() {
		return hub ? resourceBundle.getString("crumb.dbSelect.hub") : resourceBundle.getString("crumb.dbSelect.spoke");
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JLabel headerLabel;
	private JPanel panel2;
	private JPanel configPanel;
	private JPanel panel1;
	private JScrollPane typesScrollPane;
	private JList<IDatabaseType> types;
	private JLabel dbIcon;
	private JButton myDbNotInListButton;
	private JLabel welcomeLabel;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
