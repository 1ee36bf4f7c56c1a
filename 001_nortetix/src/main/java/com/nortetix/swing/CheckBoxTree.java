package com.nortetix.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A JTree with a check box in front of every node. Clicking a check box (or pressing space on the
 * selected rows) checks or unchecks that node together with everything below it, and tells the
 * {@link CheckChangeEventListener}s. Changing the model clears all check marks.
 */
public class CheckBoxTree extends JTree {
    private final Set<TreePath> checkedPaths = new HashSet<TreePath>();

    public CheckBoxTree() {
        super();
        init();
    }

    public CheckBoxTree(TreeNode root) {
        super(root);
        init();
    }

    private void init() {
        setCellRenderer(new CheckBoxCellRenderer());
        addPropertyChangeListener(TREE_MODEL_PROPERTY, e -> checkedPaths.clear());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!isEnabled() || e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }
                Rectangle bounds = getPathBounds(path);
                if (e.getX() < bounds.x + CheckIcon.boxWidth()) {
                    toggle(path);
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                TreePath[] selection = getSelectionPaths();
                if (isEnabled() && e.getKeyCode() == KeyEvent.VK_SPACE && selection != null) {
                    for (TreePath path : selection) {
                        toggle(path);
                    }
                }
            }
        });
    }

    private void toggle(TreePath path) {
        boolean checked = !isChecked(path);
        checkSubTree(path, checked);
        CheckChangeEvent event = new CheckChangeEvent(path, checked);
        for (CheckChangeEventListener listener : listenerList.getListeners(CheckChangeEventListener.class)) {
            listener.checkStateChanged(event);
        }
    }

    public boolean isChecked(TreePath path) {
        return path != null && checkedPaths.contains(path);
    }

    /** Checks or unchecks the node at path and all its descendants. A null path does nothing. */
    public void checkSubTree(TreePath path, boolean checked) {
        if (path == null) {
            return;
        }
        if (checked) {
            checkedPaths.add(path);
        } else {
            checkedPaths.remove(path);
        }
        TreeModel model = getModel();
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            checkSubTree(path.pathByAddingChild(model.getChild(node, i)), checked);
        }
        repaint();
    }

    /** Returns the checked paths in the order they appear in the tree, parents before children. */
    public TreePath[] getCheckedPaths() {
        List<TreePath> result = new ArrayList<TreePath>();
        Object root = getModel().getRoot();
        if (root != null) {
            collectChecked(new TreePath(root), result);
        }
        return result.toArray(new TreePath[0]);
    }

    private void collectChecked(TreePath path, List<TreePath> result) {
        if (checkedPaths.contains(path)) {
            result.add(path);
        }
        TreeModel model = getModel();
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            collectChecked(path.pathByAddingChild(model.getChild(node, i)), result);
        }
    }

    public void addCheckChangeEventListener(CheckChangeEventListener listener) {
        listenerList.add(CheckChangeEventListener.class, listener);
    }

    public interface CheckChangeEventListener extends EventListener {
        void checkStateChanged(CheckChangeEvent event);
    }

    /** Sent when the user checks or unchecks a node; the source is the node's path. */
    public static class CheckChangeEvent extends EventObject {
        private final boolean checked;

        public CheckChangeEvent(TreePath source, boolean checked) {
            super(source);
            this.checked = checked;
        }

        @Override
        public TreePath getSource() {
            return (TreePath) super.getSource();
        }

        public boolean isChecked() {
            return checked;
        }
    }

    /**
     * Draws each node as the default renderer does, with a check box painted in front of its icon.
     * Subclasses may override getTreeCellRendererComponent and the icon getters and call super.
     */
    public static class CheckBoxCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            boolean checked = tree instanceof CheckBoxTree && row >= 0
                    && ((CheckBoxTree) tree).isChecked(tree.getPathForRow(row));
            setIcon(new CheckIcon(checked, tree.isEnabled(), getIcon()));
            return this;
        }
    }

    /** A check box followed by the node's own icon, if any. */
    private static class CheckIcon implements Icon {
        private static final JCheckBox box = new JCheckBox();
        private final boolean checked;
        private final boolean enabled;
        private final Icon nodeIcon;

        CheckIcon(boolean checked, boolean enabled, Icon nodeIcon) {
            this.checked = checked;
            this.enabled = enabled;
            this.nodeIcon = nodeIcon;
        }

        /** The look and feel's check box icon, or Metal's where the look and feel has none. */
        static Icon boxIcon() {
            Icon icon = UIManager.getIcon("CheckBox.icon");
            return icon != null ? icon : MetalIconFactory.getCheckBoxIcon();
        }

        static int boxWidth() {
            return boxIcon().getIconWidth();
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            box.setSelected(checked);
            box.setEnabled(enabled);
            Icon icon = boxIcon();
            int boxHeight = icon.getIconHeight();
            icon.paintIcon(box, g, x, y + (getIconHeight() - boxHeight) / 2);
            if (nodeIcon != null) {
                nodeIcon.paintIcon(c, g, x + icon.getIconWidth() + 2, y + (getIconHeight() - nodeIcon.getIconHeight()) / 2);
            }
        }

        @Override
        public int getIconWidth() {
            return boxWidth() + (nodeIcon == null ? 0 : nodeIcon.getIconWidth() + 2);
        }

        @Override
        public int getIconHeight() {
            int h = boxIcon().getIconHeight();
            return nodeIcon == null ? h : Math.max(h, nodeIcon.getIconHeight());
        }
    }
}
