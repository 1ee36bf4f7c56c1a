/*
 * Builds six number spinners seeded from the node's DynamoProperties and writes each change
 * straight back to the matching setter. The labels come from the resource bundle under keys built
 * from one name list, laid out beside the spinners in a two-column grid under a header. The panel
 * only pushes values into the properties and never reads them back after construction.
 */
package com.nortetix.sync.dynamodb;

import com.nortetix.mirror.config.client.ConfigClientNodes;
import com.nortetix.mirror.config.client.WizardModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Wizard page shown after the tables are chosen for a DynamoDB store: the read and write capacity the
 * sync gives each table it creates, and the most capacity it may use per table and for the account
 * (0 for no limit).
 */
public class DynamoDBPostConfigPanel extends JPanel {

	private final DynamoProperties properties;

	public DynamoDBPostConfigPanel(final WizardModel model, final boolean hub, final ConfigClientNodes clientNodeInfo) {
		// The cast needs the node to hold DynamoProperties; it must come before initComponents,
		// which reads the current values.
		properties = (DynamoProperties) clientNodeInfo.getDatabaseProperties();
		initComponents();
	}

	private void initComponents() {
		final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
		panel1 = new JPanel();
		headerLabel = new JLabel();
		// SpinnerNumberModel throws IllegalArgumentException if the stored value is outside its
		// range. Capacities run from 1 to 40000, per-table limits from 0 to 40000, and account
		// limits from 0 to 80000.
		readCapacitySpinner = new JSpinner(new SpinnerNumberModel(properties.getReadCapacity(), 1, 40000, 1));
		writeCapacitySpinner = new JSpinner(new SpinnerNumberModel(properties.getWriteCapacity(), 1, 40000, 1));
		maxTableReadSpinner = new JSpinner(new SpinnerNumberModel(properties.getMaxTableRead(), 0, 40000, 1));
		maxTableWriteSpinner = new JSpinner(new SpinnerNumberModel(properties.getMaxTableWrite(), 0, 40000, 1));
		maxAccountReadSpinner = new JSpinner(new SpinnerNumberModel(properties.getMaxAccountRead(), 0, 80000, 1));
		maxAccountWriteSpinner = new JSpinner(new SpinnerNumberModel(properties.getMaxAccountWrite(), 0, 80000, 1));

		// ======== this ========
		setLayout(new BorderLayout());

		// ======== panel1 ========
		panel1.setLayout(new GridBagLayout());
		headerLabel.setText(bundle.getString("DynamoDBPostConfigPanel.headerLabel.text"));
		panel1.add(headerLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
		// Both arrays are walked by the same index, so they must keep the same length and order;
		// entry i goes on row i + 1, under the header.
		final String[] labels = {"readCapacity", "writeCapacity", "maxTableRead", "maxTableWrite", "maxAccountRead", "maxAccountWrite"};
		final JSpinner[] spinners = {readCapacitySpinner, writeCapacitySpinner, maxTableReadSpinner, maxTableWriteSpinner, maxAccountReadSpinner, maxAccountWriteSpinner};
		for (int i = 0; i < labels.length; i++) {
			// Key example: maxTableRead becomes DynamoDBPostConfigPanel.maxTableRead.text.
			panel1.add(new JLabel(bundle.getString("DynamoDBPostConfigPanel." + labels[i] + ".text")), new GridBagConstraints(0, i + 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
			// An ipadx of 40 widens each spinner by 40 pixels.
			panel1.add(spinners[i], new GridBagConstraints(1, i + 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 40, 0));
		}
		// In the top region, the grid keeps its preferred height instead of stretching.
		add(panel1, BorderLayout.NORTH);

		// Listeners are added after the models are built, so the starting values are not written
		// back; only later changes reach the setters.
		readCapacitySpinner.addChangeListener(e -> properties.setReadCapacity((Integer) readCapacitySpinner.getValue()));
		writeCapacitySpinner.addChangeListener(e -> properties.setWriteCapacity((Integer) writeCapacitySpinner.getValue()));
		maxTableReadSpinner.addChangeListener(e -> properties.setMaxTableRead((Integer) maxTableReadSpinner.getValue()));
		maxTableWriteSpinner.addChangeListener(e -> properties.setMaxTableWrite((Integer) maxTableWriteSpinner.getValue()));
		maxAccountReadSpinner.addChangeListener(e -> properties.setMaxAccountRead((Integer) maxAccountReadSpinner.getValue()));
		maxAccountWriteSpinner.addChangeListener(e -> properties.setMaxAccountWrite((Integer) maxAccountWriteSpinner.getValue()));
	}

	private JPanel panel1;
	private JLabel headerLabel;
	private JSpinner readCapacitySpinner;
	private JSpinner writeCapacitySpinner;
	private JSpinner maxTableReadSpinner;
	private JSpinner maxTableWriteSpinner;
	private JSpinner maxAccountReadSpinner;
	private JSpinner maxAccountWriteSpinner;
}
