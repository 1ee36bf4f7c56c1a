package com.nortetix.function;

/**
 * A function that may throw a checked exception.
 */
@FunctionalInterface
public interface FunctionThrowable<I, O> {
    O apply(I input) throws Exception;
}
