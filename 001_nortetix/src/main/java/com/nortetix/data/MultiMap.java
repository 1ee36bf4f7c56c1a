/*
 * Maps each key to a collection of values by wrapping an ordinary Map of key to collection and
 * forwarding every Map method to it. addValue creates a key's collection on demand from the
 * configured collection class. removeValue drops a key once its collection becomes empty, so
 * through these two methods a key is kept only while it has values. put, putAll and the returned
 * views act on the wrapped map directly and skip that rule.
 */
package com.nortetix.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MultiMap<K, V> implements Map<K, Collection<V>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapped map holds all the state; it is stored as given rather than copied, so changes
     * made through it elsewhere show up here.
     */
    private final Map<K, Collection<V>> delegate;
    /**
     * Instantiated reflectively for each new key's collection, so it needs an accessible
     * no-argument constructor.
     */
    private final Class<? extends Collection<V>> collectionClass;

    public MultiMap() {
        // By default keys keep insertion order and each key's values sit in a LinkedList.
        this(new LinkedHashMap<K, Collection<V>>());
    }

    public MultiMap(final Map<K, Collection<V>> delegate) {
        // A LinkedList keeps values in the order added and allows duplicates, so getFirst returns
        // the earliest added value.
        this(delegate, LinkedList.class);
    }

    /**
     * The raw Collection class is cast to the generic type unchecked; a class without a usable
     * constructor fails only later, in createCollection.
     */
    @SuppressWarnings("unchecked")
    public MultiMap(final Map<K, Collection<V>> delegate, final Class<? extends Collection> collectionClass) {
        this.delegate = delegate;
        this.collectionClass = (Class<? extends Collection<V>>) collectionClass;
    }

    /**
     * Returns the live collection for the key. For example, addValue(k, a) then addValue(k, b)
     * leaves k mapped to [a, b] with the default LinkedList.
     */
    public Collection<V> addValue(final K key, final V value) {
        Collection<V> collection = delegate.get(key);
        if (collection == null) {
            collection = createCollection();

            delegate.put(key, collection);
        }

        collection.add(value);

        return collection;
    }

    public void removeValue(K key, V value) {
        Collection<V> collection = delegate.get(key);
        // The key is dropped only when the value was actually removed and that left the collection
        // empty; a missing key or absent value changes nothing.
        if (collection != null && collection.remove(value) && collection.size() == 0) {
            delegate.remove(key);
        }
    }

    protected Collection<V> createCollection() {
        try {
            // Class.newInstance needs a public no-argument constructor, and its checked reflective
            // exceptions are rethrown unchecked.
            return collectionClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts keys, not values: a key mapped to three values adds one.
     */
    public int size() {
        return delegate.size();
    }

    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    public Collection<V> put(final K key, final Collection<V> value) {
        return delegate.put(key, value);
    }

    public boolean containsKey(final Object key) {
        return delegate.containsKey(key);
    }

    public boolean containsValue(final Object value) {
        return delegate.containsValue(value);
    }

    public Collection<V> get(final Object key) {
        return delegate.get(key);
    }

    /**
     * Fetches just the first value associated with the given key, if any. The rest of the values are unaffected;
     * use get(key) if you want to examine all the values associated with the key.
     *
     * @return - null if there are no values associated with the key. Otherwise, the first value of the key is returned.
     */
    public V getFirst(final K key) {
        Collection<V> collection = delegate.get(key);
        if (collection == null || collection.size() == 0) {
            return null;
        } else {
            return collection.iterator().next();
        }
    }

    public Collection<V> remove(final Object key) {
        return delegate.remove(key);
    }

    public void putAll(final Map<? extends K, ? extends Collection<V>> m) {
        delegate.putAll(m);
    }

    public void clear() {
        delegate.clear();
    }

    @NotNull
    public Set<K> keySet() {
        return delegate.keySet();
    }

    @NotNull
    public Collection<Collection<V>> values() {
        return delegate.values();
    }

    public Set<Entry<K, Collection<V>>> entrySet() {
        return delegate.entrySet();
    }

    public String toString() {
        return entrySet().toString();
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MultiMap<?, ?> multiMap = (MultiMap<?, ?>) o;

        // Two multimaps with equal contents but different collection classes are not equal;
        // hashCode combines the same two fields to stay consistent with this.
        return Objects.equals(delegate, multiMap.delegate) &&
                Objects.equals(collectionClass, multiMap.collectionClass);
    }


    public int hashCode() {
        return Objects.hash(delegate, collectionClass);
    }
}
