/*
 * Holds an index into a shared string list and looks the string up only when getValue is called.
 */
package com.nortetix.misc.office.xlsx;

import java.util.ArrayList;

public final class ReferenceColumn implements IColumn {
	
	private final ArrayList<String> sharedStrings;
	private final int index;
		
	public ReferenceColumn(final ArrayList<String> sharedStrings, final int index) {
		this.sharedStrings = sharedStrings;
		this.index = index;
	}

	@Override
	public Object getValue() {
		return sharedStrings.get(index);
	}
}
