/*
 * Covers a set of smaller Swing parts, one test each: FontPicker, ListModelWrapper and
 * TextFilterableListModel, FMProgressDialog, NortetixDialogBuilder, drag support from
 * DraggableJListFactory with SmoothDragTransferHandler, and a mix of table model, renderer, link,
 * click and file chooser helpers. Component work runs on the event dispatch thread through onEdt,
 * while windows that must be showing are awaited with waitFor. Windows are disposed in finally
 * blocks or closed by the code under test.
 */
package com.nortetix.swing;

import static com.nortetix.swing.SwingTestSupport.button;
import static com.nortetix.swing.SwingTestSupport.find;
import static com.nortetix.swing.SwingTestSupport.onEdt;
import static com.nortetix.swing.SwingTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SwingPartsTest {

    @Test
    void fontPickerFollowsTheChosenFaceAndSize() throws Exception {
        onEdt(() -> {
            FontPicker picker = new FontPicker();
            // The starting font preselects its family and size, which the picker then reports
            // back.
            picker.setStartingFont(new Font(Font.DIALOG, Font.PLAIN, 18));
            assertEquals(Font.DIALOG, picker.getSelectedFont().getFamily());
            assertEquals(18, picker.getSelectedFont().getSize());

            // The picker holds three lists, in this order: families, faces of the selected family,
            // and sizes.
            List<JList> lists = find(picker, JList.class);
            JList<?> faces = lists.get(1);
            JList<?> sizes = lists.get(2);
            // Picks the last face of the current family, so the chosen face differs from the
            // family's first face whenever there is more than one.
            faces.setSelectedIndex(faces.getModel().getSize() - 1);
            Font face = (Font) faces.getSelectedValue();
            // false means the list is not scrolled to the value; only the selection matters here.
            sizes.setSelectedValue(24, false);
            assertEquals(face.getFontName(), picker.getSelectedFont().getFontName());
            assertEquals(24, picker.getSelectedFont().getSize());

            // Every face of a family is offered, even when getAllFonts lists them apart.
            Map<String, Long> faceCounts = Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts())
                    .collect(Collectors.groupingBy(Font::getFamily, Collectors.counting()));
            // Face counts per family come straight from the graphics environment, and each
            // family's face list must have exactly that many entries.
            JList<?> families = lists.get(0);
            for (int i = 0; i < families.getModel().getSize(); i++) {
                families.setSelectedIndex(i);
                assertEquals(faceCounts.get(families.getSelectedValue()), (long) faces.getModel().getSize(), (String) families.getSelectedValue());
            }
            return null;
        });
    }

    @Test
    void listModelsFollowTheirLists() throws Exception {
        onEdt(() -> {
            ListModelWrapper<String> wrapper = new ListModelWrapper<>(new ArrayList<>(List.of("a", "b", "c", "d")));
            JList<String> list = new JList<>(wrapper);
            list.setSelectedIndex(3);
            // retainAll removes b and c. If the wrapper reports exactly those rows as removed, the
            // selection at old index 3 follows d to index 1.
            wrapper.retainAll(List.of("a", "d"));
            assertEquals("d", list.getSelectedValue(), "the JList drops the removed rows, not others");

            DefaultListModel<String> delegate = new DefaultListModel<>();
            delegate.addElement("apple");
            delegate.addElement("banana");
            // The anonymous Filter overrides nothing and relies on its default behaviour.
            TextFilterableListModel<String> filtered = new TextFilterableListModel<>(delegate, new Filter<String>() {});
            assertEquals(2, filtered.getSize(), "filled from the start");
            // Both apple and banana contain "a", so both survive the filter, and the size drop
            // below comes only from the removal.
            filtered.filter("a", false);
            delegate.removeElement("banana");
            assertEquals(1, filtered.getSize(), "an element removed from the delegate goes");
            return null;
        });
    }

    @Test
    void progressDialogShowsProgressAndCancelOnlyCallsBack() throws Exception {
        AtomicInteger cancels = new AtomicInteger();
        // Built on the event dispatch thread, with onCancel overridden only to count its calls.
        FMProgressDialog progress = onEdt(() -> new FMProgressDialog(null, "Working") {
            @Override
            public void onCancel() {
                cancels.incrementAndGet();
            }
        });
        // showDialog is posted with invokeLater rather than run inside onEdt, so the test thread
        // only waits for the dialog to appear.
        SwingUtilities.invokeLater(progress::showDialog);
        waitFor(() -> progress.getDialog().isShowing());
        // Message and value are set from the test thread, and waitFor polls until the progress bar
        // shows 40.
        progress.setMessage("Step 2");
        progress.setValue(40);
        waitFor(() -> find(progress.getDialog(), JProgressBar.class).get(0).getValue() == 40);
        assertTrue(onEdt(() -> find(progress.getDialog(), c -> c instanceof JLabel && "Step 2".equals(((JLabel) c).getText())).size() == 1));

        // The dialog's first button is pressed as the cancel action.
        onEdt(() -> { find(progress.getDialog(), JButton.class).get(0).doClick(); return null; });
        assertEquals(1, cancels.get());
        // The dialog is still showing after cancel; it closes only through close().
        assertTrue(onEdt(() -> progress.getDialog().isShowing()));
        progress.close();
        waitFor(() -> !progress.getDialog().isDisplayable());
    }

    @Test
    void dialogBuilderMakesTheFirstButtonDefaultAndCancelCloses() throws Exception {
        // The first button added is the plain OK button; addButtonCancel supplies its own Cancel
        // button.
        JDialog dialog = onEdt(() -> new NortetixDialogBuilder(null, "Title", "Body")
                .addButtonOK(new JButton())
                .addButtonCancel()
                .build());
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        waitFor(dialog::isShowing);
        onEdt(() -> {
            assertEquals("Title", dialog.getTitle());
            // The first JButton found in the dialog is expected to be the root pane's default
            // button.
            assertSame(find(dialog, JButton.class).get(0), dialog.getRootPane().getDefaultButton());
            // The Cancel button is located by the look and feel's own cancel text, which varies by
            // locale.
            button(dialog, javax.swing.UIManager.getString("OptionPane.cancelButtonText")).doClick();
            return null;
        });
        waitFor(() -> !dialog.isDisplayable());
    }

    @Test
    void draggableListDropsWhatWasPressedWhereItIsReleased() throws Exception {
        AtomicReference<Transferable> dropped = new AtomicReference<>();
        AtomicReference<Point> at = new AtomicReference<>();
        JFrame frame = onEdt(() -> {
            JFrame f = new JFrame();
            JList<String> list = new JList<>(new String[]{"one", "two", "three"});
            // The handler turns the selected value into text and records what was dropped and
            // where.
            list.setTransferHandler(new SmoothDragTransferHandler() {
                @Override
                protected Transferable createTransferable(JComponent c) {
                    return new StringSelection(String.valueOf(list.getSelectedValue()));
                }

                @Override
                public void importData(Transferable transferable, Point dropLocation) {
                    dropped.set(transferable);
                    at.set(dropLocation);
                }
            });
            f.add(list);
            // apply installs a DraggableGlassPanel as the glass pane of the list's window.
            DraggableJListFactory.apply(list);
            // Index 1 is "two", the value the drop must carry.
            list.setSelectedIndex(1);
            f.pack();
            f.setVisible(true);
            return f;
        });
        try {
            JList<?> list = waitFor(() -> frame.isShowing() ? find(frame.getContentPane(), JList.class).get(0) : null);
            onEdt(() -> {
                assertTrue(frame.getGlassPane() instanceof DraggableGlassPanel);
                // A press at (5, 20) starts the drag and shows the glass pane; the release at (5,
                // 40) hides it and hands the drop to importData.
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, 5, 20, 1, false, MouseEvent.BUTTON1));
                assertTrue(frame.getGlassPane().isVisible());
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                        0, 5, 40, 1, false, MouseEvent.BUTTON1));
                assertFalse(frame.getGlassPane().isVisible());
                return null;
            });
            assertNotNull(dropped.get());
            assertEquals("two", dropped.get().getTransferData(DataFlavor.stringFlavor));
            // The drop location is the release point in the list's own coordinates.
            assertEquals(new Point(5, 40), at.get());
        } finally {
            onEdt(() -> { frame.dispose(); return null; });
        }

        // A list in a dialog with no owner frame gets the glass pane of its own dialog.
        JDialog dialog = onEdt(() -> {
            // The dialog is only packed and never shown, so the glass pane is set up as soon as
            // apply runs.
            JDialog d = new JDialog((JFrame) null);
            JList<String> list = new JList<>(new String[]{"one"});
            d.add(list);
            DraggableJListFactory.apply(list);
            d.pack();
            return d;
        });
        try {
            onEdt(() -> { assertTrue(dialog.getGlassPane() instanceof DraggableGlassPanel); return null; });
        } finally {
            onEdt(() -> { dialog.dispose(); return null; });
        }
    }

    @Test
    void tableModelNewListLinkEndAndChildSearch() throws Exception {
        onEdt(() -> {
            // The table model starts on first and is then switched to second.
            javax.swing.DefaultListModel<String> first = new javax.swing.DefaultListModel<>(), second = new javax.swing.DefaultListModel<>();
            PropertyTableModel table = new PropertyTableModel(first, new PropertyTableModel.PropertyDescriptorGroup(java.beans.Introspector.getBeanInfo(String.class), true));
            table.setListModel(second);
            List<Integer> insertedRows = new java.util.ArrayList<>();
            // Records the first row of each change event the table model fires.
            table.addTableModelListener(e -> insertedRows.add(e.getFirstRow()));
            first.addElement("old list");
            second.addElement("a");
            second.addElement("b");
            // Only second's two inserts arrive, at rows 0 and 1, so the table model no longer
            // follows first.
            assertEquals(List.of(0, 1), insertedRows);
            // The renderer uses a NumberFormat and is given a null cell value.
            assertEquals("", ((JLabel) new FormattingTableCellRenderer(java.text.NumberFormat.getInstance())
                    .getTableCellRendererComponent(new javax.swing.JTable(), null, false, false, 0, 0)).getText(), "a null cell renders empty");

            // A click on the link and one on the character just after it: only the first opens it.
            JLabel label = new JLabel("<html><a href=\"http://example.org/\">link</a> after</html>");
            // Sizing the label to its preferred size lays out its HTML view, so character bounds
            // can be measured.
            label.setSize(label.getPreferredSize());
            List<String> opened = new java.util.ArrayList<>();
            HyperlinkMouseAdapter links = new HyperlinkMouseAdapter(label, e -> opened.add(e.getDescription()));
            // The html client property holds the View that renders the label; its Document
            // supplies the plain text used to find " after".
            javax.swing.text.Document doc = ((javax.swing.text.View) label.getClientProperty("html")).getDocument();
            int after = doc.getText(0, doc.getLength()).indexOf(" after");
            // after - 1 is the last character of the link, and after is the space that follows it.
            for (int index : new int[]{after - 1, after}) {
                java.awt.Rectangle r = label.getAccessibleContext().getAccessibleText().getCharacterBounds(index);
                // Each click lands at the centre of that character's bounds.
                links.mouseClicked(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + r.width / 2, r.y + r.height / 2, 1, false));
            }
            assertEquals(List.of("http://example.org/"), opened);

            // A still click is reported once, by the toolkit's own click event; a release after a move (count 0) by the release.
            List<Integer> clicks = new java.util.ArrayList<>();
            // A MouseClickListener reports clicks through mouseClicked; the ids recorded below
            // show which raw event triggered each report.
            label.addMouseListener(new MouseClickListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    clicks.add(e.getID());
                }
            });
            // With count 1, the release stays in place and is followed by the toolkit's click
            // event. With count 0, the release moves 10 pixels and no click event is sent.
            for (int count : new int[]{1, 0}) {
                label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0, 5 + 10 * (1 - count), 5, count, false, MouseEvent.BUTTON1));
                if (count > 0) label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, count, false, MouseEvent.BUTTON1));
            }
            assertEquals(List.of(MouseEvent.MOUSE_CLICKED, MouseEvent.MOUSE_RELEASED), clicks);

            // The client's download folder chooser hides the panel of its file-name field.
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
            // With the mode set to directories only, the chooser's file-name field is still
            // present, so findChildRecursive finds a JTextComponent somewhere below it.
            chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
            assertNotNull(SwingUtils.findChildRecursive(chooser, javax.swing.text.JTextComponent.class));
            return null;
        });
    }
}
