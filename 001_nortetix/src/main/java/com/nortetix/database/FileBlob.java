/*
 * Serves a file on disk as a read-only JDBC Blob. The size is read once in the constructor. Each
 * no-argument getBinaryStream call opens a fresh FileInputStream and remembers it so free() can
 * close it. free() closes those streams, deletes the file when deleteOnFree was set, and records a
 * stack trace and time. After that the no-argument getBinaryStream refuses with an SQLException
 * whose cause is that trace, and positioned reads use JDBC's 1-based offsets from the file start.
 */
package com.nortetix.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileBlob implements Blob {
    private static final Logger log = Logger.getLogger(FileBlob.class.getName());

    /**
     * When true, free() deletes the backing file if it still exists; otherwise the file is left in
     * place.
     */
    private final boolean deleteOnFree;

    private final File file;

    /**
     * Cached from File.length() at construction, so later growth or shrinking of the file is not
     * seen here; a missing file gives 0.
     */
    private final long length;

    /**
     * Filled only by the no-argument getBinaryStream and never emptied; free() walks it to close
     * each stream.
     */
    private final List<InputStream> streamsToClose = new LinkedList<InputStream>();

    /**
     * Non-null exactly when free() has run; it is both the flag getBinaryStream checks and the
     * cause attached to its SQLException.
     */
    private RuntimeException freedStackTrace = null;

    private long freedTimestamp = -1;

    public FileBlob(File file, boolean deleteOnFree) {
        this.file = file;
        this.deleteOnFree = deleteOnFree;

        length = file.length();

        // A one-byte file gets a warning showing its single byte as a char plus the creator's
        // stack trace; failure to open or read it is rethrown unchecked, so the constructor fails.
        if (file.length() == 1) {
            try {
                final FileInputStream inputStream = new FileInputStream(file);
                try {
                    final int firstByte = inputStream.read();
                    log.log(Level.WARNING, "Created a file with length 1. First character: " + (char)firstByte, new RuntimeException("Stack trace only"));
                } finally {
                    inputStream.close();
                }
            } catch (IOException e) {
                throw new RuntimeException("Could not read file for BLOB", e);
            }
        }
    }

    public long length() {
        return length;
    }

    public InputStream getBinaryStream() throws SQLException {
        if (freedStackTrace != null) {
            throw new SQLException("getBinaryStream failed because free() has already been called on it at " + new Date(freedTimestamp) + ". This is often because the sync was canceled due to an administrative action or error, which called doCleanup() on all the active SyncEvents. Stack trace of what freed it is included as the cause.", freedStackTrace);
        }
        
        try {
            // Each call opens its own stream at offset 0, so callers read independently;
            // registering it lets free() close any the caller left open.
            FileInputStream result = new FileInputStream(file);
            streamsToClose.add(result);
            return result;
        } catch (FileNotFoundException e) {
            throw new SQLException(e);
        }
    }

    public void free() throws SQLException {
        SQLException closeException = null;

        // Every stream gets a close attempt even after one fails; only the last failure is kept,
        // and it is thrown at the very end so deletion and the freed marker still happen first.
        for (InputStream stream : streamsToClose) {
            try {
                stream.close();
            } catch (IOException e) {
                closeException = new SQLException(e);
            }
        }

        if (deleteOnFree && file.exists()) {
            if (file.delete()) {
                log.config("Deleted FileBlob temp file " + file.getAbsolutePath());
            } else {
                log.warning("Could not delete temp BLOB data file at " + file.getAbsolutePath());
            }
        }

        // Set after cleanup; a second free() closes the same streams again and overwrites the
        // trace and time.
        freedStackTrace = new RuntimeException("FileBlob was freed, stack trace only");
        freedTimestamp = System.currentTimeMillis();

        if (closeException != null) {
            throw closeException;
        }
    }

    /**
     * Fills a new array of exactly length bytes by looping, since read may return fewer than
     * asked; if the file ends early the tail stays zero, e.g. a 10-byte file read with pos 8 and
     * length 5 gives bytes 8 to 10 then two zeros. The stream comes from the positioned overload,
     * so it is not tracked for free() and is closed here by try-with-resources.
     */
    public byte[] getBytes(long pos, final int length) throws SQLException {
        try {
            try (final InputStream stream = getBinaryStream(pos, length)) {
                byte[] result = new byte[length];

                int totalBytesRead = 0;
                while (totalBytesRead < length) {
                    int bytesRead = stream.read(result, totalBytesRead, length - totalBytesRead);
                    if (bytesRead < 0) break; // end of file
                    totalBytesRead += bytesRead;
                }

                return result;
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        try {
            FileInputStream result = new FileInputStream(file);
            try {
                // pos is 1-based, so pos 1 skips nothing and pos 8 skips 7 bytes; a pos of 1 or
                // less leaves the stream at the start.
                long bytesToSkip = pos - 1;
                while (bytesToSkip > 0) {
                    long actualBytesSkipped = result.skip(bytesToSkip);
                    // A skip that makes no progress counts as failure, which also keeps the loop
                    // from spinning forever at end of file.
                    if (actualBytesSkipped == 0) throw new IOException("Could not skip forard the requested amount of bytes (" + (pos-1) +")");
                    bytesToSkip -= actualBytesSkipped;
                }
            } catch (IOException e) {
                // The partly positioned stream is closed before rethrowing; a close error rides
                // along as a suppressed exception, and the whole is wrapped in SQLException.
                try {
                    result.close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }
            return result;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public long position(byte[] pattern, long start) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public long position(Blob pattern, long start) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public int setBytes(long pos, byte[] bytes) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public OutputStream setBinaryStream(long pos) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public void truncate(long len) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }                           
}
