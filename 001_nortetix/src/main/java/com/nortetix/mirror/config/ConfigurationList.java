/*
 * Shows the main client window: a sortable single-selection table of sync configurations from the
 * ServerMonitorModel, a detail card for the selected one, a server monitor panel, a top button
 * row, a menu bar and a right-click popup on the table. The table and selection models come from
 * the model, and one selection listener keeps the selection field, the model's current config, the
 * detail card and the enabled state of the selection-bound actions in step. The actions and
 * private handlers read the shared selection and resourceBundle fields when they run, then call
 * the model or its config server, some on a SwingWorker shown through SwingWaiter. In most of them
 * failures pass through Application.convertException and are shown and logged by
 * ConfigClientBugReport. Closing the window ends the JVM.
 */
package com.nortetix.mirror.config;

import com.nortetix.bugreport.BugReportGUI;
import com.nortetix.core.FeedbackException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.client.Application;
import com.nortetix.mirror.config.client.ConfigClientBugReport;
import com.nortetix.mirror.config.client.LicenseManagementDialog;
import com.nortetix.mirror.config.client.LoginFrame;
import com.nortetix.mirror.config.client.ServerMonitorModel;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.swing.SwingUtils;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.NonNls;

public class ConfigurationList extends JFrame {

	/**
	 * Logger named after this class; it records finished deletions and requests made through
	 * reportABugMenuActionPerformed.
	 */
	@NonNls
	private static final Logger log = Logger.getLogger( ConfigurationList.class.getName() );

    /**
     * Client-side model supplying the table model, the table's selection model, the current-config
     * slot and the remote config server that every server operation here goes through.
     */
    private final ServerMonitorModel model;
	/**
	 * Configuration selected in the table, or null when no row is selected. Only the table
	 * selection listener assigns it; updateActionStates and the actions read it to decide what to
	 * act on.
	 */
	private MirrorConfig selection;
	/**
	 * Strings bundle the actions and dialogs read at the moment they run. It is assigned near the
	 * end of initComponents, so it stays null until construction has finished.
	 */
	private ResourceBundle resourceBundle;

	/**
	 * Builds the frame around the given model. Like any new JFrame it stays hidden until
	 * setVisible(true) is called.
	 */
	public ConfigurationList(final ServerMonitorModel model) {
		this.model = model;

		this.model.addPropertyChangeListener( "saved", new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
			}
		} );

		// Must run after the model field is set, because the component setup installs the model's
		// table models, asks its server for version info and hands it to the monitor panel.
		initComponents();
	}


    /**
     * On showing, selects the first row when the table has rows but none is selected. It then
     * reloads the overview panel for the current selection, because the selection listener returns
     * early when the same configuration object is selected again and would leave stale details on
     * screen.
     */
    @Override
	public void setVisible(final boolean visible) {
		super.setVisible( visible );
		if (visible) {
			if (configsTable.getModel().getRowCount() != 0 && configsTable.getSelectedRow() == -1) {
				// this should automatically trigger a selection event
				// and thus call updateActionStates
				configsTable.getSelectionModel().setSelectionInterval( 0, 0 );
			}
			if (selection != null) {
				configurationOverviewPanel.setConfiguration( model, selection );
			}
		}
	}

	/**
	 * getClickCount is 1 for the first press-release and 2 for a second one within the platform's
	 * double-click interval. So only the second click of a left-button double-click opens the
	 * editor, and a third rapid click (count 3) does nothing.
	 */
	private void configsTableMouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
			// EditAction ignores the event's id and command and works from the selection field.
			// With no selection this call does nothing, and calling actionPerformed directly does
			// not go through the action's enabled flag.
			editAction.actionPerformed( new ActionEvent( configsTable, 0, "edit" ) );
		}
	}

	/**
	 * Enables the delete, edit, duplicate, export and download actions and the edit button only
	 * while a configuration is selected. It runs once at the end of initComponents and after each
	 * selection change. The popup's scan, reset, repair, compact, cache and resync items are not
	 * toggled here.
	 */
	private void updateActionStates() {
		deleteAction.setEnabled( selection != null );
		editAction.setEnabled( selection != null );
		duplicateAction.setEnabled( selection != null );
		editButton.setEnabled( selection != null );
		exportAction.setEnabled( selection != null );
		downloadAction.setEnabled( selection != null );
	}

	/**
	 * Reached from the window listener, because the default close operation is
	 * DO_NOTHING_ON_CLOSE. It disposes the frame and then ends the whole JVM with status 0, so
	 * closing this window quits the client.
	 */
	private void thisWindowClosing() {
		dispose();
		System.exit( 0 );
	}

	private void licensingActionPerformed() {
		// The dialog is made modal before setVisible is called, so setVisible(true) blocks this
		// method until the license dialog is closed.
		final JDialog licenseDialog = new LicenseManagementDialog( this, model );
		licenseDialog.pack();
		licenseDialog.setModal( true );
		licenseDialog.setVisible( true );
	}

	/**
	 * Logs the request, then packs and shows a bug report window owned by this frame.
	 */
	private void reportABugMenuActionPerformed() {
		log.info( "User selected 'report a problem' from the menu bar" );
		final BugReportGUI gui = new BugReportGUI( this, null );
		gui.pack();
		gui.setVisible( true );
	}

	/**
	 * Rewinds the last-sync time on the server for chosen hub tables of the model's current
	 * configuration, which the selection listener and EditAction keep up to date. It returns at
	 * once when there is none. The prompt has a message, a scrolling list with one ticked checkbox
	 * per hub table, and a text field prefilled with the current date and time.
	 */
	private void resyncOldRecordsActionPerformed() {
		final MirrorConfig config = model.getCurrentConfig();
		if (config == null) {
			return;
		}
		// The same MEDIUM date-time format produces the prefilled sample and parses the reply, so
		// an edited sample parses back. Text in any other layout raises ParseException.
		final DateFormat df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM );

		final String sampleDate = df.format( new Date() );
		// MessageFormat treats a single quote as a quoting character, so each apostrophe in the
		// bundle text is doubled first. For example "Don't pick {0}" becomes "Don''t pick {0}",
		// which formats as "Don't pick" plus the date, instead of dropping the quote and leaving
		// {0} unreplaced.
		String message = MessageFormat.format( resourceBundle.getString( "gui.dialog.resyncOldRecords.prompt" ).replace( "'", "''" ), sampleDate );
 		JComponent messageComponent = SwingUtils.createFixedWidthHtmlMessage( message );

		final JPanel checkboxes = new JPanel();
		checkboxes.setAutoscrolls( true );
		checkboxes.setLayout( new BoxLayout( checkboxes, BoxLayout.Y_AXIS ) );

		for (final TableConfig tableConfig : config.getHubTables()) {
			checkboxes.add( new JCheckBox( tableConfig.getTableName(), true ) );
		}
		// An always-visible vertical scrollbar and a fixed 200 by 200 preferred size keep the
		// dialog from growing with the number of hub tables.
		final JScrollPane jScrollPane = new JScrollPane( checkboxes, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		jScrollPane.setPreferredSize( new Dimension( 200, 200 ) );

		// JOptionPane lays out each element of an Object array message in turn, text above the
		// checkbox list. showInputDialog returns the typed text, or null if the user cancels.
		final Object[] messageComponents = { messageComponent, jScrollPane };
		final String dateString = JOptionPane.showInputDialog( this, messageComponents, sampleDate );

		// Null means cancel, and nothing is changed. Empty text is passed to the server as a null
		// date; rewindSyncTime decides what a null date means.
		if (dateString != null) {
			try {
				final Date lastSyncDate;
				if (dateString.length() == 0) {
					lastSyncDate = null;
				} else {
					lastSyncDate = df.parse( dateString );
				}

				// Collects the text of the ticked checkboxes in list order, sized to the table
				// count. If every box is unticked, an empty list is sent.
				final List<String> hubTableNames = new ArrayList<String>( config.getHubTables().size() );
				for (Component component : checkboxes.getComponents()) {
					if (component instanceof JCheckBox) {
						JCheckBox checkBox = (JCheckBox) component;
						if (checkBox.isSelected()) {
							hubTableNames.add( checkBox.getText() );
						}
					}
				}
				try {
					model.getConfigServer().rewindSyncTime( config, lastSyncDate, hubTableNames );
					JOptionPane.showMessageDialog( this, resourceBundle.getString( "gui.dialog.resyncOldRecords.result" ) );
				} catch (Exception e) {
					// Server failures are reported with the converted exception's message, falling
					// back to its toString when the message is null.
					final Throwable t = Application.convertException( e );
					message = t.getMessage();
					if (message == null) {
						message = t.toString();
					}
					new ConfigClientBugReport().reportAndLogException( Level.WARNING, this, message, t );
				}

			} catch (ParseException e) {
				// Text the format cannot parse is reported with the rejected string in the
				// message, and the server is not called.
				new ConfigClientBugReport().reportAndLogException( Level.WARNING, this, MessageFormat.format( resourceBundle.getString( "gui.error.couldNotParseDate" ).replace( "'", "''" ), dateString ), e );
			}
		}
	}

    /**
     * Runs the server's invalid-data check for the selected configuration on a SwingWorker, with
     * SwingWaiter showing a start-time message. Non-empty text from the server is shown as a
     * validation warning, and empty text as a success message.
     */
    private void scanInvalidDataMenuItemActionPerformed() {
		final StringBuilder response = new StringBuilder();

		try {
			final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// Runs off the event thread. The server's report is appended to the builder
					// declared above, which the code after execute inspects.
					response.append(model.getConfigServer().invalidDataCheck(selection.getId()));
					return null;
				}
			};
			// "hh:mm:ss a" gives a 12-hour time such as 02:05:09 PM, which fills {0} of the wait
			// message. That message contains no apostrophes, so it is not quote-escaped.
			final String startTime = new SimpleDateFormat("hh:mm:ss a").format(new Date());
			final String pleaseWait = "Scanning database for invalid data started at {0}, and could take several minutes for very large databases...";
			new SwingWaiter<>(worker, this, MessageFormat.format(pleaseWait, startTime), null, false ).execute();
			// Which dialog appears depends only on what the builder holds once execute returns.
			if ( response.length() > 0 ) {
				// Carriage returns become HTML line breaks, so "Bad date in row 4\rEmpty key in
				// row 9" becomes "<html>Bad date in row 4<br>Empty key in row 9</html>".
				final String htmlError = "<html>" + response.toString().replace("\r", "<br>") + "</html>";
				new ConfigClientBugReport().reportAndLogException( Level.WARNING, this, htmlError, "Validation errors found", null );
			} else {
				JOptionPane.showMessageDialog(this, "Database validation scan did not show any problems that would cause the sync to fail.");
			}
		} catch (Exception ex) {
			// Errors here are reported at SEVERE against JOptionPane's shared root frame rather
			// than this window.
			final Throwable t = Application.convertException( ex );
			new ConfigClientBugReport().reportAndLogException( Level.SEVERE,
					JOptionPane.getRootFrame(), MessageFormat.format( resourceBundle.getString( "gui.error.invalid.body" ).replace( "'", "''" ), t.toString() ), ex );
		}
	}

	/**
	 * Asks for confirmation, then removes the audit log of the selected configuration on the
	 * server. showConfirmDialog returns 0 (OK_OPTION) only for OK, so Cancel or closing the dialog
	 * skips the call.
	 */
	private void resetAuditLogActionPerformed() {
		String message = resourceBundle.getString( "gui.resetAuditLog.warning.message" );
		JComponent messageLabel = SwingUtils.createFixedWidthHtmlMessage( message );
		if (0 == JOptionPane.showConfirmDialog( this, messageLabel, resourceBundle.getString( "gui.warning.cannotundo" ), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE )) {
			try {
				model.getConfigServer().removeAuditLog(selection.getId());
				JOptionPane.showMessageDialog(this, resourceBundle.getString( "gui.resetAuditLogWasReset" ) );
			} catch (Exception ex) {
				final Throwable t = Application.convertException( ex );
				new ConfigClientBugReport().reportAndLogException( Level.SEVERE,
						this, MessageFormat.format( resourceBundle.getString( "gui.error.auditLogReset.body" ).replace( "'", "''" ), t.toString() ), ex );
			}
		}
	}

	/**
	 * Creates and lays out every component, then connects them to the model. The order matters:
	 * the actions exist before the menus and buttons that use them, the model's table and
	 * selection models are installed before the selection listener is added, and resourceBundle is
	 * set only near the end.
	 */
	private void initComponents() {
        // This local bundle labels the components, and the same object is later stored in
        // resourceBundle for the actions.
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        menuBar1 = new JMenuBar();
        menu1 = new JMenu();
        menuItem4 = new JMenuItem();
        menuItem7 = new JMenuItem();
        menuItem8 = new JMenuItem();
        menuItem9 = new JMenuItem();
        menuItem10 = new JMenuItem();
        menuItem11 = new JMenuItem();
        splitPane2 = new JSplitPane();
        splitPane1 = new JSplitPane();
        scrollHolder = new JPanel();
        scrollPane1 = new JScrollPane();
        configsTable = new JTable();
        panel3 = new JPanel();
        editButton = new JButton();
        duplicateConfigurationButton = new JButton();
        deleteConfigurationButton = new JButton();
        button1 = new JButton();
        detailPanel = new JPanel();
        label1 = new JLabel();
        configurationOverviewPanel = new ConfigurationOverviewPanel();
        panel1 = new ServerMonitorPanel();
        buttonHolder = new JPanel();
        addConfigurationButton = new JButton();
        importButton = new JButton();
        exportButton = new JButton();
        licensing = new JButton();
        versionInfo = new JLabel();
        label2 = new JLabel();
        contextPopup = new JPopupMenu();
        menuItem6 = new JMenuItem();
        menuItem2 = new JMenuItem();
        menuItem1 = new JMenuItem();
        menuItem5 = new JMenuItem();
        menuItem12 = new JMenuItem();
        scanInvalidDataMenuItem = new JMenuItem();
        resetMenu = new JMenu();
        resetSyncData = new JMenuItem();
        resetAuditLog = new JMenuItem();
        clearConfigCacheMenu = new JMenuItem();
        repairSyncDataMenu = new JMenuItem();
        compactSyncDataMenu = new JMenuItem();
        resyncOldRecords = new JMenuItem();
        // Each Action instance is shared by its menu item, button and popup entry, so enabling or
        // disabling one action updates every control bound to it.
        addAction = new AddAction();
        deleteAction = new DeleteAction();
        duplicateAction = new DuplicateAction();
        editAction = new EditAction();
        importAction = new ImportAction();
        exportAction = new ExportAction();
        downloadAction = new DownloadDatabaseAction();
        resetSyncDataAction = new ResetSyncDataAction();
        repairSyncDataAction = new RepairSyncDataAction();
		compactSyncDataAction = new CompactSyncDataAction();
		clearConfigCacheAction = new ClearConfigCacheAction();
                //======== this ========
        setTitle(bundle.getString("ConfigurationList.this.title"));
        // Closing does nothing by default; the window listener added next handles it by disposing
        // and exiting.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // A floor of 820 by 560 pixels keeps both split panes and the top button row usable when
        // the window is shrunk.
        setMinimumSize(new Dimension(820, 560));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                thisWindowClosing();
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

                //======== menu1 ========
        menu1.setText(bundle.getString("ConfigurationList.menu1.text"));

                //---- menuItem4 ----
        menuItem4.setText(bundle.getString("ConfigurationList.menuItem4.text"));
        // setAction copies the action's NAME into the item's text, so here and wherever setText
        // comes first, the action's name replaces the bundle text set just before.
        menuItem4.setAction(addAction);
        menu1.add(menuItem4);

                //---- menuItem7 ----
        menuItem7.setText(bundle.getString("ConfigurationList.menuItem7.text"));
        menuItem7.setAction(editAction);
        menu1.add(menuItem7);

                //---- menuItem8 ----
        menuItem8.setText(bundle.getString("ConfigurationList.menuItem8.text"));
        menuItem8.setAction(duplicateAction);
        menu1.add(menuItem8);

                //---- menuItem9 ----
        menuItem9.setText(bundle.getString("ConfigurationList.menuItem9.text"));
        menuItem9.setAction(deleteAction);
        menu1.add(menuItem9);

                //---- menuItem10 ----
        menuItem10.setAction(importAction);
        // Here setText runs after setAction, so the bundle text replaces the import action's name
        // on this item.
        menuItem10.setText(bundle.getString("ConfigurationList.menuItem10.text_2"));
        menu1.add(menuItem10);

                //---- menuItem11 ----
        menuItem11.setText(bundle.getString("ConfigurationList.menuItem11.text_2"));
        menuItem11.setAction(exportAction);
        menu1.add(menuItem11);
        menuBar1.add(menu1);

        setJMenuBar(menuBar1);

                //======== splitPane2 ========
        {
            splitPane2.setContinuousLayout(true);
            splitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
            // A resize weight of 0.3 gives the top pane (table and details) 30% of any extra
            // height and the monitor panel 70%. Growing the window by 100 pixels adds 30 above the
            // divider and 70 below.
            splitPane2.setResizeWeight(0.3);
            splitPane2.setBorder(null);

                        //======== splitPane1 ========
            {
                // A weight of 0.5 splits extra width equally between the table side and the detail
                // side.
                splitPane1.setResizeWeight(0.5);
                splitPane1.setContinuousLayout(true);
                splitPane1.setBorder(new EmptyBorder(10, 10, 10, 10));

                                //======== scrollHolder ========
                {
                    scrollHolder.setLayout(new BorderLayout());

                                        //======== scrollPane1 ========
                    {

                                                //======== configsTable ========
                        {
                            // Single selection keeps the listener and the actions dealing with at
                            // most one configuration. The row sorter added next is why view
                            // indexes must be converted to model indexes.
                            configsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                            configsTable.setAutoCreateRowSorter(true);
                            // The table stretches to fill the scroll viewport, so clicks below the
                            // last row still reach the table and its popup.
                            configsTable.setFillsViewportHeight(true);
                            configsTable.addMouseListener(new MouseAdapter() {
                                @Override
                                public void mouseClicked(MouseEvent e) {
                                    configsTableMouseClicked(e);
                                }
                            });
                        }
                        scrollPane1.setViewportView(configsTable);
                    }
                    scrollHolder.add(scrollPane1, BorderLayout.CENTER);

                                        //======== panel3 ========
                    {
                        // Four button columns with zero weight plus a trailing column with a tiny
                        // weight. All extra width goes to that last column, which keeps the
                        // buttons packed to the left.
                        panel3.setLayout(new GridBagLayout());
                        ((GridBagLayout)panel3.getLayout()).columnWidths = new int[] {0, 0, 0, 0, 0};
                        ((GridBagLayout)panel3.getLayout()).rowHeights = new int[] {0, 0};
                        ((GridBagLayout)panel3.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0E-4};
                        ((GridBagLayout)panel3.getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

                        //---- editButton ----
                        editButton.setAction(editAction);
                        editButton.setFocusable(false);
                        // setAction clears the icon when the action has no icon value, and the
                        // actions shown here set none. So each setIcon must come after its
                        // setAction, as it does for every button.
                        editButton.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/pencil.png")));
                        panel3.add(editButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 5), 0, 0));

                        //---- duplicateConfigurationButton ----
                        duplicateConfigurationButton.setAction(duplicateAction);
                        duplicateConfigurationButton.setFocusable(false);
                        duplicateConfigurationButton.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/duplicate.png")));
                        panel3.add(duplicateConfigurationButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 5), 0, 0));

                        //---- deleteConfigurationButton ----
                        deleteConfigurationButton.setAction(deleteAction);
                        deleteConfigurationButton.setFocusable(false);
                        deleteConfigurationButton.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/trash.png")));
                        panel3.add(deleteConfigurationButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 5), 0, 0));

                        //---- button1 ----
                        button1.setAction(downloadAction);
                        button1.setFocusable(false);
                        button1.setToolTipText(bundle.getString("ConfigurationList.button1.toolTipText"));
                        button1.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/downloaddb.png")));
                        // The download button sits in the last column, anchored east and stretched
                        // only vertically, with no right inset.
                        panel3.add(button1, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                            new Insets(0, 0, 0, 0), 0, 0));
                    }
                    scrollHolder.add(panel3, BorderLayout.SOUTH);
                }
                splitPane1.setLeftComponent(scrollHolder);

                                //======== detailPanel ========
                {
                    detailPanel.setPreferredSize(new Dimension(600, 400));
                    // CardLayout shows one child at a time. The names "noSelection" and "info"
                    // given below must match the strings passed to showCardWithName.
                    detailPanel.setLayout(new CardLayout());

                                        //---- label1 ----
                    label1.setText(bundle.getString("ConfigurationList.label1.text"));
                    label1.setHorizontalAlignment(SwingConstants.CENTER);
                    // OR-ing ITALIC into the current style keeps any bold already set on the
                    // label's font.
                    label1.setFont(label1.getFont().deriveFont(label1.getFont().getStyle() | Font.ITALIC));
                    label1.setForeground(Color.gray);
                    detailPanel.add(label1, "noSelection");

                                        //======== configurationOverviewPanel ========
                    {
                        configurationOverviewPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
                    }
                    detailPanel.add(configurationOverviewPanel, "info");
                }
                splitPane1.setRightComponent(detailPanel);
            }
            splitPane2.setTopComponent(splitPane1);

                        //======== panel1 ========
            {
                panel1.setBorder(new EmptyBorder(10, 10, 10, 10));
            }
            splitPane2.setBottomComponent(panel1);
        }
        contentPane.add(splitPane2, BorderLayout.CENTER);

                //======== buttonHolder ========
        {
            buttonHolder.setLayout(new GridBagLayout());
            ((GridBagLayout)buttonHolder.getLayout()).columnWidths = new int[] {71, 71, 71, 71, 25, 120, 0, 0};
            ((GridBagLayout)buttonHolder.getLayout()).rowHeights = new int[] {0, 0};
            ((GridBagLayout)buttonHolder.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0E-4};
            ((GridBagLayout)buttonHolder.getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

            //---- addConfigurationButton ----
            addConfigurationButton.setAction(addAction);
            addConfigurationButton.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/new.png")));
            addConfigurationButton.setBorder(new EmptyBorder(5, 5, 5, 5));
            addConfigurationButton.setContentAreaFilled(false);
            // setText after setAction makes the bundle label win over the action's name. The text
            // positions put the label under the icon.
            addConfigurationButton.setText(bundle.getString("ConfigurationList.addConfigurationButton.text"));
            addConfigurationButton.setHorizontalTextPosition(SwingConstants.CENTER);
            addConfigurationButton.setVerticalTextPosition(SwingConstants.BOTTOM);
            buttonHolder.add(addConfigurationButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- importButton ----
            importButton.setAction(importAction);
            importButton.setToolTipText(bundle.getString("ConfigurationList.importButton.toolTipText"));
            importButton.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/import.png")));
            importButton.setBorder(new EmptyBorder(5, 5, 5, 5));
            importButton.setText(bundle.getString("ConfigurationList.importButton.text"));
            importButton.setHorizontalTextPosition(SwingConstants.CENTER);
            importButton.setVerticalTextPosition(SwingConstants.BOTTOM);
            importButton.setContentAreaFilled(false);
            buttonHolder.add(importButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- exportButton ----
            exportButton.setAction(exportAction);
            exportButton.setToolTipText(bundle.getString("ConfigurationList.exportButton.toolTipText"));
            exportButton.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/export.png")));
            exportButton.setText(bundle.getString("ConfigurationList.exportButton.text"));
            exportButton.setHorizontalTextPosition(SwingConstants.CENTER);
            exportButton.setVerticalTextPosition(SwingConstants.BOTTOM);
            exportButton.setBorder(new EmptyBorder(5, 5, 5, 5));
            exportButton.setContentAreaFilled(false);
            buttonHolder.add(exportButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- licensing ----
            licensing.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/info.png")));
            licensing.setBorder(new EmptyBorder(5, 5, 5, 5));
            licensing.setText(bundle.getString("ConfigurationList.licensing.text_2"));
            licensing.setHorizontalTextPosition(SwingConstants.CENTER);
            licensing.setVerticalTextPosition(SwingConstants.BOTTOM);
            licensing.setContentAreaFilled(false);
            // The licensing button uses a plain listener rather than an Action, so no selection
            // state affects it.
            licensing.addActionListener(e -> licensingActionPerformed());
            buttonHolder.add(licensing, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- versionInfo ----
            versionInfo.setText(bundle.getString("ConfigurationList.versionInfo.text"));
            // deriveFont with a float changes only the size, so a 12-point label font becomes
            // 9-point.
            versionInfo.setFont(versionInfo.getFont().deriveFont(versionInfo.getFont().getSize() - 3f));
            versionInfo.setHorizontalAlignment(SwingConstants.CENTER);
            buttonHolder.add(versionInfo, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- label2 ----
            label2.setIcon(new ImageIcon(getClass().getResource("/com/nortetix/mirror/config/images/mirrorsynclogo.png")));
            buttonHolder.add(label2, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        contentPane.add(buttonHolder, BorderLayout.NORTH);
        // pack sizes the frame from the preferred sizes, bounded below by the 820 by 560 minimum.
        // setLocationRelativeTo(null) centres it on the screen when the frame has no owner.
        pack();
        setLocationRelativeTo(getOwner());

        //======== contextPopup ========
        {

            //---- menuItem6 ----
            menuItem6.setText(bundle.getString("ConfigurationList.menuItem6.text"));
            menuItem6.setAction(editAction);
            contextPopup.add(menuItem6);

            //---- menuItem2 ----
            menuItem2.setText(bundle.getString("ConfigurationList.menuItem2.text"));
            menuItem2.setAction(duplicateAction);
            // Clears the accelerator on this popup item only. The shared duplicateAction keeps its
            // Ctrl/Cmd-D key, which the menu bar's duplicate item still shows.
            menuItem2.setAccelerator(null);
            contextPopup.add(menuItem2);

            //---- menuItem1 ----
            menuItem1.setText(bundle.getString("ConfigurationList.menuItem1.text"));
            menuItem1.setAction(deleteAction);
            contextPopup.add(menuItem1);

            //---- menuItem5 ----
            menuItem5.setText(bundle.getString("ConfigurationList.menuItem5.text"));
            menuItem5.setAction(exportAction);
            contextPopup.add(menuItem5);

            //---- menuItem12 ----
            menuItem12.setText(bundle.getString("ConfigurationList.menuItem12.text"));
            menuItem12.setAction(downloadAction);
            contextPopup.add(menuItem12);

            //---- scanInvalidDataMenuItem ----
            scanInvalidDataMenuItem.setText(bundle.getString("ConfigurationList.scanInvalidDataMenuItem.text"));
            // The scan, reset-audit-log and resync items call private methods through listeners
            // instead of Actions, so updateActionStates does not control them.
            scanInvalidDataMenuItem.addActionListener(e -> scanInvalidDataMenuItemActionPerformed());
            contextPopup.add(scanInvalidDataMenuItem);

            //======== resetMenu ========
            {
                resetMenu.setText(bundle.getString("ConfigurationList.resetMenu.text"));

                //---- resetSyncData ----
                resetSyncData.setText(bundle.getString("ConfigurationList.resetSyncData.text"));
                // Text is set before setAction, so the item shows the action's fixed name rather
                // than this bundle string.
                resetSyncData.setAction(resetSyncDataAction);
                resetMenu.add(resetSyncData);

                //---- resetAuditLog ----
                resetAuditLog.setText(bundle.getString("ConfigurationList.resetAuditLog.text"));
                resetAuditLog.addActionListener(e -> resetAuditLogActionPerformed());
                resetMenu.add(resetAuditLog);
            }
            contextPopup.add(resetMenu);

			//---- clearConfigCacheMenu ----
			clearConfigCacheMenu.setAction( clearConfigCacheAction );
			contextPopup.add(clearConfigCacheMenu);

			//---- repairSyncDataMenu ----
            repairSyncDataMenu.setText(bundle.getString("ConfigurationList.repairSyncDataMenu.text"));
            repairSyncDataMenu.setAction(repairSyncDataAction);
            contextPopup.add(repairSyncDataMenu);

            //---- compactSyncDataMenu ----
            compactSyncDataMenu.setAction(compactSyncDataAction);
            contextPopup.add(compactSyncDataMenu);

            //---- resyncOldRecords ----
            resyncOldRecords.setText(bundle.getString("ConfigurationList.resyncOldRecords.text"));
            resyncOldRecords.addActionListener(e -> resyncOldRecordsActionPerformed());
            contextPopup.add(resyncOldRecords);
        }
		// Stored only after every component exists; the actions read this field when invoked,
		// which can only happen once construction has finished.
		resourceBundle = bundle;

		// Replaces the bundle title set at the top with LoginFrame's static context name and, in
		// parentheses, its server host name.
		setTitle( LoginFrame.contextName + " (" + LoginFrame.serverHostname + ")");
        panel1.setModel(model);

		// setComponentPopupMenu makes the platform's popup trigger (usually a right-click) on the
		// table open the context popup.
		configsTable.setComponentPopupMenu( contextPopup );

		try {
            // Both the table model and its selection model come from the model, so the selection
            // is shared with anything else using that model.
            configsTable.setModel( model.getConfigurationsTableModel() );
            configsTable.setSelectionModel( model.getConfigurationsTableSelectionModel() );

			// pull the version info from the server, and translate it into a helpful message
			final DeploymentInfo serverVersion = model.getConfigServer().getVersionInfo();
			ConfigClient.setServerVersion( serverVersion );

			DeploymentInfo clientDeploymentInfo = DeploymentInfo.getApplicationInstance();
			String versionText;
			// Versions are compared with equals. When they match, one summary is shown; otherwise
			// the server and client summaries appear on two HTML lines so a mismatch is visible.
			if (clientDeploymentInfo.getVersion().equals(serverVersion.getVersion())) {
				versionText = "<html>" + serverVersion.getSummary() + "</html>";
			} else {
				versionText = "<html>Server version: " + serverVersion.getSummary() + "<br>Client version: " + clientDeploymentInfo.getSummary() + "</html>";
			}

			versionInfo.setText( versionText );

		} catch (RemoteException ex) {
			final Throwable t = Application.convertException( ex );
			new ConfigClientBugReport().reportAndLogException( Level.SEVERE, JOptionPane.getRootFrame(), "Could not get list of configurations from server: " + t.toString(), ex );
		}

        // Read after the model's selection model was installed, so the listener is attached to
        // that model and not to the table's replaced default.
        final ListSelectionModel tableSelectionModel = configsTable.getSelectionModel();
        tableSelectionModel.addListSelectionListener( new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
                // Events fired while the user is still dragging are skipped; only the settled
                // selection is handled.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                // With the row sorter, view rows differ from model rows. If sorting moves the
                // model's third configuration (index 2) to the top, view row 0 converts to 2 and
                // that entry of getConfigurations() is used. A selected row of -1 means no
                // selection, giving null.
                final MirrorConfig newSelection = (configsTable.getSelectedRow() == -1 ? null : model.getConfigurations().get( configsTable.convertRowIndexToModel( configsTable.getSelectedRow() ) ));

				// Compares references: selecting the same configuration object again changes
				// nothing and avoids reloading the overview and the monitor panel.
				if (selection == newSelection) {
					return;
				}

                // The field and the model's current config are updated before the detail card, the
                // action states and the monitor panel's schedule view are refreshed.
                selection = newSelection;
                model.setCurrentConfig( newSelection );
                if (newSelection == null) {
                    showCardWithName( "noSelection" );
                } else {
                    configurationOverviewPanel.setConfiguration(model, newSelection);
                    showCardWithName( "info" );
                }
                updateActionStates();
                panel1.updateScheduleUI();
            }
        } );

		// Initial pass: with no selection yet, the selection-dependent actions start disabled.
		updateActionStates();
    }

    /**
     * Flips the detail area to the named card. CardLayout ignores a name it does not hold.
     */
    private void showCardWithName( final String cardName ) {
        ((CardLayout)detailPanel.getLayout()).show(detailPanel, cardName);
    }

    /**
     * Asks the model for a new configuration and opens it in the editor owned by this window.
     */
    private class AddAction extends AbstractAction {
		private AddAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
            putValue(Action.NAME, bundle.getString("ConfigurationList.addAction.Name"));
            // getMenuShortcutKeyMask is Ctrl on Windows and Linux and Command on macOS, so the
            // shortcut is Ctrl+N or Cmd+N.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            putValue(Action.ACTION_COMMAND_KEY, bundle.getString("ConfigurationList.addAction.ActionCommandKey"));
            putValue(Action.SHORT_DESCRIPTION, bundle.getString("ConfigurationList.addAction.ShortDescription"));
        }

		public void actionPerformed(final ActionEvent e) {
			try {
				Application.getSharedInstance().editConfig( ConfigurationList.this, model.addNewConfig() );
			} catch (InvalidLicenseException e1) {
				LicenseManagementDialog.handleLicenseException( e1 );
			} catch (Exception ex) {
				final Throwable t = Application.convertException( ex );
				new ConfigClientBugReport().reportAndLogException( Level.WARNING, ConfigurationList.this, t.toString(), ex );
			}
		}
	}

	private class DeleteAction extends AbstractAction {

		private DeleteAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
			putValue(Action.NAME, bundle.getString("ConfigurationList.deleteAction.Name"));
			putValue(Action.ACTION_COMMAND_KEY, bundle.getString("ConfigurationList.deleteAction.ActionCommandKey"));
            putValue(Action.SHORT_DESCRIPTION, bundle.getString("ConfigurationList.deleteAction.ShortDescription"));
        }

		/**
		 * Asks for confirmation, then deletes the selected configuration through the model on a
		 * SwingWorker, while SwingWaiter shows a removing-data message. Afterwards it reselects a
		 * row if needed and refreshes the overview, following the same steps as setVisible.
		 */
		public void actionPerformed(final ActionEvent e) {

			if (JOptionPane.showConfirmDialog( ConfigurationList.this,
					"<html><h3>" + resourceBundle.getString("gui.delete.config.header") + "</h3> " + resourceBundle.getString("gui.delete.config.body"),
                    resourceBundle.getString("gui.delete.configuration"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE ) == JOptionPane.OK_OPTION)
            {

				try {
					final SwingWorker<Void, Object> worker = new SwingWorker<Void, Object>() {
						@Override
						protected Void doInBackground() throws Exception {
							// Checked only when assertions are enabled (-ea). It states that the
							// selection field still matches the table's selected row when the
							// worker runs.
							assert selection == model.getConfigurations().get( configsTable.convertRowIndexToModel( configsTable.getSelectedRow()) );
							model.deleteMirrorConfig(selection, true );
							return null;
						}
					};

                    new SwingWaiter<>(worker, null, resourceBundle.getString("gui.removing.sync.data"), resourceBundle.getString("gui.communicating.with.server")).execute();

					// Logs the selection field as it stands once execute has returned.
					log.log( Level.INFO, "Deleted " + selection);

					// If no row is selected but rows remain, selecting the first one fires the
					// listener, which updates the selection, the card and the action states.
					if (configsTable.getModel().getRowCount() != 0 && configsTable.getSelectedRow() == -1) {
						configsTable.getSelectionModel().setSelectionInterval( 0, 0 );
					}

					if (selection != null) {
						configurationOverviewPanel.setConfiguration(model, selection);
					}

				} catch (Exception ex) {
					final Throwable t = Application.convertException( ex );
					new ConfigClientBugReport().reportAndLogException(
							Level.SEVERE, ConfigurationList.this, MessageFormat.format( resourceBundle.getString("gui.error.could.not.delete.configuration").replace("'", "''"), t), ex );
				}
			}
		}
    }

    private class DuplicateAction extends AbstractAction {
		private DuplicateAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
            putValue(Action.NAME, bundle.getString("ConfigurationList.duplicateAction.Name"));
            putValue(Action.SHORT_DESCRIPTION, bundle.getString("ConfigurationList.duplicateAction.ShortDescription"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            putValue(Action.ACTION_COMMAND_KEY, bundle.getString("ConfigurationList.duplicateAction.ActionCommandKey"));
        }

		/**
		 * Prompts for a name prefilled with the selected name plus " Copy", so "Sales" gives
		 * "Sales Copy". Cancel returns null, and both null and empty text skip the duplication.
		 */
		public void actionPerformed(final ActionEvent e) {
			final Object newName = JOptionPane.showInputDialog(ConfigurationList.this, resourceBundle.getString("gui.create.duplicate.configuration.title"),
                    resourceBundle.getString("gui.duplicate.configuration.header"), JOptionPane.INFORMATION_MESSAGE, null, null, selection.getName() + " Copy" );

            if (newName != null && newName.toString().length() != 0) {
				final String title = resourceBundle.getString("gui.error.duplicate");
				try {
					// FeedbackException messages are appended to the error title. Other failures
					// show the converted exception's text; license failures go to the license
					// handler.
					model.duplicateConfig(selection, newName.toString());
				} catch (InvalidLicenseException e1) {
					LicenseManagementDialog.handleLicenseException( e1 );
				} catch (FeedbackException e1) {
					new ConfigClientBugReport().reportAndLogException( Level.SEVERE, ConfigurationList.this, title + e1.getMessage(), e1 );
				} catch (Exception ex) {
					final Throwable t = Application.convertException( ex );
					new ConfigClientBugReport().reportAndLogException( Level.SEVERE, ConfigurationList.this, title + t.toString(), ex );
				}
            }
        }
    }

    private class EditAction extends AbstractAction {
		private EditAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
            putValue(Action.NAME, bundle.getString("ConfigurationList.editAction.Name"));
            putValue(Action.SHORT_DESCRIPTION, bundle.getString("ConfigurationList.editAction.ShortDescription"));
        }

		/**
		 * Makes the selection the model's current config before opening the editor, so code
		 * reading getCurrentConfig sees the configuration being edited. With no selection it does
		 * nothing.
		 */
		public void actionPerformed(final ActionEvent e) {
			if (selection != null) {

				model.setCurrentConfig( selection );
				Application.getSharedInstance().editConfig( ConfigurationList.this, selection );
			}
		}
	}

	private class ImportAction extends AbstractAction {
		private ImportAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
            putValue(Action.NAME, bundle.getString("ConfigurationList.importAction.Name"));
            putValue(Action.SHORT_DESCRIPTION, bundle.getString("ConfigurationList.importAction.ShortDescription"));
        }

		/**
		 * The file dialog starts in the user's home directory and returns null on cancel, which
		 * skips the import. Errors are reported after the bundle title, as in DuplicateAction.
		 */
		public void actionPerformed(final ActionEvent e) {
			final File importFrom = SwingUtils.showFileDialog( ConfigurationList.this, FileDialog.LOAD,
                    resourceBundle.getString("gui.import.config.title"), new File(System.getProperty("user.home")) );

            if (importFrom != null) {
				final String title = resourceBundle.getString("gui.error.import.config");
				try {
					model.importConfigFile(importFrom);
				} catch (FeedbackException e1) {
					new ConfigClientBugReport().reportAndLogException( Level.SEVERE, ConfigurationList.this, title + e1.getMessage(), e1 );
				} catch (InvalidLicenseException e1) {
					LicenseManagementDialog.handleLicenseException( e1 );
				} catch (Exception ex) {
					final Throwable t = Application.convertException( ex );
					new ConfigClientBugReport().reportAndLogException( Level.SEVERE, ConfigurationList.this, title + t.toString(), ex );
				}
			}
		}
	}

	private class ExportAction extends AbstractAction {
		private ExportAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
			putValue(Action.NAME, bundle.getString("ConfigurationList.exportAction.Name"));
		}

		public void actionPerformed(final ActionEvent e) {
			// The suggested file is in the user's home directory and named from the configuration
			// name followed by a fixed suffix.
			final File defaultSaveFile = new File(System.getProperty("user.home"), selection.getName() + " MirrorSync Configuration.txt");

			final File file = SwingUtils.showFileDialog( ConfigurationList.this, FileDialog.SAVE,
                    resourceBundle.getString("gui.save.config.title"), defaultSaveFile );

			if (file != null) {
				try {
					model.exportConfigFile( selection, file );
				} catch (Exception ex) {
					final Throwable t = Application.convertException( ex );
					new ConfigClientBugReport().reportAndLogException(
							Level.SEVERE, ConfigurationList.this, MessageFormat.format( resourceBundle.getString("gui.error.export.config").replace("'", "''"), t.toString()), ex );
				}
			}
		}
	}

    private class DownloadDatabaseAction extends AbstractAction {
        private DownloadDatabaseAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
            putValue(Action.NAME, bundle.getString("ConfigurationList.downloadAction.Name"));
        }

        /**
         * Errors use the converted exception's message inside the bundle text, quote-escaped as
         * elsewhere.
         */
        public void actionPerformed( final ActionEvent e ) {
            try {
                Application.getSharedInstance().downloadDatabase( null, ConfigurationList.this );
            } catch (Exception e1) {
                new ConfigClientBugReport().reportAndLogException(
                        Level.WARNING, ConfigurationList.this,
                        MessageFormat.format( resourceBundle.getString("gui.error.download.database").replace("'", "''"), Application.convertException(e1).getMessage()) , e1);
            }

        }
    }

    private class ResetSyncDataAction extends AbstractAction {
        private ResetSyncDataAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
            putValue(Action.SHORT_DESCRIPTION, bundle.getString("ConfigurationList.resetSyncDataAction.ShortDescription"));
            putValue(Action.NAME, "All SyncData");
        }

        /**
         * Chooses a warning, confirms, then removes the selected configuration's sync data on the
         * server and reports the result. With no selection it returns at once.
         */
        public void actionPerformed( final ActionEvent e ) {
            if (selection == null) {
                return;
            }
            //For developer managed tables show shorter warning that does not mention all dates.
            boolean anyMirrorSyncManaged = false;
            // Stops at the first hub table whose isUUID is false. For tables [UUID, non-UUID,
            // UUID] the loop ends at the second one and the full warning is used. With no hub
            // tables, or only UUID ones, the flag stays false and the shorter developer-managed
            // warning is used.
            for(final TableConfig config: selection.getHubTables()) {
                if (!config.isUUID()) {
                    anyMirrorSyncManaged = true;
                    break;
                }
            }

            String message;
            if (anyMirrorSyncManaged) {
                message = resourceBundle.getString("gui.reset.warning.message");
            } else {
                message = resourceBundle.getString("gui.resetDeveloperManaged.warning.message");
            }
            JComponent messageLabel = SwingUtils.createFixedWidthHtmlMessage( message );

            if (0 == JOptionPane.showConfirmDialog( ConfigurationList.this, messageLabel, resourceBundle.getString("gui.warning.cannotundo"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE )) {
                try {
                    // Called directly on the event thread, so the window does not repaint until
                    // the server call returns.
                    model.getConfigServer().removeSyncData(selection.getId());
                    JOptionPane.showMessageDialog( ConfigurationList.this, resourceBundle.getString( "gui.warning.syncDataWasReset" ) );
                } catch (Exception ex) {
                    final Throwable t = Application.convertException( ex );
                    new ConfigClientBugReport().reportAndLogException( Level.SEVERE, ConfigurationList.this,
                            MessageFormat.format( resourceBundle.getString( "gui.error.reset.body" ).replace( "'", "''" ), t.toString() ), ex );
                }
            }
        }
    }

    private class RepairSyncDataAction extends AbstractAction {
        private RepairSyncDataAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
            putValue(Action.NAME, bundle.getString("ConfigurationList.repairSyncDataAction.Name"));
        }

        /**
         * Confirms with a warning dialog that has no title, then runs the server repair for the
         * selected configuration on a SwingWorker shown through SwingWaiter, with its start time
         * in the wait message. The success dialog appears once execute returns. Failures reuse the
         * reset error bundle text.
         */
        public void actionPerformed( final ActionEvent e ) {
            String message = resourceBundle.getString("gui.repair.warning.message");
            JComponent messageLabel = SwingUtils.createFixedWidthHtmlMessage( message );

            if (0 == JOptionPane.showConfirmDialog( ConfigurationList.this, messageLabel, null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE )) {
                try {
                    final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            model.getConfigServer().repairSyncData(selection.getId());
                            return null;
                        }
                    };
                    // Same 12-hour "hh:mm:ss a" start-time format as the scan, such as 11:40:02
                    // AM.
                    final String startTime = new SimpleDateFormat("hh:mm:ss a").format(new Date());
                    final String pleaseWait = "Repairing sync data started at {0}, and could take several hours for very large databases...";
                    new SwingWaiter<>(worker, ConfigurationList.this, MessageFormat.format(pleaseWait, startTime), null, false ).execute();
                    JOptionPane.showMessageDialog( ConfigurationList.this, "SyncData has been repaired." );
                } catch (Exception ex) {
                    final Throwable t = Application.convertException( ex );
                    new ConfigClientBugReport().reportAndLogException( Level.SEVERE, ConfigurationList.this,
                            MessageFormat.format( resourceBundle.getString( "gui.error.reset.body" ).replace( "'", "''" ), t.toString() ), ex );
                }
            }
        }
    }

	private class CompactSyncDataAction extends AbstractAction {
		private CompactSyncDataAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
			putValue(Action.NAME, bundle.getString("ConfigurationList.compactSyncDataAction.Name"));
		}

		/**
		 * Follows the same confirm-then-worker pattern as RepairSyncDataAction, calling
		 * compactSyncData instead. Errors here are parented to JOptionPane's shared root frame.
		 */
		public void actionPerformed( final ActionEvent e ) {
			String message = resourceBundle.getString("gui.compact.warning.message");
  			JComponent messageLabel = SwingUtils.createFixedWidthHtmlMessage( message );

			if (0 == JOptionPane.showConfirmDialog( ConfigurationList.this, messageLabel, null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE )) {
				try {
					final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
						@Override
						protected Void doInBackground() throws Exception {
							model.getConfigServer().compactSyncData(selection.getId());
							return null;
						}
				    };
					final String startTime = new SimpleDateFormat("hh:mm:ss a").format(new Date());
					final String pleaseWait = "Compacting sync data started at {0}, and could take several hours for very large databases...";
					new SwingWaiter<>(worker, ConfigurationList.this, MessageFormat.format(pleaseWait, startTime), null, false ).execute();
					JOptionPane.showMessageDialog( ConfigurationList.this, "SyncData has been compacted." );
				} catch (Exception ex) {
                	final Throwable t = Application.convertException( ex );
                	new ConfigClientBugReport().reportAndLogException( Level.SEVERE, JOptionPane.getRootFrame(),
                        MessageFormat.format( resourceBundle.getString( "gui.error.reset.body" ).replace( "'", "''" ), t.toString() ), ex );
                }
            }

        }
    }

    private static class recopyScriptStepsAction extends AbstractAction {
        @Override
        public void actionPerformed( final ActionEvent e ) {
        }
    }

	private class ClearConfigCacheAction extends AbstractAction {
		private ClearConfigCacheAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
			putValue( Action.NAME, bundle.getString( "ConfigurationList.clearConfigCacheAction.Name" ) );
		}

		/**
		 * Confirms with a fixed English warning, then asks the config server to clear its
		 * configuration caches, passing the selected configuration object rather than its id. Only
		 * OK_OPTION proceeds. Errors are reported with the exception's localized message and no
		 * conversion.
		 */
		public void actionPerformed( final ActionEvent e ) {
			final int choice = JOptionPane.showConfirmDialog(
					ConfigurationList.this,
					"<html>This will cause each database to have all layouts and fields scanned for changes on the next sync in order to update the configuration.<br>" +
					"This normally happens automatically whenever a schema change is made, so this manual override is only needed in rare cases when a change is not detected automatically.<br>"+
					"This affects ALL configurations and ALL devices, and causes the next sync for each device to run slowly.<br><br>Are you sure you wish to proceed?</html>",
					"Clear table and field cache",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE
			);

			if ( choice == JOptionPane.OK_OPTION ) {
				try {
					model.getConfigServer( ).clearConfigurationCaches( selection );
                    JOptionPane.showMessageDialog( ConfigurationList.this, "Caches are now cleared. Expect the next sync for each device to be slower than normal." );
				} catch (Exception exception) {
					new ConfigClientBugReport( ).reportAndLogException( Level.SEVERE, JOptionPane.getRootFrame( ), exception.getLocalizedMessage( ), exception );
				}
			}
        }
	}

    /**
     * Component fields, each assigned once in initComponents; the comment blocks there name where
     * each one sits in the layout.
     */
    private JMenuBar menuBar1;
    private JMenu menu1;
    private JMenuItem menuItem4;
    private JMenuItem menuItem7;
    private JMenuItem menuItem8;
    private JMenuItem menuItem9;
    private JMenuItem menuItem10;
    private JMenuItem menuItem11;
    private JSplitPane splitPane2;
    private JSplitPane splitPane1;
    private JPanel scrollHolder;
    private JScrollPane scrollPane1;
    private JTable configsTable;
    private JPanel panel3;
    private JButton editButton;
    private JButton duplicateConfigurationButton;
    private JButton deleteConfigurationButton;
    private JButton button1;
    private JPanel detailPanel;
    private JLabel label1;
    private ConfigurationOverviewPanel configurationOverviewPanel;
    private ServerMonitorPanel panel1;
    private JPanel buttonHolder;
    private JButton addConfigurationButton;
    private JButton importButton;
    private JButton exportButton;
    private JButton licensing;
    private JLabel versionInfo;
    private JLabel label2;
    private JPopupMenu contextPopup;
    private JMenuItem menuItem6;
    private JMenuItem menuItem2;
    private JMenuItem menuItem1;
    private JMenuItem menuItem5;
    private JMenuItem menuItem12;
    private JMenuItem scanInvalidDataMenuItem;
    private JMenu resetMenu;
    private JMenuItem resetSyncData;
    private JMenuItem resetAuditLog;
	private JMenuItem clearConfigCacheMenu;
    private JMenuItem repairSyncDataMenu;
    private JMenuItem compactSyncDataMenu;
    private JMenuItem resyncOldRecords;
    /**
     * Action instances shared by the menu bar, the buttons and the popup. Five of them are enabled
     * or disabled by updateActionStates.
     */
    private AddAction addAction;
    private DeleteAction deleteAction;
    private DuplicateAction duplicateAction;
    private EditAction editAction;
    private ImportAction importAction;
    private ExportAction exportAction;
    private DownloadDatabaseAction downloadAction;
    private ResetSyncDataAction resetSyncDataAction;
    private RepairSyncDataAction repairSyncDataAction;
	private CompactSyncDataAction compactSyncDataAction;
	private ClearConfigCacheAction clearConfigCacheAction;

}
