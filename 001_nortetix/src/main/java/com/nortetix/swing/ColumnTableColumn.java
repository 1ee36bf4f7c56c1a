/*
 * Describes one column of a ColumnTableModel: its header label, value class, editability, width
 * and optional cell renderer and editor, all fixed at construction. Subclasses supply getValue,
 * which the model calls for each cell it is asked for. createTableColumn turns the stored width,
 * renderer and editor into the JTable column for a given model index.
 */
package com.nortetix.swing;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.Nullable;

public abstract class ColumnTableColumn<E> {
    public static final int DEFAULT_COLUMN_WIDTH = 75;

    private final String label;
    private final Class<E> valueClass;
    private final boolean editable;
    private final int width;
    private final TableCellRenderer tableCellRenderer;
    private final TableCellEditor tableCellEditor;

    public ColumnTableColumn(final String label, final Class<E> valueClass, final boolean editable) {
        // Null renderer and editor leave the JTable to pick its defaults by the column's value
        // class.
        this(label, valueClass, editable, DEFAULT_COLUMN_WIDTH, null, null);
    }

    protected ColumnTableColumn(final String label, final Class<E> valueClass, final boolean editable, final int width,
                                @Nullable final TableCellRenderer tableCellRenderer, @Nullable final TableCellEditor tableCellEditor) {
        this.label = label;
        this.valueClass = valueClass;
        this.editable = editable;
        this.width = width;
        this.tableCellRenderer = tableCellRenderer;
        this.tableCellEditor = tableCellEditor;
    }

    public abstract E getValue(final ColumnTableModel tableModel, final int rowIndex, final int columnIndex);

    public void setValue(final ColumnTableModel tableModel, final E value, final int rowIndex, final int columnIndex) {
        if (isEditable(rowIndex, columnIndex)) {
            throw new UnsupportedOperationException();
        }
    }

    public String getLabel() {
        return label;
    }

    public Class<E> getValueClass() {
        return valueClass;
    }

    /**
     * Row and column are ignored here, so every cell gets the same flag unless a subclass
     * overrides this.
     */
    public boolean isEditable(final int rowIndex, final int columnIndex) {
        return editable;
    }

    public TableColumn createTableColumn(final int modelIndex) {
        return new TableColumn(modelIndex, width, tableCellRenderer, tableCellEditor);
    }
}
