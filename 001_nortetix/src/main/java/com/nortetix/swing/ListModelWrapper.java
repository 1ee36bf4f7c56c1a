/*
 * Wraps a plain List so that one object serves as a java.util.List, a Swing list and combo-box
 * model, and a one-column table model at once. Each mutator first checks the immutable flag and
 * bumps a modification count, then changes the wrapped list and reports the affected index range.
 * List data listeners and table model listeners share one EventListenerList, so a single change
 * produces both a ListDataEvent and the matching TableModelEvent. Event delivery can be suspended
 * in nested pairs and ends with one full-range change event. The iterators compare the
 * modification count to detect changes made outside them.
 */
package com.nortetix.swing;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class ListModelWrapper<E> implements List<E>, ListModel<E>, ComboBoxModel<E>, TableModel, Serializable
//==================================================================================================
{
    private static final long serialVersionUID = 1L;

    /**
     * Changes made directly to this list, bypassing the wrapper, fire no events and do not bump
     * modCount.
     */
    private List<E> data;
    /**
     * Holds both ListDataListener and TableModelListener entries, each keyed by its class; it is
     * transient and rebuilt in readObject.
     */
    private transient EventListenerList listListeners = new EventListenerList();
    /**
     * The combo-box selection; setSelectedItem does not require it to be an element of data.
     */
    private E selectedItem;
    /**
     * When set, mutators throw UnsupportedOperationException. clear on an empty list and addAll
     * with an empty collection return before the check; reads and setSelectedItem still work.
     */
    private boolean immutable;

    /**
     * Incremented by checkMutable before each mutation through the wrapper; the iterators compare
     * it with the value they captured.
     */
    protected transient int modCount = 0;
    private transient LinkedList<ListSelectionListener> listSelectionListeners;

    public ListModelWrapper(List<E> data)
    //----------------------------------------------------------------------------------------------
    {
        if( data == null )
            throw new IllegalArgumentException("ListModelWrapper created with null value");

        this.data = data;
    }

    public List<E> getWrappedList()
    //----------------------------------------------------------------------------------------------
    {
        return data;
    }

    public void setWrappedList(List<E> newValue)
    //----------------------------------------------------------------------------------------------
    {
        if( isImmutable() )
            throw new UnsupportedOperationException("ListModelWrapper is immutable");

        if( newValue == null )
            throw new IllegalArgumentException("setWrappedList called with null value");

        // The event names every row, so tables treat it as a full data change and pick up the
        // new row count.
        this.data = newValue;

        fireListEvent(ListDataEvent.CONTENTS_CHANGED, 0, Integer.MAX_VALUE);
    }

    public boolean isImmutable()
    //----------------------------------------------------------------------------------------------
    {
        return immutable;
    }

    public void setImmutable(boolean immutable)
    //----------------------------------------------------------------------------------------------
    {
        this.immutable = immutable;
    }

    /**
     * Runs at the start of each mutator, before the wrapped list changes, so an immutable wrapper
     * throws without any side effect.
     */
    private void checkMutable()
    //----------------------------------------------------------------------------------------------
    {
        if( immutable )
            throw new UnsupportedOperationException("ListModelWrapper is immutable");

        ++modCount;
    }

    /**
     * Nesting depth of enableListEvents(false) calls; fireListEvent delivers nothing while it is
     * above zero.
     */
    private transient short disableCount = 0;    // means enabled
    private transient BitSet modifiedItems = null;

    /**
     * Calls must be paired: each false raises the depth and each true lowers it, and a true at
     * depth zero is ignored. Only the true call that brings the depth back to zero fires a single
     * CONTENTS_CHANGED over every row, standing in for everything suppressed meanwhile. For
     * example, false, false, true, true fires one event, on the last call.
     */
    public void enableListEvents(boolean isEnabled)
    //----------------------------------------------------------------------------------------------
    {
        if( isEnabled )
        {
            if( disableCount > 0 )
            {
                --disableCount;

                if( disableCount == 0 )
                {
                    fireListEvent(ListDataEvent.CONTENTS_CHANGED, 0, Integer.MAX_VALUE);
                    modifiedItems = null;
                }
            }
        }
        else
        {
            if( disableCount == 0 )
                modifiedItems = new BitSet(size());

            ++disableCount;
        }
    }

    /**
     * Because the finally block restores events, listeners get exactly one full-range change event
     * once sorting ends, even if the comparator throws.
     */
    @Override
    public void sort(Comparator<? super E> comparator)
    //----------------------------------------------------------------------------------------------
    {
        checkMutable();

        try
        {
            enableListEvents(false);
            Collections.sort(data, comparator);
        }
        finally
        {
            enableListEvents(true);
        }
    }

    @Override
    public boolean add(@Nullable E o)
    //----------------------------------------------------------------------------------------------
    {
        checkMutable();

        boolean result = data.add(o);
        // The element is appended, so its index is the new last position; adding to a 3-element
        // list reports INTERVAL_ADDED 3..3.
        int index = data.size() - 1;

        fireListEvent(ListDataEvent.INTERVAL_ADDED, index, index);

        return result;
    }

    @Override
    public void add(int index, @Nullable E element)
    //----------------------------------------------------------------------------------------------
    {
        checkMutable();
        data.add(index, element);
        fireListEvent(ListDataEvent.INTERVAL_ADDED, index, index);
    }

    @Override
    public boolean addAll(Collection<? extends E> c)
    //----------------------------------------------------------------------------------------------
    {
        // An empty collection returns before checkMutable, so nothing is counted or fired and the
        // result is false.
        if( c.isEmpty() )
            return false;

        // Both indices are computed before the add: appending 2 elements to a 3-element list
        // reports 3..4.
        int index = data.size();
        int lastIndex = index + c.size() - 1;

        checkMutable();

        boolean result = data.addAll(c);
        fireListEvent(ListDataEvent.INTERVAL_ADDED, index, lastIndex);

        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c)
    //----------------------------------------------------------------------------------------------
    {
        if( c.isEmpty() )
            return false;

        // For example, inserting 3 elements at index 1 reports the range 1..3.
        int lastIndex = index + c.size() - 1;

        checkMutable();

        boolean result = data.addAll(index, c);

        fireListEvent(ListDataEvent.INTERVAL_ADDED, index, lastIndex);

        return result;
    }

    @Override
    public boolean remove(Object o)
    //----------------------------------------------------------------------------------------------
    {
        // The index is taken before removal because the event must name where the element was. A
        // missing element fires nothing, though checkMutable still counts the call.
        int index = data.indexOf(o);
        checkMutable();

        boolean result = data.remove(o);

        if( result )
            fireListEvent(ListDataEvent.INTERVAL_REMOVED, index, index);

        return result;
    }

    @Override
    public E remove(int index)
    //----------------------------------------------------------------------------------------------
    {
        checkMutable();

        E result = data.remove(index);

        fireListEvent(ListDataEvent.INTERVAL_REMOVED, index, index);

        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    //----------------------------------------------------------------------------------------------
    {
        boolean result = false;
        checkMutable();

        // Each occurrence is removed through remove(int), so every removal fires its own one-row
        // event and bumps modCount again. The index is looked up afresh after each removal because
        // later elements shift down.
        for( Object o : c )
        {
            int index = data.indexOf(o);

            while( index != -1 )
            {
                remove(index);

                result = true;
                index = data.indexOf(o);
            }
        }

        return result;
    }

    @Override
    public boolean retainAll(@NotNull Collection<?> c)
    //----------------------------------------------------------------------------------------------
    {
        checkMutable();

        boolean result = false;
        // From the end, so each event names the element's position at the moment it is removed.
        for( int index = data.size() - 1; index >= 0; index-- )
        {
            if( !c.contains(data.get(index)) )
            {
                data.remove(index);
                fireListEvent(ListDataEvent.INTERVAL_REMOVED, index, index);
                result = true;
            }
        }

        return result;
    }

    @Override
    public void clear()
    //----------------------------------------------------------------------------------------------
    {
        // An empty list returns before checkMutable, so clearing an empty immutable wrapper does
        // not throw and fires no event.
        if( data.size() == 0 )
            return;

        checkMutable();

        int lastIndex = data.size() - 1;
        data.clear();
        fireListEvent(ListDataEvent.INTERVAL_REMOVED, 0, lastIndex);
    }

    @Override
    public E set(int index, E element)
    //----------------------------------------------------------------------------------------------
    {
        checkMutable();
        E result = data.set(index, element);

        // A replacement is reported as a one-row content change, which table listeners receive as
        // UPDATE.
        fireListEvent(ListDataEvent.CONTENTS_CHANGED, index, index);
        return result;
    }

    @Override
    public int size()
    //----------------------------------------------------------------------------------------------
    {
        return data.size();
    }

    @Override
    public boolean isEmpty()
    //----------------------------------------------------------------------------------------------
    {
        return data.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    //----------------------------------------------------------------------------------------------
    {
        return data.contains(o);
    }

    @Override
    public Iterator<E> iterator()
    //----------------------------------------------------------------------------------------------
    {
        // The iterators read through get and size and mutate through the wrapper's own methods, so
        // changes made with them fire events like any other.
        return new Itr();
    }

    @Override
    public Object[] toArray()
    //----------------------------------------------------------------------------------------------
    {
        return data.toArray();
    }

    @Override
    public <T> T[] toArray(@NotNull T[] a)
    //----------------------------------------------------------------------------------------------
    {
        return data.toArray(a);
    }

    @Override
    public boolean containsAll(@NotNull Collection<?> c)
    //----------------------------------------------------------------------------------------------
    {
        return data.containsAll(c);
    }

    @Override
    public E get(int index)
    //----------------------------------------------------------------------------------------------
    {
        return data.get(index);
    }

    @Override
    public int indexOf(Object o)
    //----------------------------------------------------------------------------------------------
    {
        return data.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o)
    //----------------------------------------------------------------------------------------------
    {
        return data.lastIndexOf(o);
    }

    @Override
    public ListIterator<E> listIterator()
    //----------------------------------------------------------------------------------------------
    {
        return new ListItr(0);
    }

    @Override
    public ListIterator<E> listIterator(int index)
    //----------------------------------------------------------------------------------------------
    {
        return new ListItr(index);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex)
    //----------------------------------------------------------------------------------------------
    {
        // The returned view comes straight from the wrapped list, so changes through it fire no
        // events and do not bump modCount.
        return data.subList(fromIndex, toIndex);
    }

    @Override
    public int getSize()
    //----------------------------------------------------------------------------------------------
    {
        return data.size();
    }

    @Override
    public E getElementAt(int index)
    //----------------------------------------------------------------------------------------------
    {
        return data.get(index);
    }

    @Override
    public void addListDataListener(ListDataListener l)
    //----------------------------------------------------------------------------------------------
    {
        listListeners.add(ListDataListener.class, l);
    }

    @Override
    public void removeListDataListener(ListDataListener l)
    //----------------------------------------------------------------------------------------------
    {
        listListeners.remove(ListDataListener.class, l);
    }

    /**
     * The list is created on first use and is not serialized; only setSelectedItem notifies these
     * listeners.
     */
    public void addListSelectionListener(ListSelectionListener listener)
    //----------------------------------------------------------------------------------------------
    {
        if( listSelectionListeners == null )
            listSelectionListeners = new LinkedList<>();

        listSelectionListeners.add(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener)
    //----------------------------------------------------------------------------------------------
    {
        if( listSelectionListeners != null )
            listSelectionListeners.remove(listener);
    }

    @Override
    public int getRowCount()
    //----------------------------------------------------------------------------------------------
    {
        return getSize();
    }

    @Override
    public int getColumnCount()
    //----------------------------------------------------------------------------------------------
    {
        // As a table, the wrapper has a single column holding the element itself; its name is just
        // the index as text, "0".
        return 1;
    }

    @Override
    public String getColumnName(int columnIndex)
    //----------------------------------------------------------------------------------------------
    {
        return String.valueOf(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    //----------------------------------------------------------------------------------------------
    {
        return Object.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    //----------------------------------------------------------------------------------------------
    {
        return true;
    }

    @Override
    public E getValueAt(int rowIndex, int columnIndex)
    //----------------------------------------------------------------------------------------------
    {
        // Any other column has no data: reads here give null, and writes in setValueAt are
        // ignored.
        if( columnIndex != 0 )
            return null;

        return get(rowIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    //----------------------------------------------------------------------------------------------
    {
        if( columnIndex != 0 )
            return;

        set(rowIndex, (E) aValue);
    }

    @Override
    public void addTableModelListener(TableModelListener l)
    //----------------------------------------------------------------------------------------------
    {
        listListeners.add(TableModelListener.class, l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l)
    //----------------------------------------------------------------------------------------------
    {
        listListeners.remove(TableModelListener.class, l);
    }

    /**
     * Does nothing while events are suspended. EventListenerList stores class and listener in
     * alternating slots, so the loop steps by two from the end and notifies the most recently
     * added listener first. Each event object is built once, on first need, and shared by all
     * listeners of its kind. List event types map to INSERT, DELETE or UPDATE table events over
     * the same rows in column 0.
     */
    private void fireListEvent(int type, int index0, int index1)
    //----------------------------------------------------------------------------------------------
    {
        if( disableCount > 0 )
            return;

        Object[] listeners = listListeners.getListenerList();

        ListDataEvent listEvent = null;
        TableModelEvent tableEvent = null;

        for( int i = listeners.length - 2; i >= 0; i -= 2 )
        {
            if( listeners[i] == ListDataListener.class )
            {
                ListDataListener eachListListener = (ListDataListener) listeners[i + 1];

                if( listEvent == null )
                    listEvent = new ListDataEvent(this, type, index0, index1);

                switch( type )
                {
                    case ListDataEvent.CONTENTS_CHANGED:
                        eachListListener.contentsChanged(listEvent);
                        break;

                    case ListDataEvent.INTERVAL_ADDED:
                        eachListListener.intervalAdded(listEvent);
                        break;

                    case ListDataEvent.INTERVAL_REMOVED:
                        eachListListener.intervalRemoved(listEvent);
                        break;
                }
            }
            else if( listeners[i] == TableModelListener.class )
            {
                TableModelListener eachTableListener = (TableModelListener) listeners[i + 1];

                if( tableEvent == null )
                {
                    int tableEventType;

                    if( type == ListDataEvent.INTERVAL_ADDED )
                        tableEventType = TableModelEvent.INSERT;
                    else if( type == ListDataEvent.INTERVAL_REMOVED )
                        tableEventType = TableModelEvent.DELETE;
                    else
                        tableEventType = TableModelEvent.UPDATE;

                    tableEvent = new TableModelEvent(this, index0, index1, 0, tableEventType);
                }

                eachTableListener.tableChanged(tableEvent);
            }
        }
    }

    /**
     * Counts list data and table model listeners together, including a JavaBeanTableModel's weak
     * wrapper until it deregisters.
     */
    public int getListenerCount()
    //----------------------------------------------------------------------------------------------
    {
        return listListeners.getListenerCount();
    }

    /**
     * Fail-fast iterator over the wrapper. expectedModCount starts as the modCount seen at
     * creation, and any mutation through the wrapper from elsewhere makes the next checked call
     * throw ConcurrentModificationException.
     */
    private class Itr implements Iterator<E>
    //----------------------------------------------------------------------------------------------
    {
        int cursor = 0;
        int lastRet = -1;
        int expectedModCount = modCount;

        public boolean hasNext()
        //----------------------------------------------------------------------------------------------
        {
            return cursor != size();
        }

        public E next()
        //----------------------------------------------------------------------------------------------
        {
            checkForComodification();

            try
            {
                E next = get(cursor);
                lastRet = cursor++;
                return next;
            }
            catch( IndexOutOfBoundsException e )
            {
                // Running past the end is reported as NoSuchElementException, unless the list was
                // modified meanwhile, in which case this check throws first.
                checkForComodification();
                throw new NoSuchElementException();
            }
        }

        public void remove()
        //----------------------------------------------------------------------------------------------
        {
            if( lastRet == -1 )
                throw new IllegalStateException();

            checkForComodification();

            try
            {
                ListModelWrapper.this.remove(lastRet);

                // Elements after the removed one shift left, so the cursor moves back to keep the
                // same next element: after next() returned index 2, cursor 3 becomes 2. After
                // previous(), lastRet equals cursor and no adjustment is needed.
                if( lastRet < cursor )
                    cursor--;

                lastRet = -1;
                // The removal went through the wrapper and bumped modCount, so the iterator
                // resyncs to accept its own change.
                expectedModCount = modCount;
            }
            catch( IndexOutOfBoundsException e )
            {
                throw new ConcurrentModificationException();
            }
        }

        final void checkForComodification()
        //----------------------------------------------------------------------------------------------
        {
            if( modCount != expectedModCount )
                throw new ConcurrentModificationException(
                        "Mod count was " + modCount + "; expected " + expectedModCount + ".");
        }
    }

    private class ListItr extends Itr implements ListIterator<E>
    //----------------------------------------------------------------------------------------------
    {
        ListItr(int index)
        //----------------------------------------------------------------------------------------------
        {
            super();
            cursor = index;
        }

        public boolean hasPrevious()
        //----------------------------------------------------------------------------------------------
        {
            return cursor != 0;
        }

        public E previous()
        //----------------------------------------------------------------------------------------------
        {
            checkForComodification();

            try
            {
                // Moving back sets both cursor and lastRet to the returned index, so a following
                // remove or set acts on that element.
                int i = cursor - 1;
                E previous = get(i);
                cursor = i;
                lastRet = i;

                return previous;
            }
            catch( IndexOutOfBoundsException e )
            {
                checkForComodification();
                throw new NoSuchElementException();
            }
        }

        public int nextIndex()
        //----------------------------------------------------------------------------------------------
        {
            return cursor;
        }

        public int previousIndex()
        //----------------------------------------------------------------------------------------------
        {
            return cursor - 1;
        }

        public void set(E o)
        //----------------------------------------------------------------------------------------------
        {
            if( lastRet == -1 )
                throw new IllegalStateException();

            checkForComodification();

            try
            {
                ListModelWrapper.this.set(lastRet, o);
                expectedModCount = modCount;
            }
            catch( IndexOutOfBoundsException e )
            {
                throw new ConcurrentModificationException();
            }
        }

        public void add(E o)
        //----------------------------------------------------------------------------------------------
        {
            checkForComodification();

            try
            {
                // The element is inserted before the cursor and the cursor moves past it, so
                // next() still returns the element that was next before. lastRet is cleared so
                // that remove or set cannot directly follow.
                ListModelWrapper.this.add(cursor++, o);
                lastRet = -1;
                expectedModCount = modCount;
            }
            catch( IndexOutOfBoundsException e )
            {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Writes only the default form, which holds data, selectedItem and immutable. Listeners,
     * modCount and the suspension depth are transient.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    //----------------------------------------------------------------------------------------------
    {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    //----------------------------------------------------------------------------------------------
    {
        in.defaultReadObject();
        // Transient fields come back as defaults, so the listener list, which every add and fire
        // call uses without a null check, is recreated here. The restored wrapper has no listeners
        // and events enabled.
        listListeners = new EventListenerList();
    }

    /**
     * Stores the item without checking mutability or membership. Each selection listener gets an
     * event at the item's index in data, or -1 when it is absent. Every list data listener then
     * gets CONTENTS_CHANGED with indices -1 and -1, which a JavaBeanTableModel over this wrapper
     * answers by refreshing its whole table. Both notifications bypass the suspension counter, and
     * table listeners are not told.
     */
    @Override
    public void setSelectedItem(Object anItem)
    //----------------------------------------------------------------------------------------------
    {
        selectedItem = (E) anItem;

        if( listSelectionListeners != null )
        {
            for( ListSelectionListener listSelectionListener : listSelectionListeners )
            {
                int index = data.indexOf(anItem);

                ListSelectionEvent event = new ListSelectionEvent(this, index, index, false);

                listSelectionListener.valueChanged(event);
            }
        }

        ListDataEvent dataEvent = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);

        for( ListDataListener dataListener : listListeners.getListeners(ListDataListener.class) )
            dataListener.contentsChanged(dataEvent);
    }

    @Override
    public E getSelectedItem()
    //----------------------------------------------------------------------------------------------
    {
        return selectedItem;
    }
}
//==================================================================================================
// End of File
