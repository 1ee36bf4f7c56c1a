package com.nortetix.swing;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * MouseListener that intercepts the event and fires it only
 * when it is over an icon, rather than the text, of a
 * JLabel.
 */
public final class IconListener extends MouseAdapter {
    /**
     * Receives only clicked, pressed and released events; others, such as moves, are not
     * forwarded.
     */
    private final MouseListener listener;

    public IconListener(MouseListener listener) {
        this.listener = listener;
    }

    /** {@inheritDoc} */
    @Override public void mouseClicked(MouseEvent e) {
        // Events from anything other than a JLabel are dropped.
        if (e.getSource() instanceof JLabel && isEventOnIcon(e, ((JLabel) e.getSource()))) {
            listener.mouseClicked(e);
        }
    }

    /** {@inheritDoc} */
    @Override public void mousePressed(MouseEvent e) {
        if (e.getSource() instanceof JLabel && isEventOnIcon(e, ((JLabel) e.getSource()))) {
            listener.mousePressed(e);
        }
    }

    /** {@inheritDoc} */
    @Override public void mouseReleased(MouseEvent e) {
        if (e.getSource() instanceof JLabel && isEventOnIcon(e, ((JLabel) e.getSource()))) {
            listener.mouseReleased(e);
        }
    }

    /**
     * Repeats the layout the label uses for painting, so the icon bounds match where the icon is
     * drawn for the label's current size, text and alignment.
     */
    private boolean isEventOnIcon(MouseEvent e, JLabel jlabel) {
        Rectangle paintIconR = new Rectangle();
        Rectangle paintTextR = new Rectangle();
        Rectangle paintViewR = new Rectangle();
        Insets paintViewInsets = new Insets(0, 0, 0, 0);

        // Compute the view rectangle inside the label's insets.
        paintViewInsets = jlabel.getInsets(paintViewInsets);
        paintViewR.x = paintViewInsets.left;
        paintViewR.y = paintViewInsets.top;
        // Example: a 100 by 20 label with 2-pixel insets on every side gives a view of 96 by 16 at
        // (2, 2).
        paintViewR.width = jlabel.getWidth() - (paintViewInsets.left + paintViewInsets.right);
        paintViewR.height = jlabel.getHeight() - (paintViewInsets.top + paintViewInsets.bottom);

        SwingUtilities.layoutCompoundLabel(
                jlabel, /* JComponent */
                jlabel.getFontMetrics(jlabel.getFont()), /* Font metrics */
                jlabel.getText(), /* label text */
                jlabel.getIcon(), /* icon object */
                jlabel.getVerticalAlignment(), /* v alignment */
                jlabel.getHorizontalAlignment(), /* h alignment */
                jlabel.getVerticalTextPosition(), /* vert text position */
                jlabel.getHorizontalTextPosition(), /* hori text position */
                paintViewR, /* viewR: view of label */
                paintIconR, /* iconR: icon view rectangle */
                paintTextR, /* textR: text view rectangle */
                jlabel.getIconTextGap() /* text-icon gap */
        );
        // With no icon the icon rectangle has zero size, so no point matches.
        return paintIconR.contains(e.getPoint());
    }
}
