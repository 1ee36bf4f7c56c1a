/*
 * Shows a modal dialog where the user edits a table config's custom SQL qualifier and DISTINCT
 * flag, while a label previews the query built from them. Two component bindings write the text
 * area and checkbox into the config and call renderSampleQuery on each change. That method also
 * decides whether the username and user token inputs are shown. The Test button checks those
 * inputs and an optional timestamp, runs the example query through the model's config server, and
 * reports either the matched row count or the error, highlighting the failing part of the SQL when
 * the message carries a column position. OK only disposes the dialog, since the bindings have
 * already written the edits into the config.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.IEProcessLaunchException;
import com.nortetix.shared.LaunchBrowser;
import com.nortetix.shared.StringUtils;
import com.nortetix.swing.PlaceholderTextField;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for customizing the SQL qualifier for a given table, with a live
 * preview of the resulting query.
 */
@SuppressWarnings({"FieldCanBeLocal","unchecked", "SpellCheckingInspection"})
public class CustomSqlQualifierDialog extends JDialog {

	private final WizardModel model;
	private final TableConfig config;
	private final boolean hub;
	// These flags are recomputed by renderSampleQuery from the current qualifier and read by the
	// Test handler, so example values are demanded only for placeholders the qualifier actually
	// contains.
	private boolean hasUsername = false;
	private boolean hasUsertoken = false;

	// Delegates with no model and no config, so renderSampleQuery returns at once and no bindings
	// are installed; the preview keeps its initial placeholder text.
	public CustomSqlQualifierDialog(Frame owner) {
		this(owner, null, null, true);
	}

	// Builds the same form for a Dialog owner with model and config left null, giving the same
	// unbound behaviour as the Frame-only constructor.
	public CustomSqlQualifierDialog(Dialog owner) {
		super(owner, true);
		model = null;
		config = null;
		hub = true;
		initComponents();
	}

	public CustomSqlQualifierDialog(Frame owner, WizardModel model, TableConfig config, boolean hub) {
		super(owner, true);
		this.model = model;
		this.config = config;
		this.hub = hub;
		initComponents();
	}

	// Builds the preview from the config. For table orders, qualifier WHERE status = 1 and a mod
	// time column modified, the result is SELECT * FROM orders WHERE status = 1 AND modified >= ?.
	// With an empty qualifier it is SELECT * FROM orders WHERE modified >= ?. With an empty
	// qualifier and no mod time column, the preview ends in a bare WHERE.
	private void renderSampleQuery() {
		if (config == null) {
			return;
		}
		String exampleQuery = "SELECT " + (config.isCustomWhereClauseDistinct() ? "DISTINCT " : "") + "* FROM " + config.getTableName();
		String baseQualifier = config.getCustomWhereClause();
		if (StringUtils.isEmpty(baseQualifier)) {
			hasUsername = false;
			hasUsertoken = false;
			exampleQuery += " WHERE";
		} else {
			hasUsername = baseQualifier.contains("{MIRRORSYNC_USERNAME}");
			hasUsertoken = baseQualifier.contains("{MIRRORSYNC_USERTOKEN}");
			// When TableConfig.containsWhere reports that the qualifier already has its own WHERE,
			// the timestamp condition is joined with AND; otherwise this step inserts the WHERE.
			exampleQuery += " " + baseQualifier + " " + (TableConfig.containsWhere(baseQualifier) ? "AND" : "WHERE");
		}
		if (config.getModTimeColumn() != null) {
			exampleQuery += " " + config.getModTimeColumn().getName() + " >= ?";
		}
		// Angle brackets are escaped because the label renders HTML; without this, a qualifier
		// such as a < b would be read as markup and the preview would be cut short.
		sqlResultLabel.setText("<html>" + exampleQuery.replace("<", "&lt;").replace(">", "&gt;") + "</html>");
		usernameLabel.setVisible(hasUsername);
		usernameField.setVisible(hasUsername);
		userTokenLabel.setVisible(hasUsertoken);
		userTokenField.setVisible(hasUsertoken);
	}

	// If no browser can be launched, the address is shown in the report so the user can open it by
	// hand.
	private void helpButtonActionPerformed() {
		String url = "https://docs.example/products/MirrorSync/advanced-topics#how-can-i-filter-records-using-sql";
		try {
			new LaunchBrowser().launch(url);
		} catch (IEProcessLaunchException e) {
			new ConfigClientBugReport().reportAndLogException(Level.WARNING, this,
					"Could not open URL in browser. Manually go to this address: " + url, e);
		}
	}

	// After the generated layout code, the preview is rendered once. Bindings are installed only
	// when a config exists, and the Test and OK handlers are attached last.
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		customSqlInstructions = new JLabel();
		panel2 = new JScrollPane();
		sqlField = new JTextArea();
		distinctCheckbox = new JCheckBox();
		label4 = new JLabel();
		modstampField = new PlaceholderTextField();
		usernameLabel = new JLabel();
		usernameField = new JTextField();
		userTokenLabel = new JLabel();
		userTokenField = new JTextField();
		label2 = new JLabel();
		sqlResultLabel = new JLabel();
		buttonBar = new JPanel();
		panel1 = new JPanel();
		helpButton = new JButton();
		testButton = new JButton();
		okButton = new JButton();

		//======== this ========
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== dialogPane ========
		{
			dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
			dialogPane.setLayout(new BorderLayout());

			//======== contentPanel ========
			{
				contentPanel.setLayout(new GridBagLayout());
				((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 0, 0, 0};
				((GridBagLayout)contentPanel.getLayout()).rowHeights = new int[] {0, 45, 0, 0, 0, 0, 0, 0};
				((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 1.0, 0.0, 1.0E-4};
				((GridBagLayout)contentPanel.getLayout()).rowWeights = new double[] {0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

				//---- customSqlInstructions ----
				customSqlInstructions.setText("<html>\n<p>Create your own SQL qualifier to restrict which records should be fetched. Use {MIRRORSYNC_USERNAME} to substitute in the login name of the sync user.</p>\n<p>You may also optionally use the {MIRRORSYNC_USERTOKEN} variable, which can be set to any value in the MirrorSync Customization script.</p>\n<p>If you do not need to use these variables, it may be more efficient to create an SQL view instead of using this custom SQL feature.<p>\n</html>");
				contentPanel.add(customSqlInstructions, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));

				//======== panel2 ========
				{
					panel2.setViewportView(sqlField);
				}
				contentPanel.add(panel2, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));

				//---- distinctCheckbox ----
				distinctCheckbox.setText("Use DISTINCT keyword (slower)");
				contentPanel.add(distinctCheckbox, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));

				//---- label4 ----
				label4.setText("Modification timestamp");
				contentPanel.add(label4, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));

				//---- modstampField ----
				modstampField.setPlaceholder("YYYY-MM-DD hh:mm:ss");
				contentPanel.add(modstampField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));

				//---- usernameLabel ----
				usernameLabel.setText("Username");
				contentPanel.add(usernameLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));
				contentPanel.add(usernameField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));

				//---- userTokenLabel ----
				userTokenLabel.setText("User token");
				contentPanel.add(userTokenLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));
				contentPanel.add(userTokenField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));

				//---- label2 ----
				label2.setText("Example query:");
				contentPanel.add(label2, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 5), 0, 0));

				//---- sqlResultLabel ----
				sqlResultLabel.setText("SELECT * FROM tableName");
				contentPanel.add(sqlResultLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 5), 0, 0));
			}
			dialogPane.add(contentPanel, BorderLayout.CENTER);

			//======== buttonBar ========
			{
				buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
				buttonBar.setLayout(new GridBagLayout());
				((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 80};
				((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0};

				//======== panel1 ========
				{
					panel1.setLayout(new FlowLayout());

					//---- helpButton ----
					helpButton.setText("Help");
					helpButton.addActionListener(e -> helpButtonActionPerformed());
					panel1.add(helpButton);

					//---- testButton ----
					testButton.setText("Test");
					panel1.add(testButton);

					//---- okButton ----
					okButton.setText("OK");
					panel1.add(okButton);
				}
				buttonBar.add(panel1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
			}
			dialogPane.add(buttonBar, BorderLayout.SOUTH);
		}
		contentPane.add(dialogPane, BorderLayout.CENTER);
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
		renderSampleQuery();
		pack();
		setLocationRelativeTo(getOwner());
		if (config != null) {
		// The text binding is set to fire on keypress, so the preview and the placeholder rows
		// update while the user types, not only when the field loses focus.
		new ComponentBinding(config, "customWhereClause", sqlField, "text") {
			@Override
			protected void didChange() {
				renderSampleQuery();
			}
		}.setFireOnKeypress(true).install();
		new ComponentBinding(config, "customWhereClauseDistinct", distinctCheckbox, "selected") {
			@Override
			protected void didChange() {
				renderSampleQuery();
			}
		}.install();
		}
		// The title-bar close does nothing, so OK, whose handler calls dispose, is the way this
		// code dismisses the dialog; Enter also triggers it as the default button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		getRootPane().setDefaultButton(okButton);
		testButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					if (hasUsername && StringUtils.isEmpty(usernameField.getText())) {
						// Pre-test input validation.
						throw new FeedbackException("Your custom qualifier uses {MIRRORSYNC_USERNAME}, so you must enter an example value.");
					}
					if (hasUsertoken && StringUtils.isEmpty(userTokenField.getText())) {
						// Pre-test input validation.
						throw new FeedbackException("Your custom qualifier uses {MIRRORSYNC_USERTOKEN}, so you must enter an example value.");
					}
					Date modstamp = null;
					// The timestamp is optional; when the field is blank, modstamp stays null and
					// is passed that way to the example query.
					if (!StringUtils.isEmpty(modstampField.getText())) {
						try {
							// Pre-test input validation (modification timestamp must be valid).
							modstamp = new SimpleDateFormat("yyyy-M-d H:mm:ss").parse(modstampField.getText());
						} catch (ParseException e1) {
							throw new FeedbackException("'" + modstampField.getText() + "' is not a valid timestamp. It must be in YYYY-MM-DD hh:mm:ss format (24 hour time)");
						}
					}
					try {
						// The server runs the query using the current configuration, this table's
						// config, the hub flag and the example username, token and timestamp, and
						// returns the number of matching rows.
						int foundCount = model.getConfigServer().runExampleQuery(model.getCurrentConfig(),
								config, hub, usernameField.getText(), userTokenField.getText(), modstamp);
						JOptionPane.showMessageDialog(CustomSqlQualifierDialog.this,
								"The example query ran successfully and matched " + foundCount + " rows.");
					} catch (RemoteException e1) {
						// Wrapping the remote failure as a FeedbackException sends server errors
						// through the same reporting and highlighting path as the local validation
						// errors.
						throw new FeedbackException(e1.getMessage());
					}
				} catch (FeedbackException e1) {
					String msg = e1.getMessage();
					// Highlighting happens only when the message contains " FQL" followed later by
					// a slash. The column is the text between "/(1:" and ")" after that slash.
					int fqlIndex = msg.indexOf(" FQL");
					int slashIndex = msg.indexOf('/', fqlIndex);
					if (fqlIndex != -1 && slashIndex != -1) {
						String columnString = StringUtils.textBetween(msg.substring(slashIndex), "/(1:", ")").orElse(null);
						if (columnString != null) {
							try {
								// Highlight the SQL command from the column reported in the error onward.
								String prefix = "SQL command: ";
								int sqlStart = msg.indexOf(prefix);
								if (sqlStart != -1) {
									// For example, with column 15, errorPosition is sqlStart + 14.
									// The SQL command text from its 15th character onward is then
									// shown in bold red, because the reported column is 1-based.
									sqlStart += prefix.length();
									// The reported column is 1-based
									int errorPosition = sqlStart + (Integer.valueOf(columnString)) - 1;
									msg = "<html>" + msg.substring(0, errorPosition)
											+ "<font color=\"red\"><b>" + msg.substring(errorPosition) + "</b></font><html>";
								}
							} catch (Exception ignored) {
							}
						}
					}
					new ConfigClientBugReport().reportAndLogException(Level.WARNING, CustomSqlQualifierDialog.this, msg, e1);
				}
			}
		});
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing is saved here because the bindings have already written the qualifier
				// and DISTINCT flag into the config.
				dispose();
			}
		});
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JPanel dialogPane;
	private JPanel contentPanel;
	private JLabel customSqlInstructions;
	private JScrollPane panel2;
	private JTextArea sqlField;
	private JCheckBox distinctCheckbox;
	private JLabel label4;
	private PlaceholderTextField modstampField;
	private JLabel usernameLabel;
	private JTextField usernameField;
	private JLabel userTokenLabel;
	private JTextField userTokenField;
	private JLabel label2;
	private JLabel sqlResultLabel;
	private JPanel buttonBar;
	private JPanel panel1;
	private JButton helpButton;
	private JButton testButton;
	private JButton okButton;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
