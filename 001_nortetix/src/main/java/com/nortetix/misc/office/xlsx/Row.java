/*
 * Holds one spreadsheet row as a list of cell values, kept in the order given.
 */
package com.nortetix.misc.office.xlsx;

import java.util.List;

public class Row {
	private final List<IColumn> columns;

	public Row(final List<IColumn> columns) {
		this.columns = columns;
	}
	
	public List<IColumn> getColumns() {
		return columns;
	}
}
