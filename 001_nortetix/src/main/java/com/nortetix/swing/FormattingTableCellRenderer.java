/*
 * Shows table cells as text made by a java.text.Format, optionally also setting each cell's
 * tooltip from a second Format; the formatted string, not the raw value, is what
 * DefaultTableCellRenderer receives and displays.
 */
package com.nortetix.swing;

import java.awt.Component;
import java.text.Format;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jetbrains.annotations.Nullable;

public class FormattingTableCellRenderer extends DefaultTableCellRenderer {
    final Format format;
    @Nullable
    final Format tooltipFormat;

    public FormattingTableCellRenderer(final Format format) {
        this(format, null);
    }

    public FormattingTableCellRenderer (final Format format, @Nullable final Format tooltipFormat) {
        this.format = format;
        this.tooltipFormat = tooltipFormat;
    }

    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // A null value bypasses the format and reaches the superclass as null, which shows an
        // empty cell.
        Object formatted = value == null ? null : format.format(value);
        if (tooltipFormat != null) {
            setToolTipText(value == null ? null : tooltipFormat.format(value));
        }

        return super.getTableCellRendererComponent(table, formatted, isSelected, hasFocus, row, column);
    }
}
