package com.nortetix.misc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.Nullable;

public class NortetixCollections {

    /**
     * This sort method will sort any number of lists by the first list's elements, and reorder all other lists so
     * that their elements stay aligned with the first list. Works for one list up to any number of lists.
     *
     * @param comparator A comparator used when comparing the first list's elements. Can be null, in which case
     *                   ((Comparable) o1).compareTo(o2) will be used, meaning the first list's elements must implement
     *                   Comparable.
     * @param inputs     a set of lists containing any number of elements. The first list will be the one used for
     *                   sorting purposes. All lists must contain the same number of elements
     */
    public static void sort(@Nullable final Comparator comparator, List<?>... inputs) {
        // An empty argument list fails on inputs[0] with an ArrayIndexOutOfBoundsException before
        // any check runs.
        ListIterator[] iterators = new ListIterator[inputs.length];

        //ensure all lists contain the same number of elements and setup our iterators
        int inputSize = inputs[0].size();
        for (int i = 0; i < iterators.length; i++) {
            if (inputs[i].size() != inputSize) {
                throw new IllegalArgumentException("All lists must contain the same number of elements, but the first list has " + inputSize + " elements " +
                        "and the current list does not: " + inputs[i]);
            }
            iterators[i] = inputs[i].listIterator();
        }

        //iterate through all our lists and place them into a row
        ArrayList<Object[]> rows = new ArrayList<>(inputs[0].size());
        // Only the first iterator is tested because every list has already been checked to be the
        // same size.
        while (iterators[0].hasNext()) {
            // Each row holds the element at one position from every list, so sorting the rows
            // moves all the lists together. For example, [3,1,2] and [c,a,b] become [1,2,3] and
            // [a,b,c].
            Object[] row = new Object[iterators.length];
            for (int i = 0; i < iterators.length; i++) {
                row[i] = iterators[i].next();
            }
            rows.add(row);
        }

        //sort our rows
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                // Collections.sort is stable, so rows whose first elements compare equal keep
                // their original relative order.
                if (comparator == null) {
                    // With no comparator, an element in the first list that is not Comparable
                    // causes a ClassCastException.
                    return ((Comparable) o1[0]).compareTo(o2[0]);
                } else {
                    return comparator.compare(o1[0], o2[0]);
                }
            }
        });

        //finally, update all our lists
        iterators = new ListIterator[inputs.length];
        // New iterators are needed because the first set is already at the end.
        for (int i = 0; i < iterators.length; i++) {
            iterators[i] = inputs[i].listIterator();
        }
        for (Object[] row : rows) {
            for (int i = 0; i < iterators.length; i++) {
                ListIterator listIterator = iterators[i];
                // set() replaces the element that next() just returned, so each list must support
                // set(). A fixed-size list works, but an unmodifiable one throws.
                listIterator.next();
                listIterator.set(row[i]);
            }
        }
    }
}
