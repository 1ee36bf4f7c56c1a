package com.nortetix.mirror.config.client;

import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.SyncDirection;

import org.jetbrains.annotations.Nullable;

/** One row in a sync mapping table. A row may be a mapping between two fields, or a row with only one field. */
class MappingRow
{
	/** fields from the hub and spoke. One of these may be null for a disabled row. */
	@Nullable
	final ColumnInfo sourceField;

	/** config info used for looking up sync directions */
	private final MirrorConfig mainConfig;

	private final TableConfig hubConfig;
	private final TableConfig destConfig;

	private final ColumnInfo hubField;

	/** Field from the spoke table. This may change if you rematch the fields in the mapping screen. */
	@Nullable
	private ColumnInfo destField;

	/**
	 * If true, the row is always synced and cannot be modified. Used for special fields such as foreign keys and
	 * writeback fields.
	 */
	boolean locked;

	/** a long explanation should be saved in this field */
	String disabledReason;

	/**
	 * If non-null, override the logic for setting disabledReason, and just use the provided value.
	 */
	@Nullable
	String disabledReasonOverride;

	/** a long explanation should be saved in this field */
	String warningReason;

	/** a long explanation should be saved in this field */
	String errorReason;

	/**
	 * Whether this row is a data column. Cleared for modification timestamp fields.
	 */
	boolean dataColumn;

	/** Should the fields be synchronized? */
	Boolean map;

	MappingRow(
		final MirrorConfig mainConfig,
		final TableConfig hubConfig,
		final TableConfig destConfig,
		@Nullable final ColumnInfo hubField,
		@Nullable final ColumnInfo spokeField,
		final Boolean map,
		final boolean locked,
		@Nullable final String disabledReason,
		final boolean dataColumn)
	{
		// When locked is true, map must be non-null, because !map unboxes it and a null map throws
		// NullPointerException here.
		if (locked && !map) throw new IllegalArgumentException("You cannot have map false but locked true");
		this.mainConfig = mainConfig;
		this.hubConfig = hubConfig;
		this.destConfig = destConfig;
		sourceField = hubField;
		this.hubField = hubField;
		destField = spokeField;
		this.map = map;
		this.locked = locked;
		this.dataColumn = dataColumn;
		// The disabledReason argument is kept only as an override. The real disabledReason is
		// computed by updateState, where the layout rule still takes precedence over it.
		this.disabledReasonOverride = disabledReason;
		updateState();
	}

	/**
	 * Update disabled, warning, and error messages. Also specify whether the row is a data column.
	 */
	private void updateState()
	{
		// dataColumn starts from the current value and is only ever cleared. Once a
		// modification-timestamp match clears it, a later setDestField never sets it back to true.
		boolean _dataColumn = dataColumn; // make a copy so we can assign it at the end

		final SyncDirection hubSyncDirection = mainConfig.getSyncDirectionAdjusted(hubConfig, true);
		final boolean hubIsWriteable = hubSyncDirection.isWriteable();

		final SyncDirection spokeSyncDirection = mainConfig.getSyncDirectionAdjusted(destConfig, false);
		final boolean spokeIsWriteable = spokeSyncDirection.isWriteable();

		// The branches are checked in order and the first match wins. The layout rule comes before
		// the override, so it replaces even a caller-supplied reason.
		if (hubConfig.isLimitedToFieldsOnLayout() && hubField != null && !hubField.isPresentOnLayout()
			|| destConfig.isLimitedToFieldsOnLayout() && destField != null && !destField.isPresentOnLayout())
		{
			disabledReason =
				"This table is set to only sync fields on the layout, and this field is not present on the sync layout.";
			// Unlocking lets isSync reach the disabledReason check and return false. A locked row
			// would otherwise sync a field that is not on the layout.
			locked = false;
		}
		else if (disabledReasonOverride != null)
		{
			disabledReason = disabledReasonOverride;
		}
		else if (isModifiedByField(hubField) && isModifiedByField(destField))
		{
			disabledReason =
				"You should not sync fields that contain the name of who modified the record; that will lead to unnecessary record conflicts.";
		}
		else if ((hubField != null
			&& (hubField == hubConfig.getModTimeColumn() || hubField.getAutoEnter() == AutoEnter.ModificationTimestamp))
			|| (destField != null && (destField == destConfig.getModTimeColumn() || destField.getAutoEnter() == AutoEnter.ModificationTimestamp)))
		{
			disabledReason = "You should not sync modification timestamp fields.";
			_dataColumn = false;
		}
		else if (hubField != null && hubField.isGlobal() || destField != null && destField.isGlobal())
		{
			disabledReason = "Global fields cannot be synced";
		}
		else if (hubField != null && TableConfig.MISSING_COLUMN.getName().equals(hubField.getName()))
		{
			disabledReason = "Hub field has been removed from the database and cannot sync";
		}
		else if (destField != null && TableConfig.MISSING_COLUMN.getName().equals(destField.getName()))
		{
			disabledReason = "Spoke field has been removed from the database and cannot sync";
		}
		else if (hubField != null && destField != null)
		{
			final boolean spokeFieldIsWriteable = destField.isWriteable();
			if (!hubField.isWriteable() && !spokeFieldIsWriteable)
			{
				disabledReason =
					"Neither field is writeable. This could be because they are calculation or summary fields. It could also be caused by field-level validation or custom access privileges.";
			}
			else if (!hubIsWriteable && !spokeFieldIsWriteable || !spokeIsWriteable && !hubField.isWriteable())
			{
				disabledReason =
					"Destination field is not writeable. This could be because it is a calculation or summary field. It could also be caused by field-level validation or custom access privileges.";
			}
			else if (locked)
			{
				disabledReason = "Special fields, such as foreign keys and writeback fields, cannot be disabled";
			}
			else
			{
				disabledReason = null;
			}
		}
		else
		{
			disabledReason = null;
		}

		// Errors apply only to an unmatched required field. The hub side tests its default for
		// null, while the spoke side uses StringUtils.isEmpty.
		if (hubField != null && destField == null
			&& !hubField.isNullable()
			&& hubField.getDefaultValue() == null
			&& hubField.getAutoEnter() == AutoEnter.None
			&& hubIsWriteable)
		{
			errorReason = "Hub field is required. It must be matched up with a spoke field.";
		}
		else if (
			destField != null && hubField == null
				&& !destField.isNullable()
				&& StringUtils.isEmpty(destField.getDefaultValue())
				&& destField.getAutoEnter() == AutoEnter.None
				&& spokeIsWriteable)
		{
			errorReason = "Spoke field is required. It must be matched up with a hub field.";
		}
		else
		{
			errorReason = null;
		}

		// These warnings only turn map off while it is still null. An explicit true or false from
		// the caller or the user is kept.
		if (isModifiedByField(hubField) && isModifiedByField(destField))
		{
			warningReason =
				"You should not sync fields that contain the name of who modified the record; that will lead to unnecessary record conflicts.";
			if (map == null) map = false;
		}
		else if (hubField != null && hubField.getAutoEnter() == AutoEnter.Sequential && hubIsWriteable)
		{
			// If a sequence number is getting synced from one system to another, that might be a mistake; we should
			// not do that unless it is the primary key for the table.
			warningReason =
				"You should not sync serial number fields in a bidirectional sync, unless they are the primary key for the table. Use the writeback feature to write the serial number from the hub to the spoke.";
			if (map == null) map = false;
		}
		else if (!locked && disabledReason == null && hubField != null
			&& hubField.getAutoEnter() == AutoEnter.ModificationTimestamp)
		{
			warningReason = "You should not sync modification timestamp fields.";
			if (map == null) map = false;
		}
		else if (
			hubIsWriteable && hubField != null && !hubField.isNullable() && hubField.getDefaultValue() == null
				&& hubField.getAutoEnter() == AutoEnter.None
				&& destField != null && destField.isNullable())
		{
			if (mainConfig.isFileMakerHub() && destField.isText())
			{
				// no null-value warning for text fields with a FileMaker hub
				warningReason = "";
			}
			else
			{
				warningReason =
					"Hub field cannot accept null values, but spoke field can be null." +
					" This may be OK, but it may cause problems if null values are written to the hub.";
			}
		}
		else if (
			spokeIsWriteable && hubField != null
				&& hubField.isNullable()
				&& destField != null && !destField.isNullable()
				&& destField.getDefaultValue() == null
				&& destField.getAutoEnter() == AutoEnter.None)
		{
			if (mainConfig.isFileMakerSpoke() && destField.isText())
			{
				// no null-value warning for text fields with a FileMaker spoke
				warningReason = "";
			}
			else
			{
				warningReason =
					"Spoke field cannot accept null values, but hub field can be null." +
					" This may be OK, but it may cause problems if null values are written to the spoke.";
			}
		}
		else
		{
			warningReason = "";
		}

		// rows should be checked unless manually unchecked
		if (map == null) map = true;

		this.dataColumn = _dataColumn;
	}

	@Nullable
	public ColumnInfo getDestField()
	{
		return destField;
	}

	/** The row state needs to be recalculated after the spoke field is changed */
	public void setDestField(@Nullable final ColumnInfo destField)
	{
		this.destField = destField;
		// map is already non-null by now, so rematching the spoke field refreshes the reasons but
		// never changes the checkbox.
		updateState();
	}

	/**
	 * && binds tighter than ||. A field matches when its auto-enter is ModificationAccountName, or
	 * when its auto-enter is anything other than None and its lowercased name contains
	 * "modifiedby" or "modified by". For example, a "ModifiedBy" field with AutoEnter.None does
	 * not match.
	 */
	private boolean isModifiedByField(@Nullable final ColumnInfo field)
	{
		return field != null
			&& (
			// auto-enter
			field.getAutoEnter() == AutoEnter.ModificationAccountName
				||
				field.getAutoEnter() != AutoEnter.None
				// field name
				&& (field.getName().toLowerCase().contains("modifiedby")
				|| field.getName().toLowerCase().contains("modified by")));
	}

	public boolean isSync()
	{
		// locked outranks disabledReason, so the locked special-field reason never stops a sync.
		// Only the layout rule unlocks a row.
		if (locked) return true;
		if (disabledReason != null) return false;
		if (sourceField == null || destField == null) return false;
		// Reached only when both fields are present.
		return map;
	}

	public boolean isDisabled()
	{
		return disabledReason != null;
	}

	public String getDisabledReason()
	{
		return disabledReason;
	}

	public String getTooltip()
	{
		if (destField != null && destField.isBinary())
		{
			return "Containers take longer to sync than non-container data. Ideally, containers should be in their own table with their own modification timestamps.";
		}
		else
		{
			return null;
		}
	}

	public boolean isLocked()
	{
		return locked;
	}

	@Override
	public String toString()
	{
		return "MappingRow{" +
			"sourceField=" + sourceField +
			", destField=" + destField +
			", map=" + map +
			'}';
	}
}
