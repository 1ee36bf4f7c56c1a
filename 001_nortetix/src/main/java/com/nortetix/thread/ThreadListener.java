package com.nortetix.thread;

/**
 * Told when a {@link CustomThread} starts and finishes its work.
 */
public interface ThreadListener {
    void threadStarted(Thread thread);

    void threadFinished(Thread thread);
}
