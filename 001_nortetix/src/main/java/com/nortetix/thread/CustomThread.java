package com.nortetix.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread made by {@link MyThreadFactory}: it tells its listeners when it starts and finishes, and lets the
 * factory know when it is interrupted.
 */
public class CustomThread extends Thread {
    private final MyThreadFactory factory;
    private final List<ThreadListener> listeners = new CopyOnWriteArrayList<>();

    public CustomThread(final MyThreadFactory factory, final Runnable runnable, final String name) {
        super(factory.group, runnable, name);
        this.factory = factory;
    }

    public void addThreadListener(final ThreadListener listener) {
        listeners.add(listener);
    }

    @Override
    public void run() {
        for (final ThreadListener listener : listeners) {
            listener.threadStarted(this);
        }
        try {
            super.run();
        } finally {
            for (final ThreadListener listener : listeners) {
                listener.threadFinished(this);
            }
        }
    }

    @Override
    public void interrupt() {
        factory.interrupt(this);
        super.interrupt();
    }
}
