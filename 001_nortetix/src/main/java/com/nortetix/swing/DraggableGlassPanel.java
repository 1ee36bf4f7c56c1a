/*
 * Transparent glass pane that draws a translucent rectangle outline following the mouse.
 * setInitialMouseEvent records the press point. As a global AWT listener, eventDispatched takes
 * mouse events from the owning window, converts them to glass-pane coordinates and repaints. The
 * rectangle is hidden once the mouse leaves the window. contains lets clicks fall through while
 * the pane has no mouse listeners and the default cursor.
 */
package com.nortetix.swing;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class DraggableGlassPanel extends JPanel implements AWTEventListener {
    private final Window frame;
    private Point point = new Point();
    private int rectWidth;
    /**
     * Press x in the coordinates of the component that was pressed, used as the rectangle's left
     * offset from the pointer.
     */
    private int initialMousePosition;

    public DraggableGlassPanel(Window frame) {
        super(null);
        this.frame = frame;
        setOpaque(false);
    }

    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
    }

    public void setInitialMouseEvent(MouseEvent e) {
        setPoint(e);
        initialMousePosition = e.getPoint().x;
    }

    protected void paintComponent(Graphics g) {
        if (point != null) {
            int h = 14;
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Color.GRAY.darker().darker());
            g2.setStroke(new BasicStroke(3));
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
            // The left edge keeps the pointer at its press offset: pressed at x 30 with the
            // pointer now at 130 gives a left edge at 100. The 14-pixel height is centred on the
            // pointer's y.
            g2.drawRect(point.x - initialMousePosition, point.y - h / 2, rectWidth, h);
            g2.dispose();
        }
    }

    public void eventDispatched(AWTEvent event) {
        if (event instanceof MouseEvent) {
            MouseEvent me = (MouseEvent) event;
            // The global listener sees events from every window; events from other windows are
            // ignored.
            if (!SwingUtilities.isDescendingFrom(me.getComponent(), frame))
                return;
            setPoint(me);
            repaint();
        }
    }

    private MouseEvent setPoint(MouseEvent me) {
        // Only an exit from the window itself clears the point; exits from child components still
        // move the rectangle.
        if (me.getID() == MouseEvent.MOUSE_EXITED && me.getComponent() == frame) {
            point = null;  //-- mouse exits window - no need to draw
            return me;
        } else {
            MouseEvent converted = SwingUtilities.convertMouseEvent(me.getComponent(), me, ((RootPaneContainer) frame).getGlassPane());
            point = converted.getPoint();
            return converted;
        }
    }

    public boolean contains(int x, int y) {
        if (getMouseListeners().length == 0 &&
                getMouseMotionListeners().length == 0 &&
                getMouseWheelListeners().length == 0 &&
                getCursor() == Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)) {
            return false;
        }
        return super.contains(x, y);
    }
}
