/*
 * Shows a form for the IMAP connection settings and checks them before the wizard moves on. The
 * constructor takes the IMAPProperties object from the wizard's source node when this panel is the
 * hub, and from the first destination otherwise, and only then builds the components. The text
 * fields and the checkbox are bound to that object's properties. validateBeforeNext runs three
 * checks in order: the object's own validation, a DNS lookup of the host, and a database check
 * done through DatabaseIntrospector.
 */
package com.nortetix.mirrorsync.imap.client;

import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.client.ConfigClientNodes;
import com.nortetix.mirror.config.client.DatabaseConfigPanel;
import com.nortetix.mirror.config.client.DatabaseIntrospector;
import com.nortetix.mirror.config.client.WizardModel;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.mirrorsync.imap.IMAPProperties;
import com.nortetix.sync.NoSuchDatabaseException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class IMAPDatabaseConfigPanel extends DatabaseConfigPanel {

	private static final Logger log = Logger.getLogger(IMAPDatabaseConfigPanel.class.getName());
	private final IMAPProperties properties;

	/**
	 * The hub flag decides which node's properties this panel edits, and the superclass gets the
	 * same flag.
	 */
	public IMAPDatabaseConfigPanel(final WizardModel model, final IDatabaseType type, final boolean hub, final ConfigClientNodes clientNodeInfo) {
		super(model, type, hub, clientNodeInfo);
		final ConfigClientNodes configClientNodes = (hub ? model.getSource() : model.getFirstDestination());
		// The cast assumes the node's database properties are IMAP properties, so any other type
		// fails here with ClassCastException.
		properties = (IMAPProperties) configClientNodes	.getDatabaseProperties();
		// This must come after properties is set, because initComponents binds the fields to that
		// object.
		initComponents();

	}

	/**
	 * Returns true to let the wizard advance and false when the introspection check is canceled;
	 * other failures are thrown.
	 */
	@Override
	public boolean validateBeforeNext() throws FeedbackException {
		properties.validate();
		try {
			// A host that cannot be resolved is rejected here, before any connection attempt is
			// made.
			InetAddress.getByName(properties.getHost());
		} catch (final UnknownHostException e) {
			throw new MirrorSyncException("Cannot resolve host " + properties.getHost());
		}
		try {
			// The database existence check runs with hub and its negation as the two side flags,
			// so exactly one of them is true.
			new DatabaseIntrospector(model.getConfigServer(), properties).validateDatabaseProperties(this, model, EnumSet.of(ValidationParam.CHECK_DATABASE), hub, !hub, false);
			return true;
		} catch (final CanceledException e) {
			// A cancel is not an error, so the user stays on this page without a message.
			return false;
		} catch (NoSuchDatabaseException | InvalidLicenseException e) {
			// Wrapping both checked exceptions in FeedbackException is what lets them leave
			// through this method's throws clause.
			throw new FeedbackException(e);
		}
	}

	/**
	 * Lays out a grid of five rows. The first three rows hold host, username and password, each
	 * spanning columns 1 and 2. The fourth row puts the port in column 1 and SSL in column 2. The
	 * last row holds two labels, and the bindings are installed at the end.
	 */
	private void initComponents() {
		final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
		panel1 = new JPanel();
		label1 = new JLabel();
		hostField = new JTextField();
		label2 = new JLabel();
		usernameField = new JTextField();
		label3 = new JLabel();
		passwordField = new JPasswordField();
		label4 = new JLabel();
		portField = new JTextField();
		sslCheckbox = new JCheckBox();
		label5 = new JLabel();
		label6 = new JLabel();

		// ======== this ========
		setLayout(new BorderLayout());

		// ======== panel1 ========
		panel1.setLayout(new GridBagLayout());
		((GridBagLayout) panel1.getLayout()).columnWidths = new int[] {0, 66, 156, 0};
		((GridBagLayout) panel1.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0};
		((GridBagLayout) panel1.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};
		((GridBagLayout) panel1.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

		// ---- label1 ----
		label1.setText(bundle.getString("IMAPDatabaseConfigPanel.label1.text"));
		panel1.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		panel1.add(hostField, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		// ---- label2 ----
		label2.setText(bundle.getString("IMAPDatabaseConfigPanel.label2.text"));
		panel1.add(label2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		panel1.add(usernameField, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		// ---- label3 ----
		label3.setText(bundle.getString("IMAPDatabaseConfigPanel.label3.text"));
		panel1.add(label3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		panel1.add(passwordField, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		// ---- label4 ----
		label4.setText(bundle.getString("IMAPDatabaseConfigPanel.label4.text"));
		panel1.add(label4, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		panel1.add(portField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		// ---- sslCheckbox ----
		sslCheckbox.setText(bundle.getString("IMAPDatabaseConfigPanel.sslCheckbox.text"));
		panel1.add(sslCheckbox, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		// ---- label5 ----
		label5.setText(bundle.getString("IMAPDatabaseConfigPanel.label5.text"));
		// The bottom row has zero bottom inset because no row follows it.
		panel1.add(label5, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));

		// ---- label6 ----
		label6.setText(bundle.getString("IMAPDatabaseConfigPanel.label6.text"));
		panel1.add(label6, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		add(panel1, BorderLayout.CENTER);

		// The bindings come after every component exists, and each pairs a named bean property of
		// properties with the named component property.
		new ComponentBinding(properties, "host", hostField, "text").install();
		new ComponentBinding(properties, "username", usernameField, "text").install();
		new ComponentBinding(properties, "password", passwordField, "text").install();
		new ComponentBinding(properties, "port", portField, "text").install();
		// The checkbox is bound through its "selected" state, while the text fields use "text".
		new ComponentBinding(properties, "ssl", sslCheckbox, "selected").install();
	}

	/**
	 * All of these components are created only in initComponents.
	 */
	private JPanel panel1;
	private JLabel label1;
	private JTextField hostField;
	private JLabel label2;
	private JTextField usernameField;
	private JLabel label3;
	private JPasswordField passwordField;
	private JLabel label4;
	private JTextField portField;
	private JCheckBox sslCheckbox;
	private JLabel label5;
	private JLabel label6;
}
