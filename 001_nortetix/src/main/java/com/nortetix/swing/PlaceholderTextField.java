/*
 * Paints a hint string, in the disabled text color, over the field while its document is empty.
 */
package com.nortetix.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty.
 */
public class PlaceholderTextField extends JTextField {
    private String placeholder;

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (placeholder == null || placeholder.isEmpty() || getDocument().getLength() > 0) {
            return;
        }
        // Draws on a copy so the hint's color and rendering hint do not carry into later painting.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(getDisabledTextColor());
            Insets insets = getInsets();
            // Centres the line in the area inside the insets, then adds the ascent to reach the
            // baseline: height 30, insets 5 and 5, font height 16 and ascent 12 give 5 + 2 + 12 =
            // 19.
            int y = insets.top + (getHeight() - insets.top - insets.bottom - g2.getFontMetrics().getHeight()) / 2
                    + g2.getFontMetrics().getAscent();
            g2.drawString(placeholder, insets.left, y);
        } finally {
            g2.dispose();
        }
    }
}
