package com.nortetix.mirror.config.client;

import com.nortetix.shared.LaunchBrowser;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label with the help icon after its text. Once a help URL is set, a click on the label opens that page
 * in the browser.
 */
public class HelpLabel extends JLabel {

    private String helpUrl;

    public HelpLabel() {
        this(null);
    }

    public HelpLabel(final String text) {
        super(text);
        setHorizontalTextPosition(SwingConstants.LEADING);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (helpUrl != null && !helpUrl.isEmpty()) {
                    new LaunchBrowser().launch(helpUrl);
                }
            }
        });
    }

    public void setHelpUrl(final String helpUrl) {
        this.helpUrl = helpUrl;
        final boolean hasUrl = helpUrl != null && !helpUrl.isEmpty();
        setIcon(hasUrl ? Application.getHelpIcon() : null);
        setCursor(hasUrl ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
    }
}
