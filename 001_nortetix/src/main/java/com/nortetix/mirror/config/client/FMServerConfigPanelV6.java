/*
 * Builds and runs a wizard panel that edits connection settings held in an FMServerPropertiesV6
 * object. The object is the source (hub) database when the panel is in hub mode, or a client node
 * (spoke) database otherwise. initComponents lays out the Swing components and then ties most of
 * them to properties through ComponentBinding paths such as "database.username", which resolve
 * through getDatabase(). The four address fields are the exception: updateLinkedFields copies them
 * into the model when focus leaves a field or a radio button changes, and updateVisibility shows
 * or hides fields to match the radio choices. The wizard is expected to call prepareToMakeVisible
 * before showing the panel, which hides or pre-fills fields, and validateBeforeNext when leaving
 * it, which checks the server, addresses and admin credentials and returns false to keep the user
 * on the page.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.binding.BindingButtonGroup;
import com.nortetix.binding.ComponentBinding;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerCloudNoRelayException;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.NetworkMisconfigurationException;
import com.nortetix.mirror.model.ServerUnavailableException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.security.LoginFailedException;
import com.nortetix.shared.StringUtils;
import com.nortetix.swing.SwingUtils;
import com.nortetix.util.UrlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Uses the model, the hub flag, getClientNodeInfo and chooseDatabase inherited from
 * DatabaseConfigPanel; every read of the edited properties goes through getDatabase() so the
 * hub/spoke choice is made in one place.
 */
public class FMServerConfigPanelV6 extends DatabaseConfigPanel {

	/**
	 * Used for problems that are logged and then ignored, such as an unreachable config server or
	 * a dialog that could not be shown.
	 */
	private static final Logger log =
			Logger.getLogger(FMServerConfigPanelV6.class.getName());
	/**
	 * The same bundle initComponents loads; updateVisibility and the network warning dialog read
	 * labels from it, so it must be assigned before either can run.
	 */
	private ResourceBundle stringsBundle;

	/**
	 * initComponents must run after super(...), because it calls getDatabase(), which reads the
	 * model, the hub flag and the client node info the superclass stores.
	 */
	public FMServerConfigPanelV6(WizardModel model, IDatabaseType databaseType,
			boolean isHub,
			final ConfigClientNodes clientNodeInfo) {
		super(model, databaseType, isHub, clientNodeInfo);
		initComponents();
	}

	/**
	 * Sends the hub's hostname and the credentials typed into the XML dialog to the config server.
	 * The dialog is disposed only when the call returns normally; on any exception the failure is
	 * reported against the button and the dialog stays open for another try.
	 */
	private void enableXmlButtonActionPerformed() {
		try {
			model.getConfigServer()
					.enableXmlWebPublishing(
							getDatabase().getHostname(),
							fmsAdminUsernameField.getText(),
							new String(fmsAdminPasswordField.getPassword()));
			enableXmlFrame.dispose();
		} catch (Exception e) {
			new ConfigClientBugReport().reportAndLogException(Level.WARNING, enableXmlButton,
					"Could not enable XML Web Publishing: " + e.getMessage(),
							e);
		}
	}

	/**
	 * Hub mode reads the source's properties; spoke mode reads the client node's. Either cast
	 * throws ClassCastException if the stored properties are of another type, so this panel may
	 * only be built for databases that use FMServerPropertiesV6.
	 */
	public FMServerPropertiesV6 getDatabase() {
		if (hub) {
			return (FMServerPropertiesV6) model.getSource().getDatabaseProperties();
		}
		return (FMServerPropertiesV6) getClientNodeInfo().getDatabaseProperties();
	}

	/**
	 * Flushes any pending field edit into the bound properties first, so the database chooser
	 * works from current values. The name it returns is written into the same "database.database"
	 * property that databaseField is bound to.
	 */
	private void chooseDatabaseButtonActionPerformed() {
		validateMirrorSyncAddress();
		ComponentBinding.triggerActiveBinding();
		getDatabase().setDatabase(super.chooseDatabase(databaseField.getText()));
	}

	private void validateMirrorSyncAddress() {
	}

	/**
	 * Set while updateLinkedFields runs so that a nested call, made as a side effect of its own
	 * setText and model updates, returns at once instead of recursing.
	 */
	private boolean ignoreUpdates = false;
	private javax.swing.JPanel addressPanel;
	private javax.swing.JPanel panel4;
	private javax.swing.JLabel addressesSameLabel;
	/**
	 * Grouped with fmServerDifferent and linked to FALSE for the "database.webServerSeparate"
	 * property; while selected in hub mode, the database address is derived from the sync server
	 * address.
	 */
	private javax.swing.JRadioButton fmServerSame;
	private javax.swing.JRadioButton fmServerDifferent;
	private com.nortetix.mirror.config.client.HelpLabel label10;
	/**
	 * Grouped with externalIpDifferent and linked to FALSE for model.externalAddressesDifferent;
	 * while selected, each external address field is copied from its internal one.
	 */
	private javax.swing.JRadioButton externalIpSame;
	private javax.swing.JRadioButton externalIpDifferent;
	private javax.swing.JPanel panel1;
	private javax.swing.JLabel internalAddressLabel;
	private javax.swing.JLabel externalAddressLabel;
	private javax.swing.JLabel msLabel;
	/**
	 * The sync server's internal address; updateLinkedFields writes it to
	 * model.setSyncServerInternalAddress, and in hub mode may also derive the database host from
	 * it.
	 */
	private javax.swing.JTextField msInternalField;
	private javax.swing.JTextField msExternalField;
	private javax.swing.JLabel fmLabel;
	/**
	 * Holds the database hostname; it is saved with setHostname rather than through a
	 * ComponentBinding.
	 */
	private javax.swing.JTextField fmInternalField;
	private javax.swing.JTextField fmExternalField;
	/**
	 * Bound to "database.ignoreSslWarnings".
	 */
	private javax.swing.JCheckBox ignoreSslWarningsCheckbox;
	private javax.swing.JSeparator separator1;
	private javax.swing.JPanel dbLoginInfo;
	private com.nortetix.mirror.config.client.HelpLabel userLabel;
	private javax.swing.JTextField userField;
	private javax.swing.JLabel passwordLabel;
	private javax.swing.JPasswordField passwordField1;
	private JLabel adminUserLabel;
	/**
	 * Admin credentials bound to "database.adminUsername" and "database.adminPassword";
	 * validateBeforeNext tests them with the config server only when the password is non-empty.
	 */
	private JTextField adminUsernameField;
	private JLabel adminPasswordLabel;
	private JPasswordField adminPasswordField;
	private com.nortetix.mirror.config.client.HelpLabel databaseLabel;
	private javax.swing.JPanel panel5;
	private javax.swing.JButton chooseDatabaseButton;
	private javax.swing.JTextField databaseField;
	/**
	 * Schema choice shown for spokes whose hub is not of the FileMakerServer type; both of its
	 * buttons share one group with the two buttons of mapSchemaPanel.
	 */
	private javax.swing.JPanel mapSchemaPanelSql;
	private JRadioButton identicalButton2;
	private JRadioButton mapSchemaButton2;
	/**
	 * Schema choice shown for spokes whose hub type is FileMakerServer.
	 */
	private javax.swing.JPanel mapSchemaPanel;
	private javax.swing.JRadioButton identicalButton;
	private javax.swing.JRadioButton mapSchemaButton;
	/**
	 * Modal dialog that asks for admin credentials and enables XML Web Publishing through
	 * enableXmlButtonActionPerformed.
	 */
	private javax.swing.JDialog enableXmlFrame;
	private javax.swing.JPanel panel3;
	private javax.swing.JTextArea textArea1;
	private javax.swing.JSeparator separator3;
	private javax.swing.JLabel label1;
	/**
	 * Credential fields of the XML dialog; they are separate from adminUsernameField and
	 * adminPasswordField and are not bound to any property.
	 */
	private javax.swing.JTextField fmsAdminUsernameField;
	private javax.swing.JLabel label2;
	private javax.swing.JPasswordField fmsAdminPasswordField;
	private javax.swing.JButton enableXmlButton;

	/**
	 * Derives the dependent address fields, then stores all four addresses. Example in hub mode
	 * with both "same" buttons selected, after the user types into the sync server internal field:
	 * the first block sets the database internal field to the host of the URL that
	 * UrlUtil.convertToURL builds from that text. The second block then copies sync internal to
	 * sync external and database internal to database external. That second copy overwrites the
	 * database external value set by the first block, so all four values end up coming from the
	 * single typed entry.
	 */
	private void updateLinkedFields() {
		if (!ignoreUpdates) {
			ignoreUpdates = true;
			try {

				// Update dependent fields
				if (isHub() && fmServerSame.isSelected()) {
					msInternalField.getText();
					fmInternalField.setText(UrlUtil.convertToURL(msInternalField.getText(), false).getHost());
					fmExternalField.setText(msExternalField.getText());
				}
				// Runs after the block above, so the internal values it copies already include any
				// host derived there.
				if (externalIpSame.isSelected()) {
					msExternalField.setText(msInternalField.getText());
					fmExternalField.setText(fmInternalField.getText());
				}

				// Save changes to the model

				getDatabase().setHostname(fmInternalField.getText());
				getDatabase().setDbServerExternalIp(fmExternalField.getText());
				model.setSyncServerInternalAddress(msInternalField.getText());
				model.setSyncServerExternalAddress(msExternalField.getText());
			}  finally {
				ignoreUpdates = false;
			}
		}
	}

	/**
	 * Applies the two radio choices to the address grid. Example: hub, external addresses
	 * different, database on the same machine (fmServerDifferent not selected). The external
	 * column and label are visible, the database internal field is disabled because it is derived,
	 * and the database external field is visible but disabled. In spoke mode the sync server row
	 * is hidden and the database internal field is always editable.
	 */
	private void updateVisibility() {
		final boolean externalAddressesDifferent = model.isExternalAddressesDifferent();
		final boolean multiMachine = fmServerDifferent.isSelected();
		externalAddressLabel.setVisible(externalAddressesDifferent);
		// The sync server internal field is always editable, since in hub mode every other address
		// can be derived from it.
		msInternalField.setEnabled(true);
		if (hub) {
			msExternalField.setVisible(externalAddressesDifferent);
		} else {
			msLabel.setVisible(false);
			msInternalField.setVisible(false);
			msExternalField.setVisible(false);
		}
		// The same machine/different machine choice only matters for a hub; in spoke mode the
		// database address is always typed in.
		fmInternalField.setEnabled(multiMachine || !isHub());
		fmExternalField.setVisible(externalAddressesDifferent);
		fmExternalField.setEnabled(multiMachine && externalAddressesDifferent);
		// The column header reads as an "internal" address when two address columns are shown and
		// as a "global" address when there is only one.
		internalAddressLabel.setText(externalAddressesDifferent ?
				stringsBundle.getString("FMServerConfigPanel.internalAddress.text")
				: stringsBundle.getString("FMServerConfigPanel.globalAddress.text"));
	}

	/**
	 * Hides the admin credential row when the config server reports that no download password is
	 * needed; if the server cannot be reached the row stays visible and the error is only logged.
	 * For a spoke whose hub is not a FileMaker hub, schema mapping is forced on and its radio
	 * panel hidden. If the first destination's username, password and database are all empty, they
	 * are pre-filled from an SqlProperties hub; a single non-empty value skips the copy.
	 */
	@Override
	public void prepareToMakeVisible() {
		// Check to see if we need a password
		try {
			if (!model
					.getConfigServer()
					.isDownloadPasswordRequired()) {
				adminUserLabel.setVisible(false);
				adminUsernameField.setVisible(false);
				adminPasswordLabel.setVisible(false);
				adminPasswordField.setVisible(false);
			}
		} catch (RemoteException e) {
			log.log(Level.WARNING, "Couldn't talk to config server", e);
		}
		if (!hub) {
			if (!model.getCurrentConfig().isFileMakerHub()) {
				model.getCurrentConfig().setSchemaMapped(true);
				mapSchemaPanelSql.setVisible(false);
			}
			DatabaseProperties spokeProperties = model.getFirstDestination().getDatabaseProperties();
			if (spokeProperties instanceof FMServerPropertiesV6) {
				FMServerPropertiesV6 fmsSpoke = (FMServerPropertiesV6) spokeProperties;
				if (StringUtils.isEmpty(fmsSpoke.getUsername())
					&& StringUtils.isEmpty(fmsSpoke.getPassword())
					&& StringUtils.isEmpty(fmsSpoke.getDatabase())) {
					DatabaseProperties sourceProperties = model.getSource().getDatabaseProperties();
					if (sourceProperties instanceof SqlProperties) {
						SqlProperties hubDb = (SqlProperties) sourceProperties;
						fmsSpoke.setDatabase(hubDb.getDatabase());
						fmsSpoke.setUsername(hubDb.getUsername());
						fmsSpoke.setPassword(hubDb.getPassword());
					}
				}
			}
		}
	}

	/**
	 * Stops with FeedbackException for errors the user must fix, returns false when the user
	 * cancels a warning, and returns true otherwise. Checks run in this order: server
	 * introspection, the properties' own validate(), the four addresses, then the admin
	 * credentials, which are tested only if a password was entered.
	 */
	@Override
	public boolean validateBeforeNext() throws FeedbackException {
		model.isExternalAddressesDifferent();
		// A hub cannot be introspected without a database name, so this check runs before any
		// network call.
		if (hub) {
			if (StringUtils.isEmpty(getDatabase().getDatabase())) {
				throw new FeedbackException("You must select a database name.");
			}
		}
		try {
			// A hub is checked for database and network; a spoke also gets CHECK_SERVER, and the
			// three boolean arguments differ between the two calls.
			if (hub) {
				// If it's a hub, check the database and the network
				new DatabaseIntrospector(model.getConfigServer(),
						getDatabase()).validateDatabaseProperties(this,
						model, EnumSet.of(
								ValidationParam.CHECK_DATABASE,
								ValidationParam.CHECK_NETWORK), true, false, false);
			} else {
				// For a duplicate spoke of a FileMaker hub, the database itself is not checked
				EnumSet<ValidationParam> paramsToCheck;
				// A duplicate spoke of a FileMaker hub is checked only for network and server, not
				// for its database, and it takes the hub's database name when none was entered.
				if (model.getCurrentConfig().isFileMakerHub()
					&& model.getCurrentConfig().isSpokeDuplicate()) {
					DatabaseProperties hubProperties = model.getCurrentConfig().getHubDatabaseProperties();
					// The cast holds because this branch is reached only when the current config
					// reports a FileMaker hub.
					String hubDatabaseName = ((FMServerPropertiesV6) hubProperties).getDatabase();
					if (StringUtils.isEmpty(databaseField.getText())) {
						// Duplicate spoke, user hasn't entered a name,
						// so use name from hub
						databaseField.setText(hubDatabaseName);
						// Pushes the name just set in the field into the bound "database.database"
						// property before introspection reads it.
						ComponentBinding.triggerActiveBinding();
					} else if (!databaseField.getText().equals(hubDatabaseName)) {
						// Duplicate spoke with a name differing from the hub's: log a warning
						log.warning("Spoke database name '" + databaseField.getText()
								+ "' does not equal hub database name '" + hubDatabaseName
								+ "'. This will be OK if the spoke database already exists "
								+ "on the server, but not if MirrorSync copies the file "
								+ "over (because MirrorSync will not rename it");
					}
					paramsToCheck = EnumSet.of(
							ValidationParam.CHECK_NETWORK,
							ValidationParam.CHECK_SERVER);
				} else {
					paramsToCheck = EnumSet.of(
							ValidationParam.CHECK_DATABASE,
							ValidationParam.CHECK_NETWORK,
							ValidationParam.CHECK_SERVER);
				}
				new DatabaseIntrospector(model.getConfigServer(),
						getDatabase()).validateDatabaseProperties(this,
						model, paramsToCheck, false, true, true);
			}
		} catch (NetworkMisconfigurationException e) {
			// Ask user if they want to ignore the network warning
			final String[] options = {
					stringsBundle.getString("WizardDialog.cancelButton.text"),
					stringsBundle.getString("gui.ignore")
			};
			// MessageFormat treats a single quote as an escape character, so each apostrophe in
			// the bundle text is doubled to keep it as a literal apostrophe.
			final JComponent jlabel = SwingUtils.createFixedWidthHtmlMessage(MessageFormat.format(
					stringsBundle.getString("gui.error.serverNotRespondingCorrectly")
							.replace("'", "''"),
					e.getMessage()));
			// A one-element array lets the lambda pass the chosen index out, because a lambda
			// cannot assign a local variable. It starts at 0, which is the Cancel index.
			final int choice[] = new int[1];
			try {
				// EventQueue.invokeAndWait throws an Error when called on the event dispatch
				// thread, so this path relies on validateBeforeNext being called off that thread;
				// it blocks until the user answers.
				EventQueue.invokeAndWait(() -> {
					Component parentComponent = JOptionPane.getRootFrame();
					choice[0] = JOptionPane.showOptionDialog(parentComponent, jlabel,
							stringsBundle.getString("gui.error.connection.error.title"),
							JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
							null,
							options, options[0]);
				});
			} catch (InterruptedException e1) {
				log.log(Level.WARNING, "Interrupted while waiting for user input", e1);
			} catch (InvocationTargetException e1) {
				log.log(Level.WARNING, "Exception while waiting for user input", e1);
			}
			if (choice[0] == 0) {
				return false;
			} 
		} catch (FeedbackException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			log.log(Level.WARNING, "Error communicating with FileMaker Server ("
					+ getDatabase() + "), but it's not a "
					+ "FeedbackException or SQLException, so will ignore for now", e);
		}
		// Make sure everything adds up
		getDatabase().validate();

		// Validate the entered addresses
		validateAddress(msInternalField.getText(), msLabel.getText()
				+ " " + internalAddressLabel.getText());
		// Empty fields are skipped by validateAddress; each non-empty one must resolve, and any
		// error message names it by row and column label, such as the sync server label followed
		// by the external address label.
		validateAddress(msExternalField.getText(), msLabel.getText()
				+ " " + externalAddressLabel.getText());
		validateAddress(fmInternalField.getText(), fmLabel.getText()
				+ " " + internalAddressLabel.getText());
		validateAddress(fmExternalField.getText(), fmLabel.getText()
				+ " " + externalAddressLabel.getText());
		
		// If the user has supplied admin credentials, test them
		if (adminPasswordField.getPassword().length > 0) {
			// The credentials are tested against the hub's properties in hub mode and against the
			// client node's properties otherwise.
			try {
				model.getConfigServer()
					.validateFmsAdminCredentials(model.getCurrentConfig(),
							adminUsernameField.getText(),
							new String(adminPasswordField.getPassword()),
							isHub() ? model.getCurrentConfig().getHubDatabaseProperties()
							: getClientNodeInfo().getDatabaseProperties());
			} catch (FileMakerCloudNoRelayException e) {
				// This case only warns: after the message is shown, validation continues and can
				// still return true.
				String msg = "<html>" + e.getLocalizedMessage() + "</html>";
				try {
					// Runs directly when already on the event thread (the spoke dialog's OK button).
					SwingUtils.invokeAndWaitImproved(() -> {
						JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, null, JOptionPane.WARNING_MESSAGE);
						return null;
					});
				} catch (Exception e1) {
					log.log(Level.WARNING, "Exception while waiting for user input", e1);
				}
			} catch (ServerUnavailableException e) {
				// Line breaks in the server message become <br> so the HTML dialog keeps them. The
				// answer starts as NO_OPTION, so if the dialog cannot be shown, the check behaves
				// as though the user declined.
				String msg = "<html><body>" + e.getMessage().replace("\n", "<br>")
						+ "<br>Do you want to ignore this warning and continue?</body></html>";
				final int[] choice = {JOptionPane.NO_OPTION};
				try {
					choice[0] = SwingUtils.invokeAndWaitImproved(() -> JOptionPane.showConfirmDialog(
								JOptionPane.getRootFrame(),
								msg,
								"Title",
								JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
				} catch (Exception e1) {
					log.log(Level.WARNING, "Exception while waiting for user input", e1);
				}
				// Any answer other than Yes, including closing the dialog, keeps the user on this
				// page.
				if (choice[0] != JOptionPane.YES_OPTION) return false;
			} catch (IOException | LoginFailedException e) {
				// Network and login failures are turned into FeedbackException so the wizard shows
				// the message to the user.
				throw new FeedbackException(e.getMessage(), e);
			}
		}
		
		// Reached after every check has passed or been accepted as a warning.
		return true;
	}

	/**
	 * A null or empty address is accepted. Otherwise the text is reduced to the host part of the
	 * URL that UrlUtil.convertToURL builds from it, and that host must resolve through
	 * InetAddress.getByName, which may block on a name lookup. Because text is reassigned first,
	 * the error message quotes the extracted host rather than the raw entry.
	 */
	private void validateAddress(String text, final String label)
			throws FeedbackException {
		if (text != null && !text.isEmpty()) {
			try {
				text = UrlUtil.convertToURL(text, false).getHost();
				InetAddress.getByName(text);
			} catch (UnknownHostException e) {
				throw new FeedbackException(
						"\"" + text + "\" is not a valid address for " + label);
			}
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		// Every component is created first, then laid out, then bound. Bindings and listeners are
		// installed only after the fields have their starting values, and the method ends by
		// syncing the model and the visibility with the final field state.
		java.util.ResourceBundle bundle =
				java.util.ResourceBundle.getBundle("com.nortetix.strings");
		addressPanel = new javax.swing.JPanel();
		panel4 = new javax.swing.JPanel();
		addressesSameLabel = new javax.swing.JLabel();
		fmServerSame = new javax.swing.JRadioButton();
		fmServerDifferent = new javax.swing.JRadioButton();
		label10 = new com.nortetix.mirror.config.client.HelpLabel();
		externalIpSame = new javax.swing.JRadioButton();
		externalIpDifferent = new javax.swing.JRadioButton();
		panel1 = new javax.swing.JPanel();
		internalAddressLabel = new javax.swing.JLabel();
		externalAddressLabel = new javax.swing.JLabel();
		msLabel = new javax.swing.JLabel();
		msInternalField = new javax.swing.JTextField();
		msExternalField = new javax.swing.JTextField();
		fmLabel = new javax.swing.JLabel();
		fmInternalField = new javax.swing.JTextField();
		fmExternalField = new javax.swing.JTextField();
		ignoreSslWarningsCheckbox = new javax.swing.JCheckBox();
		separator1 = new javax.swing.JSeparator();
		dbLoginInfo = new javax.swing.JPanel();
		userLabel = new com.nortetix.mirror.config.client.HelpLabel();
		userField = new javax.swing.JTextField();
		passwordLabel = new javax.swing.JLabel();
		passwordField1 = new javax.swing.JPasswordField();
        this.adminUserLabel = new javax.swing.JLabel();
        this.adminUsernameField = new javax.swing.JTextField();;
        this.adminPasswordLabel = new javax.swing.JLabel();
        this.adminPasswordField = new javax.swing.JPasswordField();
		databaseLabel = new com.nortetix.mirror.config.client.HelpLabel();
		panel5 = new javax.swing.JPanel();
		chooseDatabaseButton = new javax.swing.JButton();
		databaseField = new javax.swing.JTextField();
		mapSchemaPanelSql = new javax.swing.JPanel();
		identicalButton2 = new javax.swing.JRadioButton();
		mapSchemaButton2 = new javax.swing.JRadioButton();
		mapSchemaPanel = new javax.swing.JPanel();
		identicalButton = new javax.swing.JRadioButton();
		mapSchemaButton = new javax.swing.JRadioButton();
		enableXmlFrame = new javax.swing.JDialog();
		panel3 = new javax.swing.JPanel();
		textArea1 = new javax.swing.JTextArea();
		separator3 = new javax.swing.JSeparator();
		label1 = new javax.swing.JLabel();
		fmsAdminUsernameField = new javax.swing.JTextField();
		label2 = new javax.swing.JLabel();
		fmsAdminPasswordField = new javax.swing.JPasswordField();
		enableXmlButton = new javax.swing.JButton();

		//======== this ========
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		//======== addressPanel ========
		{
			// In each of these grids the width and height arrays have one entry more than there
			// are real columns or rows; that last, empty track gets weight 1.0E-4, so extra space
			// goes to it and the real cells stay at their preferred size.
			addressPanel.setLayout(new GridBagLayout());
			((GridBagLayout) addressPanel.getLayout()).columnWidths = new int[]{0, 0};
			((GridBagLayout) addressPanel.getLayout()).rowHeights = new int[]{0, 0, 0, 0};
			((GridBagLayout) addressPanel.getLayout()).columnWeights =
					new double[]{0.0, 1.0E-4};
			((GridBagLayout) addressPanel.getLayout()).rowWeights =
					new double[]{0.0, 0.0, 0.0, 1.0E-4};

			//======== panel4 ========
			{
				panel4.setLayout(new GridBagLayout());
				((GridBagLayout) panel4.getLayout()).columnWidths = new int[]{0, 0, 0, 0};
				((GridBagLayout) panel4.getLayout()).rowHeights = new int[]{0, 0, 0};
				((GridBagLayout) panel4.getLayout()).columnWeights =
						new double[]{0.0, 0.0, 0.0, 1.0E-4};
				((GridBagLayout) panel4.getLayout()).rowWeights =
						new double[]{0.0, 0.0, 1.0E-4};

				//---- addressesSameLabel ----
				addressesSameLabel.setText(bundle.getString("FMServerConfigPanel.addressesSameLabel.text"));
				addressesSameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				panel4.add(addressesSameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
						0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));

				//---- fmServerSame ----
				fmServerSame.setText(bundle.getString("FMServerConfigPanel.fmServerSame.text"));
				// Starting selection only; the binding to "database.webServerSeparate" installed
				// later may replace it.
				fmServerSame.setSelected(true);
				panel4.add(fmServerSame, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));

				//---- fmServerDifferent ----
				fmServerDifferent.setText(bundle.getString("FMServerConfigPanel.fmServerDifferent.text"));
				panel4.add(fmServerDifferent, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

				//---- label10 ----
				label10.setText(bundle.getString("FMServerConfigPanel.label10.text"));
				label10.setHorizontalAlignment(SwingConstants.RIGHT);
				// getResource returns null when the icon is missing from the classpath, and the
				// ImageIcon(URL) constructor then throws, so this resource must be packaged.
				label10.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
				label10.setHorizontalTextPosition(SwingConstants.RIGHT);
				label10.setToolTipText(bundle.getString("FMServerConfigPanel.label10.toolTipText"));
				label10.setHelpUrl(bundle.getString("FMServerConfigPanel.label10.helpUrl"));
				panel4.add(label10, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 5), 0, 0));

				//---- externalIpSame ----
				externalIpSame.setText(bundle.getString("FMServerConfigPanel.externalIpSame.text"));
				// Starting selection only; the binding to model.externalAddressesDifferent
				// installed later may replace it.
				externalIpSame.setSelected(true);
				panel4.add(externalIpSame, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 5), 0, 0));

				//---- externalIpDifferent ----
				externalIpDifferent.setText(bundle.getString("FMServerConfigPanel.externalIpDifferent.text"));
				panel4.add(externalIpDifferent, new GridBagConstraints(2, 1, 1, 1, 0.0,
						0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
			}
			addressPanel.add(panel4, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));

			//======== panel1 ========
			{
				// A three-column grid: row labels, then internal addresses, then external
				// addresses. The two address columns have weight 1.0, so they share any extra
				// width equally.
				panel1.setLayout(new GridBagLayout());
				((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 0, 0, 0};
				((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0};
				((GridBagLayout) panel1.getLayout()).columnWeights =
						new double[]{0.0, 1.0, 1.0, 1.0E-4};
				((GridBagLayout) panel1.getLayout()).rowWeights =
						new double[]{0.0, 0.0, 0.0, 0.0, 1.0E-4};

				//---- internalAddressLabel ----
				internalAddressLabel.setText(bundle.getString("FMServerConfigPanel.internalAddressLabel.text"));
				internalAddressLabel.setHorizontalAlignment(SwingConstants.CENTER);
				panel1.add(internalAddressLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
						0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));

				//---- externalAddressLabel ----
				externalAddressLabel.setText(bundle.getString("FMServerConfigPanel.externalAddressLabel.text"));
				externalAddressLabel.setHorizontalAlignment(SwingConstants.CENTER);
				panel1.add(externalAddressLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,
						0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

				//---- msLabel ----
				msLabel.setText(bundle.getString("FMServerConfigPanel.msLabel.text"));
				msLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				// Links the label to the field, which Swing uses for mnemonic focus and for
				// accessibility.
				msLabel.setLabelFor(msInternalField);
				panel1.add(msLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));
				panel1.add(msInternalField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));
				panel1.add(msExternalField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

				//---- fmLabel ----
				fmLabel.setText(bundle.getString("FMServerConfigPanel.fmLabel.text"));
				fmLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				fmLabel.setLabelFor(fmInternalField);
				panel1.add(fmLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));
				panel1.add(fmInternalField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));
				panel1.add(fmExternalField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

				//---- ignoreSslWarningsCheckbox ----
				ignoreSslWarningsCheckbox.setText(bundle.getString("FMServerConfigPanel.ignoreSslWarningsCheckbox.text"));
				ignoreSslWarningsCheckbox.setToolTipText("FileMaker Server requires SSL, so you cannot disable it. "
						+ "For best security, make sure your hostname matches the SSL certificate. If this is not possible, you may choose to proceed anyway (with reduced security) by checking this box to ignore the warning.");
				// Spans both address columns (gridwidth 2) so the checkbox sits under the whole
				// address grid.
				panel1.add(ignoreSslWarningsCheckbox,
						new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets(0, 0, 0, 0), 0, 0));
			}
			addressPanel.add(panel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));
		}
		add(addressPanel);

		//---- separator1 ----
		add(separator1);

		//======== dbLoginInfo ========
		{
			// The fixed 105 and 100 pixel entries give the two field columns a minimum width while
			// letting them grow with weight 1.0.
			dbLoginInfo.setLayout(new GridBagLayout());
			((GridBagLayout) dbLoginInfo.getLayout()).columnWidths =
					new int[]{0, 105, 0, 100, 0};
			((GridBagLayout) dbLoginInfo.getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0};
			((GridBagLayout) dbLoginInfo.getLayout()).columnWeights =
					new double[]{0.0, 1.0, 0.0, 1.0, 1.0E-4};
			((GridBagLayout) dbLoginInfo.getLayout()).rowWeights =
					new double[]{0.0, 0.0, 0.0, 0.0, 1.0E-4};

			//---- userLabel ----
			userLabel.setText(bundle.getString("FMServerConfigPanel.userLabel.text"));
			userLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
			userLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			userLabel.setToolTipText(bundle.getString("FMServerConfigPanel.userLabel.toolTipText"));
			userLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			userLabel.setLabelFor(userField);
			dbLoginInfo.add(userLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));
			dbLoginInfo.add(userField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));

			//---- passwordLabel ----
			passwordLabel.setText(bundle.getString("FMServerConfigPanel.passwordLabel.text"));
			passwordLabel.setLabelFor(passwordField1);
			dbLoginInfo.add(passwordLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 5, 5), 0, 0));
			dbLoginInfo.add(passwordField1, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));

            //---- adminUserLabel ----
            this.adminUserLabel.setText("FMS Admin username:");
            this.adminUserLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
            this.adminUserLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            this.adminUserLabel.setLabelFor(adminUsernameField);
            this.adminUserLabel.setToolTipText("<html>Enter the FileMaker Server admin credentials. This is used to automatically download and upload new copies of the database.</html>");
            this.adminUserLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            // The admin credential row is row 1 of the login grid, so prepareToMakeVisible can
            // hide all four of its components without affecting the user row above or the database
            // row below.
            dbLoginInfo.add(this.adminUserLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));
            dbLoginInfo.add(adminUsernameField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));
            
            //adminPasswordLabel
            this.adminPasswordLabel.setText("Password:");
            dbLoginInfo.add(this.adminPasswordLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            		new Insets(0, 0, 5, 5), 0, 0));
            dbLoginInfo.add(adminPasswordField,  new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            		new Insets(0, 0, 5, 0), 0, 0));

			//---- databaseLabel ----
			databaseLabel.setText(bundle.getString("FMServerConfigPanel.databaseLabel.text"));
			databaseLabel.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/help-icon.png")));
			databaseLabel.setToolTipText(bundle.getString("FMServerConfigPanel.databaseLabel.toolTipText"));
			databaseLabel.setHorizontalTextPosition(SwingConstants.LEADING);
			databaseLabel.setLabelFor(databaseField);
			databaseLabel.setHelpUrl(bundle.getString("FMServerConfigPanel.databaseLabel.helpUrl"));
			dbLoginInfo.add(databaseLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 5, 5), 0, 0));

			//======== panel5 ========
			{
				panel5.setLayout(new BorderLayout());

				//---- chooseDatabaseButton ----
				chooseDatabaseButton.setText(bundle.getString("FMServerConfigPanel.chooseDatabaseButton.text"));
				// The handler only records a chooser result; the field's binding carries the name
				// into the properties.
				chooseDatabaseButton.addActionListener(e -> {
                    chooseDatabaseButtonActionPerformed();
                });
				panel5.add(chooseDatabaseButton, BorderLayout.WEST);
				panel5.add(databaseField, BorderLayout.CENTER);
			}
			// panel5 spans the three columns right of the label, so the chooser button and the
			// database name field fill the whole row.
			dbLoginInfo.add(panel5, new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));
		}
		add(dbLoginInfo);

		//======== mapSchemaPanelSql ========
		{
			mapSchemaPanelSql.setLayout(new FlowLayout());

			//---- identicalButton2 ----
			identicalButton2.setText(bundle.getString("FMServerConfigPanel.identicalButton2.text"));
			identicalButton2.setSelected(true);
			mapSchemaPanelSql.add(identicalButton2);

			//---- mapSchemaButton2 ----
			mapSchemaButton2.setText(bundle.getString("FMServerConfigPanel.mapSchemaButton2.text"));
			mapSchemaPanelSql.add(mapSchemaButton2);
		}
		add(mapSchemaPanelSql);

		//======== mapSchemaPanel ========
		{
			mapSchemaPanel.setLayout(new FlowLayout());

			//---- identicalButton ----
			identicalButton.setText(bundle.getString("FMServerConfigPanel.identicalButton.text"));
			identicalButton.setSelected(true);
			mapSchemaPanel.add(identicalButton);

			//---- mapSchemaButton ----
			mapSchemaButton.setText(bundle.getString("FMServerConfigPanel.mapSchemaButton.text"));
			mapSchemaPanel.add(mapSchemaButton);
		}
		add(mapSchemaPanel);

		//======== enableXmlFrame ========
		{
			// Modal, so showing this dialog blocks its caller until enableXmlButtonActionPerformed
			// disposes it or the user closes it.
			enableXmlFrame.setModal(true);
			enableXmlFrame.setResizable(false);
			enableXmlFrame.setTitle("Enable XML Web Publishing");
			Container enableXmlFrameContentPane = enableXmlFrame.getContentPane();
			enableXmlFrameContentPane.setLayout(new BorderLayout());

			//======== panel3 ========
			{
				panel3.setBorder(new EmptyBorder(5, 5, 5, 5));
				panel3.setLayout(new GridBagLayout());
				((GridBagLayout) panel3.getLayout()).columnWidths = new int[]{0, 300, 0};
				((GridBagLayout) panel3.getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0, 0};
				((GridBagLayout) panel3.getLayout()).columnWeights =
						new double[]{0.0, 1.0, 1.0E-4};
				((GridBagLayout) panel3.getLayout()).rowWeights =
						new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

				//---- textArea1 ----
				textArea1.setText("It looks like you are running FileMaker Server 17 or later. This does not have XML Web Publishing Enabled by default, which is necessary for MirrorSync to configure your solution. To enable XML Web Publishing, enter your FileMaker Admin credentials below.");
				textArea1.setLineWrap(true);
				// Non-editable and non-opaque, so the wrapped explanation reads like a label on
				// the dialog background.
				textArea1.setEditable(false);
				textArea1.setWrapStyleWord(true);
				textArea1.setOpaque(false);
				panel3.add(textArea1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));
				panel3.add(separator3, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

				//---- label1 ----
				label1.setText("Username");
				panel3.add(label1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));
				panel3.add(fmsAdminUsernameField,
						new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets(0, 0, 5, 0), 0, 0));

				//---- label2 ----
				label2.setText("Password");
				panel3.add(label2, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));
				panel3.add(fmsAdminPasswordField,
						new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets(0, 0, 5, 0), 0, 0));

				//---- enableXmlButton ----
				enableXmlButton.setText("Enable XML");
				enableXmlButton.addActionListener(e -> {
                    enableXmlButtonActionPerformed();
                });
				panel3.add(enableXmlButton, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
						new Insets(0, 0, 0, 0), 0, 0));
			}
			enableXmlFrameContentPane.add(panel3, BorderLayout.CENTER);
			// pack() sizes the dialog from its content before it is centred on its owner.
			enableXmlFrame.pack();
			enableXmlFrame.setLocationRelativeTo(enableXmlFrame.getOwner());
		}

		// Group the radio buttons.
		BindingButtonGroup fmsSeparateAddressGroup = new BindingButtonGroup();
		// Each pair is exclusive within its group, and after link(...) each group stands for a
		// Boolean value through its "linkedObject" property.
		fmsSeparateAddressGroup.add(fmServerSame);
		fmsSeparateAddressGroup.add(fmServerDifferent);

		BindingButtonGroup internalExternalGroup = new BindingButtonGroup();
		internalExternalGroup.add(externalIpSame);
		internalExternalGroup.add(externalIpDifferent);

		BindingButtonGroup areDbsIdentical = new BindingButtonGroup();
		// One group holds the buttons of both schema panels, so the FALSE/TRUE links made below
		// tie both "identical" buttons to one value and both "map" buttons to the other.
		areDbsIdentical.add(identicalButton2);
		areDbsIdentical.add(mapSchemaButton2);
		areDbsIdentical.add(identicalButton);
		areDbsIdentical.add(mapSchemaButton);

		// Set up some local variables
		stringsBundle = bundle;
		// Runs updateLinkedFields when focus leaves an address field. Returning false keeps focus
		// in the bad field. The report is posted with invokeLater so that no dialog opens while
		// Swing is still checking the focus change.
		final InputVerifier inputVerifier = new InputVerifier() {
			@Override
			public boolean verify(JComponent input) {
				try {
					updateLinkedFields();
					return true;
				} catch (final Exception e) {
					// Report the problem after the verifier has returned
					EventQueue.invokeLater(() -> {
                        new ConfigClientBugReport().reportAndLogException(Level.WARNING, input, e.getLocalizedMessage(), e);
                    });
					return false;
				}
			}
		};
		// Fired when a radio group changes, so a change in the same/different choice re-derives
		// and saves the addresses at once.
		final ActionListener fieldActionListener = (e) -> {
            updateLinkedFields();
        };

		// Addresses
		// =========
		// Initialize fields with default values
		msInternalField.setText(model.getSyncServerInternalAddress());
		// Fields get their starting text before the verifiers are attached, so loading the stored
		// values does not trigger derivation.
		msExternalField.setText(model.getSyncServerExternalAddress());
		msInternalField.setInputVerifier(inputVerifier);
		msExternalField.setInputVerifier(inputVerifier);
		fmInternalField.setText(getDatabase().getHostname());
		fmExternalField.setText(getDatabase().getDbServerExternalIp());
		fmInternalField.setInputVerifier(inputVerifier);
		fmExternalField.setInputVerifier(inputVerifier);
		// Link radio buttons to default values
		internalExternalGroup.link(Boolean.FALSE, externalIpSame.getModel());
		// FALSE selects externalIpSame and TRUE selects externalIpDifferent; the binding keeps
		// model.externalAddressesDifferent and the group's selection in step.
		internalExternalGroup.link(Boolean.TRUE, externalIpDifferent.getModel());
		ComponentBinding b = new ComponentBinding(
				model, "externalAddressesDifferent",
				internalExternalGroup, "linkedObject");
		b.install();
		internalExternalGroup.addActionListener(fieldActionListener);
		fmsSeparateAddressGroup.link(Boolean.FALSE, fmServerSame.getModel());
		fmsSeparateAddressGroup.link(Boolean.TRUE, fmServerDifferent.getModel());
		// The property path resolves through getDatabase(), so in hub mode it reaches the source's
		// properties and in spoke mode the client node's.
		b = new ComponentBinding(this, "database.webServerSeparate",
				fmsSeparateAddressGroup, "linkedObject");
		b.install();
		fmsSeparateAddressGroup.addActionListener(fieldActionListener);
		// Show/hide components
		final ActionListener radioActionListener = e -> updateVisibility();
		internalExternalGroup.addActionListener(radioActionListener);
		fmsSeparateAddressGroup.addActionListener(radioActionListener);

		b = new ComponentBinding(
				this, "database.ignoreSslWarnings",
				ignoreSslWarningsCheckbox, "selected");
		b.install();

		// Database login
		// ==============
		// Bind fields to the database properties
		b = new ComponentBinding(this, "database.username", userField, "text");
		// Username, password and database name go straight to the properties through bindings,
		// with no verifier of their own.
		b.install();
		b = new ComponentBinding(this, "database.password", passwordField1, "text");
		b.install();
		b = new ComponentBinding(this, "database.database", databaseField, "text");
		b.install();

		// Admin credentials
		// =================
		b = new ComponentBinding(this, "database.adminUsername", adminUsernameField, "text");
		b.install();
		b = new ComponentBinding(this, "database.adminPassword", adminPasswordField, "text");
		b.install();

		// Schema
		// ======
		if (hub) {
			// A hub shows no schema mapping choice
			mapSchemaPanel.setVisible(false);
			// Neither schema choice is shown in hub mode.
			mapSchemaPanelSql.setVisible(false);
		} else {
			// Marks the edited properties as a spoke database.
			getDatabase().setHub(false);
			ComponentBinding binding;
			// FileMaker hub: show the FileMaker schema panel, otherwise the SQL one
			if (model.getSource().getDatabaseProperties().getType()
					instanceof FileMakerServer) {
				// The login fields follow schemaMapped. One binding watches the current config
				// object directly and the other follows the path from the model, so either way of
				// changing the flag updates their visibility.
				mapSchemaPanel.setVisible(true);
				mapSchemaPanelSql.setVisible(false);
				// Show database login info only if db is mapped
				binding =
						new ComponentBinding(model.getCurrentConfig(), "schemaMapped",
								dbLoginInfo, "visible");
				binding.install();
				binding =
						new ComponentBinding(model, "currentConfig.schemaMapped", dbLoginInfo,
								"visible");
				binding.install();
			} else {
				mapSchemaPanel.setVisible(false);
				mapSchemaPanelSql.setVisible(true);
				// For a hub of another type, the login fields are always shown, whatever schema
				// choice is made.
				dbLoginInfo.setVisible(true);
			}
			// Specify the text of the label for spoke FMS servers
			addressesSameLabel.setText("WPE / FM Server machines are");
			// Link the radio buttons
			areDbsIdentical.link(Boolean.FALSE, identicalButton.getModel());
			// In both panels "identical" stands for schemaMapped false and "map" for schemaMapped
			// true. When prepareToMakeVisible forces schemaMapped to true, it is this binding that
			// carries the value between currentConfig.schemaMapped and the radio buttons.
			areDbsIdentical.link(Boolean.FALSE, identicalButton2.getModel());
			areDbsIdentical.link(Boolean.TRUE, mapSchemaButton.getModel());
			areDbsIdentical.link(Boolean.TRUE, mapSchemaButton2.getModel());
			binding =
					new ComponentBinding(model, "currentConfig.schemaMapped", areDbsIdentical,
							"linkedObject");
			binding.install();
		}

		// Bring the model and visibility in line with the initial field values
		updateLinkedFields();
		// These two calls run last so that the model receives the initial, possibly derived,
		// addresses and the fields match the radio buttons' state after binding; stringsBundle is
		// already set at this point.
		updateVisibility();
	}
}
