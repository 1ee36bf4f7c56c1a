package com.nortetix.misc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A keyed timer queue: each key has one Runnable that runs once at its deadline, unless the key is
 * rescheduled or removed first. All sequencers share one daemon timer thread.
 */
public class Sequencer {
    private static final Logger log = Logger.getLogger(Sequencer.class.getName());

    private static final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "Sequencer");
        t.setDaemon(true);
        return t;
    });

    static {
        timer.setRemoveOnCancelPolicy(true);
    }

    private final Map<Object, Task> tasks = new HashMap<>();

    /**
     * Schedules runnable for key at atMillis (epoch milliseconds), replacing whatever key had.
     */
    public synchronized void appendNew(Object key, long atMillis, Runnable runnable) {
        Task old = tasks.remove(key);
        if (old != null) {
            old.future.cancel(false);
        }
        Task task = new Task(key, runnable);
        tasks.put(key, task);
        task.schedule(atMillis);
    }

    /**
     * Moves the deadline of key's Runnable to atMillis. A key with nothing scheduled is ignored.
     */
    public synchronized void appendExisting(Object key, long atMillis) {
        Task task = tasks.get(key);
        if (task != null && task.future.cancel(false)) {
            task.schedule(atMillis);
        }
    }

    /**
     * Drops key's Runnable without running it.
     */
    public synchronized void remove(Object key) {
        Task task = tasks.remove(key);
        if (task != null) {
            task.future.cancel(false);
        }
    }

    public synchronized void clear() {
        for (Task task : tasks.values()) {
            task.future.cancel(false);
        }
        tasks.clear();
    }

    private final class Task implements Runnable {
        private final Object key;
        private final Runnable runnable;
        private ScheduledFuture<?> future;

        Task(Object key, Runnable runnable) {
            this.key = key;
            this.runnable = runnable;
        }

        void schedule(long atMillis) {
            future = timer.schedule(this, Math.max(0, atMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            synchronized (Sequencer.this) {
                // Skip a task that was replaced or removed after it was due.
                if (tasks.get(key) != this) {
                    return;
                }
                tasks.remove(key);
            }
            try {
                runnable.run();
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Sequenced task for " + key + " failed", e);
            }
        }
    }
}
