package com.nortetix.thread;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps track of the number of items in a queue. Multi-thread safe.
 *
 */
public class QueueCounter {

    private final static Logger log = Logger.getLogger( QueueCounter.class.getName() );
    /**
     * The queue's own lock is reused, so queue operations and count changes can be made atomic
     * together. ReentrantLock allows relocking by the holder.
     */
    private final ReentrantLock lock;
    private final Condition zeroCondition;
    private final long waitWarningTime;
    private int counter = 0;

    /**
     * Tracks messages in a queue. Typical methods to increment are put or offer. Typical method to decrement is remove,
     * poll or peek.
     *
     * @param lock            a lock passed in from a queue implementation
     * @param waitWarningTime time to wait between logging diagnostic warnings
     */
    public QueueCounter( ReentrantLock lock, long waitWarningTime ) {
        this.lock = lock;
        this.zeroCondition = lock.newCondition();
        this.waitWarningTime = waitWarningTime;
    }

    /**
     * Increment the message counter
     *
     * @return The number of messages in the queue
     */
    public int increment() {
        lock.lock();
        try {
            if (log.isLoggable( Level.FINEST )) {
                log.finest( "Incrementing counter; before increment it is " + counter );
            }
            return ++counter;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Decrement the message counter
     *
     * @return The number of messages in the queue before the decrement
     */
    public int decrement() {
        lock.lock();
        try {
            // Post-decrement: the returned value is the count before the call. For example, 1
            // returns 1, leaves 0 and wakes every waiter.
            int result = this.counter--;
            if (log.isLoggable( Level.FINEST )) {
                log.finest( "Decrementing counter; after decrement it is " + counter );
            }
            if (this.counter == 0) {
                this.zeroCondition.signalAll();
            }
            else if (this.counter < 0) {
                throw new IllegalStateException(
                "Counter is negative; decrement was called more times than increment" );
            }
            return result;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Wait for the queue to empty.
     *
     * @throws InterruptedException if interrupted
     */
    public void awaitZero()
    throws InterruptedException {
        if (log.isLoggable( Level.FINEST )) {
            log.finest( "awaitingZero" );
        }
        // Timed from before acquiring the lock, so logged durations include time spent waiting for
        // the lock.
        long start = System.currentTimeMillis();
        lock.lock();
        int startingValue = this.counter;
        try {
            // Re-checked in a loop because waiters can wake spuriously, or after another increment
            // follows the signal.
            while (this.counter > 0) {
                // -1 means wait silently. Any other value is the interval between warnings, and
                // waiting resumes after each warning.
                if (waitWarningTime == -1) {
                    zeroCondition.await();
                }
                else {
                    boolean signalReceived = this.zeroCondition.await( waitWarningTime, TimeUnit.MILLISECONDS );
                    if (!signalReceived) {
                        long duration = System.currentTimeMillis() - start;
                        log.log( Level.WARNING, "%d milliseconds have elapsed since awaitZeroNoInterrupt started at %s. Counter started at %d and is currently %d"
                                                        .formatted( duration, new Date( start ).toString(), startingValue, counter ) );
                    }
                }
            }
            // Logs only when there was something to wait for.
            if (startingValue > 0 && log.isLoggable( Level.FINE )) {
                long duration = System.currentTimeMillis() - start;
                log.fine( "Queue size dropped from " + startingValue + " to 0 in " + duration + " ms" );
            }

        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Wait for the queue to empty. Don't interrupt queue
     */
    public void awaitZeroNoInterrupt() {
        long start = System.currentTimeMillis();
        lock.lock();
        int startingValue = this.counter;
        try {
            boolean interrupted = false;
            while (this.counter > 0) {
                if (waitWarningTime == -1) {
                    zeroCondition.awaitUninterruptibly();
                }
                else {
                    // The timed await is interruptible even here, unlike awaitUninterruptibly.
                    try {
                        boolean signalReceived = this.zeroCondition.await( waitWarningTime, TimeUnit.MILLISECONDS );
                        if (!signalReceived) {
                            long duration = System.currentTimeMillis() - start;
                            log.log( Level.WARNING, "%d milliseconds have elapsed since awaitZeroNoInterrupt started at %s. Counter started at %d and is currently %d".formatted(
                            duration, new Date( start ).toString(), startingValue, counter ) );
                        }
                    }
                    catch (InterruptedException e) {
                        // Keep waiting; remember the interrupt and restore it once the wait is over.
                        Thread.interrupted();
                        interrupted = true;
                    }
                }
            }
            // Restored only after the loop. Setting it inside the loop would make each following
            // timed await throw at once and spin.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            if (startingValue > 0 && log.isLoggable( Level.FINE )) {
                long duration = System.currentTimeMillis() - start;
                log.fine( "Queue size dropped from " + startingValue + " to 0 in " + duration + " ms" );
            }
        }
        finally {
            lock.unlock();
        }
    }
}
