package com.nortetix.misc.office.xlsx;

/**
 * One cell of a {@link Row}.
 */
public interface IColumn {
	/**
	 * @return the cell's value: a String, a number, or null for an empty cell.
	 */
	Object getValue();
}
