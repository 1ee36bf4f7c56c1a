package com.nortetix.swing;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter layer for a ListModel
 */
public class TextFilterableListModel<E> implements ListModel<E>, TextFilterable, ListDataListener {
    private final ListModel<E> delegate;
    private final Filter<E> filter;
    /**
     * A filtered copy of the delegate's elements. Null elements are never included.
     */
    private final List<E> filteredList = new ArrayList<>();

    private final List<ListDataListener> listeners = new ArrayList<>();

    @Nullable
    private String filterText;

    /**
     * When true, only the current filteredList is re-tested; when false, the list is rebuilt from
     * the delegate.
     */
    private boolean narrowing = false;

    public TextFilterableListModel(ListModel<E> delegate, Filter<E> filter) {
        this.delegate = delegate;
        this.filter = filter;
        delegate.addListDataListener(this);
        checkFilter();
    }

    public int getSize() {
        return filteredList.size();
    }

    public void filter(@NotNull String filterText, boolean narrowing) {
        this.filterText = filterText;
        this.narrowing = narrowing;

        checkFilter();
    }

    private void checkFilter() {
        // Narrowing only removes elements and never re-adds any. Callers must pass narrowing=true
        // only when the new text is at least as restrictive as the previous one.
        if (narrowing) {
            if (filterText != null) {
                Iterator<E> iterator = filteredList.iterator();
                // The index tracks positions after earlier removals, so each event matches the
                // list as it was at that moment. For example, removing b and c from [a, b, c]
                // sends removals at index 1 and then again at index 1.
                int index = 0; // indicates the index of the object that we are examining
                while (iterator.hasNext()) {
                    // Thread.interrupted() clears the interrupt flag. The pass stops with the list
                    // partly filtered, and events already queued are still delivered.
                    if (Thread.interrupted())
                        return;

                    E candidate = iterator.next();
                    if (candidate == null || !filter.matches(candidate, filterText)) {
                        iterator.remove();
                        /**
                         * We'll notify each object, one at a time. This isn't optimal, but it was easier to code.
                         * We could just send a single ListDataEvent, but we would have to buffer up the objects that
                         * were removed and report them at the end of the loop above. That would minimise the zombie
                         * pauses while we remove all the non-matching objects.
                         */
                        final ListDataEvent singleRemoveEvent = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index);
                        // Listeners are always notified later on the event thread, whichever
                        // thread ran the filter.
                        EventQueue.invokeLater(() -> {
                            for (ListDataListener listener : listeners)
                                listener.intervalRemoved(singleRemoveEvent);
                        });
                    } else {
                        index++;
                    }
                }
            }
        } else {
            if (!filteredList.isEmpty()) {
                // The range covers the whole current list. For example, 5 elements give 0..4.
                final ListDataEvent removeAllEvent = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, filteredList.size() - 1);

                EventQueue.invokeLater(() -> {
                    for (ListDataListener listener : listeners)
                        listener.intervalRemoved(removeAllEvent);
                });

                filteredList.clear();
            }

            for (int n = 0; n < delegate.getSize(); n++) {
                if (Thread.interrupted())
                    return;

                final E elementAt = delegate.getElementAt(n);
                if (elementAt != null) {
                    // A null filterText, meaning filter() has not been called yet, accepts every
                    // non-null element.
                    if (filterText == null || filter.matches(elementAt, filterText)) {
                        filteredList.add(elementAt);
                    }
                }
            }

            if (!filteredList.isEmpty()) {
                final ListDataEvent addAllEvent = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, 0, filteredList.size() - 1);

                EventQueue.invokeLater(() -> {
                    for (ListDataListener listener : listeners)
                        listener.intervalAdded(addAllEvent);
                });
            }
        }
    }

    public E getElementAt(int index) {
        // Indexes refer to the filtered list, not to the delegate.
        return filteredList.get(index);
    }

    public void addListDataListener(ListDataListener l) {
        listeners.add(l);
    }

    public void removeListDataListener(ListDataListener l) {
        listeners.remove(l);
    }

    /**
     * Called from the delegate ListModel on changes to its elements.
     * Note: We can't simply relay the event from the delegate as the filtering would need to be done.
     * If the event type was ADDED then we can calculate what the rendered events should be by applying
     * the filter to the added objects. However, if the event type is REMOVED then we need to sync
     * the filtered elements with the delegate and then issue REMOVED events against the zero-based
     * contiguous ranges of our own filteredList.
     */
    public void intervalAdded(ListDataEvent e) {
        // New delegate elements may match the filter, so the list is fully rebuilt.
        narrowing = false;
        checkFilter();
    }

    public void intervalRemoved(ListDataEvent e) {
        narrowing = false;
        checkFilter();
    }

    public void contentsChanged(ListDataEvent e) {
        narrowing = false;
        checkFilter();
    }
}
