/*
 * Builds the wizard page for a FileMaker Go spoke and keeps its controls tied to two models
 * through bindings. The copy/separate radio pair is bound to the current configuration's
 * schemaMapped flag, where true means a separate file, and the host, database, user and password
 * fields are bound to the server file held in this spoke's properties. prepareToMakeVisible fills
 * in defaults before the page shows, and validateBeforeNext decides whether the wizard may move
 * on. In copy mode it copies the hub's host and database and always accepts, while a separate file
 * must be named and checked against the server; the mobile file fields are shown only while the
 * separate option is selected.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.BindingButtonGroup;
import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.NoSuchDatabaseException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Settings of a FileMaker Pro/Go spoke: whether the file on the devices is a copy of the hub file or a separate
 * mobile file with its own schema, and for a separate file, where it is hosted so that it can be set up and
 * downloaded to the devices.
 */
public class FMGoConfigPanelV6 extends DatabaseConfigPanel {

	/**
	 * Cast from the node info's properties, so this panel works only for nodes whose properties
	 * are FileMakerGoPropertiesV6; it is set before initComponents because the bindings there use
	 * it.
	 */
	private final FileMakerGoPropertiesV6 properties;

	public FMGoConfigPanelV6(final WizardModel model, final IDatabaseType type, final boolean hub, final ConfigClientNodes clientNodeInfo) {
		super(model, type, hub, clientNodeInfo);
		properties = (FileMakerGoPropertiesV6) clientNodeInfo.getDatabaseProperties();
		initComponents();
	}

	/**
	 * The hosted copy of the mobile file.
	 */
	public FMServerPropertiesV6 getServerFile() {
		// The bindings reach this through the path serverFile, so renaming this getter would break
		// those paths in initComponents.
		return properties.getServerProperties();
	}

	@Override
	public void prepareToMakeVisible() {
		// A new mobile file is looked for on the hub's server unless another one is given
		final DatabaseProperties hubProperties = model.getSource().getDatabaseProperties();
		// Only an empty hostname is replaced, so a host typed earlier survives when the page is
		// shown again; if the hub is of any other type, the hostname stays empty.
		if (StringUtils.isEmpty(getServerFile().getHostname()) && hubProperties instanceof FMServerPropertiesV6) {
			getServerFile().setHostname(((FMServerPropertiesV6) hubProperties).getHostname());
		}
		// Marks the server file as not the hub's each time the page is shown.
		getServerFile().setHub(false);
	}

	@Override
	public boolean validateBeforeNext() throws FeedbackException {
		// Called before the bound properties are read, as in chooseDatabaseButtonActionPerformed.
		ComponentBinding.triggerActiveBinding();
		final DatabaseProperties hubProperties = model.getSource().getDatabaseProperties();
		if (!model.getCurrentConfig().isSchemaMapped()) {
			// The devices get a copy of the hub file
			if (hubProperties instanceof FMServerPropertiesV6) {
				final FMServerPropertiesV6 hubFile = (FMServerPropertiesV6) hubProperties;
				// Overwrites whatever was entered for a separate file, so returning to copy mode
				// replaces those two values; if the hub is not a server file, nothing is copied
				// and the page still passes.
				getServerFile().setHostname(hubFile.getHostname());
				getServerFile().setDatabase(hubFile.getDatabase());
			}
			return true;
		}
		// Only the database name is checked here, before the server file's own validate runs.
		if (StringUtils.isEmpty(getServerFile().getDatabase())) {
			throw new FeedbackException(resourceBundle.getString("FMGoConfigPanelV6.error.noDatabase"));
		}
		getServerFile().validate();
		try {
			// Asks the server to check the database (CHECK_DATABASE). A cancel returns false, so
			// the page stays without an error, while a missing database or a license problem
			// becomes a FeedbackException that carries the cause.
			new DatabaseIntrospector(model.getConfigServer(), properties).validateDatabaseProperties(this, model, EnumSet.of(ValidationParam.CHECK_DATABASE), false, true, false);
			return true;
		} catch (final CanceledException e) {
			return false;
		} catch (NoSuchDatabaseException | InvalidLicenseException e) {
			throw new FeedbackException(e);
		}
	}

	private void chooseDatabaseButtonActionPerformed() {
		ComponentBinding.triggerActiveBinding();
		// The chooser starts from the current text; null means nothing was chosen, and the field
		// is left as it is.
		final String chosen = super.chooseDatabase(databaseField.getText());
		if (chosen != null) {
			getServerFile().setDatabase(chosen);
			databaseField.setText(chosen);
		}
	}

	private void updateVisibility() {
		// Only the mobile file panel is hidden; the SSL checkbox lies outside it in panel1 and
		// stays visible in both modes, and revalidate lets the layout reclaim the hidden panel's
		// space.
		mobileFilePanel.setVisible(separateButton.isSelected());
		revalidate();
	}

	private void initComponents() {
		final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
		panel1 = new JPanel();
		headerLabel = new JLabel();
		copyButton = new JRadioButton();
		separateButton = new JRadioButton();
		mobileFilePanel = new JPanel();
		label1 = new JLabel();
		hostField = new JTextField();
		label2 = new JLabel();
		databaseField = new JTextField();
		chooseButton = new JButton();
		label3 = new JLabel();
		userField = new JTextField();
		label4 = new JLabel();
		passwordField = new JPasswordField();
		sslCheckbox = new JCheckBox();

		// ======== this ========
		setLayout(new BorderLayout());

		// ======== panel1 ========
		panel1.setLayout(new GridBagLayout());

		headerLabel.setText(bundle.getString("FMGoConfigPanelV6.headerLabel.text"));
		panel1.add(headerLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		copyButton.setText(bundle.getString("FMGoConfigPanelV6.copyButton.text"));
		panel1.add(copyButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		separateButton.setText(bundle.getString("FMGoConfigPanelV6.separateButton.text"));
		panel1.add(separateButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 0), 0, 0));

		// ======== mobileFilePanel ========
		mobileFilePanel.setLayout(new GridBagLayout());
		((GridBagLayout) mobileFilePanel.getLayout()).columnWidths = new int[] {0, 200, 0};
		label1.setText(bundle.getString("FMGoConfigPanelV6.label1.text"));
		mobileFilePanel.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		// Host, user and password span two columns, reaching under the choose button; the database
		// field takes only column 1, so the button fits beside it in column 2.
		mobileFilePanel.add(hostField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		label2.setText(bundle.getString("FMGoConfigPanelV6.label2.text"));
		mobileFilePanel.add(label2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		mobileFilePanel.add(databaseField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		chooseButton.setText(bundle.getString("FMGoConfigPanelV6.chooseButton.text"));
		chooseButton.addActionListener(e -> chooseDatabaseButtonActionPerformed());
		mobileFilePanel.add(chooseButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		label3.setText(bundle.getString("FMGoConfigPanelV6.label3.text"));
		mobileFilePanel.add(label3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		mobileFilePanel.add(userField, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		label4.setText(bundle.getString("FMGoConfigPanelV6.label4.text"));
		mobileFilePanel.add(label4, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		mobileFilePanel.add(passwordField, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		panel1.add(mobileFilePanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 10, 0), 0, 0));

		sslCheckbox.setText(bundle.getString("FMGoConfigPanelV6.sslCheckbox.text"));
		panel1.add(sslCheckbox, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(panel1, BorderLayout.NORTH);

		final BindingButtonGroup areDbsIdentical = new BindingButtonGroup();
		areDbsIdentical.add(copyButton);
		areDbsIdentical.add(separateButton);
		// FALSE selects the copy option and TRUE the separate option, matching the schemaMapped
		// values bound next.
		areDbsIdentical.link(Boolean.FALSE, copyButton.getModel());
		areDbsIdentical.link(Boolean.TRUE, separateButton.getModel());
		// The path starts at the wizard model and goes through its current configuration, unlike
		// the field bindings below, which start at this panel.
		new ComponentBinding(model, "currentConfig.schemaMapped", areDbsIdentical, "linkedObject").install();
		// Fires when the user clicks in the group; the starting state comes from the
		// updateVisibility call at the end.
		areDbsIdentical.addActionListener(e -> updateVisibility());

		new ComponentBinding(this, "serverFile.hostname", hostField, "text").install();
		new ComponentBinding(this, "serverFile.database", databaseField, "text").install();
		new ComponentBinding(this, "serverFile.username", userField, "text").install();
		new ComponentBinding(this, "serverFile.password", passwordField, "text").install();
		// SSL belongs to the spoke's own properties, not to the server file bound above.
		new ComponentBinding(properties, "ssl", sslCheckbox, "selected").install();
		// Run once after the bindings, so the panel's visibility matches the selection at
		// construction.
		updateVisibility();
	}

	private JPanel panel1;
	private JLabel headerLabel;
	private JRadioButton copyButton;
	private JRadioButton separateButton;
	private JPanel mobileFilePanel;
	private JLabel label1;
	private JTextField hostField;
	private JLabel label2;
	private JTextField databaseField;
	private JButton chooseButton;
	private JLabel label3;
	private JTextField userField;
	private JLabel label4;
	private JPasswordField passwordField;
	private JCheckBox sslCheckbox;
}
