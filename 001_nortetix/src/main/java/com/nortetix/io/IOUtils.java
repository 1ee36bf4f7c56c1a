package com.nortetix.io;

import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Static stream, file and URL helpers.
 */
public class IOUtils {
    private static final Logger log = Logger.getLogger(IOUtils.class.getName());

    private IOUtils() {
    }

    /** Parses a URL, throwing an unchecked exception when it is malformed. */
    public static URL toUrl(final String url) {
        try {
            return new URL(url);
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL: " + url, e);
        }
    }

    /** Encodes the map as an application/x-www-form-urlencoded string, in the map's order. */
    public static String urlEncodeMap(final Map<String, ?> map) {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, ?> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(urlEncoded(entry.getKey()));
            if (entry.getValue() != null) {
                sb.append('=').append(urlEncoded(String.valueOf(entry.getValue())));
            }
        }
        return sb.toString();
    }

    public static String urlEncoded(final String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Copies the input to the output, returning the number of bytes copied. Neither stream is closed. */
    public static long writeInputToOutput(final InputStream in, final OutputStream out, final int bufferSize) throws IOException {
        final byte[] buffer = new byte[bufferSize];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Reads the reader to its end and closes it.
     * @param maxLength the most characters to read, or null for all
     */
    public static String readerAsString(final Reader reader, @Nullable final Integer maxLength) throws IOException {
        try (reader) {
            final StringBuilder sb = new StringBuilder();
            final char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
                if (maxLength != null && sb.length() >= maxLength) {
                    sb.setLength(maxLength);
                    break;
                }
            }
            return sb.toString();
        }
    }

    /** Builds an exception carrying the HTTP status and error body of a failed connection, for the caller to throw. */
    public static IOException rethrowHttpException(final IOException e, final HttpURLConnection connection) {
        try {
            final int code = connection.getResponseCode();
            String errorBody = null;
            final InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorBody = inputStreamAsString(errorStream);
            }
            return new HttpIOException(e, connection.getURL(), errorBody, code, connection.getHeaderFields());
        } catch (final IOException e2) {
            return e;
        }
    }

    /** Sets a Basic authorization header on the connection. */
    public static void setRequestAuthentication(final URLConnection connection, final String username, final String password) {
        final String token = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", "Basic " + token);
    }

    public static boolean mkdirs(final File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes the file, or the folder and all it holds. A missing file is no error. */
    public static void deleteRecursive(final File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
            for (final java.nio.file.Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        } catch (final UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /** The first of the usual temp folders that can be written to. */
    public static File findWriteableTempDirectory() {
        for (final String candidate : new String[]{System.getProperty("java.io.tmpdir"), System.getProperty("user.home"), "."}) {
            if (candidate != null) {
                final File dir = new File(candidate);
                if (dir.isDirectory() && dir.canWrite()) {
                    return dir;
                }
            }
        }
        throw new IllegalStateException("No writeable temp directory found");
    }

    /**
     * Returns a file beside the given one whose name is not yet taken, by adding a number before the extension.
     * @param returnSameIfUnused whether the given file itself is returned when nothing has its name
     */
    public static File ensureUniqueFilename(final File file, final boolean returnSameIfUnused) {
        if (returnSameIfUnused && !file.exists()) {
            return file;
        }
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            final File candidate = new File(file.getParentFile(), base + "-" + i + extension);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    public static String urlConnectionAsString(final URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return inputStreamAsString(in);
        }
    }

    public static byte[] base64Decode(final String s) {
        return Base64.getDecoder().decode(s.trim());
    }

    public static void closeQuietly(@Nullable final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (final IOException e) {
            log.log(Level.FINE, "Error while closing " + closeable, e);
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] inputStreamAsBytes(final InputStream in) throws IOException {
        return inputStreamAsBytes(in, 8192);
    }

    /** Reads the stream to its end and closes it; expectedLength sizes the buffer. */
    public static byte[] inputStreamAsBytes(final InputStream in, final int expectedLength) throws IOException {
        try (in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(expectedLength, 32));
            writeInputToOutput(in, out, 8192);
            return out.toByteArray();
        }
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String inputStreamAsString(final InputStream in) throws IOException {
        return new String(inputStreamAsBytes(in), StandardCharsets.UTF_8);
    }
}
