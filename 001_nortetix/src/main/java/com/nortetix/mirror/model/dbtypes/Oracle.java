package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.TableInfo;

import java.sql.Types;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Oracle database type.
 */
public class Oracle extends SQLDB {
	private static final long serialVersionUID = 1L;

	public Oracle() {
		super("Oracle", DatabaseClassification.jdbc, false, true, null, false, true, true, true);
	}

	@Override
	public String getDatabaseClassName() {
		return "com.nortetix.mirror.config.server.OracleDatabase";
	}

	@Override
	public String getServerInfoClassName() {
		return "com.nortetix.mirror.config.server.OracleServerInfo";
	}

	@Override
	public Optional<ColumnInfo> getColumnWithName(final TableInfo destInfo, final String name, final boolean exactMatch) {
		String oracleName = convertToDatabaseColumnName(name);
		return super.getColumnWithName(destInfo, oracleName, exactMatch).or(() -> super.getColumnWithName(destInfo, name, exactMatch));
	}

	@Override
	public Optional<ColumnInfo> convertToDatabaseColumn(final com.nortetix.mirror.model.ColumnInfo column, @Nullable final String fallbackName) {
		if (column == null) {
			return Optional.empty();
		}
		String oracleName = convertToDatabaseColumnName(column.getName());
		if (oracleName.length() == 0) {
			if (fallbackName == null) {
				return Optional.empty();
			}
			oracleName = fallbackName;
		}
		int dataType = column.getDataType();
		Integer size = column.getSize();
		Integer scale = column.getPrecision();
		// TIME columns become BIGINT with size 38 and scale 0
		if (dataType == Types.TIME) {
			dataType = Types.BIGINT;
			size = 38;
			scale = 0;
		}
		return Optional.of(new ColumnInfo(oracleName, dataType, size, scale, column.isWriteable(), column.isIndexed(), column.isAutoIncrement(), column.isNullable(), column.isCaseSensitive(), column.getAutoEnter(), column.getMaxRepetitions(), column.isSummary(), column.isGlobal(), column.getDefaultValue(), false, null, null, true, column.getTypeName()));
	}

	/**
	 * Convert an identifier to an upper-case column name. Only the first 128 characters are used. Spaces, periods and
	 * underscores become underscores, other ASCII letters and digits are kept, and everything else is dropped.
	 * A first character that is not a letter or digit is dropped.
	 *
	 * @param identifier The identifier for the column-name
	 * @return The processed string
	 */
	@Override
	@NotNull
	public String convertToDatabaseColumnName(@NotNull final String identifier) {
		char[] chars = identifier.toCharArray();
		StringBuilder result = new StringBuilder(chars.length);
		int length = chars.length;
		if (length > 128) {
			length = 128;
		}
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			if (i != 0 || Character.isLetterOrDigit(c)) {
				if (c == ' ' || c == '.' || c == '_') {
					result.append('_');
				}
				else if (c >= ' ' && c <= '~' && Character.isLetterOrDigit(c)) {
					result.append(Character.toUpperCase(c));
				}
			}
		}
		return result.toString();
	}
}
