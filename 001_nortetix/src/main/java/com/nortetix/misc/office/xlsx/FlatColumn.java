package com.nortetix.misc.office.xlsx;

/**
 * A column representing a final value.
 */
@SuppressWarnings("rawtypes")
public final class FlatColumn implements IColumn {
	/**
	 * Fixed at construction; it is null for a cell with no value.
	 */
	private Object value;

	public FlatColumn(final Object s) {
		this.value = s;
	}

	@Override
	public Object getValue() {
		return value;
	}
}
