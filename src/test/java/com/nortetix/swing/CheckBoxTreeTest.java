/*
 * Drives a CheckBoxTree on the event dispatch thread. It checks a subtree from code, then sends
 * mouse presses to rows to show three things: only a press on a row's check box toggles it,
 * toggling a parent carries down to its children, and each user toggle fires one CheckChangeEvent
 * naming the toggled path. Replacing the tree model is expected to drop every check.
 */
package com.nortetix.swing;

import static com.nortetix.swing.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

class CheckBoxTreeTest {

    /**
     * Maps each checked path to the user object of its last node, keeping the order of the array,
     * so assertions compare plain strings.
     */
    private static List<Object> lastNodes(TreePath[] paths) {
        List<Object> result = new ArrayList<>();
        for (TreePath p : paths) {
            result.add(((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject());
        }
        return result;
    }

    /**
     * dispatchEvent delivers the press synchronously to the tree's listeners, so its effect is
     * visible on the very next line.
     */
    private static void press(CheckBoxTree tree, int x, int y) {
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void checksSubtreesAndReportsUserClicks() throws Exception {
        onEdt(() -> {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
            DefaultMutableTreeNode folder = new DefaultMutableTreeNode("folder");
            folder.add(new DefaultMutableTreeNode("a1"));
            folder.add(new DefaultMutableTreeNode("a2"));
            root.add(folder);
            root.add(new DefaultMutableTreeNode("b"));
            // The tree is never shown in a window. Hiding the root makes folder row 0, expanding
            // it puts a1 and a2 on rows 1 and 2, and setSize lets row bounds be computed.
            CheckBoxTree tree = new CheckBoxTree(root);
            tree.setRootVisible(false);
            tree.expandRow(0);
            tree.setSize(300, 200);

            // Checking the folder's path also checks both of its children, which is why all three
            // appear in the result.
            tree.checkSubTree(new TreePath(new Object[]{root, folder}), true);
            assertEquals(Arrays.asList("folder", "a1", "a2"), lastNodes(tree.getCheckedPaths()));

            List<CheckBoxTree.CheckChangeEvent> events = new ArrayList<>();
            tree.addCheckChangeEventListener(events::add);
            // Rows: folder, a1, a2, b. A press on b's label text leaves it alone; one on its box
            // checks it.
            Rectangle b = tree.getRowBounds(3);
            press(tree, b.x + b.width - 2, b.y + b.height / 2);
            assertTrue(events.isEmpty());
            press(tree, b.x + 3, b.y + b.height / 2);
            assertEquals(1, events.size());
            // The event's source is the tree path that was toggled, and isChecked gives its new
            // state.
            assertEquals("b", ((DefaultMutableTreeNode) events.get(0).getSource().getLastPathComponent()).getUserObject());
            assertTrue(events.get(0).isChecked());
            assertEquals(Arrays.asList("folder", "a1", "a2", "b"), lastNodes(tree.getCheckedPaths()));

            // Unchecking the folder by its box unchecks its children too.
            Rectangle f = tree.getRowBounds(0);
            // A press a few pixels into row 0 falls on the folder's box, which was checked, so it
            // unchecks the folder.
            press(tree, f.x + 3, f.y + f.height / 2);
            assertEquals(Arrays.asList("b"), lastNodes(tree.getCheckedPaths()));

            // The checks belonged to nodes of the old model, so setModel leaves no checked paths.
            tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("other")));
            assertEquals(0, tree.getCheckedPaths().length);
            return null;
        });
    }
}
