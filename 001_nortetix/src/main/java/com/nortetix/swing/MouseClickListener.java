package com.nortetix.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Reports a click only when the mouse is pressed and released inside the same
 * component, without leaving it in between.
 */
public abstract class MouseClickListener implements MouseListener {
    /**
     * This is true only between a press and the next release or exit.
     */
    private boolean trackingClick;

    protected MouseClickListener () { trackingClick = false; }

    @Override public void mouseEntered (MouseEvent e) { }

    @Override public void mousePressed (MouseEvent e) {
        trackingClick = true;
    }

    @Override public void mouseReleased(MouseEvent e) {
        if (trackingClick) {
            trackingClick = false;
            // The event point is in the component's own coordinates, so contains checks the
            // release against the component's bounds. A release that still counts a click is
            // followed by the toolkit's own click event, so only a moved release (count 0) is
            // reported here.
            if (e.getClickCount() == 0 && e.getComponent().contains(e.getPoint())) {
                mouseClicked(e);
            }
        }
    }

    /**
     * Leaving the component cancels the pending click, even if the mouse comes back before
     * release.
     */
    @Override public void mouseExited (MouseEvent e) { trackingClick = false; }

}
