package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see InputStream
 * @see ByteArrayInputStream
 * @see FileInputStream
 */
public class InputStreamInfo implements AutoCloseable, java.io.Serializable
{
    private static final Logger log = Logger.getLogger(InputStreamInfo.class.getName());

    private final InputStream stream;
    private static final boolean traceCreation = false;
    private final String name;
    private final long length;
    private final String contentType;
    private final Exception creationStackTrace;
    @NotNull
    private Charset charset = StandardCharsets.UTF_8;
    private final File file;
    private final byte[] bytes;
    private String contentEncoding;
    private long lastModified;
    private InputStreamRangeModel rangeModel;
    private final Collection<InputStream> streamsToClose = new ArrayList<>();

    public InputStreamInfo(final File file)
    {
        this(file, null);
    }

    /**
     * @param file A file to turn into a stream - will load the file's name and length
     * @param optionalContentType If null, the {@link #getContentType()} method gets null too.
     */
    public InputStreamInfo(final File file, @Nullable final String optionalContentType)
    {
        this(null, file, null, file.getName(), file.length(), optionalContentType, file.lastModified());
        if (file.isDirectory()) throw new IllegalArgumentException("You may not pass a directory into the InputStreamInfo constructor");
    }

    /**
     * @see #InputStreamInfo(InputStream, String, long, String, long)
     * @param stream Represents the stream
     * @param name The name of the stream, such as a filename
     * @param length The length of the stream, or -1 if unknown
     * @param lastModified The number of milliseconds since 1/1/1970 12:00am UTC.  If unknown pass -1
     */
    public InputStreamInfo(final InputStream stream,
                           final String name,
                           final long length,
                           final long lastModified)
    {
        this(stream, name, length, null, lastModified);
    }

    /**
     * @see #InputStreamInfo(InputStream, String, long, long)
     * @param stream Represents the stream
     * @param name The name of the stream, such as a filename
     * @param length The length of the stream, or -1 if unknown
     * @param optionalContentType If null, the {@link #getContentType()} method gets null too.
     * @param lastModified The number of milliseconds since 1/1/1970 12:00am UTC.  If unknown pass -1
     */
    public InputStreamInfo(final InputStream stream,
                           final String name,
                           final long length,
                           @Nullable final String optionalContentType,
                           final long lastModified)
    {
        this(stream, null, null, name, length, optionalContentType, lastModified);
    }

    /**
     * @param bytes The array of bytes that this InputStream will wrap.  There is _no_ copying done, so you should not modify this byte array once you pass it here.
     * @param name The name of the stream, such as a filename
     * @param optionalContentType If null, the {@link #getContentType()} method gets null too.
     * @param lastModified The number of milliseconds since 1/1/1970 12:00am UTC.  If unknown pass -1
     */
    public InputStreamInfo(final byte[] bytes, final String name, @Nullable final String optionalContentType, final long lastModified)
    {
        this(null, null, bytes, name, bytes.length, optionalContentType, lastModified);
    }

    /**
     * @param connection A connection to get this stream info for. Will attempt to set name and last-modified, but if it can't then those are "&lt;noname&gt;" and -1, respectively.
     * @throws IOException if we can't open the connection
     */
    public InputStreamInfo(final URLConnection connection) throws IOException
    {
        this(connection.getInputStream(),
             Optional.ofNullable(connection.getHeaderField("content-disposition"))
                     .flatMap(disposition -> StringUtils.textBetween(disposition, "filename=\"", "\""))
                     .orElseGet(() -> StringUtils.textAfter(connection.getURL().getPath(), "/", false).orElse("<noname>")),
             connection.getContentLengthLong(),
             connection.getHeaderField("content-type"),
             Optional.ofNullable(connection.getHeaderField("last-modified")).map(dateString -> {
                 try
                 {
                     return new SimpleDateFormat("E, d MMM yyyy HH:mm:ss z", Locale.ENGLISH).parse(dateString).getTime();
                 }
                 catch (final ParseException e)
                 {
                     return -1L;
                 }
             }).orElse(-1L));
    }

    private InputStreamInfo(@Nullable final InputStream stream,
                            @Nullable final File file,
                            final byte[] bytes,
                            final String name,
                            final long length,
                            @Nullable final String optionalContentType,
                            final long lastModified)
    {
        this.stream = stream;
        this.file = file;
        this.bytes = bytes;
        this.name = name;
        this.length = length;
        this.contentType = optionalContentType;
        this.lastModified = lastModified;
        this.creationStackTrace = (traceCreation ? new Exception() : null);
    }

    /**
     * <p>Generates a new InputStreamInfo with the same data, using the new name.</p>
     *
     * @param newName This is the new name of the InputStreamInfo
     * @return The renamed InputStreamInfo
     */
    public InputStreamInfo renameTo(final String newName)
    {
        final var result = new InputStreamInfo(this.stream, this.file, this.bytes, newName, this.length, this.contentType, this.lastModified);
        result.contentEncoding = this.contentEncoding;
        result.charset = this.charset;
        result.rangeModel = this.rangeModel;
        result.streamsToClose.addAll(streamsToClose);
        return result;
    }

    public InputStream getStream() throws FileNotFoundException
    {
        if (stream == null)
        {
            final InputStream result;
            if (file != null)
                result = new FileInputStream(file);
            else if (bytes != null)
                result = new ByteArrayInputStream(bytes);
            else
                throw new IllegalStateException("Could not generate stream - stream, file, and bytes are all null");
            streamsToClose.add(result);
            return result;
        }
        return stream;
    }

    public Reader getReader() throws FileNotFoundException
    {
        return new InputStreamReader(getStream(), charset);
    }

    /**
     * @return The name that was passed in the constructor.
     */
    public String getName()
    {
        return name;
    }

    public long getLength()
    {
        return length;
    }

    /**
     * <p>If {@link #file} or {@link #bytes} is not null, a stream can be created from it on demand.</p>
     *
     * @return true if this stream can be repeated (i.e. if it is backed by a file or bytes), otherwise false
     */
    public boolean isRepeatable()
    {
        return file != null || bytes != null;
    }

    /**
     * <p>Try to get a repeatable stream info. If we have a file or bytes, just returns this. Otherwise, buffers the stream
     * into memory or into a temp file, and as a side-effect {@link #close()}s this InputStreamInfo.</p>
     *
     * @param diskThreshold if the length of this stream is longer than this, a temp file is used as buffer, otherwise the stream is buffered in memory
     * @return A repeatable stream info for the data in this
     * @throws IOException If either we can't write to the temp folder, or we get IO exceptions reading from the current stream
     */
    public InputStreamInfo repeatableStreamInfo(final long diskThreshold) throws IOException
    {
        if (isRepeatable()) return this;
        try
        {
            if (length <= diskThreshold && length <= Integer.MAX_VALUE)
            {
                final var bytes = IOUtils.inputStreamAsBytes(stream, (int)length);
                return new InputStreamInfo(bytes, name, contentType, lastModified);
            }
            final var tempFile = File.createTempFile("InputStreamInfoBuffer", "dat");
            try (final var fos = new FileOutputStream(tempFile))
            {
                IOUtils.writeInputToOutput(stream, fos, 64 * 1024);
            }
            catch (final IOException e)
            {
                tempFile.delete();
                throw e;
            }
            finally
            {
                stream.close();
            }
            return new InputStreamInfo(null, tempFile, null, name, tempFile.length(), contentType, lastModified)
            {
                @Override
                public void close()
                {
                    super.close();
                    try
                    {
                        IOUtils.deleteRecursive(tempFile);
                    }
                    catch (final IOException e)
                    {
                        log.log(Level.WARNING, "Could not delete temp buffer file for InputStreamInfo at " + tempFile.getAbsolutePath(), e);
                    }
                }
            };
        }
        finally
        {
            this.close();
        }
    }

    /**
     * @return The contentType, that was passed in the constructor. Will be null if no content type was specified.
     */
    public String getContentType()
    {
        return contentType;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * <p>You can call this to hold onto an extra property such as gzip.
     * We don't use this anywhere in this class, so it's up to you as the library user
     * to decode the stream.</p>
     *
     * @param contentEncoding If not null, indicates what content encoding this is
     */
    public void setContentEncoding(final String contentEncoding)
    {
        this.contentEncoding = contentEncoding;
    }

    /**
     * @return Set by {@link #setContentEncoding(String)}, otherwise null
     */
    public String getContentEncoding()
    {
        return contentEncoding;
    }

    @Override
    public void close()
    {
        for (final var inputStream : streamsToClose)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                log.log(Level.WARNING, "Failed to close internally generated InputStream", e);
            }
        }
    }

    /**
     * @param lastModified The number of milliseconds since 1/1/1970 12:00am UTC
     */
    public void setLastModified(final long lastModified)
    {
        this.lastModified = lastModified;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * <p>UTF-8 unless changed with {@link #setCharset(Charset)}.</p>
     *
     * @return The character encoding associated with this input stream
     */
    @NotNull
    public Charset getCharset()
    {
        return charset;
    }

    /**
     * <p>Lets you override the charset, if your application knows
     * what it is and the InputStreamInfo does not</p>
     *
     * @param charset The new charset to use for this InputStreamInfo
     */
    public void setCharset(@NotNull final Charset charset)
    {
        this.charset = charset;
    }

    public InputStreamRangeModel getRangeModel()
    {
        return rangeModel;
    }

    /**
     * <p>If your InputStream supports byte ranges, then you can set this.</p>
     *
     * @param rangeModel The byte range model that we should use for this InputStream
     */
    public void setRangeModel(final InputStreamRangeModel rangeModel)
    {
        this.rangeModel = rangeModel;
    }

    // Over RMI only the data travels: it is read into bytes here and rebuilt as a byte-backed info.
    private Object writeReplace() throws IOException
    {
        return new SerializedForm(IOUtils.inputStreamAsBytes(getStream()), name, contentType, lastModified);
    }

    private record SerializedForm(byte[] bytes, String name, String contentType, long lastModified) implements java.io.Serializable
    {
        private Object readResolve()
        {
            return new InputStreamInfo(bytes, name, contentType, lastModified);
        }
    }

    @Override
    public String toString()
    {
        return "InputStreamInfo{" +
               "name='" + name + '\'' +
               ", length=" + length +
               ", contentType='" + contentType + '\'' +
               ", charset=" + charset +
               '}';
    }
}
