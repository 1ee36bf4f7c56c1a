package com.nortetix.swing;

import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.LaunchBrowser;

import java.awt.Component;
import java.util.logging.Level;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens activated links in the browser. A link whose href is not a full URL is passed on as its
 * raw text.
 */
public class DefaultHyperlinkListener implements HyperlinkListener {

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        try {
            if (e.getURL() != null) {
                new LaunchBrowser(true).launch(e.getURL());
            } else {
                new LaunchBrowser(true).launch(e.getDescription());
            }
        } catch (Exception ex) {
            Component c = e.getSource() instanceof Component ? (Component) e.getSource() : null;
            ExceptionUtils.reportAndLogException(Level.WARNING, c, "Could not open link " + e.getDescription() + ": " + ex, ex);
        }
    }
}
