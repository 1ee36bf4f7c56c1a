/*
 * A wizard step for SQL databases that finds and deletes an outdated sync schema. shouldDisplay
 * runs a schema-version check in the background through a SwingWaiter. The step becomes visible
 * only when that check fails with an ObsoleteVersionException; other failures propagate as
 * FeedbackException. The outcome is kept in a field, so saveChanges deletes the schema only after
 * shouldDisplay has chosen to display the step. prepareToMakeVisible fills the header with the
 * database name and host.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.ObsoleteVersionException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingworker.SwingWorker;

class RemoveOldSchema
	extends WizardPanel
{
	private static final Logger log = Logger.getLogger(RemoveOldSchema.class.getName());

	private final WizardModel model;
	private final boolean hub;
	/**
	 * Holds the last shouldDisplay result; it is null before the first call, which saveChanges
	 * treats as nothing to remove.
	 */
	private DisplayMode shouldDisplay;

	RemoveOldSchema(final WizardModel model, final boolean hub)
	{
		this.model = model;
		this.hub = hub;
		initComponents();
	}

	DisplayMode shouldDisplay()
		throws FeedbackException
	{
		// This is reset on each call so that an earlier display result cannot survive a switch to
		// a non-SQL database.
		shouldDisplay = DisplayMode.invisible;

		if (model.getConfigClientNodes(hub).getDatabaseProperties() instanceof SqlProperties)
		{
			try
			{
				final SwingWorker<Void, Object> swingWorker = new SwingWorker<Void, Object>()
				{
					// Runs only the schema-version check, on the worker thread, for the side this
					// panel was built for.
					protected Void doInBackground()
						throws Exception
					{
						final MirrorConfig mirrorConfig = model.getCurrentConfig();
						model.validateSyncConfiguration(mirrorConfig,
							EnumSet.of(ValidationParam.CHECK_SCHEMA_VERSION),
							hub, !hub, true, false);
						return null;
					}
				};

				final SwingWaiter<Void> waiter = new SwingWaiter<>(
					swingWorker, this, "Validating Schema",
					resourceBundle.getString("gui.communicating.with.server"));
				// The catch below unwraps getCause, because a failure thrown in doInBackground
				// reaches this point wrapped.
				waiter.execute();
			}
			catch (Exception e)
			{
				// The cases work like this: a cause that is not a FeedbackException is wrapped in
				// a new one, and a FeedbackException that is not obsolete is rethrown as is. Only
				// a cause that is both continues to the report below.
				if (!(e.getCause() instanceof FeedbackException))
				{
					throw new FeedbackException(e.getCause());
				}

				if (!(e.getCause() instanceof ObsoleteVersionException))
				{
					throw (FeedbackException) e.getCause();
				}

				new ConfigClientBugReport()
					.reportAndLogException(Level.WARNING,
						JOptionPane.getRootFrame(), e.getLocalizedMessage(), e.getCause());

				log.log(Level.INFO, "Need to remove old schema, because an exception was thrown: " + e);
				// This is the only path that makes the step visible.
				shouldDisplay = DisplayMode.display;

			}
		}
		return shouldDisplay;
	}

	void prepareToMakeVisible(final WizardDialog dialog)
	{
		final SqlProperties db =
			(SqlProperties) model.getConfigClientNodes(hub).getDatabaseProperties();
		// The bundle text is a format string: the first placeholder gets the database name, the
		// second the hostname.
		header.setText(String.format(resourceBundle.getString("RemoveOldSchema.header.text"),
			db.getDatabase(),
			db.getHostname()));
	}

	boolean saveChanges()
		throws FeedbackException
	{
		// Skips deletion when the check found no obsolete schema or shouldDisplay never ran.
		if (shouldDisplay != DisplayMode.display)
		{
			return true;
		}

		try
		{
			// Adds DELETE_SCHEMA to the version check and runs on the calling thread, unlike the
			// background check in shouldDisplay.
			model.validateSyncConfiguration(model.getCurrentConfig(),
				EnumSet.of(ValidationParam.CHECK_SCHEMA_VERSION, ValidationParam.DELETE_SCHEMA),
				hub, !hub, false, false);
		}
		catch (Exception e)
		{
			// The message is e.toString(), so the exception class name shows in the text.
			throw new FeedbackException(e.toString());
		}
		return true;
	}

	/**
	 * This is assigned at the end of initComponents, which the constructor calls, so it is set
	 * before shouldDisplay reads it.
	 */
	private ResourceBundle resourceBundle;
	private JPanel instructions;
	private JLabel header;
	private JLabel label2;
	private JLabel label3;
	private JLabel label4;
	private JLabel label6;

	private void initComponents()
	{
		ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
		instructions = new JPanel();
		header = new JLabel();
		label2 = new JLabel();
		label3 = new JLabel();
		label4 = new JLabel();
		label6 = new JLabel();

		setLayout(new BorderLayout());

		// The grid has 4 columns and 8 rows, and the final 0 / 1.0E-4 entries are filler. Column 1
		// takes all extra width, while rows 0 and 6 share the extra height equally, so the labels
		// stay vertically centred.
		instructions.setLayout(new GridBagLayout());
		((GridBagLayout) instructions.getLayout()).columnWidths =
			new int[]{105, 210, 100, 0};
		((GridBagLayout) instructions.getLayout()).rowHeights =
			new int[]{0, 0, 0, 0, 0, 0, 0, 0};
		((GridBagLayout) instructions.getLayout()).columnWeights =
			new double[]{0.0, 1.0, 0.0, 1.0E-4};
		((GridBagLayout) instructions.getLayout()).rowWeights =
			new double[]{1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0E-4};

		// Raw bundle text that prepareToMakeVisible later replaces with its formatted form.
		header.setText(bundle.getString("RemoveOldSchema.header.text"));
		header.setHorizontalAlignment(SwingConstants.CENTER);
		// The labels go in column 1, rows 1 to 5, each with a 5-pixel bottom and right inset.
		instructions.add(header, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 5), 0, 0));

		label2.setText(bundle.getString("RemoveOldSchema.label2.text"));
		instructions.add(label2, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 5), 0, 0));

		label3.setText(bundle.getString("RemoveOldSchema.label3.text"));
		instructions.add(label3, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 5), 0, 0));

		label4.setText(bundle.getString("RemoveOldSchema.label4.text"));
		instructions.add(label4, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 5), 0, 0));

		label6.setText(bundle.getString("RemoveOldSchema.label6.text"));
		instructions.add(label6, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 5), 0, 0));

		add(instructions, BorderLayout.CENTER);

		this.resourceBundle = bundle;
	}
}
