package com.nortetix.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Times the steps of an operation and logs them when the whole took longer than a threshold.
 */
public class DebugTimer implements AutoCloseable {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String name;
    private final boolean enabled;
    private final long start = System.nanoTime();
    private long last = start;
    private final List<String> marks = new ArrayList<>();
    private boolean stopped;

    public DebugTimer(final String name) {
        this(name, true);
    }

    public DebugTimer(final String name, final boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    /** Records the time since the previous mark under the given label. */
    public void markTime(final String label) {
        if (!enabled) {
            return;
        }
        final long now = System.nanoTime();
        marks.add(label + ": " + (now - last) / 1_000_000 + " ms");
        last = now;
    }

    /** Stops the timer and logs the marks if the total took at least thresholdMs. */
    public void stop(final long thresholdMs) {
        if (stopped) {
            return;
        }
        stopped = true;
        final long totalMs = (System.nanoTime() - start) / 1_000_000;
        if (enabled && totalMs >= thresholdMs && log.isLoggable(Level.INFO)) {
            log.info(name + " took " + totalMs + " ms" + (marks.isEmpty() ? "" : StringUtils.CR + String.join(StringUtils.CR, marks)));
        }
    }

    @Override
    public void close() {
        stop(0);
    }
}
