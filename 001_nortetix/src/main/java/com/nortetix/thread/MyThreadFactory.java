/*
 * Builds CustomThread instances whose name, daemon flag, priority and optional listener are set by
 * this factory. Each name joins the given name, a pool number shared by all factories in the JVM,
 * and a per-factory thread counter.
 */
package com.nortetix.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates named CustomThreads with a fixed daemon setting, an optional priority and an optional thread listener.
 */
public class MyThreadFactory
implements ThreadFactory {
    static final Logger log = Logger.getLogger( MyThreadFactory.class.getName() );
    static final AtomicInteger poolNumber = new AtomicInteger( 1 );
    final ThreadGroup group;
    final AtomicInteger threadNumber = new AtomicInteger( 1 );
    final String namePrefix;
    private final boolean daemon;
    private final ThreadListener threadListener;
    private Integer priority;

    public MyThreadFactory( @NotNull String name ) {
        this( name, false, null );
    }

    public MyThreadFactory( @NotNull String name, boolean daemon ) {
        this( name, daemon, null );
    }

    public MyThreadFactory( @NotNull String name, boolean daemon, @Nullable ThreadListener threadListener ) {
        super();
        this.daemon = daemon;
        group = Thread.currentThread().getThreadGroup();
        // For the name "sync" in the first factory created, the prefix is "sync-1-thread-", and
        // threads become sync-1-thread-1, sync-1-thread-2, and so on.
        namePrefix = name + "-" + poolNumber.getAndIncrement() + "-thread-";
        this.threadListener = threadListener;
    }

    public Thread newThread( @NotNull Runnable r ) {
        String threadName = namePrefix + threadNumber.getAndIncrement();
        CustomThread t = new CustomThread( this, r, threadName );
        // The thread may start with its creator's daemon status, so it is forced to match this
        // factory's flag in either direction.
        if (!daemon && t.isDaemon()) {
            t.setDaemon( false );
        }
        else if (daemon && !t.isDaemon()) {
            t.setDaemon( true );
        }
        // With no priority set, threads get NORM_PRIORITY (5). setPriority affects only threads
        // created afterwards.
        if (priority == null) {
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority( Thread.NORM_PRIORITY );
            }
        }
        else {
            t.setPriority( priority );
        }
        if (threadListener != null) {
            t.addThreadListener( threadListener );
        }

        return t;
    }

    /**
     * This is a no-op hook that subclasses can override.
     */
    protected void interrupt( Thread thread ) {}

    @SuppressWarnings("unused")
    public void setPriority( Integer priority ) {
        this.priority = priority;
    }

}
