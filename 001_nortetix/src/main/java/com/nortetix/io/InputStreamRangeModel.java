/*
 * Wraps an input stream so that every byte read or skipped moves a Swing range model forward,
 * letting a progress bar follow the stream. The three reading methods count only bytes that
 * actually passed, and each count goes through advance, which starts the clock on the first
 * progress and notifies change listeners on the reading thread. The range is fixed at minimum 0,
 * maximum the length given at construction and extent 0, and every setter except the adjusting
 * flag throws. getBytesPerSecond uses the same count and start time to give an average speed.
 */
package com.nortetix.io;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reports how far it has been read as a bounded range model: the value is the number of
 * bytes read so far and the maximum is the stream's expected length. Listeners hear of each read.
 */
public class InputStreamRangeModel extends FilterInputStream implements BoundedRangeModel {
    private final EventListenerList listeners = new EventListenerList();
    private final long length;
    private long bytesRead;
    /**
     * Zero until the first read or skip that moves forward; getBytesPerSecond returns 0 while it
     * is zero.
     */
    private long startNanos;
    private boolean valueIsAdjusting;

    public InputStreamRangeModel(final InputStream in, final long length) {
        super(in);
        this.length = length;
    }

    @Override
    public int read() throws IOException {
        final int b = super.read();
        if (b != -1) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int count) throws IOException {
        final int n = super.read(buffer, offset, count);
        if (n > 0) {
            // A count of 0, or -1 at end of stream, leaves the value and the listeners untouched.
            advance(n);
        }
        return n;
    }

    @Override
    public long skip(final long count) throws IOException {
        final long n = super.skip(count);
        if (n > 0) {
            // Skipped bytes count as read, so the value stays equal to the position in the stream.
            advance(n);
        }
        return n;
    }

    private void advance(final long n) {
        if (startNanos == 0) {
            startNanos = System.nanoTime();
        }
        bytesRead += n;
        fireStateChanged();
    }

    /** The average read speed since the first read. */
    public long getBytesPerSecond() {
        final long elapsed = System.nanoTime() - startNanos;
        if (startNanos == 0 || elapsed <= 0) {
            return 0;
        }
        // Done in double so that bytesRead times one billion cannot overflow a long; for example
        // 5,000,000 bytes over 2,000,000,000 ns gives 2,500,000 bytes per second.
        return (long) (bytesRead * 1_000_000_000d / elapsed);
    }

    @Override
    public int getMinimum() {
        return 0;
    }

    @Override
    public void setMinimum(final int newMinimum) {
        throw new UnsupportedOperationException("The range of a stream is fixed");
    }

    @Override
    public int getMaximum() {
        // Clamped because the model is int-based: a length of 3,000,000,000 reports 2,147,483,647,
        // and getValue clamps the same way.
        return (int) Math.min(length, Integer.MAX_VALUE);
    }

    @Override
    public void setMaximum(final int newMaximum) {
        throw new UnsupportedOperationException("The range of a stream is fixed");
    }

    @Override
    public int getValue() {
        return (int) Math.min(bytesRead, Integer.MAX_VALUE);
    }

    @Override
    public void setValue(final int newValue) {
        throw new UnsupportedOperationException("The value follows the bytes read");
    }

    @Override
    public void setValueIsAdjusting(final boolean b) {
        // Only stored; changing it fires no event.
        valueIsAdjusting = b;
    }

    @Override
    public boolean getValueIsAdjusting() {
        return valueIsAdjusting;
    }

    @Override
    public int getExtent() {
        return 0;
    }

    @Override
    public void setExtent(final int newExtent) {
        throw new UnsupportedOperationException("A stream has no extent");
    }

    @Override
    public void setRangeProperties(final int value, final int extent, final int min, final int max, final boolean adjusting) {
        throw new UnsupportedOperationException("The range of a stream is fixed");
    }

    @Override
    public void addChangeListener(final ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    @Override
    public void removeChangeListener(final ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }

    private void fireStateChanged() {
        final ChangeEvent event = new ChangeEvent(this);
        // getListeners returns an array, so a listener may remove itself while the loop runs.
        for (final ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }
}
