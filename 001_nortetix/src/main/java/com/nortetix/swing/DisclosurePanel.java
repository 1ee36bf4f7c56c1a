/*
 * A toggle button at the top of a border layout shows or hides one detail component in the centre.
 * Every toggle change and every swap of the detail view goes through updateView, which sets the
 * view's visibility from the toggle and lays the panel out again.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A titled toggle that shows or hides a detail view below it. It starts collapsed.
 */
public class DisclosurePanel extends JPanel {
    private final JToggleButton toggle = new JToggleButton();
    private Component expandedView;

    public DisclosurePanel() {
        super(new BorderLayout());
        toggle.setBorderPainted(false);
        toggle.setContentAreaFilled(false);
        toggle.setFocusPainted(false);
        toggle.setHorizontalAlignment(JToggleButton.LEADING);
        toggle.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
        toggle.setSelectedIcon(UIManager.getIcon("Tree.expandedIcon"));
        // Item events fire only when the selected state really changes, so calling expand on an
        // open panel causes no extra update.
        toggle.addItemListener(e -> updateView());
        add(toggle, BorderLayout.NORTH);
    }

    public void setTitle(String title) {
        toggle.setText(title);
    }

    public void setExpandedView(Component view) {
        if (expandedView != null) {
            // BorderLayout only replaces its centre reference, so without this removal the old
            // view would stay a child of the panel.
            remove(expandedView);
        }
        expandedView = view;
        if (view != null) {
            add(view, BorderLayout.CENTER);
        }
        updateView();
    }

    public void expand() {
        toggle.setSelected(true);
    }

    private void updateView() {
        if (expandedView != null) {
            expandedView.setVisible(toggle.isSelected());
        }
        // Visibility changes alter the panel's size, so the layout must be redone.
        revalidate();
        repaint();
    }
}
