/*
 * Groups a container's visible children into rows: rows pairs each plain child with the next one,
 * or gives a spanning child a row alone, and labelColumnWidth takes the widest label plus the cell
 * padding. layoutSize adds the rows up from preferred or minimum sizes, and layoutContainer places
 * them from the top using preferred heights. The spanning set is the only state kept between
 * calls.
 */
package com.nortetix.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lays out components in rows of label and editor pairs, in the order they were added. The label
 * column is as wide as its widest label; the editor column takes the remaining width. A component
 * added with {@link #SPAN_BOTH_COLUMNS} gets a row of its own across both columns. Every cell is
 * padded by the given insets.
 */
public class TwoColumnTableLayout implements LayoutManager2 {
    /**
     * Compared with equals, so a child added through the name form with this same text also spans.
     */
    public static final Object SPAN_BOTH_COLUMNS = "SPAN_BOTH_COLUMNS";

    private final Insets cellInsets;
    /**
     * Holds children added with SPAN_BOTH_COLUMNS; re-adding a child with any other constraints
     * takes it out again.
     */
    private final Set<Component> spanning = new HashSet<Component>();

    public TwoColumnTableLayout(Insets cellInsets) {
        this.cellInsets = cellInsets;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        if (SPAN_BOTH_COLUMNS.equals(constraints)) {
            spanning.add(comp);
        } else {
            spanning.remove(comp);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        spanning.remove(comp);
    }

    /** Groups the visible children into rows of one spanning component or a label and an editor. */
    private List<Component[]> rows(Container parent) {
        List<Component[]> rows = new ArrayList<Component[]>();
        Component label = null;
        // Example: children A, B, S (spanning) and C give the rows [A, B], [S] and [C, null]; a
        // label still waiting when a spanning child arrives gets a row with no editor.
        for (Component c : parent.getComponents()) {
            // Hidden children are skipped before pairing, so hiding one shifts later pairs: with
            // A, B, C and D, hiding B pairs A with C and leaves D alone.
            if (!c.isVisible()) {
                continue;
            }
            if (spanning.contains(c)) {
                if (label != null) {
                    rows.add(new Component[]{label, null});
                    label = null;
                }
                rows.add(new Component[]{c});
            } else if (label == null) {
                label = c;
            } else {
                rows.add(new Component[]{label, c});
                label = null;
            }
        }
        if (label != null) {
            rows.add(new Component[]{label, null});
        }
        return rows;
    }

    private int labelColumnWidth(List<Component[]> rows, boolean preferred) {
        int width = 0;
        for (Component[] row : rows) {
            // Only two-cell rows count; spanning rows never widen the label column.
            if (row.length == 2) {
                width = Math.max(width, size(row[0], preferred).width);
            }
        }
        // Example: labels 60 and 80 wide with cell insets 2 and 2 give a column of 84.
        return width + cellInsets.left + cellInsets.right;
    }

    private static Dimension size(Component c, boolean preferred) {
        return c == null ? new Dimension() : preferred ? c.getPreferredSize() : c.getMinimumSize();
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        // Holds the tree lock so the child list and sizes stay consistent while they are read.
        synchronized (parent.getTreeLock()) {
            List<Component[]> rows = rows(parent);
            int labelWidth = labelColumnWidth(rows, preferred);
            int hPad = cellInsets.left + cellInsets.right;
            int vPad = cellInsets.top + cellInsets.bottom;
            int width = 0;
            int height = 0;
            for (Component[] row : rows) {
                if (row.length == 1) {
                    Dimension d = size(row[0], preferred);
                    width = Math.max(width, d.width + hPad);
                    height += d.height + vPad;
                } else {
                    Dimension l = size(row[0], preferred);
                    Dimension e = size(row[1], preferred);
                    // A pair row needs the label column, the editor, and a second horizontal
                    // padding for the editor cell.
                    width = Math.max(width, labelWidth + e.width + hPad);
                    height += Math.max(l.height, e.height) + vPad;
                }
            }
            Insets insets = parent.getInsets();
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            List<Component[]> rows = rows(parent);
            Insets insets = parent.getInsets();
            // Layout always uses preferred label widths, even when the container got only its
            // minimum size.
            int labelWidth = labelColumnWidth(rows, true);
            int x = insets.left;
            int width = parent.getWidth() - insets.left - insets.right;
            int y = insets.top;
            for (Component[] row : rows) {
                if (row.length == 1) {
                    // Spanning rows keep their preferred height but follow the container's width;
                    // Math.max stops the width going negative when the container is very narrow.
                    int h = row[0].getPreferredSize().height;
                    row[0].setBounds(x + cellInsets.left, y + cellInsets.top,
                            Math.max(0, width - cellInsets.left - cellInsets.right), h);
                    y += h + cellInsets.top + cellInsets.bottom;
                } else {
                    int h = Math.max(size(row[0], true).height, size(row[1], true).height);
                    row[0].setBounds(x + cellInsets.left, y + cellInsets.top,
                            labelWidth - cellInsets.left - cellInsets.right, h);
                    if (row[1] != null) {
                        // Editors start after the label column plus their own left padding: with a
                        // column of 84 and insets 2, at insets.left + 86.
                        row[1].setBounds(x + labelWidth + cellInsets.left, y + cellInsets.top,
                                Math.max(0, width - labelWidth - cellInsets.left - cellInsets.right), h);
                    }
                    y += h + cellInsets.top + cellInsets.bottom;
                }
            }
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
