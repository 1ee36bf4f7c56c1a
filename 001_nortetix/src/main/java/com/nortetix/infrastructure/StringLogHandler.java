package com.nortetix.infrastructure;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * This is a simple log handler that makes it easy to grab output as text. You can use it like this:
 * <pre>
 * StringLogHandler stringLogHandler = new StringLogHandler(128);
 * Logger log = Logger.getLogger(MyClass.class.getName());
 * log.addHandler(stringLogHandler);
 * // ... generate some entries into that log
 * log.severe("A fatal occurrence in our program!");
 * // ... then if you wish to display it, you can use:
 * String logOutput = stringLogHandler.getLogOutput();
 * // ... then you can clear the log and begin using it again:
 * stringLogHandler.clear();
 * </pre>
 * Use the {@link #getEntries()} method to get a list of entries.
 *
 * @see #StringLogHandler()
 * @see #getEntries()
 */
public class StringLogHandler extends Handler {

    private final int maxSize;
    private final LinkedList<LogRecord> entries = new LinkedList<LogRecord>();
    private Level highestLevel = Level.FINEST;
    private int currentSize = 0;

    /**
     * Constructs an instance that holds as many log entries as memory will sustain. Realize
     * that this could cause a {@link OutOfMemoryError} if unchecked size is allowed to accumulate.
     */
    public StringLogHandler() {
        this(Integer.MAX_VALUE);
    }

    /**
     * Constructs an instance that holds the specified number of entries; the oldest entries are dropped first.
     *
     * @param maxLines How many entries should be saved in memory.
     */
    public StringLogHandler(int maxLines) {
        this.maxSize = maxLines;
        setFormatter(new SimpleFormatter());
    }

    /**
     * Removes all log entries in memory.
     */
    @Override
    public void close() throws SecurityException {
        this.clear();
    }

    /**
     * Nothing to flush; entries are kept in memory.
     */
    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord record) {
        if (record.getLevel().intValue() >= this.getLevel().intValue()) {
            synchronized (this) {
                if (record.getLevel().intValue() > highestLevel.intValue())
                    highestLevel = record.getLevel();
                entries.addLast(record);
                currentSize++;
                while (currentSize > maxSize) {
                    entries.removeFirst();
                    currentSize--;
                }
            }
        }
    }

    /**
     * Removes all log entries in memory.
     */
    public synchronized void clear() {
        entries.clear();
        currentSize = 0;
    }

    public Level getHighestLevel() {
        return highestLevel;
    }

    /**
     * Returns all the log entries we have been handling concatenated together via newlines and formatted
     * using this handler's formatter.
     */
    public synchronized String getLogOutput() {
        StringBuilder output = new StringBuilder(entries.size() * 256);
        boolean addDelim = false;
        Formatter formatter = getFormatter();
        for (LogRecord record : entries) {
            if (addDelim)
                output.append('\n');
            addDelim = true;
            output.append(formatter.format(record));
        }
        return output.toString();
    }

    /**
     * Returns an unmodifiable list of all the log entries. The returned list is <em>live</em>, which means it
     * will show any new log entries as they occur, but you may not modify it directly.
     */
    public List<LogRecord> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
