/*
 * Column that reads and writes one named bean property, through BeanUtils, of the list element at
 * the row index. The list comes from a Callable that is asked on every read and write, so a
 * supplier can hand back a different list each time. The list constructors wrap a fixed list in
 * Wrapped, which always returns that same list. Checked failures are rethrown as
 * RuntimeExceptions.
 */
package com.nortetix.swing;

import com.nortetix.data.BeanUtils;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class ColumnTablePropertyColumn<E> extends ColumnTableColumn<E> {
    private final String propertyName;
    /**
     * Set by the first failing read and never cleared; after that, getValue returns null for every
     * cell.
     */
    private boolean readsAreBroken;
    private final Callable<List> listCallable;

    public ColumnTablePropertyColumn(final String label, final Class<E> valueClass, final boolean editable, @NotNull final List list, final String propertyName) {
        // Delegates to the Callable constructor, so this form keeps the default width and a null
        // renderer and editor.
        this(label, valueClass, editable, new Wrapped(list), propertyName);
    }

    public ColumnTablePropertyColumn(final String label, final Class<E> valueClass, final boolean editable,
                                     @NotNull final List list, final String propertyName, final int width, final TableCellRenderer tableCellRenderer, final TableCellEditor tableCellEditor) {
        super(label, valueClass, editable, width, tableCellRenderer, tableCellEditor);

        this.listCallable = new Wrapped<List>(list);
        this.propertyName = propertyName;
    }

    public ColumnTablePropertyColumn(final String label, final Class<E> valueClass, final boolean editable, final Callable<List> listCallable, final String propertyName) {
        super(label, valueClass, editable);

        this.listCallable = listCallable;
        this.propertyName = propertyName;
    }

    public E getValue(final ColumnTableModel tableModel, final int rowIndex, final int columnIndex) {
        if (readsAreBroken) return null;  // don't keep bashing away if an exception

        try {
            // The cast to E is unchecked, so the property value is not checked against the value
            // class here.
            return (E) BeanUtils.readValue(getList().get(rowIndex), propertyName);
        } catch (Exception e) {
            readsAreBroken = true;  // stop reads if one goes wrong
            throw new RuntimeException(e);
        }
    }

    private List<?> getList() {
        try {
            // Called on every cell access, so a failing supplier makes each read and write fail.
            return (List<?>) listCallable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setValue(final ColumnTableModel tableModel, final E value, final int rowIndex, final int columnIndex) {
        try {
            // Writes go ahead without consulting isEditable or readsAreBroken; an out-of-range row
            // throws from the list before any property is written.
            BeanUtils.writeValue(getList().get(rowIndex), propertyName, value);
        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A Callable that always returns the same wrapped object.
     *
     * @param <E> the type of the wrapped object.
     */
    private static final class Wrapped<E> implements Callable<E> {
        private final E obj;

        public Wrapped(final E obj) {
            this.obj = obj;
        }

        public E call() throws Exception {
            return obj;
        }
    }
}
