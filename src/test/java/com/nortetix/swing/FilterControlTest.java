/*
 * Checks that a FilterControl on a search field narrows a JavaBeanTableModel as text is typed. It
 * also checks that an edit through the filtered model reaches the right bean, and that clearing
 * the filter brings back every row, including one added in the meantime. Filtering finishes
 * asynchronously, so each step polls with waitFor before asserting.
 */
package com.nortetix.swing;

import static com.nortetix.swing.SwingTestSupport.onEdt;
import static com.nortetix.swing.SwingTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class FilterControlTest {

    /**
     * A bean whose getters become table columns. Only stock has a setter, which is what makes the
     * Stock column editable below.
     */
    public static class Item {
        private final String name;
        private int stock;

        public Item(String name, int stock) {
            this.name = name;
            this.stock = stock;
        }

        public String getName() { return name; }
        public int getStock() { return stock; }
        public void setStock(int stock) { this.stock = stock; }

        @Override
        public String toString() { return name; }
    }

    @Test
    void typingFiltersTheTableRows() throws Exception {
        // The wrapper is built over a mutable list, so the later add goes through it and updates
        // the model.
        ListModelWrapper<Item> items = new ListModelWrapper<>(new ArrayList<>(Arrays.asList(
                new Item("Blue Widget", 3), new Item("Red Widget", 5), new Item("Gadget", 1))));
        JavaBeanTableModel<Item> model = new JavaBeanTableModel<>(Item.class, items);
        JTextField search = new JTextField();
        onEdt(() -> {
            // The table gets an automatic row sorter, so the added row has to pass through a
            // sorted view.
            new JTable(model).setAutoCreateRowSorter(true);
            // With search on keystroke, each change to the field's text starts a new filter pass.
            new FilterControl(search, model).setSearchOnKeystroke(true).install();
            search.setText("wid");
            return null;
        });
        waitFor(() -> model.getRowCount() == 2);
        // Matching ignores case: "wid" keeps both Widget items in their list order, so Red Widget
        // is filtered row 1.
        assertEquals("Red Widget", onEdt(() -> model.getValueForRow(1).getName()));

        // A new search leaves one row; an edit through the table reaches the bean.
        onEdt(() -> { search.setText("red"); return null; });
        waitFor(() -> model.getRowCount() == 1);
        // Filtered row 0 is Red Widget, which sits at index 1 in the underlying list; the
        // assertion below checks the write landed there.
        onEdt(() -> { model.setValueAt(9, 0, model.findColumn("Stock")); return null; });
        assertEquals(9, items.get(1).getStock());

        // Clearing the text shows every row again, and a row added while still filtered reaches a sorted table.
        onEdt(() -> { search.setText(""); items.add(new Item("Widget Pro", 2)); return null; });
        waitFor(() -> model.getRowCount() == 4);
    }
}
