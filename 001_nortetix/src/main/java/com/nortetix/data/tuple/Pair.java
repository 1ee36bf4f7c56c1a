/*
 * Holds two values, either of which may be null, and compares pairs by value so that equal pairs
 * can serve as map keys or set members.
 */
package com.nortetix.data.tuple;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable pair of values.
 */
public class Pair<A, B> implements Serializable {
    public final A a;
    public final B b;

    public Pair(final A a, final B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(final Object o) {
        // Any Pair subclass holding equal values also counts as equal.
        return o instanceof Pair<?, ?> other && Objects.equals(a, other.a) && Objects.equals(b, other.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
