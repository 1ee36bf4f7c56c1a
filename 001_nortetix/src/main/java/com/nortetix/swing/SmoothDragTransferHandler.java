package com.nortetix.swing;

import java.awt.Point;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A TransferHandler that can also be driven by hand, as DraggableJListFactory does: the
 * transferable is made when the mouse is pressed and dropped at the point where it is released.
 */
public abstract class SmoothDragTransferHandler extends TransferHandler {

    /** Exposes {@link #createTransferable(JComponent)} to the code driving the drag. */
    public Transferable publicCreateTransferable(JComponent c) {
        return createTransferable(c);
    }

    /**
     * Drops the transferable at the given point, in the coordinates of the component this handler
     * is installed on.
     */
    public abstract void importData(Transferable transferable, Point dropLocation);
}
