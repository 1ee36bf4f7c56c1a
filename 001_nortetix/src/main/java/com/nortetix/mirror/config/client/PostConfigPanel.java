/*
 * A wizard step whose content comes from a panel class named by the selected database type. It
 * loads that class by reflection and builds it from the wizard model, the hub flag and the
 * connection data. shouldDisplay and prepareToMakeVisible each look the class name up again from
 * the same properties. On save, the hub side does nothing. The spoke side persists the whole model
 * and then shows a completion dialog on the event thread.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Shows the database-specific post-configuration panel, if the database type has one, and saves the configuration */
public class PostConfigPanel extends WizardPanel
{
	private final WizardModel model;
	private final boolean hub;
	private final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");

	public PostConfigPanel(final WizardModel model, final boolean hub)
	{
		setLayout(new BorderLayout());
		this.model = model;
		this.hub = hub;
	}

	@Override
	DisplayMode shouldDisplay()
	{
		// load the postConfigPanelClassName
		final ConfigClientNodes connectionData = model.getConfigClientNodes(hub);
		final DatabaseProperties properties = connectionData.getDatabaseProperties();

		final String className = properties.getType().getDatabasePostConfigPanelClassName();
		// The wizard hides this step when the database type names no panel class;
		// prepareToMakeVisible guards the same null case.
		return className == null
			? DisplayMode.invisible
			: DisplayMode.display;
	}

	@Override
	void prepareToMakeVisible(final WizardDialog wizard)
	{
		// create the panel
		final ConfigClientNodes connectionData = model.getConfigClientNodes(hub);
		final DatabaseProperties properties = connectionData.getDatabaseProperties();

		final String configPanelClassName = properties.getType().getDatabasePostConfigPanelClassName();
		if (configPanelClassName != null)
		{
			try
			{
				// The class is loaded through the class loader of the properties object, so the
				// panel class must be reachable from it; a class that is not a JPanel fails when
				// the new instance is assigned, and that failure is caught by the generic handler
				// below.
				@SuppressWarnings("unchecked") final Class<JPanel> configPanelClass =
					(Class<JPanel>) properties.getClass()
						.getClassLoader().loadClass(configPanelClassName);
				// The panel class needs a public constructor taking (WizardModel, boolean,
				// ConfigClientNodes) in this order; otherwise NoSuchMethodException is wrapped as
				// a RuntimeException.
				final JPanel databaseConfigPanel = configPanelClass.getConstructor(
					WizardModel.class,
					boolean.class,
					ConfigClientNodes.class
				)
					.newInstance(model, hub, connectionData);

				while (getComponentCount() > 0) remove(0);
				// Existing children are removed first, so visiting this step again replaces the
				// old panel instead of stacking a second one.
				add(databaseConfigPanel, BorderLayout.CENTER);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(
					"There is a bug in " + properties.getType() + "; " +
						"it specifies a non-existent configPanelClassName: " + configPanelClassName);
			}
			catch (Exception e)
			{
				throw new RuntimeException(
					"Could not create an object of type " + configPanelClassName + ": " + e.toString(),
					e);
			}
		}
	}

	@Override
	boolean saveChanges()
		throws FeedbackException
	{
		if (hub)
		{
			// nothing to save for the hub at this step
			return true;
		}

		else
		{
			try
			{
				model.save(true);
				// Dialogs must be shown on the event dispatch thread; off it, the message is
				// queued, so this method returns true before the dialog appears.
				if (SwingUtilities.isEventDispatchThread()) showCompleteMessage();
				else SwingUtilities.invokeLater(this::showCompleteMessage);
				return true;
			}
			catch (final IOException e)
			{
				throw new FeedbackException(e.getMessage(), e);
			}
			catch (final InvalidLicenseException e)
			{
				// A license failure is handled by the license dialog, and false is returned
				// instead of an exception being thrown.
				LicenseManagementDialog.handleLicenseException(e);
				return false;
			}
		}
	}

	private void showCompleteMessage()
	{
		final Frame mainWindow = JOptionPane.getRootFrame();
		String docBody = resourceBundle.getString("gui.configuration.complete.body");
		// Both extra sentences can apply, and they are appended in this order.
		if (model.getCurrentConfig().isFileMakerServerToFileMakerServer()
			&& model.getCurrentConfig().isSpokeDuplicate())
		{
			docBody = docBody
				+ " If MirrorSync is installed on both the hub and spoke servers, you can just click the 'sync' button to run the initial sync; MirrorSync will automatically copy the database from the hub to the spoke server.";
		}

		if (model.getCurrentConfig().isFileMakerClient())
		{
			docBody = docBody
				+ " To distribute offline copies to your users, use the 'Download Database' button. You can also manually download copies using FileMaker Server Admin.";
		}
		final JComponent box = SwingUtils.createFixedWidthHtmlMessage(docBody);
		JOptionPane.showMessageDialog(
			mainWindow,
			box,
			resourceBundle.getString("gui.configuration.complete"),
			JOptionPane.INFORMATION_MESSAGE);
	}

}
