package com.nortetix.shared;

/**
 * One attempt of a task run by {@link Retry}.
 */
@FunctionalInterface
public interface CallableWithRetry<T> {
    /**
     * @param attempt the number of this attempt, counting from 1
     * @param maxAttempts the number of attempts that will be made at most
     */
    T call(int attempt, int maxAttempts) throws Exception;
}
