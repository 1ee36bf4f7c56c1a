package com.nortetix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>An OutputStream that can be interrupted between writes, either by calling
 * {@link #interrupt()} or by interrupting the writing Thread.</p>
 */
public class InterruptibleOutputStream extends FilterOutputStream
{
    private static final Logger log = Logger.getLogger(InterruptibleOutputStream.class.getName());

    private volatile boolean interrupted;
    protected volatile int bytesTransferred;

    public InterruptibleOutputStream(final OutputStream out)
    {
        super(out);
    }

    /**
     * Marks this stream as interrupted, so that the next write fails.
     *
     * <p>Note that {@link #checkInterruptStatus()} is ONLY called before
     * writes. A write that is already blocking on the underlying stream is not
     * interrupted by this.</p>
     */
    public void interrupt()
    {
        interrupted = true;
    }

    /**
     * Checks the interrupt status of this Thread and this InterruptibleOutputStream.
     * If either have interrupted=true, results in an InterruptedIOException, which
     * contains the number of bytes transferred by prior writes.
     *
     * @throws InterruptedIOException - if this has been interrupted.
     */
    private void checkInterruptStatus() throws InterruptedIOException
    {
        if (Thread.currentThread().isInterrupted()) interrupt();
        if (interrupted)
        {
            log.log(Level.INFO, toString() + " interrupted!");
            final var interruptedIOException = new InterruptedIOException("Interrupted");
            interruptedIOException.bytesTransferred=bytesTransferred;
            throw interruptedIOException;
        }
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException
    {
        checkInterruptStatus();
        super.write(b, off, len);
    }

    @Override
    public void write(final int b) throws IOException
    {
        checkInterruptStatus();
        super.write(b);
        bytesTransferred++;
    }

    public synchronized int getBytesTransferred()
    {
        return bytesTransferred;
    }
}
