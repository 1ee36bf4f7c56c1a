package com.nortetix.misc.office.xlsx;

import java.util.List;

public class Row {
	/**
	 * Holds the cells in document order; the list is kept as passed.
	 */
	private final List<IColumn> IColumns;

	public Row(final List<IColumn> IColumns) {
		this.IColumns = IColumns;
	}
	
	public List<IColumn> getColumns() {
		return IColumns;
	}
}
