package com.nortetix.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * Create hyperlink support on any JComponent.  JLabel
 * is the most obvious JComponent to use this code.
 */
public class HyperlinkMouseAdapter extends MouseAdapter {
    private static final Logger log = Logger.getLogger(HyperlinkMouseAdapter.class.getName());
    private final HyperlinkListener listener;
    /**
     * All three are set only when a link was found; otherwise listener stays null and every mouse
     * handler returns at once.
     */
    private Element[] clickableElements = null;
    private AccessibleText text = null;
    private Element currentElement = null;

    /**
     * Create a mouse adpater for JComponent's such as JLabel
     * which may contain embedded hyperlinks.  When the
     * {@link javax.swing.JComponent}'s accessible context's
     * {@link javax.accessibility.AccessibleText#getIndexAtPoint(java.awt.Point) the accessible text's index returned by the mouse point}
     * is contained within any of the clickable
     * {@link Element} objects, then a mouse click or mouse move
     * generates a hyperlink event.
     * <p/>A default HyperlinkListener is installed.  If you wish to specify
     * a different listener, call {@link #HyperlinkMouseAdapter(javax.swing.JComponent, javax.swing.event.HyperlinkListener)}.
     * @param component the component on which to listen for hyperlinks.
     * @see #HyperlinkMouseAdapter(javax.swing.JComponent, javax.swing.event.HyperlinkListener)
     */
    public HyperlinkMouseAdapter(JComponent component) {
        this(component, new DefaultHyperlinkListener());
    }

    /**
     * Create a mouse adpater for JComponent's such as JLabel
     * which may contain embedded hyperlinks.  When the
     * {@link JComponent}'s accessible context's
     * {@link javax.accessibility.AccessibleText#getIndexAtPoint(java.awt.Point) the accessible text's index returned by the mouse point}
     * is contained within any of the clickable
     * {@link Element} objects, then a mouse click or mouse move
     * generates a hyperlink event.
     * @param component the component on which to listen for hyperlinks.
     * @param listener the listener to receive hyperlink events.
     */
    public HyperlinkMouseAdapter(final JComponent component, final HyperlinkListener listener) {
        // Each check below that fails leaves listener null, which turns this adapter into a no-op
        // rather than throwing.
        AccessibleContext accessibleContext = component.getAccessibleContext();
        AccessibleText text;
        if (accessibleContext == null) {
            log.warning("JComponent " + component + " returned null for accessible context; cannot install a HyperlinkMouseAdapter on it.");
            this.listener = null;
        } else if ((text = accessibleContext.getAccessibleText()) == null) {
            log.warning("JComponent " + component + " has null for accessible text; cannot install a HyperlinkMouseAdapter on it.");
            this.listener = null;
        } else {
            View htmlView;
            // The "html" client property is where Swing's BasicHTML keeps the rendered View for
            // text beginning with <html>; plain-text components have none.
            if ((htmlView = (View) component.getClientProperty("html")) == null) {
                log.warning("JComponent " + component + " does not have an html client property set on it; cannot install a HyperlinkMouseAdapter on it.");
                this.listener = null;
            } else {
                Element rootElement = htmlView.getElement();
                // Links are collected once here, so later changes to the component's text are not
                // picked up by this adapter.
                ElementIterator iterator = new ElementIterator(rootElement);
                List<Element> linkElements = new LinkedList<Element>();
                Element eachElement;
                while ((eachElement = iterator.next()) != null) {
                    // In an HTML document an anchor appears as an HTML.Tag.A attribute on the leaf
                    // text elements it covers, so only leaves are checked.
                    if (eachElement.isLeaf()) {
                        AttributeSet attributes = eachElement.getAttributes();
                        AttributeSet anchor = (AttributeSet) attributes.getAttribute(HTML.Tag.A);
                        if (anchor != null)
                            linkElements.add(eachElement);
                    }
                }
                if (linkElements.size() == 0) {
                    log.config("JComponent " + component + " does not have any clickable links; cannot install a HyperlinkMouseAdapter on it.");
                    this.listener = null;
                } else {
                    this.listener = listener;
                    clickableElements = linkElements.toArray(new Element[linkElements.size()]);
                    // The AccessibleText is stored only together with a non-empty link list, which
                    // whichElement relies on.
                    this.text = text;
                }
            }
        }
    }


    /**
     * ENTERED and EXITED fire only when the element under the mouse changes, compared by identity.
     * Moving straight from one link to another gives EXITED for the old one, then ENTERED for the
     * new one.
     */
    public void mouseMoved(MouseEvent e) {
        if (listener == null) return;

        Element clickableElement = whichElement(e);
        if (currentElement != clickableElement) {
            if (currentElement != null) {
                listener.hyperlinkUpdate(createHyperlinkEvent(e, currentElement, HyperlinkEvent.EventType.EXITED));
            }
            if (clickableElement != null) {
                listener.hyperlinkUpdate(createHyperlinkEvent(e, clickableElement, HyperlinkEvent.EventType.ENTERED));
            }
            currentElement = clickableElement;
        }
    }

    /**
     * A click off every link is ignored.
     */
    public void mouseClicked(MouseEvent e) {
        if (listener == null) return;

        Element clickableElement = whichElement(e);
        if (clickableElement != null) {
            listener.hyperlinkUpdate(createHyperlinkEvent(e, clickableElement, HyperlinkEvent.EventType.ACTIVATED));
        }
    }


    private HyperlinkEvent createHyperlinkEvent(MouseEvent event, Element element, HyperlinkEvent.EventType eventType) {
        AttributeSet anchor = (AttributeSet) element.getAttributes().getAttribute(HTML.Tag.A);
        // The href may be relative or otherwise not a full URL; then url stays null.
        String href = (String) anchor.getAttribute(HTML.Attribute.HREF);
        URL url = null;
        try { url = new URL(href); }
        catch (MalformedURLException e) {/* the event carries the raw href instead */ }
        return new HyperlinkEvent(event.getSource(), eventType, url, href, element);
    }

    /** Determine the element (hyperlink) under the mouse */
    private Element whichElement(MouseEvent e) {
        // getIndexAtPoint returns -1 when the point is not over text, which no element's
        // non-negative offsets include. The end offset is the first character after the link, so
        // it is excluded, and the first matching element in document order wins.
        int indexAtPoint = text.getIndexAtPoint(e.getPoint());
        for (final Element element : clickableElements) {
            if (indexAtPoint >= element.getStartOffset() && indexAtPoint < element.getEndOffset()) return element;
        }
        return null;
    }

}
