/*
 * Shows a read-only summary of one mirror configuration: its name, creation and modification
 * times, hub database, spoke databases and an ERD diagram in a scroll pane. initComponents builds
 * bold caption labels and value labels in a GridBagLayout, with placeholder text from the
 * com.nortetix.strings bundle. setConfiguration must then be called to overwrite the value labels
 * with the configuration's data and to redraw the ERD. When the ERD cannot be built, the scroll
 * pane is hidden and the rest of the summary stays in place.
 */
package com.nortetix.mirror.config;

import com.nortetix.mirror.config.client.Application;
import com.nortetix.mirror.config.client.ERD;
import com.nortetix.mirror.config.client.ServerMonitorModel;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

public class ConfigurationOverviewPanel extends JPanel
{
	private static final Logger log = Logger.getLogger(ConfigurationOverviewPanel.class.getName());
	/**
	 * The label1 through label5 fields are the bold captions; each is paired with the value label
	 * declared after it.
	 */
	private JLabel label1;
	private JLabel configurationName;
	private JLabel label3;
	private JLabel host;
	private JLabel label5;
	private JLabel spoke;
	private JLabel label2;
	private JLabel dateCreated;
	private JLabel label4;
	private JLabel dateModified;
	private JScrollPane scrollPane1;
	private ERD erd;

	public ConfigurationOverviewPanel()
	{
		initComponents();
	}

	/**
	 * Dates use the default locale's date-time style.
	 */
	public void setConfiguration(ServerMonitorModel model, @NotNull MirrorConfig config) {
		this.configurationName.setText(config.getName());
		this.dateCreated.setText(DateFormat.getDateTimeInstance().format(config.getCreated()));
		this.dateModified.setText(DateFormat.getDateTimeInstance().format(config.getModified()));

		final DatabaseProperties hub = config.getHubDatabaseProperties();
		host.setText(descriptionFor(hub));

		// Spoke descriptions are joined with ", "; two SQL spokes on hosts a and b of type T give
		// "a (T), b (T)".
		StringBuilder spokeNodeNames = new StringBuilder();
		for (DatabaseProperties eachSpoke : config.getSpokesDatabaseProperties())
		{
			if (spokeNodeNames.length() != 0)
			{
				spokeNodeNames.append(", ");
			}

			spokeNodeNames.append(descriptionFor(eachSpoke));
		}

		// The HTML wrapper makes the JLabel render its text as HTML, so a long spoke list can wrap
		// inside the label.
		spoke.setText("<html><p>" + spokeNodeNames.toString() + "</p></html>");

		// Throwable is caught so that any ERD failure, Errors included, hides the diagram instead
		// of escaping from setConfiguration.
		try {
			Application.resetERD(erd, config);

			// Explicitly show the erd (within the ScrollPane)
			this.scrollPane1.setVisible(true);

			// Ensure we see the top, left corner of the ERD.
			this.scrollPane1.getViewport().setViewPosition(new Point(0, 0));
		} catch (Throwable e) {
			log.log(Level.WARNING, "Could not set up ERD");
			this.scrollPane1.setVisible(false);
		}
	}

	/**
	 * SqlProperties yield "hostname (type)", other non-null properties use toString(), and null
	 * gives "n/a".
	 */
	private String descriptionFor(final DatabaseProperties properties)
	{
		final String text;
		if (properties instanceof SqlProperties)
		{
			text = ((SqlProperties) properties).getHostname() + " (" + properties.getType() + ")";
		}
		else
		{
			text = properties == null ? "n/a" : properties.toString();
		}
		return text;
	}


	/**
	 * Builds a four-column grid of caption, value, caption, value. Rows 0 to 2 hold the fields,
	 * rows 3 and 4 stay empty, and row 5 holds the ERD.
	 */
	private void initComponents()
	{
		ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
		label1 = new JLabel();
		configurationName = new JLabel();
		label3 = new JLabel();
		host = new JLabel();
		label5 = new JLabel();
		spoke = new JLabel();
		label2 = new JLabel();
		dateCreated = new JLabel();
		label4 = new JLabel();
		dateModified = new JLabel();
		scrollPane1 = new JScrollPane();
		erd = new ERD();

		//======== this ========
		setLayout(new GridBagLayout());
		((GridBagLayout)getLayout()).columnWidths = new int[] {0, 147, 0, 142, 0};
		((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 179, 0};
		((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 1.0, 0.0, 1.0, 1.0E-4};
		((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0E-4};

		//---- label1 ----
		label1.setText(bundle.getString("ConfigurationOverviewPanel.label1.text"));
		// OR-ing BOLD into the existing style keeps any italic already set on the font.
		label1.setFont(label1.getFont().deriveFont(label1.getFont().getStyle() | Font.BOLD));
		// Captions are anchored EAST so they sit right-aligned against their value; the 5-pixel
		// bottom and right insets space the grid.
		add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 5, 5), 0, 0));

		//---- configurationName ----
		configurationName.setText(bundle.getString("ConfigurationOverviewPanel.configurationName.text"));
		add(configurationName, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 5), 0, 0));

		//---- label3 ----
		label3.setText(bundle.getString("ConfigurationOverviewPanel.label3.text"));
		label3.setFont(label3.getFont().deriveFont(label3.getFont().getStyle() | Font.BOLD));
		add(label3, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 5, 5), 0, 0));

		//---- host ----
		host.setText(bundle.getString("ConfigurationOverviewPanel.host.text"));
		// Column 3 is the last used column, so its right inset is 0.
		add(host, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 0), 0, 0));

		//---- label5 ----
		label5.setText(bundle.getString("ConfigurationOverviewPanel.label5.text"));
		label5.setFont(label5.getFont().deriveFont(label5.getFont().getStyle() | Font.BOLD));
		// Row 1 uses only the right-hand pair of columns, which puts the spokes directly below the
		// hub.
		add(label5, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 5, 5), 0, 0));

		//---- spoke ----
		spoke.setText(bundle.getString("ConfigurationOverviewPanel.spoke.text"));
		add(spoke, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 0), 0, 0));

		//---- label2 ----
		label2.setText(bundle.getString("ConfigurationOverviewPanel.label2.text"));
		label2.setFont(label2.getFont().deriveFont(label2.getFont().getStyle() | Font.BOLD));
		add(label2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 5, 5), 0, 0));

		//---- dateCreated ----
		dateCreated.setText(bundle.getString("ConfigurationOverviewPanel.dateCreated.text"));
		add(dateCreated, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 5), 0, 0));

		//---- label4 ----
		label4.setText(bundle.getString("ConfigurationOverviewPanel.label4.text"));
		label4.setFont(label4.getFont().deriveFont(label4.getFont().getStyle() | Font.BOLD));
		add(label4, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 5, 5), 0, 0));

		//---- dateModified ----
		dateModified.setText(bundle.getString("ConfigurationOverviewPanel.dateModified.text"));
		add(dateModified, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 0), 0, 0));

		//======== scrollPane1 ========
		{
			scrollPane1.setViewportView(erd);
		}
		// The constraint's own weights are 0; the pane still grows because the layout's row and
		// column weights set above give it extra space.
		add(scrollPane1, new GridBagConstraints(0, 5, 4, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));
	}
}
