/*
 * Table model that holds an ordered list of column objects and hands each cell query (value, name,
 * class, editability, edit) to the column at that index; subclasses supply only the row count.
 * install sets this model on a JTable, clears the table's existing columns, and adds one
 * TableColumn per list entry whose model index is its list position.
 */
package com.nortetix.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class ColumnTableModel extends AbstractTableModel {
    private final List<ColumnTableColumn<?>> columns;

    protected ColumnTableModel() {
        this(new ColumnTableColumn[] {} );
    }

    protected ColumnTableModel(ColumnTableColumn<? extends Object>... columns) {
        this.columns = new ArrayList<>();
        for (ColumnTableColumn eachColumn : columns) {
            addColumn(eachColumn);
        }
    }

    public void addColumn(final ColumnTableColumn<?> column) {
        // Fires no table event, so columns added after install do not appear in the JTable until
        // install runs again.
        columns.add(column);
    }

    public abstract int getRowCount();

    public int getColumnCount() {
        return columns.size();
    }

    public Object getValueAt(final int rowIndex, final int columnIndex) {
        return columns.get(columnIndex).getValue(this, rowIndex, columnIndex);
    }

    @Override
    public String getColumnName(final int column) {
        return columns.get(column).getLabel();
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        return columns.get(columnIndex).getValueClass();
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        return columns.get(columnIndex).isEditable(rowIndex, columnIndex);
    }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
        ColumnTableColumn column = columns.get(columnIndex);

        column.setValue(this, aValue, rowIndex, columnIndex);
        // The row is refreshed only after the column's setValue returns; if that throws, no event
        // is fired.
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    public void install(JTable target) {
        target.setModel(this);

        TableModel m = target.getModel();

        if (m != null) {
            TableColumnModel cm = target.getColumnModel();

            while (cm.getColumnCount() > 0) {
                cm.removeColumn(cm.getColumn(0));
            }
        }

        // The counter gives each column a model index equal to its list position, which is the
        // index getValueAt and the other lookups use.
        int i = 0;

        for (ColumnTableColumn<?> eachColumn: columns) {
            target.addColumn(eachColumn.createTableColumn(i++));
        }
    }

}
