/*
 * Wraps a JDBC Blob and forwards the Blob methods to it, adding a file name and a cached MD5 hash
 * of its contents. A missing name or suffix is filled in by guessing the type from the first bytes
 * of data. The hash comes from the wrapped blob when it already reports one; otherwise it is
 * computed by reading the whole stream. Methods that write data clear the cached hash, and free()
 * computes the hash before releasing the wrapped blob so it stays available afterwards.
 */
package com.nortetix.database;

import com.nortetix.io.FileType;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlobAndMetaData2 implements Blob {

    private static final Logger log = Logger.getLogger(BlobAndMetaData2.class.getName());

    @NotNull
    private final Blob delegate;
    private String filename;
    /**
     * Cached hex MD5: null means not yet computed, and an empty string marks an empty or
     * unreadable blob.
     */
    private String _md5hash;
    /**
     * Lets free() release the wrapped blob only once; repeat calls only log at FINE level.
     */
    private boolean didFree;

    public BlobAndMetaData2(@NotNull Blob blob, @Nullable String filename, @Nullable String md5Hash) {
        didFree = false;
        delegate = blob;
        this.filename = filename;
        _md5hash = md5Hash;
    }

    /**
     * A name without a dot counts as lacking a suffix. Once an extension is appended and stored,
     * later calls skip the read, but if nothing was appended (empty blob or read error) the next
     * call tries again.
     */
    public String getFilename() {
        if (filename == null || !filename.contains(".")) {
            if (filename == null) {
                filename = "Untitled";
            }
            try {
                InputStream is;
                // An empty blob gives nothing to guess from, so a null name becomes plain Untitled
                // with no suffix.
                if (delegate.length() > 0) {
                    log.info("BLOB is missing a filename or suffix; will read the first 1K of data to guess its type");

                    // JDBC positions start at 1, so this asks for the first 1024 bytes; a driver
                    // that rejects the sub-stream, or lacks the method and raises
                    // AbstractMethodError, supplies the whole stream instead.
                    try {
                        is = delegate.getBinaryStream(1, 1024);
                    } catch (SQLException | AbstractMethodError e) {
                        // Substreams are not available; fall back to the whole stream
                        is = delegate.getBinaryStream();
                    }

                    try {
                        FileType fileType = FileType.guessTypeFromContents(is);
                        filename += "." + fileType.getPrimaryExtension();
                        log.info("Guessed file name is " + filename);
                    } finally {
                        // Closed in finally so a failed guess does not leave the stream open.
                        is.close();
                    }
                }
            } catch (SQLException e) {
                log.log(Level.WARNING, "Could not get BLOB stream to determine filename", e);
            } catch (IOException e) {
                log.log(Level.WARNING, "Error reading BLOB data to determine filename", e);
            }
        }
        return filename;
    }

    @Override
    public int hashCode() {
        // Based on the content hash, so the first call may read the entire blob; every empty or
        // unreadable blob gets the same hash code.
        return getMd5Hash().hashCode();
    }

    /**
     * Synchronized so concurrent callers compute the hash once and share a lock with the write
     * methods that clear it.
     */
    public synchronized String getMd5Hash() {
        if (_md5hash == null) {
            try {
                // UrlBlob and StreamBlob can report a hash themselves; if that yields null, the
                // contents are hashed below.
                if (delegate instanceof UrlBlob) {
                    _md5hash = ((UrlBlob) delegate).getMd5hash();
                } else if (delegate instanceof StreamBlob) {
                    _md5hash = ((StreamBlob) delegate).getMD5();
                }

                if (_md5hash == null) {

                    if (delegate.length() == 0) {
                        // An empty blob gets an empty string rather than the MD5 of zero bytes.
                        _md5hash = "";
                    } else {

                        log.log(Level.FINE, "Calculating MD5 for " + toString() + "; length " + delegate.length());

                        try (InputStream inputStream = delegate.getBinaryStream()) {
                            _md5hash = generateMd5(inputStream);
                        }
                    }

                }

            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide MD5, so this is rethrown unchecked rather than
                // handled.
                throw new RuntimeException(e);
            } catch (SQLException | IOException e) {
                log.log(Level.WARNING, "Could not calculate MD5 hash for " + this, e);
                // A read failure caches the empty string, so the hash is not retried until a write
                // clears it.
                _md5hash = "";
            }
        }
        return _md5hash;
    }

    /**
     * Generate a MD5 hash on the contents of the given {@link InputStream}
     */
    public static String generateMd5(InputStream stream) throws NoSuchAlgorithmException, IOException {
        final MessageDigest md = MessageDigest.getInstance("MD5");

        // The digest updates as bytes pass through the stream, so the loop only drains it; closing
        // the wrapper also closes the given stream.
        try (DigestInputStream dis = new DigestInputStream(stream, md)) {
            byte[] buffer = new byte[8192];
            while (dis.read(buffer) != -1) ;
            final byte[] digest = md.digest();

            StringBuilder hex = new StringBuilder();
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, keeping
            // any leading zero: byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff",
            // then "ff". The 16 digest bytes give 32 lowercase hex characters.
            for (byte eachByte : digest) {
                // 0xff is used to truncate negative values due to byte promotion to int;
                // even though a byte is a byte, it gets promoted to int whenever you do
                // really anything with it.
                hex.append(Integer.toString((eachByte & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();
        }
    }

    @Override
    public String toString() {
        // Reads the field rather than calling getFilename(), so logging never triggers a read of
        // the data.
        if (filename == null) {
            return "Untitled binary object " + delegate.hashCode();
        } else {
            return "Binary object '" + filename + "'";
        }
    }

    public String toAuditableString() {
        String md5Hash = getMd5Hash();
        // An empty hash stands for an empty or unreadable blob; otherwise the name, possibly
        // guessed at this point, is shown with the uppercased hash.
        if (StringUtils.isEmpty(md5Hash)) {
            return "[Empty]";
        } else {
            return getFilename() + " (" + md5Hash.toUpperCase() + ")";
        }
    }

    public long length() throws SQLException {
        return delegate.length();
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        try {
            return delegate.getBytes(pos, length);
        } catch (SQLException e) {
            throw e;
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        try {
            return delegate.getBinaryStream();
        } catch (SQLException e) {
            throw e;
        }
    }

    public long position(byte[] pattern, long start) throws SQLException {
        return delegate.position(pattern, start);
    }

    public long position(Blob pattern, long start) throws SQLException {
        return delegate.position(pattern, start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        // The contents are about to change, so the cached hash is cleared under the same lock as
        // getMd5Hash and recomputed on the next call; each write method below does the same.
        synchronized (this) {
            _md5hash = null;
        }
        return delegate.setBytes(pos, bytes);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        synchronized (this) {
            _md5hash = null;
        }
        return delegate.setBytes(pos, bytes, offset, len);
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        synchronized (this) {
            _md5hash = null;
        }
        return delegate.setBinaryStream(pos);
    }

    public void truncate(long len) throws SQLException {
        synchronized (this) {
            _md5hash = null;
        }
        delegate.truncate(len);
    }

    public void free() throws SQLException {
        if (didFree) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "This BLOB has already had free() called on it: " + this, new RuntimeException("Stack trace only"));
            }
        } else {
            try {
                // Hashing must happen before the wrapped blob is released, because its data cannot
                // be read afterwards; any failure is logged and ignored.
                getMd5Hash();
            } catch (Throwable t) {
                log.log(Level.WARNING, "Could not generate MD5 hash in free(). Will continue with the rest of the free() implementation. " + this, t);
            } finally {
                // Runs in finally so the wrapped blob is freed and the flag set even when hashing
                // throws.
                delegate.free();
                didFree = true;
            }
        }
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return delegate.getBinaryStream(pos, length);
    }
}
