/*
 * Client-side model behind a Swing monitor for a configuration server. It holds the server's
 * mirror configurations, a map of sync frequencies keyed by configuration id, and the currently
 * selected configuration, which is broadcast to listeners under the "currentConfig" property. The
 * list is shown through a table model and a shared list selection model. The table model field is
 * assigned only by getConfigurationsTableModel, so that call has to come before
 * loadConfigurationsFromServer, save or deleteMirrorConfig, which fire table events on it.
 * Imports, duplicates and wizard saves all end in save with saveToServer true, which pushes the
 * configuration to the server and reloads the sorted list with that row selected.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.sync.MissingConfigurationException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerMonitorModel {
	private static final Logger log = Logger.getLogger(ServerMonitorModel.class.getName());

	@NotNull
	private final MirrorConfigServer configServer;
	private final URL mirrorsyncUrl;
	@NotNull
	private final String contextName;
	@NotNull
	private List<MirrorConfig> configurations;
	/**
	 * Replaced wholesale by a copy in setSchedules. Values are frequencies in milliseconds; a
	 * negative value stored by setSyncFrequency marks the schedule as removed.
	 */
	@NotNull
	private volatile Map<UUID, Integer> schedules;
	@Nullable
	private MirrorConfig currentConfig;

	/**
	 * Created lazily by getPcs and recreated after deserialization, so listeners registered before
	 * serialization are not present afterwards.
	 */
	private PropertyChangeSupport pcs;
	/**
	 * Each call to getConfigurationsTableModel replaces this with a new instance, and later events
	 * go only to the newest one.
	 */
	private AbstractTableModel configurationsTableModel;
	private final ListSelectionModel configurationsTableSelectionModel;
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings"); 


	public ServerMonitorModel(@NotNull MirrorConfigServer configServer, URL mirrorsyncUrl, @NotNull String contextName) {
		configurations = new ArrayList<>(8);
		schedules = new ConcurrentHashMap<>(0);
		configurationsTableSelectionModel = new DefaultListSelectionModel();

		this.configServer = configServer;
		this.mirrorsyncUrl = mirrorsyncUrl;
		this.contextName = contextName;
	}

	@Nullable
	public UUID getConfigId() {
		MirrorConfig currentConfig = getCurrentConfig();
		if (currentConfig == null) {
			return null;
		} else {
			return currentConfig.getId();
		}
	}

	@Nullable
	public MirrorConfig getCurrentConfig() {
		return currentConfig;
	}
	
	/**
	 * PropertyChangeSupport skips firing when old and new values are equal and non-null, so
	 * re-setting the same configuration notifies nobody.
	 */
	public void setCurrentConfig(@Nullable MirrorConfig currentConfig) {
		PropertyChangeSupport pcs = getPcs();
		MirrorConfig oldConfig = this.currentConfig;
		this.currentConfig = currentConfig;
		pcs.firePropertyChange("currentConfig", oldConfig, currentConfig);		
	}

	public void setSchedules(Map<UUID, Integer> schedules) {
		this.schedules = new ConcurrentHashMap<>(schedules);
	}

	/**
	 * Returns null for an id that has no entry yet.
	 */
	public Integer getSyncFrequency(UUID configId) {
		return schedules.get(configId);
	}

	/**
	 * A non-negative frequency sets a server schedule and a negative one removes it. The local map
	 * records the value only after the server call returns, so after passing -1, getSyncFrequency
	 * returns -1 rather than null. MissingConfigurationException is rethrown unchecked.
	 */
	public void setSyncFrequency(UUID configId, int frequencyMilliseconds) throws RemoteException {
		if (frequencyMilliseconds >= 0) {
			log.info("Setting auto-schedule with frequencyMilliseconds: " + frequencyMilliseconds);
			try {
				getConfigServer().setSchedule(configId, frequencyMilliseconds);
			} catch (MissingConfigurationException e) {
				throw new RuntimeException(e);
			}
		} else {
			log.info("Disabling auto-schedule");
			getConfigServer().removeScheduledSync(configId);
		}
		schedules.put(configId, frequencyMilliseconds);
	}

	@NotNull
	public List<MirrorConfig> getConfigurations() {
		// The view wraps the list object current at call time; a later reload replaces that
		// object, so an older view keeps showing the old list.
		return Collections.unmodifiableList(configurations);
	}

	@NotNull
	public MirrorConfigServer getConfigServer() {
		return configServer;
	}

	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		pcs = new PropertyChangeSupport(this);
	}

	private PropertyChangeSupport getPcs() {
		if (pcs == null) {
			pcs = new PropertyChangeSupport(this);
		}
		return pcs;
	}

	public void addPropertyChangeListener(final String key, final PropertyChangeListener listener) {
		getPcs().addPropertyChangeListener(key, listener);
	}

	public void removePropertyChangeListener(final String key, final PropertyChangeListener listener) {
		getPcs().removePropertyChangeListener(key, listener);
	}

	/**
	 * Saving in the wizard goes through save with saveToServer true. Cancelling reloads from the
	 * server, which discards local edits and reselects the edited configuration's row. The port is
	 * -1 when the URL has none.
	 */
	public WizardModel withConfig(final MirrorConfig mirrorConfig) {
		return new WizardModel(configServer, mirrorsyncUrl.getPort(), mirrorConfig) {
			@Override
			protected void saveToServer() throws IOException, InvalidLicenseException, CanceledException, MirrorSyncException {
				ServerMonitorModel.this.save(this.getCurrentConfig(), true);
			}

			@Override
			public void cancelEdit() throws RemoteException {
				ServerMonitorModel.this.loadConfigurationsFromServer(this.getCurrentConfig());
			}
		};
	}

	/**
	 * The table is notified before the selection is set, so the selected row already exists in the
	 * view. The configuration is matched by id, not by equals; if it is not found, the selection
	 * is left as it is.
	 */
	private void loadConfigurationsFromServer(@Nullable MirrorConfig configurationToSelect) throws RemoteException {
		this.configurations = configServer.getConfigurations();
		Collections.sort(configurations);
		configurationsTableModel.fireTableDataChanged();
		if (configurationToSelect != null) {
			int index = -1;
			for (int i = 0; i < configurations.size(); i++) {
				if (configurations.get(i).getId().equals(configurationToSelect.getId())) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				configurationsTableSelectionModel.setSelectionInterval(index, index);
			}
		}
	}

	/**
	 * brandNew is cleared on both paths. Without the server, the configuration is appended and
	 * selected as the last row only when the list does not already contain it by equals; otherwise
	 * only the flag changes.
	 */
	void save(MirrorConfig whichConfig, boolean saveToServer) throws IOException, InvalidLicenseException, CanceledException, MirrorSyncException {
		whichConfig.setBrandNew(false);
		if (saveToServer) {
			// Configurations saved to the server are marked as version 6
			whichConfig.setMsVersion(6);
			configServer.addConfig(whichConfig, true);
			loadConfigurationsFromServer(whichConfig);
		} else if (!configurations.contains(whichConfig)) {
			configurations.add(whichConfig);
			int whichRowIndex = configurations.size() - 1;
			configurationsTableModel.fireTableRowsInserted(whichRowIndex, whichRowIndex);
			configurationsTableSelectionModel.setSelectionInterval(whichRowIndex, whichRowIndex);
		}
	}

	/**
	 * The server removal happens before any local change, so if it throws, the list and selection
	 * state stay as they were apart from the cleared selection. whichConfig must be in the list,
	 * since indexOf returns -1 otherwise.
	 */
	public void deleteMirrorConfig(MirrorConfig whichConfig, boolean removeFromServer) throws RemoteException, MissingConfigurationException, CanceledException {
		configurationsTableSelectionModel.clearSelection();
		if (removeFromServer) {
			configServer.removeConfig(whichConfig.getId());
		}
		this.setCurrentConfig(null);
		int index = configurations.indexOf(whichConfig);
		configurations.remove(index);
		configurationsTableModel.fireTableRowsDeleted(index, index);
	}

	public ListSelectionModel getConfigurationsTableSelectionModel() {
		return configurationsTableSelectionModel;
	}
	
	public TableModel getConfigurationsTableModel() throws RemoteException {
		// Every call builds a fresh model over the same configurations field and reloads from the
		// server.
		configurationsTableModel = new AbstractTableModel() {
			private final String[] columns = new String[] { "Name", "Created" };
			private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			@Override
			public int getRowCount() {
				return configurations.size();
			}
			@Override
			public int getColumnCount() {
				return columns.length;
			}
			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					return configurations.get(rowIndex).getName();
				} else if (columnIndex == 1) {
					// Uses the default locale's short date and time style.
					return df.format(configurations.get(rowIndex).getCreated());
				} else {
					throw new IllegalArgumentException("Invalid column index: " + columnIndex);
				}
			}
			@Override
			public String getColumnName(int column) {
				return columns[column];
			}
		};
		loadConfigurationsFromServer(null);
		return configurationsTableModel;
	}

	/**
	 * The license check runs first and throws before anything is created. The new configuration
	 * becomes current but is not added to the list until it is saved.
	 */
	public MirrorConfig addNewConfig() throws IOException, InvalidLicenseException {
		configServer.validateAdditionalSolutionAllowed(null);
		MirrorConfig result = new MirrorConfig();
		String internalAddress = getInternalAddress();
		result.setSyncServerInternalAddress(internalAddress);
		result.setBrandNew(true);
		this.setCurrentConfig(result);
		return result;
	}

	/**
	 * Only protocol, host and port are kept, so two URLs differing only in path give the same
	 * address. A port of -1 is left out of the text.
	 */
	@NotNull
	private String getInternalAddress() {
		// Protocol, host and port of the MirrorSync URL, without a path
		return ExceptionUtils.noException(() -> new URL(mirrorsyncUrl.getProtocol(), mirrorsyncUrl.getHost(), mirrorsyncUrl.getPort(), "").toString());
	}

	public void importConfigFile(File input) throws IOException, FeedbackException, InvalidLicenseException, CanceledException {
		// Validate the file
		String name = input.getName();
		// The extension keeps its dot and is compared ignoring case, so "a.TXT" passes, while a
		// name without a dot yields "" and is rejected.
		int dotIndex = name.lastIndexOf('.');
		String extension = dotIndex < 0 ? "" : name.substring(dotIndex);
		if (!".txt".equalsIgnoreCase(extension)) {
			throw new FeedbackException(resourceBundle.getString("gui.error.incorrectConfigFormat"));
		}

		configServer.validateAdditionalSolutionAllowed(null);
		
		MirrorConfig mirrorConfig;
		// Any parse failure is reported with the same message as a wrong extension, while the
		// reader is still closed.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(input), StandardCharsets.UTF_8)) {
			try {
				mirrorConfig = MirrorConfig.fromJSON(reader);
			} catch (Exception e) {
				throw new FeedbackException(resourceBundle.getString("gui.error.incorrectConfigFormat"), e);
			}
		}

		// A file exported from a server at another address is rebound to this one. A FileMaker v6
		// hub is also marked as having a separate web server.
		if (!mirrorConfig.getSyncServerInternalAddress().equals(getInternalAddress())) {
			// Server has changed, set new address based on mirrorsyncUrl
			DatabaseProperties hubDatabaseProperties = mirrorConfig.getHubDatabaseProperties();
			if (hubDatabaseProperties instanceof FMServerPropertiesV6) {
				((FMServerPropertiesV6)hubDatabaseProperties).setWebServerSeparate(true);
			}
			mirrorConfig.setSyncServerInternalAddress(getInternalAddress());
		}

		// The match is by id against the local list, so a renamed copy of an existing
		// configuration still counts as the same one. Cancelling the dialog returns without
		// changing anything.
		MirrorConfig existingConfig = null;
		for (MirrorConfig eachConfig : configurations) {
			if (eachConfig.getId().equals(mirrorConfig.getId())) {
				existingConfig = eachConfig;
				break;
			}
		}
		if (existingConfig != null) {
			// Quotes are doubled because MessageFormat treats a single quote as a quoting
			// character and would otherwise drop apostrophes in the bundle text.
			if (JOptionPane.showConfirmDialog(null,
					MessageFormat.format(
							resourceBundle
							.getString("gui.error.configurationAlreadyExistsOverwritePrompt")
							.replace("'", "''"), existingConfig.getName()),
					resourceBundle.getString("gui.import.config.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
				// Don't need to do anything, just overwrite
			} else {
				// Abort
				return;
			}
		}

		setCurrentConfig(mirrorConfig);
		save(mirrorConfig, true);
	}

	public void duplicateConfig(MirrorConfig whichConfig, String newName) throws IOException, FeedbackException, InvalidLicenseException, CanceledException {
		// Check that the license allows another configuration
		configServer.validateAdditionalSolutionAllowed(null);
		// Duplicate
		MirrorConfig newConfig = whichConfig.duplicate(newName);
		// Persist
		save(newConfig, true);
		// This runs only after save succeeds, so a rejected duplicate never becomes the current
		// configuration.
		setCurrentConfig(newConfig);
	}

	public void exportConfigFile(MirrorConfig whichConfig, File output) throws IOException {
		// The whole JSON is built in memory, copied in 8192-byte chunks, and replaces any existing
		// content of the output file.
		try (
				InputStream          jsonStream = new ByteArrayInputStream(whichConfig.toJSON().getBytes(StandardCharsets.UTF_8)) ; 
				FileOutputStream out            = new FileOutputStream(output)) {
			IOUtils.writeInputToOutput(jsonStream, out, 8192);
		}
	}

	public URL getMirrorSyncUrl() {
		return mirrorsyncUrl;
	}

	/**
	 * Returns -1 when the URL has no explicit port.
	 */
	public int getWebPort() {
		return mirrorsyncUrl.getPort();
	}

	@NotNull
	public String getContextName() {
		return contextName;
	}
}
