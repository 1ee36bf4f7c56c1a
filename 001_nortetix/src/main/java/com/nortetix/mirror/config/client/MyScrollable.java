/*
 * A BorderLayout panel implementing Scrollable: it asks for its preferred size as its viewport
 * size, follows the viewport's width but not its height, and scrolls in fixed steps.
 */
package com.nortetix.mirror.config.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Holds a component in a scroll pane so that it takes the viewport's width and scrolls only vertically.
 */
public class MyScrollable extends JPanel implements Scrollable {

    public MyScrollable(final JComponent view) {
        super(new BorderLayout());
        add(view, BorderLayout.CENTER);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
        // One arrow click or wheel step scrolls 16 pixels.
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
        // A page scroll keeps 16 pixels of the old view in sight; a 300-pixel view moves 284. The
        // step never drops below 16 on tiny views.
        return Math.max(16, visibleRect.height - 16);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // False, so a view taller than the viewport gets a vertical scroll bar.
        return false;
    }
}
