/*
 * Checks a hub table mapping and its spoke counterpart, throwing FeedbackException with readable
 * messages when a check fails. validate first compares the two configs' data column lists. It then
 * runs each config's own validate and checks every node through validateConfig. validateConfig
 * gathers most problems into a list and throws them together. A backslash in a field name or a
 * missing first primary key stops it at once instead.
 */
package com.nortetix.mirror.config;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.config.client.ConfigClientNodes;
import com.nortetix.mirror.config.client.WizardModel;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.SyncDirection;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class TableConfigValidator {
	/**
	 * Both column lists must be free of null entries and have the same count; these checks throw
	 * before any per-node check runs. The source config is checked against the model's source node
	 * and the destination config against every destination node. destConfig.validate runs before
	 * the node checks and sourceConfig.validate runs last.
	 */
	public void validate(final WizardModel model, final TableConfig sourceConfig, final TableConfig destConfig) throws FeedbackException {
		if (sourceConfig.getDataColumns().contains(null)) {
			throw new FeedbackException("Hub contains one or more empty columns. " +
					"This is a programming bug; please report it to support@vendor.example: " + sourceConfig.getDataColumns());
		}

		if (sourceConfig.getDataColumnsCount() != destConfig.getDataColumnsCount()) {
			throw new FeedbackException("Hub and spoke have different numbers of columns. " +
					"This is a programming bug; please report it to support@vendor.example. " +
					"Hub: " + sourceConfig.getDataColumns() + "; Spoke: " + destConfig.getDataColumns());
		}

		if (destConfig.getDataColumns().contains(null)) {
			throw new FeedbackException("Spoke node " + destConfig.getTableName() + " contains one or more empty columns. " +
					"This is a programming bug; please report it to support@vendor.example: " + destConfig.getDataColumns());
		}

		destConfig.validate(false, model.getDestinationType());

		validateConfig(model.getSource(), sourceConfig);
		for (ConfigClientNodes eachDestination : model.getDestinations()) {
			validateConfig(eachDestination, destConfig);
		}

		sourceConfig.validate(true, model.getSourceType());
	}

	/**
	 * Virtual configs are skipped entirely. Field checks run only for database types whose
	 * isConfigureFields is true. The table lookup runs for every non-virtual config, and the
	 * required-column check runs only when the config is writeable on this node.
	 */
	public void validateConfig(final ConfigClientNodes nodesInfo, final TableConfig config) throws FeedbackException {
		if (config.isVirtual()) {
			return;
		}

		@Nullable ColumnInfo modTimeColumn = config.getModTimeColumn();

		// user > db constraint
		List<String> errors = new LinkedList<String>();
		if (nodesInfo.getDatabaseProperties().getType().isConfigureFields()) {
			for (ColumnInfo eachDataColumn : config.getDataColumns()) {
				validateColumn(config, eachDataColumn);
			}

			validateColumn(config, config.getCreationTimestampColumn());
			validateColumn(config, config.getModTimeColumn());
			validateColumn(config, config.getPrimaryKey1());
			validateColumn(config, config.getPrimaryKey2());

			String nodeName = nodesInfo.getDatabaseProperties().getName();

			// An empty key list is only recorded as an error. A null first key throws
			// MissingPrimaryKeyException straight away, so the checks below that read
			// getPrimaryKey1 never see null.
			if (config.getPrimaryKeys().isEmpty()) {
				errors.add("No primary key is specified for " + config.getTableName() + " in the " + nodeName + " database.");

			}

			if (config.getPrimaryKey1() == null) {
				throw new MissingPrimaryKeyException("No primary key could be auto-detected for table '" + config.getTableName() + "'");
			}

			if (config.getPrimaryKey1().equals(modTimeColumn)) {
				errors.add("Primary key column " + config.getPrimaryKey1().getName() + " for " + config.getTableName() + " is the same as the modification timestamp in the " + nodeName + " database.");
			}

			// A spoke node whose direction is writeOnlyRelaxed may lack a modification timestamp;
			// a hub with the same direction still needs one.
			boolean timestampOptional = (!nodesInfo.isHub() && config.getSyncDirection() == SyncDirection.writeOnlyRelaxed) || 
					!nodesInfo.getDatabaseProperties().getType().isConfigureFields();

			if (modTimeColumn == null && !timestampOptional) {
				errors.add("No modification timestamp is specified for " + config.getTableName() + " in the " + nodeName + " database.");
			}

		}
		// Holds the names of every data column, every non-null primary key and the modification
		// timestamp. A table column counts as matched up when its name is in this set.
		HashSet<String> allMappedFields = new HashSet<String>();
		Stream.concat(config.getDataColumns().stream(), config.getPrimaryKeys().stream()).filter(Objects::nonNull).map(ColumnInfo::getName).forEach(allMappedFields::add);
		if (modTimeColumn != null) {
			allMappedFields.add(modTimeColumn.getName());
		}
		try {
			TableInfo tableInfo = nodesInfo.getTableInfo(config.getTableName());

			if (config.isWriteable(nodesInfo.isHub())) {
				for (final ColumnInfo column : tableInfo.getColumns(false)) {
					// A column is reported only when it is non-nullable, has no auto-enter, has no
					// default value, is not a related field (a name containing "::") and is
					// unmapped. For example, a non-nullable column Notes with no default that is
					// left out of the mapping produces the message below, while Rel::Notes is
					// skipped.
					if (!column.isNullable() && column.getAutoEnter() == AutoEnter.None && column.getDefaultValue() == null && !column.getName().contains("::")
							&& !allMappedFields.contains(column.getName())) {
						errors.add("Column '" + column.getName() + "' in table '" + config.getTableName() + "' is required, but it is not matched up.");
					}
				}
			}
		} catch (NoSuchTableException e1) {
			// A missing table becomes one more collected message instead of stopping the check.
			errors.add(e1.getLocalizedMessage());
		} catch (RemoteException e) {
			// How did we get here?
			throw new RuntimeException(e);
		}

		// All collected messages are reported together in one exception, separated by newlines.
		if (errors.size() > 0) {
			throw new FeedbackException(StringUtils.join("\n", 64000, errors));
		}
	}

	/**
	 * Null columns, such as an absent second primary key, are ignored. A backslash in a name
	 * throws immediately rather than being collected.
	 */
	private void validateColumn(TableConfig config, @Nullable ColumnInfo column) throws FeedbackException {
		if (column == null) {
			return;
		}
		if (column.getName().contains("\\")) {
			throw new FeedbackException("Field names cannot contain backslash characters. " +
					"Invalid field name '" + column.getName() + "' in table '" + config.getTableName() + "'");
		}
	}
}
