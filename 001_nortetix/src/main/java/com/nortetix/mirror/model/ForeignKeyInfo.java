/*
 * Holds one foreign-key link, a source column name and a target table name, both nullable until
 * validate() is called. Jackson builds it through the annotated constructor, and clone() gives a
 * shallow copy. Equality and hashing use both fields, so two links naming the same column and
 * table are interchangeable in sets and maps.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nortetix.core.FeedbackException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class ForeignKeyInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@Nullable private String fromColumn;
	@Nullable private String toTable;

	public ForeignKeyInfo( @JsonProperty( "fromColumn" ) @Nullable final String fromColumn, @JsonProperty( "toTable" ) @Nullable final String toTable ) {
		this.fromColumn = fromColumn;
		this.toTable = toTable;
	}

	@Nullable
	public String getFromColumn() {
		return fromColumn;
	}

	@Nullable
	public String getToTable() {
		return toTable;
	}

	public void setFromColumn( final String fromColumn ) {
		this.fromColumn = fromColumn;
	}

	public void setToTable( final String toTable ) {
		this.toTable = toTable;
	}

	/**
	 * Prints as column->table, and a missing part shows as "null".
	 */
	@Override
	public String toString() {
		return fromColumn + "->" + toTable;
	}

	/**
	 * A shallow copy is enough because both fields are immutable strings; the catch cannot trigger
	 * since the class implements Cloneable.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch ( CloneNotSupportedException e ) {
			throw new RuntimeException( e );
		}
	}

	@Override
	public boolean equals( final Object o ) {
		if ( this == o ) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		ForeignKeyInfo that = (ForeignKeyInfo) o;

		if ( fromColumn != null ? !fromColumn.equals( that.fromColumn ) : that.fromColumn != null ) return false;
		if ( toTable != null ? !toTable.equals( that.toTable ) : that.toTable != null ) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = fromColumn != null ? fromColumn.hashCode() : 0;
		result = 31 * result + ( toTable != null ? toTable.hashCode() : 0 );
		return result;
	}

	/**
	 * Checks the column first, so a link missing both parts reports only the column; the table
	 * message includes the column name to identify which link is incomplete.
	 */
	public void validate() throws FeedbackException {
		if ( getFromColumn() == null ) {
			throw new FeedbackException( "Foreign key does not have a column specified; fix that before proceeding" );
		}
		if ( getToTable() == null ) {
			throw new FeedbackException( "Foreign key '" + getFromColumn() + "' does not have a destiantion table specified; fix that before prceeding" );
		}
	}
}
