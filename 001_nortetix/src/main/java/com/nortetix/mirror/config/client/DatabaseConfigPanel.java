/*
 * Swing panel base for the database steps of a configuration wizard; subclasses supply
 * validateBeforeNext. It carries the wizard model, a hub flag, the database type and client node
 * info. chooseDatabase and chooseSchema take their connection settings from the model's source
 * when hub is true, or from the client node info when it is false. Each builds a
 * DatabaseIntrospector, fetches names from the config server, and shows them in a modal list
 * dialog. Failures are reported through ConfigClientBugReport, not thrown to the caller.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.dbtypes.FileMakerGo;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.shared.StringUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class DatabaseConfigPanel extends JPanel {

	protected final WizardModel model;
	protected boolean hub;
	protected IDatabaseType type;
	private final ConfigClientNodes clientNodeInfo;
	/**
	 * Loaded once when the class initialises and shared by every panel instance; getResourceBundle
	 * exposes the same object.
	 */
	protected static ResourceBundle resourceBundle  = ResourceBundle.getBundle("com.nortetix.strings");

	/**
	 * Leaves model and clientNodeInfo null, hub false and type null. chooseDatabase and
	 * chooseSchema read model, so they depend on the four-argument constructor.
	 */
	public DatabaseConfigPanel() {
		super();
		this.model = null;
		this.clientNodeInfo = null;
	}

	public DatabaseConfigPanel(final WizardModel model, IDatabaseType type, final boolean hub, final ConfigClientNodes clientNodeInfo) {
		super();
		this.model = model;
		this.hub = hub;
		this.type  = type;
		this.clientNodeInfo = clientNodeInfo;
	}

	/**
	 * Allows the panel to decide whether a "Next" should be allowed.
	 * @return true if the enclosing wizard can go next
	 */
	public abstract boolean validateBeforeNext() throws FeedbackException;

	/**
	 * Returns currentDbName when the dialog ends without OK. It returns the selected name on OK,
	 * which is null if nothing is selected. It returns null if fetching is cancelled or if any
	 * error, including the period check below, has been reported.
	 */
	protected String chooseDatabase(String currentDbName) {
		DatabaseProperties properties = null;
		DatabaseIntrospector introspector = null;
		// hub picks where the connection settings come from: the wizard's source database, or the
		// client node being configured.
		if (hub) {
			properties = model.getSource().getDatabaseProperties();
		} else {
			properties = clientNodeInfo.getDatabaseProperties();
		}

		try {
			introspector = new DatabaseIntrospector(model.getConfigServer(), properties);
			List<String> databaseNames = introspector.getDatabaseNames(this);
			final JList<String> selectDatabase = new JList<>(databaseNames.toArray(new String[0]));
			// Preselects and scrolls to the current name. If that name is not in the fetched list,
			// nothing is selected, and OK alone yields null.
			selectDatabase.setSelectedValue(currentDbName, true);
			final ImageIcon dbsIcon = new ImageIcon(ClassUtils.getResource(getClass(),
					"/com/nortetix/mirror/config/images/databases.png")
					.orElseThrow(() -> new RuntimeException("Missing databases.png")));

			JPanel panel = new JPanel(new BorderLayout());
			panel.add(new JScrollPane(selectDatabase), BorderLayout.CENTER);
			final JButton missingDb = new JButton(resourceBundle.getString("my.database.is.not.in.this.list"));
			// The help button is added to the dialog only for the three FileMaker server types.
			if (type instanceof FileMakerServer || type instanceof FileMakerServerV6 || type instanceof FileMakerGo) {
				panel.add(missingDb, BorderLayout.SOUTH);
			}
			final JOptionPane jOptionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, dbsIcon);
			final JDialog dialog = jOptionPane.createDialog(this, resourceBundle.getString("gui.choose.a.database"));
			// After showing its help message, the button closes the dialog as a cancel, so the
			// caller keeps currentDbName.
			missingDb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					if (type instanceof FileMakerServer
							|| type instanceof FileMakerServerV6
							|| type instanceof FileMakerGo) {
						final String message = "<html>If you don't see your database in the list, make sure that the <b>fmrest</b> extended privilege is enabled for your account.<p>" +
								"Then, click the Choose button again.</html>";
						final ImageIcon fmrestSetupIcon = new ImageIcon(ClassUtils.getResource(Application.class,
								"/com/nortetix/mirror/config/images/fmrest_setup.png").orElseThrow(() -> new RuntimeException("Missing fmrest_setup.png")));
						final JLabel messageLabel = new JLabel(message, fmrestSetupIcon, JLabel.LEFT);
						JOptionPane.showMessageDialog(missingDb, messageLabel, resourceBundle.getString("gui.missing.database"),
								JOptionPane.PLAIN_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(missingDb,
								resourceBundle.getString("gui.missing.db.body"),
								resourceBundle.getString("gui.missing.database"),
								JOptionPane.PLAIN_MESSAGE);
					}
					// The value must be set before dispose, because the OK check after setVisible
					// reads it once the modal dialog is gone.
					jOptionPane.setValue(JOptionPane.CANCEL_OPTION);
					dialog.dispose();
				}
			});
			// Focuses the list as soon as the dialog appears, so the arrow keys and Enter work
			// without a click first.
			dialog.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(final ComponentEvent e) {
					selectDatabase.requestFocusInWindow();
				}
			});
			selectDatabase.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					// A double-click counts as OK: it sets the value and then disposes, which
					// unblocks the modal setVisible call.
					if (e.getClickCount() == 2) {
						jOptionPane.setValue(JOptionPane.OK_OPTION);
						dialog.dispose();
					}
				}
			});
			dialog.setResizable(true);
			// Blocks here until the dialog closes, since JOptionPane.createDialog returns a modal
			// dialog.
			dialog.setVisible(true);

			// Anything other than Integer OK keeps the current name. That covers Cancel, the close
			// box and the help button.
			if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(jOptionPane.getValue())) {
				return currentDbName;
			}

			final String selectedValue = selectDatabase.getSelectedValue();
			// A name containing a period is refused. The FeedbackException is caught by this
			// method's own handler below, so the user sees a reported dialog and the method
			// returns null.
			if (selectedValue != null && selectedValue.contains(".")) {
				throw new FeedbackException("Remove the period from the database name \"" + selectedValue + "\" and try again");
			}
			return selectedValue;
		} catch (CanceledException e1) {
			return null;
		} catch (FeedbackException ex) {
			// The hostname in the message depends on the properties type: FileMaker V6 reads it
			// through its server properties, SQL reads it directly, and any other type shows
			// "<unknown>".
			String hostname = "<unknown>";
			if (properties instanceof FileMakerPropertiesV6) {
				hostname = ((FileMakerPropertiesV6) properties).getServerProperties().getHostname();
			} else if (properties instanceof SqlProperties) {
				hostname = ((SqlProperties) properties).getHostname();
			}
			final Throwable t = Application.convertException(ex);
			String msg = "<html>Could not get info for " + type + " database at " + hostname;
			// The message is XML-escaped before it is put into HTML. Each newline becomes two
			// breaks, so "a\nb" shows as a, a blank line, then b.
			msg += "<p>" + StringUtils.escapeXMLString(t.getMessage()).replace("\n", "<br><br>") + "</p>";
			msg += "</html>";
			new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, msg, ex);
		} catch (Exception e) {
			final String hostname = properties instanceof FileMakerPropertiesV6 ? ((FileMakerPropertiesV6) properties).getServerProperties().getHostname()
					: properties instanceof SqlProperties ? ((SqlProperties) properties).getHostname() : "<unknown>";
			final Throwable t = Application.convertException(e);
			final String msg = "<html>Could not get database names for " + type + " database at " + hostname + ":<p>" + StringUtils.escapeXMLString(t.getMessage()) +
				"</html>";
			new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, msg, e);
		}
		// Reached only after one of the error handlers above has reported.
		return null;
	}

	/**
	 * Returns nothing. On OK it writes the chosen schema into properties, which is null if none is
	 * selected. On Cancel it leaves properties unchanged, and on any failure it reports a dialog
	 * instead.
	 */
	protected void chooseSchema(SqlProperties properties) {
		try {
			final DatabaseIntrospector introspector = new DatabaseIntrospector(model.getConfigServer(), properties);
			List<String> schemaNames = introspector.getSchemaNames(DatabaseConfigPanel.this);
			final JList<String> selectSchema = new JList<>(schemaNames.toArray(new String[0]));
			// Preselects the schema already stored in properties, if the list contains it.
			selectSchema.setSelectedValue(properties.getSchema(), true);
			final ImageIcon dbsIcon = new ImageIcon(ClassUtils.getResource(getClass(),
					"/com/nortetix/mirror/config/images/databases.png").orElseThrow(() -> new RuntimeException("Missing databases.png")));
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(new JScrollPane(selectSchema), BorderLayout.CENTER);
			final JOptionPane jOptionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, dbsIcon);
			final JDialog dialog = jOptionPane.createDialog(DatabaseConfigPanel.this, "Choose a Schema");

			dialog.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(final ComponentEvent e) {
					selectSchema.requestFocusInWindow();
				}
			});
			selectSchema.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					if (e.getClickCount() == 2) {
						jOptionPane.setValue(JOptionPane.OK_OPTION);
						dialog.dispose();
					}
				}
			});
			dialog.setResizable(true);
			dialog.setVisible(true);

			if (Integer.valueOf(JOptionPane.OK_OPTION).equals(jOptionPane.getValue())) {
				properties.setSchema(selectSchema.getSelectedValue());
			}
		} catch (Exception e) {
			final String hostname = properties.getHostname();
			String message = e.getMessage();
			// A null exception message becomes empty, so the replaceAll calls below cannot throw.
			if (message == null) {
				message = "";
			}
			final String msg = "<html>Could not get schema names for " + type + " database at " + hostname + ":<p>" +
				message.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br>") + "</html>";
			new ConfigClientBugReport().reportAndLogException(Level.WARNING, DatabaseConfigPanel.this, msg, e);
		}
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void prepareToMakeVisible() {
	}

	public WizardModel getModel() {
		return model;
	}

	public boolean isHub() {
		return hub;
	}

	public IDatabaseType getType() {
		return type;
	}

	public ConfigClientNodes getClientNodeInfo() {
		return clientNodeInfo;
	}

	public static ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
}
