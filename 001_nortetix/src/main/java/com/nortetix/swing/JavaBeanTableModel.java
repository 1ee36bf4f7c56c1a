/*
 * Presents a list of JavaBeans as a Swing table, with one row per bean and one column per named
 * property. Cells are read and written through the getters and setters found by introspection.
 * Construction turns each property name into a type, getter and setter, then registers a listener
 * on the source list so that additions, removals and changes become table events. A non-empty text
 * filter swaps the visible rows for a matching subset, and from then on every row, value and edit
 * call goes through that subset instead of the full list. Edits are refused while the read-only
 * flag is set or when a property has no setter.
 */
package com.nortetix.swing;

import com.nortetix.data.BeanUtils;
import com.nortetix.shared.StringUtils;

import java.awt.EventQueue;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaBeanTableModel<T> extends AbstractTableModel implements TextFilterable
//==================================================================================================
{
    /**
     * propertyNames, propertyTypes, columnHeaders, getters and setters are parallel arrays indexed
     * by column number, all of length columnCount once init has run.
     */
    private String[] propertyNames;
    private Class<?>[] propertyTypes;
    private String[] columnHeaders;
    private Method[] getters;
    private Method[] setters;
    private ListModel<T> data;
    /**
     * These are the rows the table shows. It is the same object as data until a non-empty filter
     * installs a filtered copy, and an empty filter sets it back to data. Row indices in
     * getValueAt, setValueAt and getValueForRow refer to this list.
     */
    private ListModel<T> visibleData;
    private int columnCount;
    // strong reference keeps the weakly registered listener alive as long as this model
    private ListDataListener dataListener;
    /**
     * Checked by isCellEditable and setValueAt; changing it fires no table event, so already
     * visible editors are not refreshed.
     */
    boolean readOnly;

    /**
     * Uses exactly the given property names as columns, in order; init resolves each one on
     * beanClass through BeanUtils.getPropertyNamed.
     */
    public JavaBeanTableModel(Class<T> beanClass, ListModel<T> data, String[] propertyNames) throws IntrospectionException
    //----------------------------------------------------------------------------------------------
    {
        if( beanClass == null || propertyNames == null || data == null)
            throw new IllegalArgumentException("You cannot pass a null as a parameter.");

        this.propertyNames = propertyNames;
        init(beanClass, data);
    }

    /**
     * Builds one column per introspected property except class, in the order
     * getPropertyDescriptors returns them. A null list becomes an empty wrapper so the model still
     * has a source to listen to. Introspection failures are rethrown unchecked.
     */
    public JavaBeanTableModel(Class<T> beanClass, @Nullable ListModel<T> data)
    //----------------------------------------------------------------------------------------------
    {
        try
        {
            if( beanClass == null )
                throw new IllegalArgumentException("You cannot pass a null as a parameter.");

            if( data == null )
                data = new ListModelWrapper<>(new ArrayList<T>(0));

            PropertyDescriptor[] properties = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
            // Sized one smaller than the descriptor count so that it exactly holds the descriptors
            // left after class is skipped below.
            String[] names = new String[properties.length - 1];
            int nameIndex = 0;

            for(PropertyDescriptor property : properties)
                if( ! property.getName().equals("class"))
                    names[nameIndex++] = property.getDisplayName();

            this.propertyNames = names;
            init(beanClass, data);
        }
        catch( IntrospectionException e )
        {
            throw new RuntimeException(e);
        }
    }

    private void init(Class<T> beanClass, ListModel<T> data) throws IntrospectionException
    //----------------------------------------------------------------------------------------------
    {
        // Headers default to a beautified form of each property name; setColumnHeaders can replace
        // them later.
        columnHeaders = new String[propertyNames.length];

        for( int i = 0; i < propertyNames.length; i++ )
        {
            String propertyName = propertyNames[i];

            columnHeaders[i] = StringUtils.beautifyAttributeName(propertyName);
        }

        int columnCount = columnHeaders.length;

        this.columnCount = propertyNames.length;
        this.getters = new Method[columnCount];
        this.setters = new Method[columnCount];
        this.propertyTypes = new Class<?>[columnCount];

        // Resolves each column's type, read method and write method once, so later cell access is
        // an array lookup plus a reflective call. A null getter makes the column read as null, and
        // a null setter makes it non-editable.
        for( int i = 0; i < columnCount; i++ )
        {
            String eachPropertyName = propertyNames[i];
            PropertyDescriptor descriptor = BeanUtils.getPropertyNamed(beanClass, eachPropertyName);
            propertyTypes[i] = descriptor.getPropertyType();
            getters[i] = descriptor.getReadMethod();
            setters[i] = descriptor.getWriteMethod();
        }

        this.data = data;
        visibleData = data;

        // The anonymous listener refers back to this model. The list reaches it only weakly,
        // through the wrapper, while dataListener holds it strongly, so the list alone does not
        // keep an otherwise unused model alive.
        data.addListDataListener(new WeakListDataListener<T>(dataListener = new ListDataListener()
        {
            @Override
            public void intervalAdded(final ListDataEvent e)
            {
                // List indices match table rows only while the unfiltered list is shown. Under a
                // filter, an element added at list index 5 may be absent from the filtered rows or
                // sit at row 2, so the whole table is refreshed instead.
                if( visibleData == data )
                    fireTableRowsInserted(e.getIndex0(), e.getIndex1());
                else
                    fireTableDataChanged();
            }

            @Override
            public void intervalRemoved(final ListDataEvent e)
            {
                if( visibleData == data )
                    fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
                else
                    fireTableDataChanged();
            }

            @Override
            public void contentsChanged(final ListDataEvent e)
            {
                // A content change carries no mapping to visible rows, so every row is refreshed
                // whether or not a filter is active.
                fireTableDataChanged();
            }
        }, data));
    }

    @Override
    public final int getRowCount()
    //----------------------------------------------------------------------------------------------
    {
        return visibleData.getSize();
    }

    @Override
    public final int getColumnCount()
    //----------------------------------------------------------------------------------------------
    {
        return columnCount;
    }

    public final T getValueForRow(int rowIndex)
    //----------------------------------------------------------------------------------------------
    {
        return visibleData.getElementAt(rowIndex);
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex)
    //----------------------------------------------------------------------------------------------
    {
        Object whichObject = visibleData.getElementAt(rowIndex);
        Method getter = getters[columnIndex];

        try
        {
            // Columns without a read method read as null.
            return getter == null ? null : getter.invoke(whichObject);
        }
        catch( Exception e )
        {
            getters[columnIndex] = null;    // a failed getter is not called again

            throw new RuntimeException("Unable to invoke " + getter + " on " + whichObject, e);
        }
    }

    @Override
    public final String getColumnName(int column)
    //----------------------------------------------------------------------------------------------
    {
        if( columnHeaders != null )
            return columnHeaders[column];
        else
            return propertyNames[column];

    }

    @Override
    public final Class<?> getColumnClass(int columnIndex)
    //----------------------------------------------------------------------------------------------
    {
        // JTable picks renderers and editors by column class, so primitive property types are
        // reported as their wrapper classes. For example, an int property yields Integer and gets
        // the numeric renderer.
        Class<?> type = propertyTypes[columnIndex];
        if( type.isPrimitive() )
        {
            if( type == boolean.class )
                type = Boolean.class;
            else if( type == byte.class )
                type = Byte.class;
            else if( type == char.class )
                type = Character.class;
            else if( type == short.class )
                type = Short.class;
            else if( type == int.class )
                type = Integer.class;
            else if( type == float.class )
                type = Float.class;
            else if( type == double.class )
                type = Double.class;
            else if( type == long.class )
                type = Long.class;
        }

        return type;
    }

    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex)
    //----------------------------------------------------------------------------------------------
    {
        if( readOnly )
            return false;
        else
            return setters[columnIndex] != null;
    }

    public final void setColumnHeaders(String[] columnHeaders)
    //----------------------------------------------------------------------------------------------
    {
        // The headers must match the column count one to one. The array is used as given, and no
        // header or structure event is fired.
        if( columnHeaders.length != columnCount )
            throw new IllegalStateException("columnHeaders array has " + columnHeaders.length + " elements; expected " + columnCount);

        this.columnHeaders = columnHeaders;
    }

    @Override
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex)
    //----------------------------------------------------------------------------------------------
    {
        if( readOnly )
            return;

        Object whichObject = visibleData.getElementAt(rowIndex);
        Method setter = setters[columnIndex];

        try
        {
            // The editor's value is passed to the setter unchanged; a type mismatch surfaces as
            // the wrapped RuntimeException below.
            setter.invoke(whichObject, aValue);
        }
        catch( Exception e )
        {
            throw new RuntimeException("Unable to invoke " + setter + " on " + whichObject + " with value " + aValue, e);
        }
    }

    public final ListModel<T> getData()
    //----------------------------------------------------------------------------------------------
    {
        return data;
    }

    public final ListModel<T> getVisibleData()
    //----------------------------------------------------------------------------------------------
    {
        return visibleData;
    }

    @Override
    public final void removeTableModelListener(final TableModelListener l)
    //----------------------------------------------------------------------------------------------
    {
        super.removeTableModelListener(l);
    }

    /**
     * Forwards list events to a weakly referenced listener. The first time an event arrives after
     * that listener has been collected, it deregisters itself from the list.
     */
    private final static class WeakListDataListener<T> implements ListDataListener
    //----------------------------------------------------------------------------------------------
    {
        final WeakReference<ListDataListener> ref;
        final ListModel<T> data;

        public WeakListDataListener(final ListDataListener listDataListener, final ListModel<T> data)
        //----------------------------------------------------------------------------------------------
        {
            this.ref = new WeakReference<>(listDataListener);
            this.data = data;
        }

        @Override
        public void intervalAdded(final ListDataEvent e)
        //----------------------------------------------------------------------------------------------
        {
            ListDataListener l = getListenerOrNull();

            if( l != null )
                l.intervalAdded(e);
        }

        @Override
        public void intervalRemoved(final ListDataEvent e)
        //----------------------------------------------------------------------------------------------
        {
            ListDataListener l = getListenerOrNull();

            if( l != null )
                l.intervalRemoved(e);
        }

        @Override
        public void contentsChanged(final ListDataEvent e)
        //----------------------------------------------------------------------------------------------
        {
            ListDataListener l = getListenerOrNull();

            if( l != null )
                l.contentsChanged(e);
        }

        public ListDataListener getListenerOrNull()
        //----------------------------------------------------------------------------------------------
        {
            ListDataListener listener = ref.get();

            // Removal happens only when an event is delivered; until then the wrapper stays
            // registered on the list and counts as a listener there.
            if( listener == null )
                removeListener();

            return listener;
        }

        private void removeListener()
        //----------------------------------------------------------------------------------------------
        {
            data.removeListDataListener(this);
        }
    }

    public final boolean isReadOnly()
    //----------------------------------------------------------------------------------------------
    {
        return readOnly;
    }

    public final void setReadOnly(final boolean readOnly)
    //----------------------------------------------------------------------------------------------
    {
        this.readOnly = readOnly;
    }

    /**
     * Computes the new row set on the calling thread, then hands it to the event dispatch thread.
     * An empty filter shows the full list. A narrowing filter searches only the rows already
     * visible, which is enough when the new text extends the old one; otherwise all data is
     * rescanned. Null elements never match.
     */
    @Override
    public final void filter(@NotNull String filterText, boolean narrowing)
    //----------------------------------------------------------------------------------------------
    {
        ListModel<T> newVisibleData;
        if( filterText.isEmpty() )
            newVisibleData = data;
        else
        {
            ListModel<T> startingSource = narrowing ? visibleData : data;
            ArrayList<T> filteredList = new ArrayList<>(startingSource.getSize());

            for( int i = 0; i < startingSource.getSize(); i++ )
            {
                // An interrupted run returns without posting anything, so visibleData keeps its
                // previous value and a newer filter call can take over.
                if( Thread.currentThread().isInterrupted() )
                    return;

                T eachObject = startingSource.getElementAt(i);

                if( eachObject != null && objectMatchesFilter(eachObject, filterText) )
                    filteredList.add(eachObject);
            }

            newVisibleData = new ListModelWrapper<>(filteredList);
        }

        // Table listeners such as JTable must be notified on the event dispatch thread, so the
        // swap and the event are posted there together even when filter runs on another thread.
        EventQueue.invokeLater(() -> {
            visibleData = newVisibleData;
            fireTableDataChanged();
        });
    }

    /**
     * Case-insensitive substring test on the bean's toString; subclasses can override it to match
     * on specific properties. For example, filter text "ab" matches an object whose toString is
     * "CAB".
     */
    protected boolean objectMatchesFilter(@NotNull T eachObject, String filterText)
    //----------------------------------------------------------------------------------------------
    {
        return eachObject.toString().toLowerCase().contains(filterText.toLowerCase());
    }


}
//==================================================================================================
// End of File
