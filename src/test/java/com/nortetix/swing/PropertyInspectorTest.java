/*
 * Builds a PropertyInspector over a small bean and edits each property through the component the
 * inspector chose for it. String gets a text field that writes on every change and follows the
 * bound name property, int a text field committed by its verifier, the enum a combo box, and Color
 * a registered editor. The last part swaps in a second bean and checks that the inspector's change
 * listeners move over to it.
 */
package com.nortetix.swing;

import static com.nortetix.swing.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class PropertyInspectorTest {

    public enum Shape { ROUND, SQUARE }

    /**
     * Only name is a bound property: its setter fires through pcs, which the add and remove
     * methods expose. count, shape and color change without notice.
     */
    public static class Bean {
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        private String name = "first";
        private int count = 1;
        private Shape shape = Shape.ROUND;
        private Color color = Color.RED;

        public String getName() { return name; }
        public void setName(String name) { String old = this.name; this.name = name; pcs.firePropertyChange("name", old, name); }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public Shape getShape() { return shape; }
        public void setShape(Shape shape) { this.shape = shape; }
        public Color getColor() { return color; }
        public void setColor(Color color) { this.color = color; }
        public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
        public void addPropertyChangeListener(String property, PropertyChangeListener l) { pcs.addPropertyChangeListener(property, l); }
        public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }
    }

    @Test
    void editsTheBeanThroughItsEditors() throws Exception {
        onEdt(() -> {
            Bean bean = new Bean();
            PropertyInspector inspector = new PropertyInspector(bean);
            // The inspector has no window, so its size and layout are set by hand before component
            // positions are read.
            inspector.setSize(inspector.getPreferredSize());
            inspector.doLayout();

            // String: the registered StringEditor's field writes through as it is edited.
            JTextField name = (JTextField) inspector.editorComponentFor("name");
            // The editor starts with the bean's current value.
            assertEquals("first", name.getText());
            name.setText("second");
            assertEquals("second", bean.getName());
            // ...and follows the bound property back.
            bean.setName("third");
            // The bean's change event updates the field without any action on the field itself.
            assertEquals("third", name.getText());

            // int: a plain field committed by its verifier.
            JTextField count = (JTextField) inspector.editorComponentFor("count");
            count.setText("7");
            // Calling verify, as a focus change would, parses the text and writes 7 into the bean.
            assertTrue(count.getInputVerifier().verify(count));
            assertEquals(7, bean.getCount());

            // enum: a combo box.
            ((JComboBox<?>) inspector.editorComponentFor("shape")).setSelectedItem(Shape.SQUARE);
            // Selecting an item in the combo box writes the enum constant straight to the bean.
            assertEquals(Shape.SQUARE, bean.getShape());

            // Color has the registered ColorEditor; every row got laid out in the two columns.
            assertTrue(inspector.editorComponentFor("color") != null);
            // A positive x means the name editor sits to the right of a label column.
            assertTrue(name.getX() > 0 && name.getWidth() > 0);

            // A new bean: the old one no longer reaches the inspector's listeners.
            java.util.List<Object> heard = new java.util.ArrayList<>();
            // This listener hears bean property changes relayed by the inspector.
            inspector.addBeanPropertyChangeListener(e -> heard.add(e.getNewValue()));
            Bean other = new Bean();
            inspector.setBean(other);
            // Only the change on the new bean should be heard; the old bean's event is expected to
            // go nowhere.
            bean.setName("old bean");
            other.setName("new bean");
            assertEquals(java.util.List.of("new bean"), heard);
            return null;
        });
    }
}
