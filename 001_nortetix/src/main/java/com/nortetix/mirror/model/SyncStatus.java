package com.nortetix.mirror.model;

import com.nortetix.sync.InitialSyncModeUnspecifiedException;

import java.io.Serializable;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;

import org.jetbrains.annotations.Nullable;

/**
 * Class that holds the sync status
 *
 */
public class SyncStatus implements Serializable {
	private static final long serialVersionUID = 4L;

	private static final Logger log = Logger.getLogger(SyncStatus.class.getName());

	private String text;
	private boolean syncActive;
	private BoundedRangeModel progress;
	private String exceptionMesssage;
	private String demoWarning;
	private transient Object engine;
	private Short licenseMajorVersion;
	private String cancelMessage;
	private InitialSyncModeUnspecifiedException initialSyncModeUnspecifiedException;

	private String configName;
	private String hubName;
	private String firstSpokeName;

	/**
	 * Returns the sync status, string
	 * @return text
	 */
	public synchronized String getText() {
		if (text == null && demoWarning == null) return null;
		else if (text == null) return demoWarning;
		else if (demoWarning == null) return text;
		else return text + "\n\n" + demoWarning;
	}

	/**
	 * Sets the sync status text
	 * @param text
	 * @param shouldLog
	 */
	public synchronized void setText(String text, boolean shouldLog) {
		if (shouldLog) log.info(text);
		this.text = text;
		this.notifyAll(); // wake threads waiting on this status
	}

	/**
	 * Checks to see whether sync status is active
	 * @return syncActive
	 */
	public synchronized boolean isSyncActive() {
		return syncActive;
	}

	/**
	 * Sets whether sync status is active
	 * @param syncActive
	 */
	public synchronized void setSyncActive(boolean syncActive) {
		this.syncActive = syncActive;
	}

	/**
	 * Returns sync status progress
	 * @return progress
	 */
	public BoundedRangeModel getProgress() {
		return progress;
	}

	/**
	 * Set sync status progress
	 * @param progress
	 */
	public void setProgress(@Nullable BoundedRangeModel progress) {
		this.progress = progress;
	}

	/**
	 * Return InitialSyncModeUnspecifiedException
	 * @return InitialSyncModeUnspecifiedException
	 */
	public synchronized InitialSyncModeUnspecifiedException getInitialSyncModeUnspecifiedException() {
		return initialSyncModeUnspecifiedException;
	}

	/**
	 * Sets the InitialSyncModeUnspecifiedException
	 * @param initialSyncModeUnspecifiedException
	 */
	public synchronized void setInitialSyncModeUnspecifiedException(InitialSyncModeUnspecifiedException initialSyncModeUnspecifiedException) {
		this.initialSyncModeUnspecifiedException = initialSyncModeUnspecifiedException;
	}
	
	/**
	 * sets exception message
	 * @param e
	 */
	public synchronized void setException(@Nullable Throwable e) {
		if (e == null) {
			exceptionMesssage = null;
		} else {
			log.log(Level.WARNING, "Exception during sync", e);
			exceptionMesssage = e instanceof RuntimeException || e instanceof Error ? e.toString() : e.getMessage();
		}
	}
	
	/**
	 * returns exception message
	 * @return exceptionMessage
	 */
	public synchronized String getExceptionMesssage() {
		return exceptionMesssage;
	}

	/**
	 * Sets demoWarning
	 * @param demoWarning
	 */
	public synchronized void setDemoWarning(String demoWarning) {
		this.demoWarning=demoWarning;
	}

	/**
	 * Returns the value of demoWarning
	 * @return demoWarning
	 */
	public synchronized String getDemoWarning() {
		return demoWarning;
	}

	/**
	 * Sets Engine
	 * @param engine
	 */
	public void setEngine(@Nullable Object engine) {
		this.engine = engine;
	}

	/**
	 * Returns the Engine
	 * @return engine
	 */
	public Object getEngine() {
		return engine;
	}

	/**
	 * Sets the license major version
	 * @param licenseMajorVersion
	 */
	public void setLicenseMajorVersion(Short licenseMajorVersion) {
		this.licenseMajorVersion = licenseMajorVersion;

	}

	/**
	 * Return the license major version
	 * @return licenseMajorVersion
	 */
	@Nullable
	public Short getLicenseMajorVersion() {
		return licenseMajorVersion;
	}
	
	/**
	 * Set message stating sync is cancelled
	 * @param cancelMessage
	 */
	public synchronized void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
	
	/**
	 * Return message stating sync is cancelled
	 * @return cancelMessage
	 */
	public synchronized String getCancelMessage() {
		return cancelMessage;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(final String configName) {
		this.configName = configName;
	}

	public String getHubName() {
		return hubName;
	}

	public void setHubName(final String hubName) {
		this.hubName = hubName;
	}

	public String getFirstSpokeName() {
		return firstSpokeName;
	}

	public void setFirstSpokeName(final String firstSpokeName) {
		this.firstSpokeName = firstSpokeName;
	}

	/**
	 * Check for equality
	 * @param o
	 * @return T/F
	 */
	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SyncStatus that = (SyncStatus) o;
		return syncActive == that.syncActive && Objects.equals( text, that.text ) && Objects.equals( progress, that.progress )
				&& Objects.equals( exceptionMesssage, that.exceptionMesssage ) && Objects.equals( demoWarning, that.demoWarning )
				&& Objects.equals( licenseMajorVersion, that.licenseMajorVersion ) && Objects.equals( cancelMessage, that.cancelMessage )
				&& Objects.equals( initialSyncModeUnspecifiedException, that.initialSyncModeUnspecifiedException )
				&& Objects.equals( configName, that.configName  ) && Objects.equals( hubName, that.hubName  ) && Objects.equals(
						firstSpokeName, that.firstSpokeName ) ;
	}

	/**
	 * Generates hash
	 */
	@Override public int hashCode() {
		return Objects.hash( text, syncActive, progress, exceptionMesssage, demoWarning, licenseMajorVersion, cancelMessage,
				initialSyncModeUnspecifiedException, configName, hubName, firstSpokeName  );
	}
}
