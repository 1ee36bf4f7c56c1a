/*
 * Puts one component in a panel that tells an enclosing scroll pane how to size it and step
 * through it, with width and height tracking fixed at construction.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Wraps a component for a scroll pane's viewport, choosing whether it follows the viewport's width
 * and height instead of scrolling in that direction.
 */
public class ScrollableWrapper extends JPanel implements Scrollable {
    private final boolean trackWidth;
    private final boolean trackHeight;

    public ScrollableWrapper(Component view, boolean trackWidth, boolean trackHeight) {
        super(new BorderLayout());
        this.trackWidth = trackWidth;
        this.trackHeight = trackHeight;
        add(view, BorderLayout.CENTER);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // The viewport asks for the whole content's preferred size.
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Each unit step moves 16 pixels in either orientation.
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block step moves one full visible page.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // When true, the viewport forces the panel to its own width, so there is no horizontal
        // scrolling.
        return trackWidth;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return trackHeight;
    }
}
