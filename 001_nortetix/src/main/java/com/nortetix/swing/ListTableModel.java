/*
 * Adapts an in-memory list so one object can serve as a Swing table model, a Swing list model and
 * a java.util.List at once. Rows are the list's elements in order. Each Column supplies a header,
 * a declared cell class, a reader that turns an element into that column's cell value, and an
 * optional writer that makes the column editable. The mutating List methods written here change
 * the private backing list and then notify each registered TableModelListener with an event sized
 * to the change, so an attached table redraws only the affected rows where that range is known.
 * Read-only List methods delegate straight to the backing list.
 */
package com.nortetix.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListTableModel<T> implements TableModel, ListModel<T>, List<T> {
    private static final Logger log = Logger.getLogger(ListTableModel.class.getName());

    /**
     * Describes one table column; a null writer makes every cell in the column read-only, as
     * checked by isCellEditable and setValueAt.
     */
    public static final class Column<C, T> {
        private final String name;
        private final Class<C> type;
        private final Function<T,C> reader;
        private final Consumer<Object> writer;

        public Column(@NotNull String name, Class<C> type, @NotNull Function<T,C> reader, @Nullable Consumer<Object> writer) {
            this.name   = name;
            this.type   = type;
            this.reader = reader;
            this.writer = writer;
        }

    }

    private final List<TableModelListener> listeners= new ArrayList<>();
    /**
     * Replaced wholesale by setElements; the constructor and setElements each copy the given list,
     * so later changes to the caller's list are not seen by the model and raise no events.
     */
    private       List<T>                  elements = new ArrayList<>();
    /**
     * Column order here is the table's column order; column indices passed in by Swing index
     * straight into this array.
     */
    private final Column<?,T>[]            columns;

    public ListTableModel(List<T> elements, Column<?,T> ... columns) {
        this.elements = new ArrayList<>(elements);
        this.columns  = columns;
    }

    /**
     * Copies the list and fires a whole-table change event, since the row counts before and after
     * may differ arbitrarily.
     */
    public void setElements(@NotNull List<T> elements) {
        this.elements = new ArrayList<>(elements);
        listeners.forEach(listener -> listener.tableChanged(new TableModelEvent(this)));
    }

    @Override public int getRowCount() { return elements.size(); }
    @Override public int getColumnCount() { return columns.length; }

    @Nls @Override public String getColumnName(int columnIndex) { return columns[columnIndex].name; }
    @Override public Class<?> getColumnClass(int columnIndex) { return columns[columnIndex].type; }
    @Override public boolean isCellEditable(int rowIndex, int columnIndex) { return columns[columnIndex].writer != null; }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return columns[columnIndex].reader.apply(elements.get(rowIndex));
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Fails with a NullPointerException naming the column when it has no writer; otherwise
        // hands the value to the writer and then fires a single-cell update for that row and
        // column.
        Objects.requireNonNull(
            columns[columnIndex].writer,
            "Column index "+columnIndex+" '"+columns[columnIndex].name+"' is not writeable"
        ).accept(aValue);

        var evt = new TableModelEvent(this, rowIndex, rowIndex, columnIndex, TableModelEvent.UPDATE);
        listeners.forEach(listener -> listener.tableChanged(evt));
    }

    @Override public void addTableModelListener   (TableModelListener l) { this.listeners.add(l); }
    @Override public void removeTableModelListener(TableModelListener l) { this.listeners.remove(l); }

    @Override public int getSize() { return elements.size(); }
    @Override public T getElementAt(int index) { return elements.get(index); }

    @Override public void addListDataListener(ListDataListener l) { }
    @Override public void removeListDataListener(ListDataListener l) { }

    /**
     * Appends and reports an insert of the single new last row; adding to a 4-row list reports
     * rows 4 to 4.
     */
    @Override public boolean add(T t) {
        this.elements.add(t);
        var evt = new TableModelEvent(this, elements.size()-1, elements.size()-1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
        listeners.forEach(listener -> listener.tableChanged(evt));
        return true;
    }

    @Override public boolean remove(Object o) {
        // Removes the first element equal to o by delegating to remove(int), so the same delete
        // event is fired.
        var index = elements.indexOf(o);
        if (index != -1) {
            remove(index);
            return true;
        }
        return false;
    }

    @Override public boolean addAll(@NotNull Collection<? extends T> c) {
        int oldSize = elements.size();
        this.elements.addAll(c);
        if (!c.isEmpty()) {
            // The inserted block starts at the old size; adding 2 elements to 3 reports rows 3 to
            // 4. An empty collection fires nothing.
            var evt = new TableModelEvent(this, oldSize, oldSize + c.size() - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
            listeners.forEach(listener -> listener.tableChanged(evt));
        }
        return true;
    }

    @Override public boolean addAll(int index, @NotNull Collection<? extends T> c) {
        this.elements.addAll(index, c);
        if (!c.isEmpty()) {
            // The inserted block starts at the given index; inserting 3 elements at index 1
            // reports rows 1 to 3, and the rows after it shift down.
            var evt = new TableModelEvent(this, index, index + c.size() - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
            listeners.forEach(listener -> listener.tableChanged(evt));
        }
        return true;
    }

    @Override public void clear() {
        this.elements.clear();
        var evt = new TableModelEvent(this);
        listeners.forEach(listener -> listener.tableChanged(evt));
    }

    /**
     * The event is built from the index before removal; if the index is out of range, remove
     * throws and no listener is notified.
     */
    @Override public T remove(int index) {
        var evt = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
        var result = this.elements.remove(index);
        listeners.forEach(listener -> listener.tableChanged(evt));
        return result;
    }

    @Override public void sort(Comparator<? super T> c) {
        // A snapshot of the old order lets the loop below compare positions after sorting.
        var oldList = new ArrayList<>(this.elements);
        this.elements.sort(c);

        // At this point the order of elements may or may not have changed.
        // The next section identifies the first element that changed position;
        // the rows before it can be left unchanged.
        //
        int index = 0;
        var oldIterator = oldList.iterator();
        var newIterator = this.elements.iterator();
        while (oldIterator.hasNext() && newIterator.hasNext()) {
            // Compares by identity, not equals, so equal but distinct objects that trade places
            // count as moved.
            if (oldIterator.next() != newIterator.next()) { break; }
            index++;
        }
        // If an iterator still has elements, we broke out before the last element.
        // This means we know the first different element. Otherwise, nothing had changed and an event
        // should not be sent.
        //
        if (oldIterator.hasNext() || newIterator.hasNext()) {
            // Reports rows from the first moved position to the end; sorting [a, b, c] into [a, c,
            // b] stops at index 1 and updates rows 1 to 2.
            var evt = new TableModelEvent(this, index, this.elements.size() - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
            listeners.forEach(listener -> listener.tableChanged(evt));
        }
    }

    @Override public T get(int index) { return elements.get(index); }
    @Override public int size() { return elements.size(); }
    @Override public boolean isEmpty() { return elements.isEmpty(); }
    @Override public boolean contains(Object o) { return elements.contains(o); }
    @NotNull @Override public Iterator<T> iterator() { return this.elements.iterator(); }
    @NotNull @Override public Object[] toArray() { return this.elements.toArray(); }
    @NotNull @Override public <T1> T1[] toArray(@NotNull T1[] a) { return this.elements.toArray(a); }
    @Override public boolean containsAll(@NotNull Collection<?> c) { return this.elements.containsAll(c); }

    @Override
    public T set(int index, T element) {
        // Replaces in place and reports an update of that row across all columns, since every
        // column's reader may see a different value for the new element.
        var result = this.elements.set(index, element);
        var evt = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
        listeners.forEach(listener -> listener.tableChanged(evt));
        return result;
    }

    @Override
    public void add(int index, T element) {
        this.elements.add(index, element);
        // Reports an insert of one row at the given index; the rows at and after it shift down by
        // one.
        var evt = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
        listeners.forEach(listener -> listener.tableChanged(evt));
    }

    @Override public int indexOf(Object o) {
        return this.elements.indexOf(o);
    }

    @NotNull
    @Override public List<T> subList(int fromIndex, int toIndex) {
        // Returns a view of the backing list; changes made through it reach the elements but fire
        // no table events.
        return this.elements.subList(fromIndex, toIndex);
    }

    @Override
    public int lastIndexOf(Object o) {
        return this.elements.lastIndexOf(o);
    }

    @Override
    public boolean removeAll(@NotNull Collection<?> c) {
        // Removed elements may be scattered, so a whole-table change is fired, and only when
        // something was removed.
        boolean result = this.elements.removeAll(c);
        if (result) {
            var evt = new TableModelEvent(this);
            listeners.forEach(listener -> listener.tableChanged(evt));
        }
        return result;
    }

    @Override
    public boolean retainAll(@NotNull Collection<?> c) {
        // Follows the same rule as removeAll: a whole-table change, fired only when the list
        // actually shrank.
        boolean result = this.elements.retainAll(c);
        if (result) {
            var evt = new TableModelEvent(this);
            listeners.forEach(listener -> listener.tableChanged(evt));
        }
        return result;
    }

    // Not implemented.
    @NotNull
    @Override public ListIterator<T> listIterator() { throw new AbstractMethodError("This feature has not been implemented yet."); }
    @NotNull
    @Override public ListIterator<T> listIterator(int index) { throw new AbstractMethodError("This feature has not been implemented yet."); }
}
