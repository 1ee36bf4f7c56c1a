/*
 * Turns a table class into a CREATE TABLE statement. generateSchema walks the column descriptions
 * built from the class, keeps only columns whose table alias equals the table name, and appends
 * each column name with the clause that columnType builds. columnType uses the Column annotation's
 * dbType or, when that is null or empty, maps the field's Java type, then adds NOT NULL and the
 * primary key suffix.
 */
package com.nortetix.database;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SchemaGenerator {

	@SuppressWarnings("UnusedDeclaration")
	private static final Logger log = Logger.getLogger(SchemaGenerator.class.getName());
	/**
	 * Read by columnType for each primary key column; when false the key gets no AUTO_INCREMENT
	 * suffix. The no-argument constructor sets it to true.
	 */
	boolean autoIncrement = true;

	public SchemaGenerator() {
		this(true);
	}

	public SchemaGenerator(final boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public String generateSchema(Class table) {
		JdbcClassDescription classDesc = new JdbcClassDescription(table);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(classDesc.getTableName()).append(" (\n\t");
		// Empty before the first column so the list has no leading comma; each later column is
		// preceded by a comma, a newline and a tab.
		String delim = "";
		for (ColumnInfo eachCol : classDesc.getColumnsByName().values()) {
			if (!classDesc.getTableName().equals(eachCol.getTableAlias())) continue; // a joined table's column
			sb.append(delim).append(eachCol.getColumnName()).append(" ").append(columnType(eachCol));
			delim = ",\n\t";
		}
		sb.append("\n)");
		return sb.toString();
	}

	private String columnType(final ColumnInfo columnInfo) {
		Column annotation = columnInfo.getField().getAnnotation(Column.class);
		String result = annotation.dbType();
		// Null means undecided: a primitive field sets false because it cannot hold null;
		// otherwise, including every explicit dbType, the annotation's isNullable decides.
		Boolean nullable = null;
		if (result == null || result.equals("")) {
			Class<?> fieldType = columnInfo.getField().getType();
			if (fieldType == long.class) {
				result = "BIGINT";
				nullable = false;
			} else if (fieldType == Long.class) {
				result = "BIGINT";
			} else if (fieldType == int.class) {
				result = "INT";
				nullable = false;
			} else if (fieldType == Integer.class) {
				result = "INT";
			} else if (fieldType == float.class) {
				result = "FLOAT";
				nullable = false;
			} else if (fieldType == Float.class) {
				result = "FLOAT";
			} else if (fieldType == boolean.class) {
				result = "TINYINT(1) UNSIGNED";
				nullable = false;
			} else if (fieldType == Boolean.class) {
				result = "TINYINT(1) UNSIGNED";
			} else if (fieldType == String.class) {
				result = "VARCHAR(255)";
			} else if (fieldType == byte[].class) {
				result = "BLOB";
			} else if (fieldType.isEnum()) {
				result = "INT UNSIGNED";
			} else {
				// An unmapped field type falls back to VARCHAR(255) with a warning instead of
				// failing.
				log.log(Level.WARNING, "Unknown column type, using VARCHAR: " + columnInfo);
				result = "VARCHAR(255)";
			}
		}
		if (nullable == null) {
			nullable = annotation.isNullable();
		} 
		String pkString;
		// Primary keys are always NOT NULL. Example: a long key field with no dbType and
		// autoIncrement true gives "BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT", while a nullable
		// Integer field gives just "INT".
		if (annotation.isPrimaryKey()) {
			pkString = " PRIMARY KEY";
			nullable = false;
			if (autoIncrement) pkString += " AUTO_INCREMENT";
		} else {
			pkString = "";
		}
		return result + (nullable ? "" : " NOT NULL") + pkString;
	}
}
