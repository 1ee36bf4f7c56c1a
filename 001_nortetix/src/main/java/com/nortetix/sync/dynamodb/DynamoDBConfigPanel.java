/*
 * Builds a four-field form for a DynamoDB store and checks it before the wizard moves on. Each
 * field is bound to one property of the node's DynamoProperties object. The constructor assigns
 * that object before initComponents, because initComponents needs it. validateBeforeNext calls
 * ComponentBinding.triggerActiveBinding, then the properties' own validate, then a database check
 * through DatabaseIntrospector; a cancel keeps the wizard on the page.
 */
package com.nortetix.sync.dynamodb;

import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.client.ConfigClientNodes;
import com.nortetix.mirror.config.client.DatabaseConfigPanel;
import com.nortetix.mirror.config.client.DatabaseIntrospector;
import com.nortetix.mirror.config.client.WizardModel;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.sync.NoSuchDatabaseException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Wizard page for a DynamoDB store: the AWS access key, secret key and region, and the prefix of the
 * store's table names.
 */
public class DynamoDBConfigPanel extends DatabaseConfigPanel {

	private final DynamoProperties properties;

	public DynamoDBConfigPanel(final WizardModel model, final IDatabaseType type, final boolean hub, final ConfigClientNodes clientNodeInfo) {
		super(model, type, hub, clientNodeInfo);
		// The cast fails with a ClassCastException if the node holds another kind of properties;
		// it must come before initComponents, whose bindings use this field.
		properties = (DynamoProperties) clientNodeInfo.getDatabaseProperties();
		initComponents();
	}

	@Override
	public boolean validateBeforeNext() throws FeedbackException {
		// Comes before the checks, so whatever it applies to the bound properties is in place when
		// they are read.
		ComponentBinding.triggerActiveBinding();
		properties.validate();
		try {
			// Only the database check is requested; returning true lets the wizard move on.
			new DatabaseIntrospector(model.getConfigServer(), properties).validateDatabaseProperties(this, model, EnumSet.of(ValidationParam.CHECK_DATABASE), hub, !hub, false);
			return true;
		} catch (final CanceledException e) {
			// A canceled check keeps the wizard on this page without an error.
			return false;
		} catch (NoSuchDatabaseException | InvalidLicenseException e) {
			// Both failures are wrapped in a FeedbackException for the wizard to report.
			throw new FeedbackException(e);
		}
	}

	private void initComponents() {
		final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
		panel1 = new JPanel();
		label1 = new JLabel();
		accessKeyField = new JTextField();
		label2 = new JLabel();
		secretKeyField = new JPasswordField();
		label3 = new JLabel();
		regionField = new JTextField();
		label4 = new JLabel();
		tablePrefixField = new JTextField();

		// ======== this ========
		setLayout(new BorderLayout());

		// ======== panel1 ========
		panel1.setLayout(new GridBagLayout());
		((GridBagLayout) panel1.getLayout()).columnWidths = new int[] {0, 250, 0};

		// Labels sit right-aligned in column 0 and fields fill column 1, which the columnWidths
		// setting keeps at least 250 pixels wide; all weights are 0, so the grid keeps its
		// preferred size and GridBagLayout centres it in panel1.
		label1.setText(bundle.getString("DynamoDBConfigPanel.label1.text"));
		panel1.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		panel1.add(accessKeyField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		label2.setText(bundle.getString("DynamoDBConfigPanel.label2.text"));
		panel1.add(label2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		panel1.add(secretKeyField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		label3.setText(bundle.getString("DynamoDBConfigPanel.label3.text"));
		panel1.add(label3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));
		panel1.add(regionField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		label4.setText(bundle.getString("DynamoDBConfigPanel.label4.text"));
		// The last row drops the 5-pixel bottom gap that the rows above use.
		panel1.add(label4, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));
		panel1.add(tablePrefixField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(panel1, BorderLayout.CENTER);

		// Each binding pairs a DynamoProperties property with the text of one field, so bindings
		// can be installed only once the fields exist.
		new ComponentBinding(properties, "awsAccessKey", accessKeyField, "text").install();
		new ComponentBinding(properties, "awsSecretKey", secretKeyField, "text").install();
		new ComponentBinding(properties, "awsRegionCode", regionField, "text").install();
		new ComponentBinding(properties, "tablePrefix", tablePrefixField, "text").install();
	}

	/**
	 * Created in initComponents, which the constructor calls, so they are null before that.
	 */
	private JPanel panel1;
	private JLabel label1;
	private JTextField accessKeyField;
	private JLabel label2;
	private JPasswordField secretKeyField;
	private JLabel label3;
	private JTextField regionField;
	private JLabel label4;
	private JTextField tablePrefixField;
}
