package com.nortetix.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Misc utility methods for working with Collections/Iterators/arrays */
public class CollectionUtils {

    private static final Logger log = Logger.getLogger(CollectionUtils.class.getName());

    /**
     * Stores a value in a map of (key => collection), similar to a MultiMap.
     *
     * @return Whether the value was newly added to the collection.
     */
    public static <K, V> boolean putInMultiMapSet(Map<K, Set<V>> map, K key, V newValue) {
        // A key mapped to null is treated like a missing key and gets a new set. LinkedHashSet
        // keeps the values in first-added order and ignores duplicates.
        var set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            map.put(key, set);
        }
        return set.add(newValue);
    }

    /**
     * Appends to the list for key, creating it on first use. Unlike putInMultiMapSet, duplicate
     * values are kept.
     */
    public static <K, V> void putInMultiMap(Map<K, List<V>> map, K key, V newValue) {
        var list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(newValue);
    }

    /**
     * If a key does not yet exist in a map of [element => count], then enter the key with {@code incrementBy} as the
     * starting count. Otherwise, increment the existing count by {@code incrementBy}.
     *
     * @param countingMap Will be modified.
     * @param key Key for which the count will be modified
     * @param incrementBy Increment count for {@code key} by this number (may be negative)
     * @return The new or modified count for {@code key}
     */
    public static <E> int incrementCountingMap(final Map<E, Integer> countingMap, final E key, final int incrementBy) {
        final Integer oldCount = countingMap.get(key);
        if (oldCount == null) {
            countingMap.put(key, incrementBy);
            return incrementBy;
        } else {
            // Plain int addition, so overflow wraps silently: Integer.MAX_VALUE + 1 is stored as
            // Integer.MIN_VALUE. A count that reaches zero or goes negative stays in the map.
            final int newValue = oldCount + incrementBy;
            countingMap.put(key, newValue);
            return newValue;
        }
    }

    /**
     * Sorts a list that is contained in the first index of {@code inputs}, and modifies the other lists so that they
     * correspond to the same indexes as the first list.
     *
     * @param comparator The sort method. If null, then the objects in {@code inputs[0]} must implement Comparable.
     * @param inputs The first list is sorted and modified, and the rest are brought in sync with that first index.
     */
    @SuppressWarnings("unchecked")
    public static void sort(@Nullable final Comparator comparator, List<?>... inputs) {
        // At least one list is required, since inputs[0] is read. Every list must allow
        // ListIterator.set(), because the results are written back in place.
        ListIterator[] iterators = new ListIterator[inputs.length];
        int inputSize = inputs[0].size();
        for (int i = 0; i < iterators.length; i++) {
            // All sizes are checked before anything is read or written, so a mismatch throws and
            // leaves every list unchanged.
            if (inputs[i].size() != inputSize) {
                throw new IllegalArgumentException("All lists must contain the same number of elements, but the first" +
                        " list has " + inputSize + " elements and the current list does not: " + inputs[i]);
            }
            iterators[i] = inputs[i].listIterator();
        }

        final ArrayList<Object[]> rows = new ArrayList<>(inputs[0].size());

        // Collect all rows
        while (iterators[0].hasNext()) {
            final Object[] row = new Object[iterators.length];
            for (int i = 0; i < iterators.length; i++) {
                row[i] = iterators[i].next();
            }
            rows.add(row);
        }

        // Only column 0 is compared. Collections.sort is stable, so rows with equal keys keep
        // their relative order in every list.
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                if (comparator == null) {
                    return ((Comparable) o1[0]).compareTo(o2[0]);
                } else {
                    return comparator.compare(o1[0], o2[0]);
                }
            }
        });

        // Now write rows back to our lists
        iterators = new ListIterator[inputs.length];
        for (int i = 0; i < iterators.length; i++) {
            iterators[i] = inputs[i].listIterator();
        }
        for (final Object[] row : rows) {
            for (int i = 0; i < iterators.length; i++) {
                final ListIterator listIterator = iterators[i];
                listIterator.next(); // Must call next() before calling set()
                listIterator.set(row[i]);
            }
        }
    }

    @NotNull
    public static <E> E last(final List<E> list) {
        // Throws instead of returning null when the list is empty. Use last(list, valueWhenEmpty)
        // for a fallback.
        if (list.isEmpty()) {
            throw new IllegalArgumentException("List is empty");
        }
        return list.get(list.size() - 1);
    }

    /**
     * Iterates from the END of the list and returns the first element satisfying a predicate.
     *
     * @return The matching element, or an empty Optional if no elements pass the predicate.
     */
    public static <E> Optional<E> lastFiltered(@NotNull final List<E> list, @NotNull Predicate<E> predicate) {
        final int size = list.size();
        // Scans from the highest index down, so the match closest to the end wins.
        for (int i = size - 1; i >= 0; i--) {
            final var v = list.get(i);
            if (predicate.test(v)) {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }

    public static <E> E last(final List<E> list, @Nullable E valueWhenEmpty) {
        if (list.isEmpty()) {
            return valueWhenEmpty;
        } else if (list instanceof LinkedList) {
            return ((LinkedList<E>) list).getLast();
        } else {
            return list.get(list.size() - 1);
        }
    }

    /**
     * Returns the same collection it was given, so calls can be chained.
     */
    public static <T> Collection<T> addAll(Collection<T> collection, T... elements) {
        Collections.addAll(collection, elements);
        return collection;
    }

    public static <E> ArrayList<E> newArrayList(final E... object) {
        final ArrayList<E> result = new ArrayList<>();
        Collections.addAll(result, object);
        return result;
    }

    /** Maps the contents of "input" to a new collection, using the "function" as the mapper */
    public static <In, Out> List<Out> transform(final Collection<In> input,
                                                final Function<In, Out> function) {
        final List<Out> result = new ArrayList<>(input.size());
        for (In in : input) {
            result.add(function.apply(in));
        }
        return result;
    }

    /** Applies the "filter" to all inputs, and returns a new List containing only the Objects for which the mapper
     * returns true. */
    public static<E> List<E> filter(final Collection<E> input,
                                    final Function<E, Boolean> filter) {
        final List<E> result = new ArrayList<>(input.size());
        for (E e : input) {
            // A null result from filter throws NullPointerException when it is unboxed to boolean.
            if (filter.apply(e)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * First, applies a transformation function to each element; then, generates a map of the results with corresponding
     * input objects.
     *
     * @param function Will be applied to each value; the result is the key that maps back to that value. Values for
     *     which it returns null are skipped with a warning.
     * @throws IllegalStateException If there is a collision when indexing, but the two values which collide are NOT
     *     .equals()
     */
    public static <K, V> Map<K, V> indexBy(final Collection<V> input,
                                           final Function<V, K> function) {
        // Keys that map to null are skipped. If a duplicate key has an equal value, the later
        // element replaces the earlier one.
        Map<K, V> result = new HashMap<>(input.size());
        for (V v : input) {
            final K key = function.apply(v);
            if (key == null) {
                log.log(Level.WARNING, "null index key for " + v + ", will not be added to index");
                continue;
            }
            final V oldValue = result.put(key, v);
            if (oldValue != null) {
                if (!oldValue.equals(v)) {
                    throw new IllegalStateException("Duplicate index key " + key + " in " + v);
                } else {
                    log.log(Level.WARNING, "Duplicate index key " + key + " in " + v
                            + ", but values are identical, so we will let it slide.");
                }
            }
        }
        return result;
    }

    /**
     * Returns any element in a Collection, or null if the collection is empty.
     */
    @Nullable
    public static <E> E any(final Collection<E> collection) {
        if (collection.isEmpty()) {
            return null;
        }
        // Which element is returned depends on the collection's iteration order. For a List it is
        // the first element.
        return collection.iterator().next();
    }

    /**
     * Returns a new List containing the remaining elements of the Iterator.
     *
     * @param it Only the elements not yet iterated are collected.
     */
    public static <E> List<E> arrayListForIterator(Iterator<E> it) {
        final var list = new ArrayList<E>();
        it.forEachRemaining(list::add);
        return list;
    }

    /**
     * Returns the input list, unless the size of that list exceeds {@code maxItems}, in which
     * case it will be truncated to {@code maxItems}.
     *
     * This method does NOT copy the list.
     */
    public static <T> List<T> truncateList(List<T> collection, int maxItems) {
        // A negative maxItems fails this check and makes subList throw IndexOutOfBoundsException.
        if (collection.size() <= maxItems) {
            return collection;
        }
        // subList is a view backed by the input, so later changes to either one show in the other.
        return collection.subList(0, maxItems);
    }

    /**
     * Similar to {@code Stream.concat}, but tries to prevent a {@code Collection::<SomeBaseClass>}.
     */
    public static <TR, TA extends TR, TB extends TR> ArrayList<TR> concat(Collection<TA> first, Collection<TB> second) {
        var result = new ArrayList<TR>(first.size() + second.size());
        result.addAll(first);
        result.addAll(second);
        return result;
    }

    public static boolean nonEmpty(Collection<?> collection) {
        // A null collection counts as empty.
        return collection != null && !collection.isEmpty();
    }


    /**
     * Splits a spliterator into chunks, where each chunk has up to {@code maxChunkSize} items.
     * The chunks will only be less than {@code maxChunkSize} if this is the final subStream.
     *
     * @param input Must be finite.
     */
    public static <T> Stream<Stream<T>> chunkStream(Spliterator<T> input, int maxChunkSize) {
        if (maxChunkSize < 1) {
            throw new IllegalArgumentException("maxChunkSize must be >= 1");
        }
        final var result = new ArrayList<Stream<T>>();
        // The whole input is read into memory before any chunk is built, so an endless spliterator
        // never returns.
        final var allItems = StreamSupport.stream(input, false).toList();
        // Capacity is capped by the item count, so a large maxChunkSize does not over-allocate for
        // small inputs.
        List<T> chunk = new ArrayList<>(Math.min(allItems.size(), maxChunkSize));

        for (var item : allItems) {
            chunk.add(item);
            // We've reached the max chunk size
            if (chunk.size() == maxChunkSize) {
                result.add(chunk.stream());
                // Start a new chunk
                chunk = new ArrayList<>(maxChunkSize);
            }
        }
        // No empty trailing chunk is added. For example, 7 items with maxChunkSize 3 give chunks
        // of 3, 3 and 1. 6 items give just 3 and 3, and no items give an empty stream.
        if (!chunk.isEmpty()) {
            result.add(chunk.stream());
        }
        return result.stream();
    }
}
