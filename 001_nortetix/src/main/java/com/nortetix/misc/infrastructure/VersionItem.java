package com.nortetix.misc.infrastructure;

import java.util.Date;

/**
 * One update step run by a {@link VersionManager}.
 */
public interface VersionItem {
	/**
	 * @return the number that orders versions, e.g. 1.01f. -1 is reserved.
	 */
	float getVersionNumber();

	/**
	 * @return the date of this version.
	 */
	Date getVersionDate();

	/**
	 * @return the version as shown to people, e.g. "1.01" or "3.00a".
	 */
	String getVersionString();

	/**
	 * @return the position of this step among the updates; lower runs first.
	 */
	int getUpdateExecutionOrder();

	/**
	 * @return a description of this update for people.
	 */
	String userPresentableDescription();

	/**
	 * Performs the update.
	 */
	void doUpdate() throws Exception;
}
