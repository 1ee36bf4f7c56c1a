package com.nortetix.swing;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Adds a drag preview to a JList. A press shows the glass-pane rectangle; a release hides it and
 * passes the transferable made at press time to a SmoothDragTransferHandler at the release point.
 */
public class DraggableJListFactory {

    public static void apply(final JList<?> list) {
        // Swing's built-in drag is off; the mouse listener below drives the drag instead.
        list.setDragEnabled(false);

        if (list.isDisplayable()) {
            _apply(list);
        } else {
            // The window can only be found once the list is displayable, so setup waits for a
            // displayability change. That flag also fires when the list becomes undisplayable,
            // which is why _apply checks again.
            list.addHierarchyListener(new HierarchyListener() {
                @Override
                public void hierarchyChanged(HierarchyEvent e) {
                    if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) > 0) {
                        if (list.isDisplayable()) {
                            list.removeHierarchyListener(this);
                        }
                        _apply(list);
                    }
                }
            });
        }
    }

    private static void _apply(final JList<?> list) {
        if (list.isDisplayable()) {
            //-- do Glass Pane install ------------------------------------------------
            // The list's own window, which may be a dialog, gets the glass pane.
            Window window = SwingUtilities.getWindowAncestor(list);
            RootPaneContainer frame = (RootPaneContainer) window;
            final DraggableGlassPanel glassPane = new DraggableGlassPanel(window);
            frame.setGlassPane(glassPane);
            list.addMouseListener(new MouseAdapter() {
                Transferable t;
                public void mousePressed(MouseEvent e) {
                    AWTEventListener al = (AWTEventListener) frame.getGlassPane();
                    // From each press until the release, mouse and motion events from the whole application
                    // reach the glass pane, so the rectangle follows the pointer outside the list.
                    Toolkit.getDefaultToolkit().addAWTEventListener(al, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
                    DraggableGlassPanel draggablePanel = (DraggableGlassPanel) frame.getGlassPane();
                    // The start point is set before showing the pane, so its first paint already
                    // has a position.
                    draggablePanel.setInitialMouseEvent(e);
                    draggablePanel.setVisible(true);
                    draggablePanel.setRectWidth(list.getWidth());

                    TransferHandler handler = list.getTransferHandler();
                    if (handler instanceof SmoothDragTransferHandler) {
                        // t is kept from the press and used on release. Without this handler type
                        // it keeps its earlier value or stays null.
                        t = ((SmoothDragTransferHandler) handler).publicCreateTransferable(list);
                    }
                }

                public void mouseReleased(MouseEvent e) {
                    DraggableGlassPanel draggablePanel = (DraggableGlassPanel) frame.getGlassPane();
                    Toolkit.getDefaultToolkit().removeAWTEventListener(draggablePanel);
                    draggablePanel.setVisible(false);

                    TransferHandler handler = list.getTransferHandler();
                    if (handler instanceof SmoothDragTransferHandler) {
                        ((SmoothDragTransferHandler) handler).importData(t, e.getPoint());
                    }
                }
            });
        }
    }
}
