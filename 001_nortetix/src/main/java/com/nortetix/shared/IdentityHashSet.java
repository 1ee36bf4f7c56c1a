/*
 * Implements a Set that decides membership by object reference (==), not equals, by storing the
 * elements as the keys of an IdentityHashMap. Every key maps to one shared placeholder value, so
 * the map's key set is the set itself. Queries, iteration and arrays read that key set directly.
 * The bulk operations loop over the single-element add, remove and iterator removal.
 */
package com.nortetix.shared;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Not thread-safe.
 */
public class IdentityHashSet<E> implements Set<E>
{

    /**
     * Lookups use reference identity and System.identityHashCode, so two equal but distinct
     * objects are stored as two elements.
     */
    private final IdentityHashMap<E,Object> map; // maps each element to placeholder
    private final Object placeholder = new Object();

    // 
    // constructors
    //

    public IdentityHashSet()
    {
        this.map = new IdentityHashMap<E,Object>();
    }

    /**
     * The size hint goes to IdentityHashMap, so its table need not grow until about that many
     * elements are added.
     */
    public IdentityHashSet(int expectedMaxSize)
    {
        this.map = new IdentityHashMap<E, Object>(expectedMaxSize);
    }

    //
    // public methods
    //

    public int size()
    {
        return this.map.size();
    }

    public boolean isEmpty()
    {
        return this.map.isEmpty();
    }

    public boolean contains(Object o)
    {
        return this.map.containsKey(o);
    }

    @NotNull
    public Iterator<E> iterator()
    {
        return this.map.keySet().iterator();
    }

    @Override
    public Object @NotNull [] toArray()
    {
        return this.map.keySet().toArray();
    }

    @Override
    public <T> T @NotNull [] toArray(T @NotNull [] a)
    {
        return this.map.keySet().toArray(a);
    }

    public boolean add(E e)
    {
        // The placeholder is never null, so put returns null only when the reference was not
        // already a key; adding the same reference again returns false.
        return (this.map.put(e, this.placeholder) == null);
    }

    public boolean remove(Object o)
    {
        return (this.map.remove(o) != null);
    }

    public boolean containsAll(@NotNull Collection<?> c)
    {
        return this.map.keySet().containsAll(c);
    }

    public boolean addAll(Collection<? extends E> c)
    {
        boolean setChanged = false;
        for (E eachItem : c) {
            // The add call comes before || so it runs for every item; the other way round,
            // short-circuiting would skip all adds after the first change.
            setChanged = this.add(eachItem) || setChanged;
        }
        return setChanged;
    }

    public boolean retainAll(@NotNull Collection<?> c) {
        boolean setChanged = false;
        Iterator<?> it = this.iterator();
        while (it.hasNext()) {
            // Membership here is decided by c's own contains, usually equals, not identity;
            // it.remove deletes from the backing map.
            if (!c.contains(it.next())) {
                it.remove();
                setChanged = true;
            }
        }
        return setChanged;
    }

    public boolean removeAll(Collection<?> c)
    {
        boolean setChanged = false;
        for (Object eachItem : c) {
            setChanged = this.remove(eachItem) || setChanged;
        }
        return setChanged;
    }

    public void clear() {
        this.map.clear();
    }
  }
