package com.nortetix.misc.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that can trigger after entries exist after a certain amount of time. A Runnable calling the method
 * onTrigger(K, V) will be fired after a certain amount of time, and access via "get" or "put" to a value within this
 * collection resets its trigger time.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class TimedMap<K, V> implements Map<K, V> {

    private final int triggerTime;
    private final Sequencer sequencer = new Sequencer();
    private final Map<K, V> delegate;

    public TimedMap(final int sizeLimit, int timeoutMilliseconds) {
        this.triggerTime = timeoutMilliseconds;
        // The third argument makes this map access-ordered, so get and put move a key to the end
        // and the eldest entry is the one used least recently.
        this.delegate = new LinkedHashMap<K, V>(sizeLimit, 1.0f, true) {
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                if (size() > sizeLimit) {
                    _onTrigger(eldest.getKey(), eldest.getValue());
                    // _onTrigger already removes the eldest entry, so returning false stops
                    // LinkedHashMap from removing it a second time.
                    return false;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * No size limit is applied to a delegate passed in here.
     */
    public TimedMap(Map<K, V> delegate, int timeoutMilliseconds) {
        this.triggerTime = timeoutMilliseconds;
        this.delegate = delegate;
    }

    public V get(Object key) {
        V v = delegate.get(key);
        // A key mapped to null is treated as absent, so its trigger time is not reset.
        if (v == null) {
            return null;
        } else {
            sequencer.appendExisting(key, System.currentTimeMillis() + triggerTime);
            return v;
        }
    }

    @Override
    public V put(final K key, final V value) {
        // The deadline is the current time plus triggerTime. For example, a 5000 ms timeout at
        // time 1000 gives 6000.
        sequencer.appendNew(key, System.currentTimeMillis() + triggerTime, new Runnable() {
            @Override
            public void run() {
                _onTrigger(key, value);
            }
        });
        return delegate.put(key, value);
    }

    private void _onTrigger(K key, V value) {
        // Keys that are no longer in the map do not fire. onTrigger runs before removal, so an
        // override still sees the entry in the map.
        if (delegate.containsKey(key)) {
            onTrigger(key, value);
            delegate.remove(key);
        }
    }

    protected void onTrigger(K key, V value) {
        //no-op for you to override to your liking;
    }

    public V remove(Object key) {
        sequencer.remove(key);
        return delegate.remove(key);
    }

    public void putAll(Map<? extends K, ? extends V> m) {
        for (final Entry<? extends K, ? extends V> entry : m.entrySet()) {
            sequencer.appendNew(entry.getKey(), System.currentTimeMillis() + triggerTime, new Runnable() {
                @Override
                public void run() {
                    _onTrigger(entry.getKey(), entry.getValue());
                }
            });
        }
        // delegate.putAll does not go through this.put, which is why the deadlines are registered
        // in the loop above.
        delegate.putAll(m);
    }

    public void clear() {
        sequencer.clear();
        delegate.clear();
    }

    public int size() {
        return delegate.size();
    }

    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    /**
     * These views come straight from the delegate, so changes made through them leave the
     * sequencer untouched.
     */
    public Set<K> keySet() {
        return delegate.keySet();
    }

    public Collection<V> values() {
        return delegate.values();
    }

    public Set<Entry<K, V>> entrySet() {
        return delegate.entrySet();
    }
}
