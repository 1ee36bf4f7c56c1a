/*
 * An admin window that connects over RMI to a local daemon and lets the user list, start, stop,
 * open and remove deployed web applications, and start or stop the application server itself. Each
 * daemon request runs in a SwingWorker driven by SwingWaiter, and the worker's done() passes its
 * result to one of the updateUI overloads on the event thread. The fields currentTomcatState,
 * currentState and selectedApp are shared between event handlers and background workers. The
 * no-argument updateUI reads them to set the label texts and every button's visibility and enabled
 * state. The constructor builds the components and ends by requesting the application list, so
 * main creates the frame on the event thread after the daemon lookup succeeds.
 */
package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.LaunchBrowser;
import com.nortetix.swing.ActionListenerThrowable;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.SwingWaiter;
import com.nortetix.tomcat.TomcatStoppedException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AdminFrame extends JFrame {
	private static final Logger log = Logger.getLogger(AdminFrame.class.getName());
	/**
	 * Remote stub for the daemon; every daemon call in this class is made from a SwingWorker's
	 * doInBackground, never directly on the event thread.
	 */
	private final RemoteDaemon daemon;

	/**
	 * Per-application action state; its message is what the no-argument updateUI writes into
	 * statusLabel.
	 */
	private enum States {
		stopping ("Application is stopping..."),
		stopped ("Application is stopped."),
		starting ("Application is starting..."),
		started ("Application is running.");

		final String message;

		States(String message) {
			this.message = message;
		}
	}

	/**
	 * Server state; unknown is the starting value, and while it holds updateUI hides the
	 * start/stop button so no server action can be chosen.
	 */
	private enum TomcatStates {
		running ("360Works application server is running"),
		stopped ("360Works application server is stopped"),
		unknown ("Checking status of application server...");

		final String message;

		TomcatStates(String message) {
			this.message = message;
		}
	}
	/**
	 * Written from background threads by the refresh, remove and start/stop workers, and read on
	 * the event thread by updateUI.
	 */
	private TomcatStates currentTomcatState = TomcatStates.unknown;
	/**
	 * Stays null until an action or updateUI assigns it; while null, statusLabel is given null
	 * text.
	 */
	private States currentState;
	/**
	 * Mirrors the list selection through the selection listener, and updateUI(AppInfo) swaps in
	 * the fresh copy the daemon returns for the same name. The action handlers dereference it
	 * without a null check and rely on updateUI disabling their buttons when nothing is selected.
	 */
	private AppInfo selectedApp;

	/**
	 * Construction ends with the first application-list request, which is why the constructor can
	 * throw UserCanceledException.
	 */
	AdminFrame(RemoteDaemon daemon) throws RemoteException, ApplicationException, UserCanceledException, InterruptedException {
		this.daemon = daemon;
		initComponents();
	}

	private void createUIComponents() {
		appsList = new JList<AppInfo>() {
			@Override
			public String getToolTipText(MouseEvent e) {
				// The tooltip shows the selected item's warning whichever row the mouse is over;
				// returning null shows no tooltip.
				final AppInfo selection = appsList.getSelectedValue();
				if (selection != null) {
					return selection.warningMessage;
				}
				return null;
			}
		};
	}

	/**
	 * Button entry point for a refresh; any failure, including a user cancel, is reported as a
	 * warning instead of escaping the listener.
	 */
	private void refreshButtonActionPerformed() {
		try {
			refreshApplications();
		} catch (Exception e) {
			ExceptionUtils.reportAndLogException(Level.WARNING, this, "Could not refresh application list", e);
		}
	}

	private void refreshApplications() throws UserCanceledException {
		final SwingWorker<Map<String, AppInfo>, Void> updateAllApps = new SwingWorker<Map<String, AppInfo>, Void>(){
			@Override
			protected Map<String, AppInfo> doInBackground() throws Exception {
				// A TomcatStoppedException counts as a normal result: the server is marked stopped
				// and an empty map comes back, so done() clears the list and updateUI offers
				// Start. Other failures reach done() as an ExecutionException.
				try {
					log.info("Requesting list of applications from daemon...");
					final Map<String, AppInfo> appInfoMap = daemon.getApplications(true);
					log.info("Retrieved list of applications");
					currentTomcatState = TomcatStates.running;
					return appInfoMap;
				} catch (TomcatStoppedException e) {
					currentTomcatState = TomcatStates.stopped;
					return Collections.emptyMap();
				}
			}

			@Override
			protected void done() {
				try {
					// get() rethrows a background failure wrapped in ExecutionException, and its
					// cause is what gets reported.
					updateUI(get());
				} catch (InterruptedException e1) {
					// Restores the interrupt flag that get() cleared before logging.
					Thread.currentThread().interrupt();
					log.log(Level.WARNING, "Task was interrupted");
				} catch (ExecutionException e1) {
					ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this, "Could not communicate with 360Works Tomcat daemon to get list of running applications: " + e1.getCause().getMessage(), e1.getCause());
				}
			}
		};
		new SwingWaiter<Map<String, AppInfo>> (updateAllApps, this, "Updating list of applications...", null).executeNoResult();
	}

	private void initComponents() throws UserCanceledException {
		// Must run first because appsList is created there and is configured further down.
		createUIComponents();

		dialogPane = new JPanel();
		contentPanel = new JPanel();
		panel1 = new JPanel();
		currentTomcatStateLabel = new JLabel();
		startStopButton = new JButton();
		refreshButton = new JButton();
		scrollPane1 = new JScrollPane();
		startButton = new JButton();
		stopButton = new JButton();
		gotoAppButton = new JButton();
		removeButton = new JButton();
		statusLabel = new JLabel();

		// ======== this ========
		setTitle("360Works Admin");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		// ======== dialogPane ========
		{
			dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
			dialogPane.setLayout(new BorderLayout());

			// ======== contentPanel ========
			{
				// Row 2, the application list, is the only row with weight, so it takes any extra
				// height. Columns 0 and 1 share the width equally, and the trailing 1.0E-4 entries
				// are the layout's filler slots.
				contentPanel.setLayout(new GridBagLayout());
				((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 0, 0};
				((GridBagLayout)contentPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
				((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {1.0, 1.0, 1.0E-4};
				((GridBagLayout)contentPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0E-4};

				//======== panel1 ========
				{
					panel1.setLayout(new FlowLayout());

					//---- currentTomcatStateLabel ----
					currentTomcatStateLabel.setText("Status is updating...");
					panel1.add(currentTomcatStateLabel);

					//---- startStopButton ----
					startStopButton.setText("Start");
					panel1.add(startStopButton);
				}
				// Row 0 spans both columns and holds the server status label with the server
				// start/stop button.
				contentPanel.add(panel1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));

				//---- refreshButton ----
				refreshButton.setText("Refresh application list");
				refreshButton.addActionListener(e -> refreshButtonActionPerformed());
				contentPanel.add(refreshButton, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 5, 0), 0, 0));

				//======== scrollPane1 ========
				{

					//---- appsList ----
					appsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					scrollPane1.setViewportView(appsList);
				}
				contentPanel.add(scrollPane1, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));

				//---- startButton ----
				startButton.setText("Start");
				// The start/stop pair (row 3) and the go-to/remove pair (row 4) are anchored EAST
				// in column 0 and WEST in column 1, so each pair sits against the centre line.
				contentPanel.add(startButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 5, 5), 0, 0));

				//---- stopButton ----
				stopButton.setText("Stop");
				contentPanel.add(stopButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 5, 0), 0, 0));

				//---- gotoAppButton ----
				gotoAppButton.setText("Go to application");
				contentPanel.add(gotoAppButton, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 5, 5), 0, 0));

				//---- removeButton ----
				removeButton.setText("Remove");
				contentPanel.add(removeButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 5, 0), 0, 0));
				contentPanel.add(statusLabel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
			}
			dialogPane.add(contentPanel, BorderLayout.CENTER);
		}
		contentPane.add(dialogPane, BorderLayout.CENTER);
		// Packing first gives the frame its final size, so the centring below uses real
		// dimensions.
		pack();
		setLocationRelativeTo(getOwner());
		// Closing the window ends the whole JVM.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		currentTomcatStateLabel.setText(currentTomcatState.message);

		appsList.getSelectionModel().addListSelectionListener(e -> {
			// Adjusting events are skipped so selectedApp and the buttons change once per finished
			// selection, not on every drag step.
			if (e.getValueIsAdjusting())
				return;
			selectedApp = appsList.getSelectedValue();
			updateUI();
		});
		appsList.setCellRenderer(new DefaultListCellRenderer(){
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The row text is name, optional version, then a status suffix. For example, a
				// running app "sales" at version 2.1 with 3 sessions reads "sales version 2.1 (3
				// sessions)" in bold green. The colour is set after calling super because the
				// default renderer sets its own foreground.
				final AppInfo app = ((AppInfo)value);
				final DeploymentInfo deploymentInfo = app.deploymentInfo;
				String display = app.name;
				if (deploymentInfo != null) {
					final String version = deploymentInfo.getVersion();
					display += " version " + version;
				}
				Component result;
				if (app.status == AppInfo.Status.running) {
					display += " (" + app.sessionCount + " sessions)";
					result = super.getListCellRendererComponent(list, display, index, isSelected, cellHasFocus);
					if (isSelected) {
						result.setForeground(Color.GREEN);
					} else {
						result.setForeground(new Color(0, 128, 0));
					}
					final Font boldFont = result.getFont().deriveFont(Font.BOLD);
					result.setFont(boldFont);
				} else if (app.status == AppInfo.Status.error) {
					display += " (" + app.warningMessage + ')';
					result = super.getListCellRendererComponent(list, display, index, isSelected, cellHasFocus);
					result.setForeground(Color.RED);
				} else {
					display += " (stopped)";
					result = super.getListCellRendererComponent(list, display, index, isSelected, cellHasFocus);
					result.setForeground(Color.DARK_GRAY);
				}
				return result;
			}
		});

		startButton.addActionListener(new ActionListenerThrowable() {
			@Override
			public void actionPerformedThrowable(ActionEvent e) throws Exception {
				// Marks the start as in progress before the worker runs; the worker returns the
				// daemon's updated AppInfo, which done() merges into the list by name.
				currentState = States.starting;
				updateUI();

				SwingWorker<AppInfo, Void> worker = new SwingWorker<AppInfo, Void>() {
					@Override
					protected AppInfo doInBackground() throws Exception {
						// selectedApp is read on the background thread, so it is the selection at
						// the moment the worker runs.
						log.info("Asking daemon to start " + selectedApp.name);
						return daemon.startApplication(selectedApp.name);
					}

					@Override
					protected void done() {
						currentState = States.stopped;
						try {
							updateUI(get());
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							log.log(Level.WARNING, "Task was interrupted");
						} catch (ExecutionException e1) {
							ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this, "Could not communicate with 360Works Tomcat daemon to get list of running applications: " + e1.getCause().getMessage(), e1.getCause());
						}
					}
				};
				new SwingWaiter<AppInfo> (worker, AdminFrame.this, "Starting application " + selectedApp.name + "...", null, false).executeNoResult();
			}
		});
		stopButton.addActionListener(new ActionListenerThrowable() {
			@Override
			public void actionPerformedThrowable(ActionEvent e) throws Exception {
				// Mirrors the start handler: the daemon returns the updated AppInfo for the
				// stopped application, and done() merges it into the list.
				currentState = States.stopping;
				updateUI();

				SwingWorker<AppInfo, Void> worker = new SwingWorker<AppInfo, Void>() {
					@Override
					protected AppInfo doInBackground() throws Exception {
						log.info("Asking daemon to stop " + selectedApp.name);
						return daemon.stopApplication(selectedApp.name);
					}

					@Override
					protected void done() {
						currentState = States.started;
						try {
							updateUI(get());
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							log.log(Level.WARNING, "Task was interrupted");
						} catch (ExecutionException e1) {
							ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this,
									e1.getCause().getMessage(), e1.getCause());
						}
					}
				};
				new SwingWaiter<AppInfo> (worker, AdminFrame.this, "Stopping application " + selectedApp.name + "...", null, false).executeNoResult();
			}
		});

		gotoAppButton.addActionListener(new ActionListenerThrowable() {
			@Override
			public void actionPerformedThrowable(ActionEvent e) {
				// Opens the selected application's url in a browser; updateUI enables this only
				// when the selection is not stopped.
				new LaunchBrowser().launch(selectedApp.url);
			}
		});
		removeButton.addActionListener(new ActionListenerThrowable() {
			@Override
			public void actionPerformedThrowable(ActionEvent e) throws Exception {
				// Did user click remove with only one app?
				boolean removingLastApp;
				// The prompt wording depends only on the number of rows shown here; the exit after
				// removal also needs the removal to succeed. The daemon's return value below decides whether the
				// service itself is removed.
				if (appsList.getModel().getSize() == 1) {
					removingLastApp = true;
				} else {
					removingLastApp = false;
				}
				// Show a little popup asking user if they're sure and explaining if this is the last app
				String message;
				if (removingLastApp) {
					message = "This will uninstall the 360Works Tomcat Service. You will need to run the installer to get it back. Do you wish to proceed?";
				} else {
					message = "This will uninstall the selected application. You will need to run the installer to get it back. Do you wish to proceed?";
				}
				final int answer = JOptionPane.showConfirmDialog(AdminFrame.this, message, "Confirm uninstall", JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.YES_OPTION) {
					SwingWorker<Map<String, AppInfo>, Void> undeployApp = new SwingWorker<Map<String, AppInfo>, Void>() {
						@Override
						protected Map<String, AppInfo> doInBackground() throws Exception {
							// The daemon's boolean reports whether the removed application was the
							// last one. If so, the daemon and its service are torn down and an
							// empty map is returned; otherwise the list is fetched again so it
							// reflects the removal.
							final boolean lastAppRemoved = daemon.undeployApplication(selectedApp.name, true, Collections.<String, String>emptyMap());
							if (lastAppRemoved) {
								// Uninstall Daemon
								removeDaemonAndAdminApplication(daemon, new DebugTimer("Remove Daemon And Admin Application"));
								// Setting stopped here is the signal the exit check below tests
								// for.
								currentTomcatState = TomcatStates.stopped;
								return new HashMap<String, AppInfo>();
							} else {
								return daemon.getApplications(true);
							}
						}

						@Override
						protected void done() {
							try {
								updateUI(get());
							} catch (InterruptedException e1) {
								Thread.currentThread().interrupt();
								log.log(Level.WARNING, "Task was interrupted");
							} catch (ExecutionException e1) {
								ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this,
										"Could not communicate with 360Works Tomcat daemon to get list of running applications: " + e1.getCause().toString(),
										e1.getCause());
							}
						}
					};
					final String progressMessage;
					// The progress wording follows the same list-size test as the confirmation
					// prompt.
					if (!removingLastApp) {
						progressMessage = "Removing application " + selectedApp.name + "...";
					} else {
						progressMessage = "Uninstalling 360Works Tomcat Service...";
					}
					new SwingWaiter<Map<String, AppInfo>> (undeployApp, AdminFrame.this, progressMessage, null).executeNoResult();
					// This exit needs removingLastApp, which comes from the list size, and a server
					// marked stopped, which only a completed removal of the service sets.
					if (removingLastApp && currentTomcatState == TomcatStates.stopped) {
						// After the user dismisses the completion notice, the process ends with
						// status 0.
						JOptionPane.showConfirmDialog(AdminFrame.this, "360Works Tomcat Service Uninstalled.", "Uninstall Complete",
								JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
						// Exit program
						System.exit(0);
					}
				}
			}
		});

		startStopButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only stopping a running server asks for confirmation, since it disconnects
				// users; starting goes straight through.
				if (currentTomcatState == TomcatStates.running) {
					final String message = "This will disconnect users from all active applications. Do you wish to proceed?";
					final int result = JOptionPane.showConfirmDialog(AdminFrame.this, message, "Confirm Tomcat restart", JOptionPane.YES_NO_OPTION);
					if (result != JOptionPane.YES_OPTION) {
						return;
					}
				}
				try {
					final SwingWorker<Map<String, AppInfo>, Void> worker = new SwingWorker<Map<String, AppInfo>, Void>() {
						@Override
						protected Map<String, AppInfo> doInBackground() throws Exception {
							// The branch depends on currentTomcatState as read on the background
							// thread. In the unknown state an IllegalStateException is thrown,
							// which done() receives as an ExecutionException.
							if (currentTomcatState == TomcatStates.stopped) {
								daemon.startTomcat();
								Map<String, AppInfo> result;
								try {
									// One retry is made if the server still reports stopped after
									// starting: stop, start, then fetch again. A second
									// TomcatStoppedException escapes, and the state stays stopped.
									result = daemon.getApplications(true);
								} catch (TomcatStoppedException e) {
									// Restart tomcat and try that
									daemon.stopTomcat();
									daemon.startTomcat();
									result = daemon.getApplications(true);
								}
								currentTomcatState = TomcatStates.running;
								return result;
							} else if (currentTomcatState == TomcatStates.running) {
								// Stopping returns an empty map so done() empties the list.
								daemon.stopTomcat();
								currentTomcatState = TomcatStates.stopped;
								return Collections.emptyMap();
							} else {
								throw new IllegalStateException("This button should not be clickable; tomcat state is " + currentTomcatState);
							}
						}

						@Override
						protected void done() {
							try {
								updateUI(get());
							} catch (InterruptedException e1) {
								Thread.currentThread().interrupt();
								log.log(Level.WARNING, "Task was interrupted");
							} catch (ExecutionException e1) {
								// A failure here is not shown to the user; it only redraws the
								// controls from the current state.
								updateUI();
							}
						}
					};
					// The wording is chosen from the state at click time: "Stopping" when running,
					// otherwise "Starting".
					new SwingWaiter<>(worker, AdminFrame.this, (currentTomcatState == TomcatStates.running? "Stopping" : "Starting") + " 360Works application server", null, false).executeNoResult();
				} catch (UserCanceledException cancelled) {
					// A cancel or any other throwable from the waiter is logged, and the controls
					// are redrawn from the current state.
					log.log(Level.INFO, "User canceled while stopping/starting Tomcat", cancelled);
					updateUI();
				} catch (Throwable t) {
					log.log(Level.SEVERE, "Unexpected exception while stopping/starting Tomcat", t);
					updateUI();
				}
			}
		});
		refreshApplications();
	}

	private JPanel dialogPane;
	private JPanel contentPanel;
	private JPanel panel1;
	private JLabel currentTomcatStateLabel;
	private JButton startStopButton;
	private JButton refreshButton;
	private JScrollPane scrollPane1;
	/**
	 * Assigned in createUIComponents as the subclass with selection-based tooltips; the other
	 * component fields are assigned in initComponents.
	 */
	private JList<AppInfo> appsList;
	private JButton startButton;
	private JButton stopButton;
	private JButton gotoAppButton;
	private JButton removeButton;
	private JLabel statusLabel;

	private void updateUI(@NotNull AppInfo application) {
		// Find in apps and update UI
		@SuppressWarnings("unchecked")
		final ListModelWrapper<AppInfo> listModel = (ListModelWrapper<AppInfo>) appsList.getModel();
		// Replaces the first list entry whose name matches the returned application. If no name
		// matches, the list is left unchanged.
		ListIterator<AppInfo> it = listModel.listIterator();
		while (it.hasNext()) {
			if (it.next().name.equals(application.name)) {
				it.set(application);
				break;
			}
		}
		// Update selectedApp
		if (selectedApp.name.equals(application.name)) {
			// Keeps selectedApp pointing at the newest copy so the button states reflect the new
			// status. This requires a non-null selection.
			selectedApp = application;
		}
		appsList.repaint();
		updateUI();
	}

	private void updateUI(@Nullable Map<String, AppInfo> applications) {
		// A null map skips the list rebuild but still refreshes the controls.
		if (applications != null) {
			List<AppInfo> apps = new ArrayList<AppInfo>(applications.size());
			for (AppInfo info : applications.values()) {
				// Hide Tomcat manager apps from list
				if (!"manager".equals(info.name) && !"host-manager".equals(info.name)) {
					// Entries named "manager" and "host-manager" are never listed.
					apps.add(info);
				}
			}
			// Try to keep the old selected value
			AppInfo previousSelection = appsList.getSelectedValue();
			// The old selection is looked up again by name in the new map. If "sales" was selected
			// and is still present, its new object is selected; if it is gone, get returns null
			// and setSelectedValue clears the selection.
			if (previousSelection != null) {
				previousSelection = applications.get(previousSelection.name);
			}
			// Replacing the model resets the selection, which is why the previous value was
			// captured first.
			appsList.setModel(new ListModelWrapper<AppInfo>(apps));
			appsList.setSelectedValue(previousSelection, true);
			appsList.repaint();
		}
		updateUI();
	}

	/**
	 *
	 * @param existingDaemon Daemon currently running, or null; it is asked to shut down before the service is removed
	 */
	private void removeDaemonAndAdminApplication(@Nullable RemoteDaemon existingDaemon, DebugTimer dt) {
		// Stop daemon (if running) and uninstall with apache daemon

		// First get dir360
		File daemonInstallDir = DaemonUtils.getDefault360DirForPlatform();
		// Next, stop running daemon
		try {
			// The daemon is asked for its own install directory before it shuts down, replacing
			// the platform default. If getInfo or shutdown fails, the error is only logged and
			// removal continues with whichever directory was last set.
			if (existingDaemon != null) {
				dt.markTime("Calling shutdown() on existing daemon");
				daemonInstallDir = existingDaemon.getInfo().dir360Works;
				existingDaemon.shutdown();
			}
		} catch (Throwable e) {
			log.log(Level.WARNING, "Could not stop existing daemon before deleting; will proceed anyway");
		}
		// On the non-Mac branch this directory holds NortetixTomcatDaemon.exe and is used as that
		// process's working directory.
		final File dir360WorksInternal = new File(daemonInstallDir, "Internal");
		// On Mac the service is stopped, then unloaded, then its plist is deleted. Each step's
		// failure is only logged, so later steps still run.
		if (Platform.isMac()) {
			dt.markTime("Calling launchctl stop com.nortetix.TomcatDaemon");
			File tomcatDaemonPlist = new File("/Library/LaunchDaemons/com.nortetix.TomcatDaemon.plist");
			// Now, uninstall as a daemon
			if (tomcatDaemonPlist.exists()) {
				try {
					try {
						byte[] b = ProcessUtils.doShellCommand(new String[] {"/bin/launchctl",
								"stop", "com.nortetix.TomcatDaemon"}, null, null);
						// Successful
						log.info("Stopped launchctl; result: " + new String(b, StandardCharsets.UTF_8));
					} catch (ProcessExecutionException e) {
						log.info("Did not stop com.nortetix.TomcatDaemon; it is probably already stopped: " + e.getMessage());
					}
					dt.markTime("Calling launchctl unload com.nortetix.TomcatDaemon");
					try {
						byte[] b = ProcessUtils.doShellCommand(new String[] {"/bin/launchctl", "unload",
								tomcatDaemonPlist.getAbsolutePath()}, null, null);
						// Successful
						log.info("Unloaded launchctl; result: " + new String(b, StandardCharsets.UTF_8));
					} catch (ProcessExecutionException e) {
						log.info("Did not unload " + tomcatDaemonPlist.getAbsolutePath()
								+ "; it is probably already stopped: " + e.getMessage());
					}
					// Delete file
					if (!tomcatDaemonPlist.delete()) {
						log.info("Launchctl plist at " + tomcatDaemonPlist + " could not be deleted.");
					}
				} catch (UserCanceledException e) {
					// Rethrown unchecked so the remove worker's done() receives it as an
					// ExecutionException.
					throw new RuntimeException("User canceled installation while waiting for Tomcat daemon to stop and start", e);
				}
			}
		} else {
			dt.markTime("Calling NortetixTomcatDaemon.exe to delete service");
			// If the executable is missing, nothing is done on this branch.
			File daemonExe = new File(dir360WorksInternal, "NortetixTomcatDaemon.exe");
			if (daemonExe.exists()) {
				// Windows
				try {
					// Runs with the Internal directory as the working directory; any failure is
					// logged and removal still counts as complete.
					ProcessUtils.doShellCommand(new String[] {daemonExe.getAbsolutePath(), "//DS//360Works"}, null, dir360WorksInternal);
				} catch (Exception e) {
					// Service removal failed; log it and carry on
					log.log(Level.INFO, "The 360Works Windows service could not be removed by the installer: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Derives all control states from currentTomcatState and selectedApp. The refresh button is
	 * enabled only while the server is running.
	 */
	private void updateUI() {
		currentTomcatStateLabel.setText(currentTomcatState.message);
		if (currentTomcatState == TomcatStates.stopped) {
			startStopButton.setVisible(true);
			startStopButton.setText("Start");
			refreshButton.setEnabled(false);
		} else if (currentTomcatState == TomcatStates.running) {
			startStopButton.setVisible(true);
			startStopButton.setText("Stop");
			refreshButton.setEnabled(true);
		} else {
			// Server state not known yet
			startStopButton.setVisible(false);
			refreshButton.setEnabled(false);
		}

		// Start is allowed only for a stopped selection, and whenever it is enabled currentState
		// is overwritten to stopped.
		startButton.setEnabled(selectedApp != null && selectedApp.status == AppInfo.Status.stopped);
		if (startButton.isEnabled())
			currentState = States.stopped;

		// Stop covers every status other than stopped, including error; whenever it is enabled,
		// currentState becomes started. With no selection, currentState keeps its earlier value.
		stopButton.setEnabled(selectedApp != null && selectedApp.status != AppInfo.Status.stopped);
		if (stopButton.isEnabled())
			currentState = States.started;

		// Go to application follows the same rule as Stop.
		gotoAppButton.setEnabled(selectedApp != null && selectedApp.status != AppInfo.Status.stopped);

		// Remove is allowed for any selected application, whatever its status.
		removeButton.setEnabled(selectedApp != null);

		statusLabel.setText(currentState == null? null : currentState.message);
	}

	public static void main(String[] args) {
		// System info is logged before the UI starts, and all construction then happens on the
		// event thread.
		log.info(LogUtils.getSystemInfo(false, true, true));
		EventQueue.invokeLater(() -> {
			log.info("Started AdminFrame");
			boolean appDidStart = false;
			try {
				log.info("Establishing RMI connection");
				// The daemon is looked up on the loopback address at a fixed port and binding
				// name; any connection failure is reported to the user.
				final Registry registry = LocateRegistry.getRegistry("127.0.0.1", 43434);
				final RemoteDaemon daemon = (RemoteDaemon)registry.lookup("com.nortetix.servlet.admin.RemoteDaemon");
				log.info("Opening new AdminFrame");
				final AdminFrame frame = new AdminFrame(daemon);
				frame.pack();
				frame.setVisible(true);
				appDidStart = true;
			} catch (RemoteException | NotBoundException | ApplicationException e) {
				ExceptionUtils.reportAndLogException(Level.SEVERE, JOptionPane.getRootFrame(), "Could not connect to 360Works Tomcat Daemon: " + e, e);
			} catch (InterruptedException e) {
				log.log(Level.WARNING, "Process was interrupted while waiting for initial application list to load");
			} catch (UserCanceledException e) {
				log.log(Level.WARNING, "User canceled while waiting for initial application list to load");
			}
			// The process ends with status 1 whenever the frame was not shown, including when the
			// user cancels the initial list load.
			if (!appDidStart)
				System.exit(1);
		});
	}
}
