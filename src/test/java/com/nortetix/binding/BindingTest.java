/*
 * Drives the binding classes through a minimal Bean whose value and child setters fire property
 * changes. It covers two-way sync along a dotted path, value conversion, Swing text fields, radio
 * buttons and the forwarding done by BoundValueHolder. The Swing part runs inside invokeAndWait on
 * the event thread, and the holder checks run after it on the test thread.
 */
package com.nortetix.binding;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BindingTest {
    public static class Bean {
        final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        Object value;
        Bean child;
        public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
        public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }
        public Object getValue() { return value; }
        /**
         * PropertyChangeSupport drops the event when old and new are equal and non-null, so
         * setting the same value again notifies nobody.
         */
        public void setValue(Object v) { Object old = value; value = v; pcs.firePropertyChange("value", old, v); }
        public Bean getChild() { return child; }
        public void setChild(Bean c) { Bean old = child; child = c; pcs.firePropertyChange("child", old, c); }
    }

    @Test
    void bindsBothWaysAlongAPath() throws Exception {
        Bean root = new Bean(), target = new Bean(), first = new Bean(), second = new Bean();
        root.setChild(first);
        // The path is followed from root.child to that child's value. Target is written on each
        // change, and writes from target go back to whichever child currently ends the path.
        Binding b = new Binding(root, "child.value", target, "value").install();
        first.setValue("x");
        assertEquals("x", target.getValue());
        target.setValue("y");
        assertEquals("y", first.getValue());
        second.setValue("z");
        // Swapping the child moves the binding to second, whose "z" is pushed to target at once.
        root.setChild(second);
        assertEquals("z", target.getValue(), "replacing a link of the path rebinds");
        b.uninstall();
        // After uninstall neither side listens, so target keeps "z".
        second.setValue("after");
        assertEquals("z", target.getValue());
        assertThrows(IllegalArgumentException.class, () -> Binding.getPropertyNamed(Bean.class, "nope"));
    }

    @Test
    void linksAndFormats() {
        Bean p = new Bean(), s = new Bean();
        p.setValue(true);
        Binding b = new Binding(p, "value", s, "value");
        // True shows as "yes", and the text "no" is written back as false.
        b.linkBooleanPrimary("yes", "no");
        b.install();
        assertEquals("yes", s.getValue());
        s.setValue("no");
        assertEquals(false, p.getValue());

        Bean n = new Bean(), text = new Bean();
        n.setValue(1234.5);
        Binding f = new Binding(n, "value", text, "value");
        // Formats 1234.5 as "1,234.5" with US grouping and parses "2,000" back into a number; the
        // check reads it through longValue, whatever Number type comes back.
        f.setFormat(NumberFormat.getInstance(Locale.US), true);
        f.install();
        assertEquals("1,234.5", text.getValue());
        text.setValue("2,000");
        assertEquals(2000L, ((Number) n.getValue()).longValue());

        Bean count = new Bean();
        count.setValue(7);
        DefaultBoundedRangeModel range = new DefaultBoundedRangeModel();
        // Install copies 7 into the int range model; the later null is skipped rather than
        // written, which leaves 7.
        new Binding(count, "value", range, "value").install();
        count.setValue(null);
        assertEquals(7, range.getValue(), "a null is not written to an int property");
    }

    @Test
    void swingComponentsAndHolder() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Bean bean = new Bean();
            bean.setValue("start");
            JTextField field = new JTextField();
            ComponentBinding cb = new ComponentBinding(bean, "value", field, "text");
            // With this set, setText alone writes the bean; no change of focus is needed.
            cb.setFireOnKeypress(true);
            cb.install();
            assertEquals("start", field.getText());
            field.setText("typed");
            assertEquals("typed", bean.getValue());

            Bean root = new Bean(), database = new Bean();
            root.setChild(database);
            List<Object> written = new ArrayList<>();
            // Records every value written into database; a third entry would mean the field wrote
            // its own text back along the path.
            database.addPropertyChangeListener(e -> written.add(e.getNewValue()));
            JTextField username = new JTextField();
            ComponentBinding path = new ComponentBinding(root, "child.value", username, "text");
            path.setFireOnKeypress(true);
            path.install();
            database.setValue("new");
            database.setValue(null);
            assertEquals(java.util.Arrays.asList("new", null), written, "the field's echo of a dotted path's change stays out of the bean");

            BindingButtonGroup group = new BindingButtonGroup();
            JRadioButton a = new JRadioButton("A"), c = new JRadioButton("C");
            group.add(a);
            group.add(c);
            // link returns the group, so the calls chain; each value is tied to one button model.
            group.link("alpha", a.getModel()).link("gamma", c.getModel());
            Bean choice = new Bean();
            // The group's linkedObject is the value of the selected button, and setting it selects
            // the matching button.
            new Binding(choice, "value", group, "linkedObject").install();
            c.setSelected(true);
            assertEquals("gamma", choice.getValue());
            choice.setValue("alpha");
            assertTrue(a.isSelected());
        });

        BoundValueHolder<Bean> holder = new BoundValueHolder<>();
        List<String> events = new ArrayList<>();
        holder.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        Bean held = new Bean();
        // Trace: setting held fires "value", held's change to 5 is forwarded as "value", and
        // setting null fires "value". Held's change to 6 is no longer forwarded, which gives three
        // events.
        holder.setValue(held);
        held.setValue(5);
        holder.setValue(null);
        held.setValue(6);
        assertEquals(List.of("value", "value", "value"), events, "changes inside the held bean are forwarded until it is replaced");
        Bean first = new Bean();
        BoundValueHolder<Bean> fromStart = new BoundValueHolder<>(first);
        List<Object> forwarded = new ArrayList<>();
        fromStart.addPropertyChangeListener(e -> forwarded.add(e.getNewValue()));
        // The listener was added after construction, yet this change still arrives, so the holder
        // listens to the value given to its constructor.
        first.setValue(7);
        assertEquals(List.of(7), forwarded, "the constructor's value is listened to");
    }
}
