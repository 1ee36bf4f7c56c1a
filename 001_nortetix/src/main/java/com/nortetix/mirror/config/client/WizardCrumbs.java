/*
 * Dark horizontal strip of breadcrumb buttons, one per distinct crumb name among the wizard panels
 * that choose to display, each with a circle that is filled for finished steps and light for
 * pending ones, joined by a grey line. createCrumbs rebuilds the buttons from the panels list,
 * asking each panel shouldDisplay on a background worker and marking crumbs done up to and
 * including the selected panel. Clicking a crumb changes the selection in the shared list model
 * and fires a "selectedPanel" property change. The constructor seeds four placeholder panels that
 * main displays; setPanels replaces them without rebuilding, while setSelectedPanel rebuilds when
 * the selection changes.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.NortetixDialogBuilder;
import com.nortetix.swing.SwingWaiter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdesktop.swingworker.SwingWorker;

public class WizardCrumbs extends JPanel
{
    /**
     * Circle diameter and the icon's top offset in each button; centre lands at 12 + 16/2 = 20,
     * the y of the connecting line.
     */
    private static final int CIRCLE_SIZE = 16, MARGIN = 12;
    private static final Color COLOR_INCOMPLETE = new Color(222, 222, 222), COLOR_LINES = new Color(128, 128, 128);
    private final WizardButtonUI ui = new WizardButtonUI();

    private ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");
    /**
     * Holds both the panels and the current selection; package-visible.
     */
    ListModelWrapper<WizardPanel> panels = new ListModelWrapper<>(new ArrayList<WizardPanel>());

    public WizardCrumbs()
    {
        setBackground(new Color(51, 51, 51));
        setOpaque(true);
        setForeground(COLOR_LINES);
        // One row with as many equal-width columns as buttons.
        setLayout(new GridLayout(1, 0, 0, 0));
        setPreferredSize(new Dimension(640, 64));

        // Placeholder panels, used until setPanels replaces them.
        panels.add(new WizardPanel() {
            public String getCrumbName()
            {
                return "Dummy 1";
            }

            DisplayMode shouldDisplay(){ return DisplayMode.display;}

            void prepareToMakeVisible(final WizardDialog wizard){}

            boolean saveChanges() throws FeedbackException {return true;}
        });

        panels.add(new WizardPanel() {
            public String getCrumbName()
            {
                return "Second Item";
            }

            DisplayMode shouldDisplay(){ return DisplayMode.display; }

            void prepareToMakeVisible(final WizardDialog wizard){}

            boolean saveChanges() throws FeedbackException {return true;}
        });

        panels.add(new WizardPanel() {
            public String getCrumbName()
            {
                return "ALMOST Done";
            }

            DisplayMode shouldDisplay(){ return DisplayMode.display; }

            void prepareToMakeVisible(final WizardDialog wizard){}
                boolean saveChanges() throws FeedbackException {return false;}
        });

        panels.add(new WizardPanel() {
            public String getCrumbName()
            {
                return "End";
            }

            DisplayMode shouldDisplay(){ return DisplayMode.display; }

            void prepareToMakeVisible(final WizardDialog wizard){}

            boolean saveChanges() throws FeedbackException {return false;}
        });

        createCrumbs();
    }

    /**
     * Example: panels A, B (selected), C all displayed give A done, B done, C not done; panels
     * with a null name are skipped and a failing shouldDisplay counts as hidden.
     */
    private void createCrumbs()
    {
        removeAll();

        Map<String, Boolean> doneStatusByCrumbText = new LinkedHashMap<String, Boolean>();
        Boolean allDone = true;
        for (final WizardPanel eachPanel: panels)
        {
            final String key = eachPanel.getCrumbName();
            if (key == null)
                continue;

            boolean shouldDisplay;
            try
            {
                shouldDisplay = new SwingWaiter<Boolean>(new SwingWorker<Boolean, Object>() {
                    protected Boolean doInBackground()  throws Exception
                    {
                        return eachPanel.shouldDisplay() == WizardPanel.DisplayMode.display;
                    }
                }, null, key, "Rebuilding Navigation").execute();
            }
            catch (Exception e)
            {
                shouldDisplay = false;
            }
            if (shouldDisplay)
            {
                // With duplicate names, the first panel's status wins.
                if (!doneStatusByCrumbText.containsKey(key))
                    doneStatusByCrumbText.put(key, allDone);

                // the selected panel is the last one done; the panels after it are not
                if (allDone)
                {
                    // Turns false after the selected panel, so later crumbs are pending; with no
                    // selection every crumb stays done.
                    allDone = eachPanel != panels.getSelectedItem();
                }
            }
        }

        for (final Map.Entry<String, Boolean> entry: doneStatusByCrumbText.entrySet())
        {
            AbstractAction action = new AbstractAction(entry.getKey(), new CrumbIcon(entry.getValue())) {
                public void actionPerformed(final ActionEvent e)
                {
                    // Scans in panel order and stops at the clicked name or at the first pending
                    // crumb, whichever comes first; with A, B selected, C and D pending, clicking
                    // D selects C. The null old value ensures the property change is fired.
                    for (WizardPanel panel: panels)
                    {
                        if (entry.getKey().equals(panel.getCrumbName()))
                        {
                            panels.setSelectedItem(panel);
                            repaint();
                            firePropertyChange("selectedPanel", null, panel);
                            return;
                        }
                        else if (panel.getCrumbName() != null && Boolean.FALSE.equals(doneStatusByCrumbText.get(panel.getCrumbName())))
                        {
                            panels.setSelectedItem(panel);
                            repaint();
                            firePropertyChange("selectedPanel", null, panel);
                            return;
                        }

                    }
                }
            };

            JButton button = new JButton(action);
            button.setUI(ui);
            add(button);
        }
    }

    /**
     * Fills the background and draws a 6-pixel line at y 20 behind the see-through buttons,
     * through the icon centres.
     */
    protected void paintComponent(final Graphics graphics)
    {
        Graphics2D g = (Graphics2D) graphics;
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(getForeground());
        g.setStroke(new BasicStroke(6));

        int px = 28;

        // GridLayout gives all buttons equal width, so half a width is the centre of the first and
        // last column.
        int eachButtonWidth = getComponent(0).getWidth();
        int y = 20;
        g.drawLine(eachButtonWidth / 2, y, getWidth() - eachButtonWidth / 2, y);
    }

    /**
     * Keeps only WizardPanel components, in order; crumbs are not rebuilt here.
     */
    public void setPanels(final Component[] panels)
    {
        this.panels.clear();
        for (Component panel: panels)
            if (panel instanceof WizardPanel)
                this.panels.add((WizardPanel) panel);
    }

    /**
     * Does nothing if already selected; otherwise rebuilds so done states follow the new
     * selection.
     */
    public void setSelectedPanel(final WizardPanel wizardPanel)
    {
        if (panels.getSelectedItem() == wizardPanel)
            return;

        panels.setSelectedItem(wizardPanel);
        createCrumbs();
    }

    private class CrumbIcon implements Icon
    {
        private final boolean complete;

        private CrumbIcon(final boolean complete)
        {
            this.complete = complete;
        }

        public int getIconWidth()
        {
            return WizardCrumbs.CIRCLE_SIZE;
        }

        public int getIconHeight()
        {
            return WizardCrumbs.CIRCLE_SIZE;
        }

        public void paintIcon(final Component c, final Graphics graphics, final int x, final int y)
        {
            Graphics2D g = (Graphics2D) graphics;

            g.setStroke(new BasicStroke(3));
            // Fill shows completion; the outline is always drawn in the line colour.
            g.setColor(complete ? COLOR_LINES : COLOR_INCOMPLETE);
            g.fillOval(x, y, CIRCLE_SIZE, CIRCLE_SIZE);
            g.setColor(COLOR_LINES);
            g.drawOval(x, y, CIRCLE_SIZE, CIRCLE_SIZE);
        }
    }

    /**
     * Paints each crumb as centred white text with baseline 44 and its icon centred above at
     * MARGIN.
     */
    private class WizardButtonUI extends BasicButtonUI
    {
        public void installUI(final JComponent c)
        {
            super.installUI(c);
            c.setOpaque(false);
        }

        public void paint(final Graphics g, final JComponent c)
        {
            JButton button = (JButton) c;

            g.setColor(Color.WHITE);

            // Width is measured with the strip's plain font, before any bold is applied.
            int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), button.getText());

            g.setFont(WizardCrumbs.this.getFont());
            // The selected panel's crumb is matched by name and drawn bold.
            if (panels.getSelectedItem() != null && button.getText().equals(panels.getSelectedItem().getCrumbName()))
            {
                g.setFont(g.getFont().deriveFont(Font.BOLD));
            }
            g.drawString(button.getText(), (c.getWidth() - width) / 2, 44);
            button.getIcon().paintIcon(c, g, (c.getWidth() - button.getIcon().getIconWidth()) / 2, MARGIN);
        }
    }

    /**
     * Shows the strip with its placeholder panels in a dialog.
     */
    public static void main(String[] args)
    {
        WizardCrumbs crumbs = new WizardCrumbs();

        new NortetixDialogBuilder(null, WizardCrumbs.class.getName(), crumbs)
                .build().setVisible(true);
    }
}
