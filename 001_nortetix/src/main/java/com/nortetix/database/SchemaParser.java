/*
 * Generates Java entity source from live JDBC metadata. parseSchema(File, boolean) lists the
 * catalog's tables, creates the package directory and hands each table to parseTable, which
 * renders it with parseSchema(String) and writes ClassName.java unless the file exists and
 * overwrite is false. Rendering reads columns through columns(), which joins getColumns rows with
 * the primary key set into ColumnMetaData; each of those yields its @Column annotation, Java type
 * and property name. camelCase derives the class and property names, and the usePrimitives flag,
 * read by the inner class, decides whether non-null numeric and boolean columns become primitives.
 */
package com.nortetix.database;

import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SchemaParser {

	@SuppressWarnings("UnusedDeclaration")
	private static final Logger log = Logger.getLogger(SchemaParser.class.getName());
	/**
	 * Used for every metadata query, with its current catalog passed as the catalog argument; it
	 * is not closed here.
	 */
	private final Connection connection;
	/**
	 * Written into each generated source's package line and turned into the directory path by
	 * parseSchema(File, boolean).
	 */
	private String pkgName;
	/**
	 * When true, columns not known to be nullable map to int, long, double or boolean; when false
	 * every such column gets its boxed type or BigDecimal.
	 */
	boolean usePrimitives = true;

	public SchemaParser(final Connection connection, String pkgName) {
		this.connection = connection;
		this.pkgName = pkgName;
	}

	public String parseSchema(final String tableName) throws SQLException {
		String className = classNameFor(tableName);
		StringBuilder result = new StringBuilder("package " + pkgName + ";\n\n");
		// These imports are written for every table, whether or not its columns use them.
		result.append("import com.nortetix.database.Column;\nimport com.nortetix.database.Table;\nimport org.jetbrains.annotations.NotNull;\nimport org.jetbrains.annotations.Nullable;\n\n");
		result.append("import java.math.BigDecimal;\nimport java.time.LocalDate;\nimport java.util.Date;\n\n");
		result.append("@Table(tableName = \"" + tableName + "\")\n");
		result.append("public class ").append(className).append("{\n");
		List<ColumnMetaData> columns = columns(tableName);
		for (ColumnMetaData eachColumn : columns) {
			result.append("\t").append(eachColumn.asAnnotationString()).append("\n");
			// Primitives can never be null, so they get no nullability annotation; a column whose
			// nullability is unknown gets neither annotation either.
			if (!eachColumn.isPrimitive()) {
				if (Boolean.TRUE.equals(eachColumn.nullable)) {
					result.append("\t@Nullable\n");
				} else if (Boolean.FALSE.equals(eachColumn.nullable)){
					result.append("\t@NotNull\n");
				}
			}
			result.append("\tprivate " + eachColumn.javaType()).append(" ").append(eachColumn.propertyName()).append(";\n\n");
		}
		result.append("}");
		return result.toString();
	}

	@NotNull
	public String classNameFor(String tableName) {
		return camelCase(tableName, true);
	}

	/**
	 * Reads the primary key names first so each column row can be flagged as it is read. Columns
	 * come back in the order getColumns yields them, which becomes the field order of the
	 * generated class.
	 */
	protected List<ColumnMetaData> columns(final String tableName) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		ResultSet columns = meta.getColumns(connection.getCatalog(), null, tableName, "%");
		final ResultSet pkrs = meta.getPrimaryKeys(connection.getCatalog(), null, tableName);
		final Set<String> pkCols = new HashSet<>();
		while (pkrs.next()) {
			// Column 4 of getPrimaryKeys is COLUMN_NAME; a composite key adds one name per row.
			String pkCol = pkrs.getString(4);
			pkCols.add(pkCol);
		}
		pkrs.close();
		if (pkCols.isEmpty()) {
			log.warning(tableName + " does not have a primary key");
		}
		List<ColumnMetaData> result = new LinkedList<>();
		while (columns.next()) {
			String colName = columns.getString(4); // COLUMN_NAME
			// Standard getColumns positions: 5 is DATA_TYPE (a java.sql.Types code), 7
			// COLUMN_SIZE, 13 COLUMN_DEF, 18 IS_NULLABLE and 23 IS_AUTOINCREMENT.
			int type = columns.getInt(5);
			int size = columns.getInt(7);
			columns.getInt(11);
			String defaultValue = columns.getString(13);
			String nullableString = columns.getString(18);
			String isAutoIncrement = columns.getString(23);
			boolean generated; // 24 is IS_GENERATEDCOLUMN
			// A driver that does not provide column 24 throws here, and the column is then treated
			// as not generated; generated columns become read-only fields in the annotation.
			try {
				generated = "YES".equals(columns.getString(24));
			} catch (SQLException e) {
				generated = false;
			}
			result.add(new ColumnMetaData(colName, type, size, defaultValue, booleanFor(nullableString), booleanFor(isAutoIncrement), pkCols.contains(colName), generated));
		}
		columns.close();
		return result;
	}

	@Nullable
	private Boolean booleanFor(final String yesNoBlank) {
		if ("YES".equals(yesNoBlank)) return true;
		else if ("NO".equals(yesNoBlank)) return false;
		else return null;
	}

	/**
	 * One column's metadata as read by columns(); as an inner class it reads the outer
	 * usePrimitives flag when choosing types.
	 */
	protected class ColumnMetaData {
		final String colName;
		final int type;
		final int size;
		final String defaultValue;
		public final Boolean nullable;
		final Boolean autoIncrement;
		private boolean primaryKey;
		private boolean readOnly;

		private ColumnMetaData(final String colName, final int type, final int size, final String defaultValue, final Boolean nullable, final Boolean autoIncrement, final boolean primaryKey, final boolean readOnly) {
			this.colName = colName;
			this.type = type;
			this.size = size;
			this.defaultValue = defaultValue;
			this.nullable = nullable;
			this.autoIncrement = autoIncrement;
			this.primaryKey = primaryKey;
			this.readOnly = readOnly;
		}

		public String asAnnotationString() {
			List<String> parts = new LinkedList<>();
			parts.add("columnName=\"" + colName + "\"");
			if (primaryKey) {
				parts.add("isPrimaryKey=true");
			}
			if (Boolean.FALSE.equals(nullable) && !isPrimitive()) {
				parts.add("isNullable=" + nullable);
			}
			if (readOnly) {
				parts.add("isReadOnly=true");
			}
			String result = "@Column";
			if (!parts.isEmpty()) {
				result += "(" + StringUtils.join(parts, ", ") + ")";
			}
			return result;
		}

		/**
		 * Prefixes an underscore when the camel-cased name does not start with a letter or
		 * underscore: 2nd_value becomes 2ndValue and then _2ndValue.
		 */
		public String propertyName() {
			String s = camelCase(colName, false);
			if (!s.substring(0, 1).matches("[a-zA-Z_]")) {
				s = "_" + s;
			}
			return s;
		}

		/**
		 * Nullability-sensitive types come from the helper methods below; any type code not listed
		 * throws IllegalStateException, which also propagates through isPrimitive and parseSchema.
		 */
		public String javaType() {
			switch (type) {
				case Types.BIT:
				case Types.BOOLEAN:
					return javaBoolean();
				// TINYINT and INTEGER columns with COLUMN_SIZE 1 are treated as booleans by
				// javaInt.
				case Types.TINYINT:
				case Types.INTEGER: {
					return javaInt();
				}
				case Types.BIGINT:
					return javaLong();
				case Types.FLOAT:
				case Types.DOUBLE:
				case Types.NUMERIC:
				case Types.DECIMAL:
					return javaDecimal();

				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.LONGNVARCHAR:

					return "String";
				case Types.DATE:
					return "LocalDate";
				case Types.TIME:
					return "java.sql.Time";
				case Types.TIMESTAMP:
					return "Date";

				case Types.LONGVARBINARY:
					return "java.sql.Blob";
			}
			throw new IllegalStateException("Unsupported type: " + type + " in " + this);
		}

		/**
		 * Derived from javaType's output, so it matches exactly the four primitive names the
		 * helpers can return.
		 */
		public boolean isPrimitive() {
			String type = javaType();
			return type.equals("int") || type.equals("long") || type.equals("double") || type.equals("boolean");
		}

		private String javaLong() {
			return _shouldSupportNull() ? "Long" : "long";
		}

		private String javaInt() {
			if (size == 1) {
				return javaBoolean();
			} else {
				return _shouldSupportNull() ? "Integer" : "int";
			}
		}

		private String javaDecimal() {
			return _shouldSupportNull() ? "BigDecimal" : "double";
		}

		private String javaBoolean() {
			return _shouldSupportNull() ? "Boolean" : "boolean";
		}

		/**
		 * Unknown nullability (null) counts as not nullable, so such a column gets a primitive
		 * while usePrimitives is true.
		 */
		private boolean _shouldSupportNull() {
			return Boolean.TRUE.equals(nullable) || !usePrimitives;
		}

		@Override
		public String toString() {
			return "ColumnMetaData{" +
					"autoIncrement=" + autoIncrement +
					", colName='" + colName + '\'' +
					", type=" + type +
					", size=" + size +
					", defaultValue='" + defaultValue + '\'' +
					", nullable=" + nullable +
					", primaryKey=" + primaryKey +
					'}';
		}

		/**
		 * Maps type codes to lowercase type names separately from javaType: TIME gives time, DATE
		 * and TIMESTAMP both give date, there is no CHAR or binary case, and unlisted codes throw.
		 */
		public String typescriptType() {
			switch (type) {
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.LONGNVARCHAR:
					return "string";
				case Types.BIT:
				case Types.BOOLEAN:
					return "boolean";
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.FLOAT:
				case Types.DOUBLE:
				case Types.NUMERIC:
				case Types.DECIMAL:
					return "number";
				case Types.DATE:
				case Types.TIMESTAMP:
					return "date";
				case Types.TIME:
					return "time";
			}
			throw new IllegalStateException("Unsupported type: " + type);
		}
	}

	/**
	 * Examples traced through both passes: USER_ACCOUNT with true is all capitals, so it is
	 * lowered to user_account, becomes userAccount, then UserAccount; XMLParser with false becomes
	 * XmlParser, then xmlParser; userID with false ends in a run, giving userId.
	 */
	public static String camelCase(String tblOrColName, final boolean upperCaseFirstLetter) {
		// A name entirely in capitals is lowered first so the capital-run pass below does not
		// treat the whole name as one run.
		if (tblOrColName.toUpperCase().equals(tblOrColName)) {
			tblOrColName = tblOrColName.toLowerCase();
		}
		// Drop runs of non-alphanumeric characters and capitalize the character that follows each run
		StringBuffer sb = new StringBuffer(tblOrColName.length());
		// The run must be followed by a character, so trailing separators stay: name_ is left as
		// name_.
		Matcher matcher = Pattern.compile("[^a-zA-Z0-9]+(.)").matcher(tblOrColName);
		while (matcher.find()) {
			matcher.appendReplacement(sb, matcher.group(1).toUpperCase());
		}
		matcher.appendTail(sb);
		tblOrColName = sb.toString();
		// The first pass's result is already copied out, so the buffer is cleared and reused for
		// the second pass's output.
		sb.setLength(0);
		// Shorten runs of consecutive capitals: the letters between the first and the last become lowercase, or all
		// but the first when the run ends the string. A run at the start is left as-is when upperCaseFirstLetter is true.

		Matcher sequentialCapsMatcher = Pattern.compile("[A-Z][A-Z]+").matcher(tblOrColName);
		while (sequentialCapsMatcher.find()) {
			String group = sequentialCapsMatcher.group(0);
			String mixedCase;
			if (upperCaseFirstLetter && sequentialCapsMatcher.start() == 0) {
				mixedCase = group;
			} else if (sequentialCapsMatcher.end() == tblOrColName.length()) {
				mixedCase = group.charAt(0) + group.substring(1).toLowerCase();
			} else {
				mixedCase = group.charAt(0) + group.substring(1, group.length() - 1).toLowerCase()
						+ group.charAt(group.length() - 1);
			}
			sequentialCapsMatcher.appendReplacement(sb, mixedCase);
		}
		sequentialCapsMatcher.appendTail(sb);

		// Sets the first character's case last, overriding whatever the passes left there.
		if (upperCaseFirstLetter) {
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		} else {
			sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
		}

		return sb.toString();
	}

	public void parseSchema(File classesDir, boolean overwrite) throws SQLException, IOException {
		// A null types argument and the % pattern list every table of the current catalog; column
		// 3 of each row is TABLE_NAME.
		ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "%", null);
		try {
			File packageDir = new File(classesDir, pkgName.replace('.', '/'));
			//noinspection ResultOfMethodCallIgnored
			IOUtils.mkdirs(packageDir);
			while (tables.next()) {
				String tableName = tables.getString(3);
				parseTable(overwrite, packageDir, tableName);
			}
		} finally {
			// Closed in finally so a failure in parseTable still releases the result set.
			tables.close();
		}
	}

	public void parseTable(boolean overwrite, File packageDir, String tableName) throws SQLException, IOException {
		// Source is generated before the existence check, so metadata errors surface even for
		// tables whose files are kept.
		String javaCode = parseSchema(tableName);
		String className = classNameFor(tableName);
		File file = fileForClass(packageDir, className);
		log.log(Level.INFO, "Parsing " + tableName + " to " + file);
		if (!overwrite && file.exists()) {
			log.log(Level.WARNING, "File exists! Not overwriting " + file);
		} else {
			// Writes the source as UTF-8, replacing any existing file when overwrite is true.
			FileWriter fileWriter = new FileWriter(file, StandardCharsets.UTF_8);
			fileWriter.write(javaCode);
			fileWriter.close();
		}
	}

	@NotNull
	public File fileForClass(File packageDir, String className) {
		return new File(packageDir, className + ".java");
	}
}
