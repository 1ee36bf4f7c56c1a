/*
 * Holds a named sheet's rows plus its sheet number, which alone decides sort order.
 */
package com.nortetix.misc.office.xlsx;

import java.util.List;

public class Sheet implements Comparable<Sheet> {
	private String name;
	private final List<Row> rows;
	private final int sheetNumber;
	
	public Sheet(
		final String name,
		final List<Row> rows,
		final int sheetNumber
	) {
	    this.name = name;
	    this.rows = rows;
	    this.sheetNumber = sheetNumber;
	}
	
	public String getName() {
		return name;
	}
	
	public List<Row> getRows() {
		return rows;
	}

	@Override
	public int compareTo(final Sheet o) {
		// Subtraction sorts by ascending sheet number, e.g. sheet 1 before sheet 3.
		return sheetNumber-o.sheetNumber;
	}
}
