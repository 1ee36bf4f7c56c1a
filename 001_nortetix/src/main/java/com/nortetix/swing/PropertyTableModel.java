/*
 * Presents the objects of a Swing ListModel as table rows and a group of bean properties as
 * columns, reading and writing each cell through the property's getter and setter by reflection.
 * The model registers itself on the list and turns insertions, removals and content changes there
 * into matching table events for its own listeners. PropertyDescriptorGroup holds the ordered
 * column properties and a set of disabled ones, and it caches the enabled list that fixes column
 * order and indices.
 */
package com.nortetix.swing;

import com.nortetix.data.BeanUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class PropertyTableModel implements TableModel, ListDataListener {
    private ListModel objects;
    private PropertyDescriptorGroup properties;
    private static final Object[] noArgs = new Object[0];
    /**
     * Listeners are notified in HashSet order, not in the order they were added. hasListeners
     * records whether the set is non-empty, so no event is built when nobody listens.
     */
    private Set tableListeners = new HashSet(1);
    private boolean hasListeners = false;

    public PropertyTableModel(ListModel objects, PropertyDescriptorGroup properties) {
        this.objects = objects;
        this.properties = properties;
        objects.addListDataListener(this);
    }

    /**
     * Moves this model's list listener from the old list to the new one, then sends a whole-table
     * change event even when no listener is registered.
     */
    public void setListModel(ListModel model) {
        objects.removeListDataListener(this);
        this.objects = model;
        objects.addListDataListener(this);
        TableModelEvent event = new TableModelEvent(this);
        fireContentsChanged(event);
    }

    public ListModel getListModel() {
        return objects;
    }

    public int getRowCount() {
        return objects.getSize();
    }

    public int getColumnCount() {
        return properties.getEnabledProperties().size();
    }

    public String getColumnName(int columnIndex) {
        try {
            // An out-of-range column is named with a single space instead of throwing.
            PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);
            return prop.getDisplayName();
        } catch (IndexOutOfBoundsException e) {
            return " ";
        }
    }

    public Class getColumnClass(int columnIndex) {
        try {
            PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);
            return prop.getPropertyType();
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Only the column's setter matters, so every row of a column is treated the same.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        try {
            PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);
            return prop.getWriteMethod() != null;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Object listObject = objects.getElementAt(rowIndex);
        try {
            PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);
            try {
                Object result = prop.getReadMethod().invoke(listObject, noArgs);
                // A Format stored on the descriptor under the key "format", as addProperty does,
                // turns the cell into formatted text, so the value can differ from the type
                // getColumnClass reports. Getter failures are rethrown unchecked, and an
                // out-of-range column yields null.
                Format format = (Format) prop.getValue("format");
                return format == null ? result : format.format(result);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Object listObject = objects.getElementAt(rowIndex);
        // Unlike the read methods, an out-of-range column throws here, and the value is written as
        // given, without going through any Format.
        PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);
        try {
            prop.getWriteMethod().invoke(listObject, new Object[] { aValue });
            if (hasListeners) {
                // Covers only the edited cell: for row 3, column 1, the event spans rows 3 to 3 in
                // column 1.
                TableModelEvent event = new TableModelEvent(this, rowIndex, rowIndex, columnIndex);
                fireContentsChanged(event);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public void addTableModelListener(TableModelListener l) {
        tableListeners.add(l);
        hasListeners = tableListeners.size() > 0;
    }

    public void removeTableModelListener(TableModelListener l) {
        tableListeners.remove(l);
        hasListeners = tableListeners.size() > 0;
    }

    public void intervalAdded(ListDataEvent e) {
        if (hasListeners) {
            // List index ranges map directly to row ranges, and column -1 is
            // TableModelEvent.ALL_COLUMNS.
            TableModelEvent tableEvent = new TableModelEvent(this, e.getIndex0(), e.getIndex1(), -1, TableModelEvent.INSERT);
            for (Iterator it = tableListeners.iterator(); it.hasNext();) {
                TableModelListener listener = (TableModelListener) it.next();
                listener.tableChanged(tableEvent);
            }
        }
    }

    public void intervalRemoved(ListDataEvent e) {
        if (hasListeners) {
            TableModelEvent tableEvent = new TableModelEvent(this, e.getIndex0(), e.getIndex1(), -1, TableModelEvent.DELETE);
            for (Iterator it = tableListeners.iterator(); it.hasNext();) {
                TableModelListener listener = (TableModelListener) it.next();
                listener.tableChanged(tableEvent);
            }
        }
    }

    public void contentsChanged(ListDataEvent e) {
        if (hasListeners) {
            TableModelEvent tableEvent = new TableModelEvent(this, e.getIndex0(), e.getIndex1(), -1, TableModelEvent.UPDATE);
            fireContentsChanged(tableEvent);
        }
    }

    private void fireContentsChanged(TableModelEvent tableEvent) {
        for (Iterator it = tableListeners.iterator(); it.hasNext();) {
            TableModelListener listener = (TableModelListener) it.next();
            listener.tableChanged(tableEvent);
        }
    }

    /**
     * Keeps every column property in order, plus the set of disabled ones; getEnabledProperties
     * derives the columns from both.
     */
    public static class PropertyDescriptorGroup {
        private BeanInfo beanInfo;
        private List properties;
        private List enabledProperties;
        private Set disabledProperties;

        /**
         * With false, the list starts empty and growable, ready for addProperty. With true, it
         * wraps the BeanInfo array through Arrays.asList, which has a fixed size, so adding to it
         * throws UnsupportedOperationException.
         */
        public PropertyDescriptorGroup(BeanInfo beanInfo, boolean addAllProperties) {
            this.beanInfo = beanInfo;
            if (addAllProperties) {
                setProperties(Arrays.asList(beanInfo.getPropertyDescriptors()));
            } else {
                setProperties(new ArrayList());
            }
        }

        public List getProperties() {
            return properties;
        }

        /**
         * A new list also forgets every disabled property and drops the cached enabled list.
         */
        public void setProperties(List input) {
            properties = input;
            disabledProperties = new HashSet();
            enabledProperties = null;
        }

        public void addProperty(PropertyDescriptor prop) {
            properties.add(prop);
            enabledProperties = null;
        }

        /**
         * The display name and format are set on the descriptor that BeanUtils.getPropertyNamed
         * returns; getColumnName and getValueAt read them back.
         */
        public PropertyDescriptor addProperty(String propertyName, String userPresentableName, Format formatter) throws IntrospectionException {
            PropertyDescriptor prop = BeanUtils.getPropertyNamed(beanInfo, propertyName);
            if (userPresentableName != null) {
                prop.setDisplayName(userPresentableName);
            }
            if (formatter != null) {
                prop.setValue("format", formatter);
            }
            addProperty(prop);
            return prop;
        }

        public void disableProperty(PropertyDescriptor whichProperty) {
            disabledProperties.add(whichProperty);
            enabledProperties = null;
        }

        public void enableProperty(PropertyDescriptor whichProperty) {
            disabledProperties.remove(whichProperty);
            enabledProperties = null;
        }

        public boolean isPropertyEnabled(PropertyDescriptor whichProperty) {
            return !disabledProperties.contains(whichProperty);
        }

        public List getEnabledProperties() {
            // Cached until a change to the properties or to the disabled set clears it. The order
            // of properties is kept, so disabling a property shifts later columns: with a, b and c
            // and b disabled, a is column 0 and c is column 1.
            if (enabledProperties == null) {
                enabledProperties = new ArrayList(properties);
                enabledProperties.removeAll(disabledProperties);
            }
            return enabledProperties;
        }
    }
}
