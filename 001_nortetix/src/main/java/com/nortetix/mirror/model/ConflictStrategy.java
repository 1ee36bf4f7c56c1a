package com.nortetix.mirror.model;

/**
 * How a sync conflict is resolved. The table options combo is filled from {@link #values()} and linked by index,
 * so the order of the constants matters.
 */
public enum ConflictStrategy {
	UserPicks, MostRecentWins, HubWins, EmailAdministrator
}
