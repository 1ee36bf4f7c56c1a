package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.config.client.WizardModel;
import com.nortetix.shared.StringUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Class that holds the setup state of the sync table, script and layout
 *
 *
 */
public class SetupState implements Serializable {

	/** Serial version uid */
	private static final long serialVersionUID = 3L;
	boolean syncTableExists;
	boolean syncScriptExists;
	boolean syncLayoutIsSetup;
	private boolean syncScriptVersionOK;
	private boolean tablesPresent;
	private String warningMessage;
	@Nullable
	private String configId;
	private String layoutWarning;
	private final List<String> syncTableNames = new LinkedList<>();
	private String tableWarning;
	private String scriptWarning;
	private String errorMessage;
	private int errorCode = 0;
	private String syncUrl;
	private String syncUrlExternal;
	private String syncUrlStatus;
	private String syncUrlExternalStatus;
	private boolean layoutDamaged;


	/**
	 * Returns whether sync table exists
	 * @return syncTableExists
	 */
	public boolean isSyncTableExists() {
		return syncTableExists;
	}

	/**
	 * Returns whether sync script exists
	 * @return syncScriptExists
	 */
	public boolean isSyncScriptExists() {
		return syncScriptExists;
	}

	/**
	 * Returns whether layout is setup
	 * @return syncLayoutIsSetup
	 */
	public boolean isSyncLayoutIsSetup() {
		return syncLayoutIsSetup;
	}

	/**
	 * Sets whether sync table exists
	 * @param syncTableExists
	 */
	public void setSyncTableExists(final boolean syncTableExists) {
		this.syncTableExists = syncTableExists;
	}

	/**
	 * Sets whether sync script exists
	 * @param syncScriptExists
	 */
	public void setSyncScriptExists(final boolean syncScriptExists) {
		this.syncScriptExists = syncScriptExists;
	}

	/**
	 * Sets whether layout is setup
	 * @param syncLayoutIsSetup
	 */
	public void setSyncLayoutIsSetup(final boolean syncLayoutIsSetup) {
		this.syncLayoutIsSetup = syncLayoutIsSetup;
	}

	/**
	 * Returns SetupState error code
	 * @return errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Sets SetupState error code
	 * @param errorCode
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Checks to see whether SetupState has all requirements
	 * @return T/F
	 */

	public boolean isAllOkay() {
		return syncTableExists &&
			syncScriptExists && 
			syncLayoutIsSetup &&
			syncScriptVersionOK &&
			(tablesPresent || syncTableNames.isEmpty());
		}

	/**
	 * Checks to see whether sync script version is okay
	 * @return syncScriptVersionOK
	 */

	public boolean isSyncScriptVersionOK() {
		return syncScriptVersionOK;
	}

	/**
	 * Sets whether sync script version is okay
	 * @param syncScriptVersionOK
	 */

	public void setSyncScriptVersionOK(final boolean syncScriptVersionOK) {
		this.syncScriptVersionOK = syncScriptVersionOK;
	}

	/**
	 * Returns setupState warningMessage
	 * @return warningMessage
	 */

	public String getWarningMessage() {
		return warningMessage;
	}

	/**
	 * Sets setupState warningMessage
	 * @param warningMessage
	 */
	public void setWarningMessage(@Nullable final String warningMessage) {
		this.warningMessage = warningMessage;
	}

	/**
	 * Returns setupState configId
	 * @return  configId
	 */
	@Nullable
	public String getConfigId() {
		return configId;
	}

	/**
	 * Sets setupState configId
	 * @param configId
	 */
	public void setConfigId(@Nullable final String configId) {
		this.configId = configId;
	}

	/**
	 * Get layout warning
	 * @return layoutWarning
	 */
	public String getLayoutWarning() {
		return layoutWarning;
	}

	/**
	 * Sets setupState layoutWarning
	 * @param layoutWarning
	 */
	public void setLayoutWarning(@Nullable final String layoutWarning) {
		this.layoutWarning = layoutWarning;
	}

	/**
	 * Sets tableWarning message
	 * @param tableWarning
	 */
	public void setTableWarning(String tableWarning) {
		this.tableWarning = tableWarning;
	}

	/**
	 * Gets tableWarning message
	 * @return tableWarning
	 */
	public String getTableWarning() {
		return tableWarning;
	}

	/**
	 * Gets scriptWarning message
	 * @return scriptWarning
	 */
	public String getScriptWarning() {
		return scriptWarning;
	}

	/**
	 * Sets scriptWarning message
	 * @param scriptWarning
	 */
	public void setScriptWarning(String scriptWarning) {
		this.scriptWarning = scriptWarning;
	}

	/**
	 * Checks to see if tables are present
	 * @return tablesPresent
	 */
	public boolean isTablesPresent() {
		return tablesPresent;
	}

	/**
	 * Sets whether tables are present
	 * @param  tablesPresent
	 */
	public void setTablesPresent(boolean tablesPresent) {
		this.tablesPresent = tablesPresent;
	}

	/**
	 * Sets the list of table names
	 * @param  syncTableNames
	 */
	public void setSyncTableNames(Collection<String> syncTableNames) {
		this.syncTableNames.clear();
		this.syncTableNames.addAll(syncTableNames);
	}

	/**
	 * Return an immutable list of table names
	 * @return list of table names
	 */
	public List<String> getSyncTableNames() {
		return Collections.unmodifiableList(syncTableNames);
	}

	/**
	 * Validates the state is prepared for sync to start
	 *
	 * @param validateSyncScript  Whether an outdated sync script fails the validation
	 * @param model               The Wizard model for the current config
	 * @throws FeedbackException  Throws consistent exception when one of the validation points fails
	 */

	public void validate(boolean validateSyncScript, WizardModel model) throws FeedbackException {
		if (isAllOkay()) {
			return;
		} else if (!syncTableExists) {
			throw new FeedbackException("MirrorSync table does not exist");
		} else if (!syncScriptExists) {
			throw new FeedbackException("The MirrorSync script does not exist");
		}

		String expectedSyncUrl = model.getSyncServerUrlFromSpoke(true).toString();
		if (expectedSyncUrl.equals(syncUrl)) {
			syncUrlStatus = "OK";
			if (model.getCurrentConfig().isExternalAddressesDifferent()) {
				String expectedExternalSyncUrl = model.getSyncServerUrlFromSpoke(false).toString();

				if (!expectedExternalSyncUrl.equals(syncUrlExternal)) {
					if (StringUtils.isEmpty(syncUrlExternal)) {
						syncUrlExternalStatus = "External Sync URL is not set in the MirrorSync script";
					} else if (syncUrlExternal.equalsIgnoreCase(expectedExternalSyncUrl)) {
						syncUrlExternalStatus = "External Sync URL is set, but the capitalization does not match. Please copy and paste the value exactly.";
					} else {
						syncUrlExternalStatus = "External Sync URL does not match the expected value. Please copy and paste the value exactly.";
					}
					throw new FeedbackException(syncUrlExternalStatus);
				} else {
					syncUrlExternalStatus = "OK";
				}
			}
			
			if (!syncLayoutIsSetup) {
				throw new FeedbackException("MirrorSync layout is missing required elements");
			} else if (validateSyncScript && !syncScriptVersionOK) {
				throw new FeedbackException("MirrorSync script is out of date or missing script steps");
			}
		}
		else {
			// if SyncURL is not set properly
			if (StringUtils.isEmpty(syncUrl)) {
				syncUrlStatus = "Sync URL is not set in the MirrorSync script";
			} else if (syncUrl.equalsIgnoreCase(expectedSyncUrl)) {
				syncUrlStatus = "Sync URL is set, but the capitalization does not match. Please copy and paste the value exactly.";
			} else {
				syncUrlStatus = "Sync URL does not match the expected value. Please copy and paste the value exactly.";
			}
			throw new FeedbackException(syncUrlStatus);
		}
	}

	/**
	 * Returns the status of the SyncURL
	 *
	 * @return SyncURL status
	 */

	public String getSyncUrlStatus() {
		return syncUrlStatus;
	}


	/**
	 * Returns the status of the SyncURL External
	 *
	 * @return SyncURL External status
	 */

	public String getSyncUrlExternalStatus() {
		return syncUrlExternalStatus;
	}

	/**
	 * Set the Error message
	 *
	 * @param errorMessage Error message
	 */

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * get the Error message
	 *
	 * @return Error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Set the Sync URL
	 *
	 * @param url Sync URL
	 */

	public void setSyncUrl(String url) {
		syncUrl = url;
	}

	/**
	 * get the Sync URL
	 *
	 * @return Sync URL
	 */

	public String getSyncUrl() {
		return syncUrl;
	}

	/**
	 * set the Sync URL External
	 *
	 * @param external Sync URL External
	 */

	public void setSyncUrlExternal(String external) {
		syncUrlExternal = external;
	}

	/**
	 * get the Sync URL External
	 *
	 * @return Sync URL External
	 */

	public String getSyncUrlExternal() {
		return syncUrlExternal;
	}

	/**
	 * Check to see if there are no warnings
	 *
	 * @return true if no layout, script, table or general warning is set
	 */

	public boolean noWarnings() {
		return StringUtils.isEmpty(getLayoutWarning()) &&
		       StringUtils.isEmpty(getScriptWarning()) &&
		       StringUtils.isEmpty(getTableWarning()) &&
		       StringUtils.isEmpty(getWarningMessage());
	}

	public void setLayoutDamaged(boolean layoutDamaged) {
		this.layoutDamaged = layoutDamaged;
	}

	public boolean getLayoutDamaged() {
		return layoutDamaged;
	}
}
