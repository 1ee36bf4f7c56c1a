/*
 * Shows a desktop panel that controls and watches sync activity on a remote mirror config server.
 * setModel builds the Swing components, wires their listeners and starts a daemon thread that
 * repeatedly asks the server for its status and schedules. That thread pushes the results to the
 * event queue, where the status text, progress bar, cancel button and auto-sync controls are
 * refreshed. Button actions run their remote calls on short-lived threads and then notifyAll on
 * statusLock, which cuts short a polling wait. Removing the panel, or JVM shutdown, interrupts the
 * polling thread.
 */
package com.nortetix.mirror.config;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.config.client.Application;
import com.nortetix.mirror.config.client.ConfigClientBugReport;
import com.nortetix.mirror.config.client.ServerMonitorModel;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.ServerStatus;
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.shared.Bool;
import com.nortetix.shared.StringUtils;
import com.nortetix.swing.SwingUtils;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.InitialSyncModeUnspecifiedException;
import com.nortetix.sync.MissingConfigurationException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.EOFException;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * A panel responsible for monitoring trigger schedules and sync status on the server. Polls
 * regularly in a separate thread.
 */
class ServerMonitorPanel extends JPanel
{
	/** Logger. * */
	private static final Logger log = Logger.getLogger(ServerMonitorPanel.class.getName());

	/** Model. */
	private ServerMonitorModel model;

	/* Allows us to wake up the status polling thread. */
	private final Object statusLock = new Object();

	/** Thread getting server status at regular intervals. */
	private Thread serverPollingThread;

	/** Resources. */
	private ResourceBundle resourceBundle;

	@SuppressWarnings("all")
	private JButton syncNowButton;
	@SuppressWarnings("all")
	private JPanel panel1;
	@SuppressWarnings("all")
	private JCheckBox autoSyncCheckbox;
	@SuppressWarnings("all")
	private JPanel syncFrequencyPanel;
	@SuppressWarnings("all")
	private JLabel label3;
	@SuppressWarnings("all")
	private JSpinner syncFrequency;
	@SuppressWarnings("all")
	private JLabel label4;
	@SuppressWarnings("all")
	private JPanel panel3;
	@SuppressWarnings("all")
	private JButton testSyncButton;
	@SuppressWarnings("all")
	private JPanel statusPanel;
	@SuppressWarnings("all")
	private JPanel panel2;
	@SuppressWarnings("all")
	private JButton statusDetailsButton;
	@SuppressWarnings("all")
	private JPanel serverStatusPanel;
	/**
	 * Shown only while a sync is active; when the server supplies a progress model, the bar takes
	 * that model directly instead of copying its values.
	 */
	@SuppressWarnings("all")
	private JProgressBar syncProgress;
	@SuppressWarnings("all")
	private JButton cancelButton;
	@SuppressWarnings("all")
	private JScrollPane scrollPane1;
	/**
	 * A read-only JTextArea, not a label, so long status logs can scroll, wrap and be toggled
	 * through the popup menu.
	 */
	@SuppressWarnings("all")
	private JTextArea statusLabel;
	@SuppressWarnings("all")
	private JButton downloadDatabase;
	@SuppressWarnings("all")
	private JPopupMenu statusPopupMenu;
	@SuppressWarnings("all")
	private JCheckBoxMenuItem wrapMenuItem;

	/** Create a new server monitor panel. */
	public ServerMonitorPanel()
	{
	}

	/**
	 * This is the real initialisation entry point: the no-arg constructor builds nothing, so every
	 * component field stays null until this runs. It is also the only caller of
	 * startPollingThread, so a panel that is removed and re-added does not resume polling unless
	 * setModel is called again.
	 */
	public void setModel(final ServerMonitorModel model)
	{
		this.model = model;
		initComponents();
		if (Boolean.getBoolean("com.nortetix.devmode"))
			startPollingThread();
		else
			startPollingThread();

		// Stop polling when the JVM terminates
		Runtime.getRuntime().addShutdownHook(new Thread("Client config shutdown")
		{
			@Override
			public void run()
			{
				// Reuses removeNotify so JVM exit and removal from the component tree stop polling
				// through the same path.
				removeNotify();
			}
		});
	}

	/**
	 * Interrupting here ends the polling loop either at its isInterrupted check or through an
	 * InterruptedException thrown from a wait or invokeAndWait call.
	 */
	@Override
	public void removeNotify()
	{
		stopPollingThread();
		super.removeNotify();
	}

	private void downloadDatabaseActionPerformed()
	{
		Application.getSharedInstance().downloadDatabase(null, this);
	}

	private void wrapMenuItemActionPerformed()
	{
		// Flips line wrap only; word-style wrapping stays on, so turning wrap back on still breaks
		// at word boundaries.
		statusLabel.setLineWrap(!statusLabel.getLineWrap());
	}

	/**
	 * Builds the layout first, then installs listeners. The spinner and checkbox listeners come
	 * last, so setting the default value 60 does not send a frequency to the server during setup.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
		syncNowButton = new JButton();
		panel1 = new JPanel();
		autoSyncCheckbox = new JCheckBox();
		syncFrequencyPanel = new JPanel();
		label3 = new JLabel();
		syncFrequency = new JSpinner();
		label4 = new JLabel();
		panel3 = new JPanel();
		testSyncButton = new JButton();
		statusPanel = new JPanel();
		panel2 = new JPanel();
		statusDetailsButton = new JButton();
		serverStatusPanel = new JPanel();
		syncProgress = new JProgressBar();
		cancelButton = new JButton();
		scrollPane1 = new JScrollPane();
		statusLabel = new JTextArea();
		downloadDatabase = new JButton();
		statusPopupMenu = new JPopupMenu();
		wrapMenuItem = new JCheckBoxMenuItem();

		//======== this ========
		setLayout(new GridBagLayout());
		((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0, 0, 0};
		((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0, 0};
		((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0, 1.0E-4};
		((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0, 1.0E-4};

		//---- syncNowButton ----
		syncNowButton.setText(bundle.getString("ServerMonitorPanel.syncNowButton.text"));
		// In the outer grid only column 2 and row 2 have weight, so extra width goes to the third
		// column and extra height to the status area in row 2.
		add(syncNowButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 5, 5), 0, 0));

		//======== panel1 ========
		{
			panel1.setBorder(new TitledBorder(bundle.getString("ServerMonitorPanel.panel1.border")));
			panel1.setLayout(new GridBagLayout());
			((GridBagLayout)panel1.getLayout()).columnWidths = new int[] {116, 0, 0};
			((GridBagLayout)panel1.getLayout()).rowHeights = new int[] {0, 0};
			((GridBagLayout)panel1.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0E-4};
			((GridBagLayout)panel1.getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

			//---- autoSyncCheckbox ----
			autoSyncCheckbox.setText(bundle.getString("ServerMonitorPanel.autoSyncCheckbox.text"));
			panel1.add(autoSyncCheckbox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 5), 0, 0));

			//======== syncFrequencyPanel ========
			{
				syncFrequencyPanel.setBorder(null);
				syncFrequencyPanel.setLayout(new GridLayout());

				//---- label3 ----
				label3.setText(bundle.getString("ServerMonitorPanel.label3.text"));
				syncFrequencyPanel.add(label3);

				//---- syncFrequency ----
				syncFrequency.setModel(new SpinnerNumberModel(60, 1, null, 1));
				syncFrequencyPanel.add(syncFrequency);

				//---- label4 ----
				label4.setText(bundle.getString("ServerMonitorPanel.label4.text"));
				syncFrequencyPanel.add(label4);
			}
			panel1.add(syncFrequencyPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		}
		add(panel1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 5, 5), 0, 0));

		//======== panel3 ========
		{
			panel3.setLayout(new FlowLayout(FlowLayout.LEFT));

			//---- testSyncButton ----
			testSyncButton.setText(bundle.getString("ServerMonitorPanel.testSyncButton.text"));
			testSyncButton.setToolTipText(bundle.getString("ServerMonitorPanel.testSyncButton.toolTipText"));
			// Hidden, so a test sync can only be started if something else makes this button
			// visible.
			testSyncButton.setVisible(false);
			panel3.add(testSyncButton);
		}
		add(panel3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 5, 5), 0, 0));

		//======== statusPanel ========
		{
			statusPanel.setLayout(new BorderLayout());

			//======== panel2 ========
			{
				panel2.setLayout(new FlowLayout());

				//---- statusDetailsButton ----
				statusDetailsButton.setText(bundle.getString("ServerMonitorPanel.statusDetailsButton.text"));
				panel2.add(statusDetailsButton);
			}
			statusPanel.add(panel2, BorderLayout.EAST);

			//======== serverStatusPanel ========
			{
				serverStatusPanel.setLayout(new GridBagLayout());
				((GridBagLayout)serverStatusPanel.getLayout()).columnWidths = new int[] {0, 0, 0};
				((GridBagLayout)serverStatusPanel.getLayout()).rowHeights = new int[] {0, 64, 0};
				((GridBagLayout)serverStatusPanel.getLayout()).columnWeights = new double[] {1.0, 0.0, 1.0E-4};
				((GridBagLayout)serverStatusPanel.getLayout()).rowWeights = new double[] {0.0, 1.0, 1.0E-4};

				//---- syncProgress ----
				serverStatusPanel.add(syncProgress, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 5), 0, 0));

				//---- cancelButton ----
				cancelButton.setText(bundle.getString("ServerMonitorPanel.cancelButton.text"));
				serverStatusPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));

				//======== scrollPane1 ========
				{
					scrollPane1.setOpaque(false);

					//---- statusLabel ----
					statusLabel.setWrapStyleWord(true);
					statusLabel.setLineWrap(true);
					statusLabel.setEditable(false);
					// Monospaced font, so column-aligned text in server status logs stays aligned.
					statusLabel.setFont(new Font("Courier", Font.PLAIN, 13));
					statusLabel.setComponentPopupMenu(statusPopupMenu);
					scrollPane1.setViewportView(statusLabel);
				}
				// Spans both columns, so the text sits under the progress bar and the cancel
				// button.
				serverStatusPanel.add(scrollPane1, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
			}
			statusPanel.add(serverStatusPanel, BorderLayout.CENTER);
		}
		add(statusPanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- downloadDatabase ----
		downloadDatabase.setText(bundle.getString("ServerMonitorPanel.downloadDatabase.text"));
		downloadDatabase.addActionListener(e -> downloadDatabaseActionPerformed());

		//---- wrapMenuItem ----
		wrapMenuItem.setText(bundle.getString("ServerMonitorPanel.wrapMenuItem.text"));
		wrapMenuItem.addActionListener(e -> wrapMenuItemActionPerformed());
		statusPopupMenu.add(wrapMenuItem);
		// JFormDesigner - End of component initialization  //GEN-END:initComponents

		//
		// Non-generated stuff
		//

		// Store the resourceBundle instance variable for later use
		resourceBundle = bundle;

		//
		// Initialize checkbox states
		//
		wrapMenuItem.setSelected(statusLabel.getWrapStyleWord());

		//
		// Default values
		//
		syncFrequency.setValue(60);
		// panel2 holds the details button and starts hidden; the progress bar and cancel button
		// are shown later by the polling thread only while a sync is active.
		panel2.setVisible(false);
		syncProgress.setVisible(false);
		cancelButton.setVisible(false);
		// In this application mode the auto-sync checkbox, frequency spinner and sync-now button
		// are hidden; the status display and polling keep running.
		if (Application.isFmServer2FmGo())
		{
			autoSyncCheckbox.setVisible(false);
			syncFrequencyPanel.setVisible(false);
			syncNowButton.setVisible(false);
		}

		//
		// Button actions
		//
		testSyncButton.addActionListener(e -> new Thread("Test sync thread")
		{
			@Override
			public void run()
			{
				// Holds statusLock during the whole remote preview call; a poller that is waiting
				// releases the lock, and the notifyAll at the end wakes it to show the result.
				synchronized (statusLock)
				{
					EventQueue.invokeLater(() -> statusLabel.setText("Running test sync..."));
					try
					{
						model.getConfigServer().previewSync(model.getCurrentConfig());
					} catch (Exception e1)
					{
						new ConfigClientBugReport().reportAndLogException(Level.WARNING, ServerMonitorPanel.this, e1.getCause().getMessage(), e1);
					}
					statusLock.notifyAll();
				}
			}
		}.start());
		// The remote sync call runs off the event thread so the UI stays responsive; a
		// FeedbackException for a missing selection is reported through the bug-report dialog.
		syncNowButton.addActionListener(e -> new Thread("Sync thread")
		{
			@Override
			public void run()
			{
				try
				{
					triggerSync(null, null);
				} catch (Exception ex)
				{
					new ConfigClientBugReport().reportAndLogException(Level.SEVERE, ServerMonitorPanel.this, ex.getLocalizedMessage(), ex);
				}
			}
		}.start());
		cancelButton.addActionListener(e -> {
			// The cancel call runs on its own thread so a slow RMI round trip does not freeze the
			// UI; the poller is woken afterwards even if the call failed.
			Runnable cancelSync = () -> {
				try
				{
					model.getConfigServer().cancelCurrentSyncs();
				} catch (RemoteException e1)
				{
					handleRemoteException(e1);
				}
				synchronized (statusLock)
				{
					statusLock.notifyAll();
				}
			};
			new Thread(cancelSync, "Cancel sync").start();
		});

		// Make the textarea's minimum size very small
		statusLabel.setMinimumSize(new Dimension(1, 1));

		statusDetailsButton.addActionListener(e -> revalidate());

		// Sends the schedule to the server in milliseconds, or -1 when auto sync is off. For
		// example, 60 seconds with the box ticked sends 60000. Spinner changes and checkbox
		// changes both go through this one routine.
		Consumer<Integer> frequencyChanger = frequencySeconds ->
		{
			UUID configId = model.getConfigId();
			try
			{
				// A missing config ID is thrown as a RuntimeException, which the RemoteException
				// catch does not handle, so it propagates out of the Swing listener.
				if (configId == null)
					throw new RuntimeException("No configuration ID, either because there is no configuration selected or due to a bug");

				// Set sync frequency
				if (autoSyncCheckbox.isSelected())
				{
					int frequencyMs = frequencySeconds * 1000;
					model.setSyncFrequency(configId, frequencyMs);
				} else
					model.setSyncFrequency(configId, -1);
			} catch (RemoteException ex)
			{
				Throwable t = Application.convertException(ex);
				new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, "Could not change scheduling information on server: " + t.toString(), ex);
			}
		};

		// Add listener to sync frequency model so that we can tell the server about changes
		syncFrequency.getModel().addChangeListener(e -> {
			// Both listeners read the value from the spinner model instead of the event, so a
			// checkbox change resends the current frequency.
			int numSeconds = (((SpinnerNumberModel) syncFrequency.getModel()).getNumber()).intValue();
			frequencyChanger.accept(numSeconds);
		});

		// Add listener so that checking or unchecking auto sync will tell the server about changes
		autoSyncCheckbox.addItemListener(e -> {
			int numSeconds = (((SpinnerNumberModel) syncFrequency.getModel()).getNumber()).intValue();
			frequencyChanger.accept(numSeconds);
		});
	}

	/**
	 * Needs a selected configuration. A null mode and null timestamp mean a plain sync, as from
	 * the sync-now button. The polling thread passes the mode and cut-off time the user chose in
	 * the initial-sync dialog. Remote failures are reported and do not reach the caller. Either
	 * way, the poller is woken so the new sync state shows up quickly.
	 */
	private void triggerSync(@NonNls@Nullable InitialSyncMode initialSyncMode, Long lastSyncSuccess) throws FeedbackException
	{
		if (model.getCurrentConfig() == null)
			throw new FeedbackException("You must select a configuration from the list before starting the sync.");

		try
		{
			model.getConfigServer().doSync(model.getCurrentConfig().getId().toString(), initialSyncMode, lastSyncSuccess);
		} catch (RemoteException e1)
		{
			handleRemoteException(e1);
		} catch (MissingConfigurationException e)
		{
			// Wrapped unchecked because the method's signature only allows FeedbackException
			// through.
			throw new RuntimeException(e);
		}
		synchronized (statusLock)
		{
			statusLock.notifyAll();
		}
	}

	/**
	 * Same pattern as triggerSync: calls the server, reports any remote failure, then wakes the
	 * poller.
	 */
	private void rebuildSyncData(@Nullable Date lastSyncDate)
	{

		try
		{
			model.getConfigServer().rebuildSyncData(model.getCurrentConfig(), lastSyncDate);
		} catch (RemoteException e1)
		{
			handleRemoteException(e1);
		}
		synchronized (statusLock)
		{
			statusLock.notifyAll();
		}
	}

	/**
	 * Shows the most specific message available. It uses the RMI cause when present and falls back
	 * to the exception itself, passes that through Application.convertException, and uses toString
	 * when there is no message. The original RemoteException is still what gets logged.
	 */
	private void handleRemoteException(RemoteException e1)
	{
		Throwable cause = e1.getCause();
		if (cause == null)
			cause = e1;
		cause = Application.convertException(cause);
		String message = cause.getMessage();
		if (message == null)
			message = cause.toString();
		new ConfigClientBugReport().reportAndLogException(Level.WARNING, ServerMonitorPanel.this, message, e1);
	}

	/**
	 * Start the background thread responsible for polling the server for current sync status and
	 * schedules, and for showing that status in the UI.
	 */
	private void startPollingThread()
	{
		// Loop to check the server status
		Runnable pollThread = () -> {
			// Fetched once, so the whole loop talks to the server object the model held when
			// polling began.
			MirrorConfigServer configServer = model.getConfigServer();
			while (!Thread.currentThread().isInterrupted())
			{
				try
				{
					boolean statusSucceeded = false;
					ServerStatus serverStatus = new ServerStatus();
					SyncStatus firstSyncStatus = null;
					// Defaults are set before the remote calls so that, after a failure, the UI
					// update further down still has an empty schedule map and a ServerStatus that
					// can carry the error text.
					Map<UUID, Integer> schedulesTemp = new ConcurrentHashMap<>(0);
					final String statusMessage;
					try
					{
						log.finer("Request status from server...");
						serverStatus = configServer.getServerStatus();
						schedulesTemp = configServer.getSchedules();
						if (log.isLoggable(Level.FINER))
							log.finer("Received status from server...\n" + (serverStatus.getLastFinishedSyncStatus() == null ? "<no status>"
									: serverStatus.getLastFinishedSyncStatus().getText()));

						// Gather sync statuses from most recent to oldest (i.e. currently running first, followed by most recently finished)
						List<SyncStatus> syncStatuses = new LinkedList<>();
						// Running syncs for the selected configuration go first and the last
						// finished status goes last, so get(0) is the first running sync when
						// there is one. The last finished status may be null, so firstSyncStatus
						// is null when nothing is running and nothing has finished.
						Collection<SyncStatus> runningSyncs = serverStatus.getSyncStatusMap().get(model.getConfigId());
						if (runningSyncs != null)
							syncStatuses.addAll(runningSyncs);
						syncStatuses.add(serverStatus.getLastFinishedSyncStatus());

						// We're only looking at the most recent sync
						firstSyncStatus = syncStatuses.get(0);

						// If there's a sync status, try to use it to show the log text
						if (firstSyncStatus != null)
						{
							// If there's an exception about the initial sync mode not being specified, show a dialog letting the user choose a mode
							InitialSyncModeUnspecifiedException initialSyncModeUnspecifiedException = firstSyncStatus.getInitialSyncModeUnspecifiedException();
							if (initialSyncModeUnspecifiedException != null)
							{

								// The dialogs below run on the event thread through invokeAndWait,
								// so polling pauses until the user answers.
								final Frame frame = JOptionPane.getFrameForComponent(this);
								final Object CANCEL = resourceBundle.getString("gui.first.sync.cancel.sync");
								StringBuilder message = new StringBuilder("<html><p>"
												+ initialSyncModeUnspecifiedException.getLocalizedMessage() + "</p><br>");
								List<Object> options = new ArrayList<>(5);
								// CANCEL is always option 0, followed by each valid mode in order;
								// optionTitles is filled in the same order, so the dialog's index
								// maps straight back into options.
								options.add(CANCEL);
								for (InitialSyncMode initialSyncMode : initialSyncModeUnspecifiedException.getValidSyncModes())
								{
									message.append("<p>").append(initialSyncMode.getLocalizedInstructions()).append("</p><br>");
									options.add(initialSyncMode);
								}
								message.append("</html>");
								JComponent messageComponent = SwingUtils.createFixedWidthHtmlMessage(message.toString());
								String[] optionTitles = new String[options.size()];
								int n = 0;
								for (Object option : options)
									if (option instanceof InitialSyncMode)
										optionTitles[n++] = ((InitialSyncMode) option).getTitle();
									else
										optionTitles[n++] = option.toString();

								// Falls back to a placeholder when the status carries no
								// configuration name.
								String title = MessageFormat.format(resourceBundle.getString("gui.first.sync.select.initial.sync.mode"),
												firstSyncStatus.getConfigName() == null ? "<unavailable>" : firstSyncStatus.getConfigName());
								final JComponent optionMessage = messageComponent;
								final int[] choiceHolder = new int[1];
								EventQueue.invokeAndWait(() -> choiceHolder[0] = JOptionPane.showOptionDialog(frame, optionMessage, title, JOptionPane.DEFAULT_OPTION,
												JOptionPane.QUESTION_MESSAGE, null, optionTitles, optionTitles[0]));
								int userChoice = choiceHolder[0];
								// Closing the dialog window is treated as choosing CANCEL.
								if (userChoice < 0)
									userChoice = 0;
								// Example: with valid modes A and rebuildSyncData, options is
								// [CANCEL, A, rebuildSyncData]; choice 2 reaches this branch, and
								// choice 1 starts a sync in mode A.
								if (InitialSyncMode.rebuildSyncData.equals(options.get(userChoice)))
								{
									// Show a dialog so the user can choose a date for the rebuild
									DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
									String sampleDate = df.format(new Date());
									// Single quotes are doubled because MessageFormat treats a
									// lone apostrophe as the start of quoted text, which would
									// drop the substituted sample date.
									message = new StringBuilder(MessageFormat.format(resourceBundle.getString("gui.dialog.enterLastSuccessfulSync.prompt").replace("'", "''"), sampleDate));

									messageComponent = SwingUtils.createFixedWidthHtmlMessage(message.toString());
									Date lastSyncDate = null;
									while (lastSyncDate == null)
									{
										Date prefillDate = null;
										// Pre-fills the field with the last successful sync time
										// only when the server gave one that is not negative.
										if ((initialSyncModeUnspecifiedException.getLastSyncSuccessful() != null) && (initialSyncModeUnspecifiedException.getLastSyncSuccessful() > -1L))
											prefillDate = new Date(initialSyncModeUnspecifiedException.getLastSyncSuccessful());
										final JComponent dateMessage = messageComponent;
										final String prefill = prefillDate == null ? null : df.format(prefillDate);
										final String[] inputHolder = new String[1];
										EventQueue.invokeAndWait(() -> inputHolder[0] = JOptionPane.showInputDialog(frame, dateMessage, prefill));
										String dateString = inputHolder[0];
										try
										{
											// An empty or cancelled input means time zero, so the
											// rebuild gets the epoch as its cut-off.
											if ((dateString == null) || (dateString.length() == 0))
												lastSyncDate = new Date(0L);
											else
												lastSyncDate = df.parse(dateString);
										} catch (ParseException e)
										{
											// lastSyncDate is set only by a successful parse or empty
											// input, so the loop asks again while it is still null.
											new ConfigClientBugReport().reportAndLogException(Level.WARNING, frame,
															MessageFormat.format(resourceBundle.getString("gui.error.couldNotParseDate").replace("'", "''"), dateString), e);
										}
									}
									// Starts the rebuild through triggerSync with the chosen time
									// in epoch milliseconds.
									triggerSync(InitialSyncMode.rebuildSyncData, lastSyncDate.getTime());
								} else if (options.get(userChoice) == CANCEL)
								{
									// Cancel the sync
									model.getConfigServer().cancelCurrentSyncs();
								} else
								{
									// User chose one of the other options
									InitialSyncMode initialSyncMode = (InitialSyncMode) options.get(userChoice);
									triggerSync(initialSyncMode, null);
								}
							}
							// Locks on the status object so that a text change here does not
							// interleave with other code that synchronizes on the same instance.
							synchronized (firstSyncStatus)
							{
								// Check if there's an exception message
								// If so, use it as the status text
								if (firstSyncStatus.getExceptionMesssage() != null)
									firstSyncStatus.setText(firstSyncStatus.getExceptionMesssage(), false);
							}
						}
						// Set only after everything above succeeded; the other branches leave it
						// false, which makes the loop wait before trying again.
						statusSucceeded = true;
					} catch (RemoteException e)
					{
						// Not being logged in shows a message and keeps polling; the loop retries
						// after the failure wait.
						if (e instanceof NotLoggedInException)
						{
							EventQueue.invokeAndWait(() -> JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), e.getLocalizedMessage()));
						} else if (e instanceof ConnectException || e instanceof UnmarshalException && e.getCause() instanceof EOFException)
						{
							// The && groups first, so only an unmarshal failure caused by EOF
							// counts as a lost connection, along with any ConnectException.
							// Returning ends the polling thread for good.
							EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "The connection to the MirrorSync server has been lost. Make sure that MirrorSync is running on the server, then re-launch this application."));
							return;
						} else
						{
							Throwable t = Application.convertException(e);
							serverStatus.setText("Error: " + t.toString());
							log.log(Level.WARNING, "Couldn't get remote server status", e);
						}
					} catch (InterruptedException e)
					{
						// An interrupt while a dialog is open ends the polling loop below.
						throw e;
					} catch (Throwable t)
					{
						Throwable cause = t.getCause();
						if (cause == null)
							cause = t;
						cause = Application.convertException(cause);
						// For unchecked exceptions toString includes the class name, which is
						// often more telling than a bare message; checked ones show just the
						// message.
						String message = t instanceof RuntimeException ? cause.toString() : cause.getMessage();
						if (message == null)
							message = cause.toString();
						serverStatus.setText(message);
						new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, message, "Error retrieving status", t);
					}

					// Only sleep if we failed to get status from server
					if (!statusSucceeded)
					{
						// Wait up to 5 seconds, or until woken
						synchronized (statusLock)
						{
							// Wakes after 5000 ms or as soon as a sync, cancel or test action
							// calls notifyAll. The UI update below runs only after this wait, so a
							// failure message appears once the wait ends.
							statusLock.wait(5000);
						}
					}

					final Map<UUID, Integer> schedules = schedulesTemp;
					final SyncStatus finalStatus = firstSyncStatus;
					// Without a sync status the server-level text is shown, which on failure is
					// the error set above; otherwise a header with config, hub and first spoke
					// name comes first, then the sync log if it is not empty.
					statusMessage = finalStatus == null ? serverStatus.getText()
									: "Configuration: " + finalStatus.getConfigName() + "\nHub: " + finalStatus.getHubName() + "\nSpoke(s): " + finalStatus.getFirstSpokeName() +
									(StringUtils.isEmpty(finalStatus.getText()) ? "" : "\n\n" + finalStatus.getText());
					EventQueue.invokeLater(() -> {
						model.setSchedules(schedules);
						log.finest("Schedules: " + schedules);
						// Copies the server schedule into the checkbox and spinner. Their
						// listeners send the value back to the server, so updateScheduleUI changes
						// them only when the value differs.
						updateScheduleUI();

						if (!Bool.equals(statusLabel.getText(), statusMessage))
						{
							final int oldValue = scrollPane1.getVerticalScrollBar().getValue();
							// Measured before the text changes, so it reflects where the user was
							// reading. A view already scrolled to the bottom is left alone after
							// the update, and any other position is restored.
							final boolean atBottom = oldValue + scrollPane1.getVerticalScrollBar().getVisibleAmount() >= scrollPane1.getVerticalScrollBar().getMaximum();

							// Set the UI status values
							String newStatus = StringUtils.truncate(statusMessage == null ? null : statusMessage.replace('\r', '\n'), 10000);
							statusLabel.setText(newStatus);

							// Only scroll the text area if we were at the bottom
							if (!atBottom)
							{
								// Restore the old scroll position
								scrollPane1.getVerticalScrollBar().setValue(oldValue);
							}
						}

						// Set the sync progress status
						if (finalStatus != null && finalStatus.isSyncActive())
						{
							syncProgress.setVisible(true);
							cancelButton.setVisible(true);
							// A null progress model means the total is unknown, so the bar shows
							// the indeterminate animation.
							BoundedRangeModel progress = finalStatus.getProgress();
							if (progress == null)
								syncProgress.setIndeterminate(true);
							else
							{
								syncProgress.setIndeterminate(false);
								syncProgress.setModel(progress);
								final NumberFormat f = new DecimalFormat("#,###");
								// For example, value 1234 of maximum 5000 is drawn as "1,234 /
								// 5,000".
								String progressString = f.format(progress.getValue()) + " / " + f.format(progress.getMaximum());
								syncProgress.setStringPainted(true);
								syncProgress.setString(progressString);
							}
						}
						// No active sync
						else
						{
							syncProgress.setVisible(false);
							cancelButton.setVisible(false);
						}
					});
				} catch (InterruptedException e)
				{
					// Reached when an interrupt hits a wait or an invokeAndWait, including one
					// rethrown from the inner catch.
					log.log(Level.INFO, "Thread was interrupted; exiting server polling loop");
					break;
				} catch (Throwable t)
				{
					log.log(Level.WARNING, "Unexpected error while polling server status", t);
					try
					{
						// Avoid spamming
						synchronized (statusLock)
						{
							// Pauses after an unexpected error so a repeating failure does not
							// loop at full speed; a notifyAll still ends the pause early.
							statusLock.wait(5000);
						}
					} catch (InterruptedException e)
					{
						log.log(Level.INFO, "Thread was interrupted; exiting server polling loop");
						break;
					}
				}
			}
		};
		serverPollingThread = new Thread(pollThread, "Server status polling thread");
		// Daemon, so an active polling thread does not keep the JVM alive after the windows close.
		serverPollingThread.setDaemon(true);
		serverPollingThread.start();
	}

	/**
	 * Runs on the event thread from the poller. Frequencies come from the model in milliseconds,
	 * and a missing entry counts as -1, meaning no schedule. Each control is set only when its
	 * value differs, because any change fires a listener that writes to the server. Example:
	 * 120000 ms ticks the box and sets the spinner to 120.
	 */
	public void updateScheduleUI()
	{
		if (model.getCurrentConfig() != null)
		{
			Integer frequencyForSelectedConfig = model.getSyncFrequency(model.getConfigId());
			if (frequencyForSelectedConfig == null)
				frequencyForSelectedConfig = -1;

			// Use the sync frequency to update the UI
			if (frequencyForSelectedConfig == -1)
			{
				if (autoSyncCheckbox.isSelected())
					autoSyncCheckbox.setSelected(false);
			} else
			{
				if (!autoSyncCheckbox.isSelected())
					autoSyncCheckbox.setSelected(true);
				Number currentValue = ((SpinnerNumberModel) syncFrequency.getModel()).getNumber();
				int newValue = frequencyForSelectedConfig / 1000;
				if (!Bool.equals(currentValue, newValue))
					syncFrequency.getModel().setValue(newValue);
			}
		}
	}

	/**
	 * Only interrupts; it does not wait for the thread to exit, so one last queued UI update may
	 * still run afterwards.
	 */
	private void stopPollingThread()
	{
		if (serverPollingThread != null)
			serverPollingThread.interrupt();
	}
}
