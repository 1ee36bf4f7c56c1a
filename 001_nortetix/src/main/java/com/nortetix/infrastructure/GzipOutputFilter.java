/*
 * Compresses servlet responses with gzip when the client's Accept-Encoding mentions gzip. doFilter
 * wraps the response; the wrapper records the declared length and encoding-related headers, and on
 * the first getOutputStream call it chooses between the raw stream and a compressing one. Declared
 * lengths up to 4 MiB are compressed into memory, and larger ones up to Integer.MAX_VALUE bytes go
 * to a temp file; both are copied to the client with the compressed length when the stream closes.
 * Longer responses are compressed straight to the client. doFilter closes the compressing stream
 * after the chain returns, which is what sends buffered output.
 */
package com.nortetix.infrastructure;

import com.nortetix.io.FileType;
import com.nortetix.io.IOUtils;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.Retry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.jetbrains.annotations.NotNull;

/**
 * This filter enables gzip compression for an HttpServletResponse. If the client accepts gzip, the
 * response is wrapped; its output stream is compressed when the request attribute
 * "compression-eligible" is TRUE, the declared content length is at least minCompressionSize and
 * the content is not already compressed. Otherwise the response is passed through unchanged.
 */

public class GzipOutputFilter implements Filter {
    /**
     * Request attribute name; doFilter stores false under it on both paths before running the
     * chain.
     */
    public static final String WANTS_COMPRESSION = "wantsCompression";

    private static final Logger log = Logger.getLogger(GzipOutputFilter.class.getName());
    private static final int minCompressionSize = 4096; //don't bother compressing content unless it's at least this size
    /**
     * 4 MiB (4,194,304 bytes); a declared length up to and including this selects the in-memory
     * buffer.
     */
    private static final int maxTempMemorySize = 1024 * 1024 * 4; //if content length is known and <= this size, can use ByteArrayOutputStream to compress
    private static final int maxTempFileSize = Integer.MAX_VALUE; //if content length is known and > maxTempMemorySize but <= maxTempFileSize, compress to a temp file
                                                                  //if content length is > maxTempFileSize, just stream the result so we don't run out of memory or file space

    private enum CompressionMode { compressToRam, compressToFile, compressToStream }
    @Override
    public void init(FilterConfig filterConfig) {
        //nothing to do
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        boolean wantsCompression = false;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String acceptEncoding = httpRequest.getHeader("Accept-Encoding");
        // A plain substring test; the header is not parsed any further.
        boolean clientWantsCompression = acceptEncoding != null && acceptEncoding.contains("gzip");
        if(clientWantsCompression) {
            // One-element array so the anonymous wrapper can hand the compressing stream back to
            // doFilter, which closes it after the chain, and so setContentLengthLong can tell
            // whether compression has started.
            final ServletOutputStream[] compressedStream = new ServletOutputStream[1];
            HttpServletResponse wrapper = new HttpServletResponseWrapper(httpResponse) {
                // Stays -1 until the servlet declares a length; the compression decision reads it,
                // so the length must be set before the first getOutputStream call.
                long    contentLength = -1L;
                ServletOutputStream outputStream;
                // Cleared by a content type that the FileType lookup reports as compressed, or by
                // any Content-Encoding header.
                boolean isEligibleForCompression = true;

                @Override
                public void setContentLength(int len) {
                    // Routes int lengths through the long version so both are recorded the same
                    // way.
                    setContentLengthLong(len);
                }

                // The length is recorded, and forwarded only while no compressed stream exists.
                // Buffered modes replace it with the compressed length at close;
                // streaming sends -1.
                @Override
                public void setContentLengthLong(long length) {
                    this.contentLength = length;
                    if(compressedStream[0] == null) {
                        super.setContentLengthLong(length);
                    }
                }

                @Override
                public void setHeader(String name, String value) {
                    // A Content-Type set as a header goes through setContentType, so the
                    // compressed-type check applies to it too.
                    if("content-type".equalsIgnoreCase(name)) {
                        setContentType(value);
                    }
                    else if("content-encoding".equalsIgnoreCase(name)) {
                        this.isEligibleForCompression = false;
                        super.setHeader(name, value); //the content is already encoded somehow, pass it through
                    }
                    else {
                        super.setHeader(name, value);
                    }
                }

                @Override
                public void setContentType(String type) {
                    super.setContentType(type);
                    if(type != null && FileType.fileTypeForMimeType(type).isCompressed()) {
                        this.isEligibleForCompression = false;
                    }
                }

                @Override
                public PrintWriter getWriter() throws IOException {
                    // The writer comes from the unwrapped response, so text written through it is
                    // never compressed.
                    return response.getWriter();
                }

                @Override
                public ServletOutputStream getOutputStream() throws IOException {
                    // The choice is made once; later calls get the same stream even if headers or
                    // length change afterwards.
                    if(outputStream != null) {
                        return outputStream;
                    }
                    boolean serverWantsCompression = Boolean.TRUE.equals(request.getAttribute("compression-eligible"));
                    // An undeclared length (-1) fails this test, so responses of unknown length
                    // are sent uncompressed.
                    boolean meetsSizeRequirements = contentLength >= minCompressionSize;
                    try {
                        if(serverWantsCompression && meetsSizeRequirements && isEligibleForCompression) {

                            CompressionMode compressionMode;
                            // Since lengths under 4096 were rejected above, streaming is chosen
                            // here for declared lengths above Integer.MAX_VALUE. For example,
                            // 10,000 bytes goes to RAM, 100 MB goes to a file and 3 GB is
                            // streamed.
                            if(contentLength == -1 || contentLength > maxTempFileSize) {
                                compressionMode = CompressionMode.compressToStream;
                            }
                            else if (contentLength <= maxTempMemorySize) {
                                compressionMode = CompressionMode.compressToRam;
                            }
                            else {
                                compressionMode = CompressionMode.compressToFile;
                            }

                            final OutputStream compressOut;
                            final File tempFile;
                            final ByteArrayOutputStream baos;
                            // Passes bytes through and counts them. The count becomes visible
                            // through getBytesSent only on flush, under the lock, so a reader sees
                            // the total as of the last flush.
                            final class OutStreamCounter extends FilterOutputStream {
                                private long bytesWritten = 0;
                                private long bytesFlushed;


                                public OutStreamCounter(OutputStream out) {
                                    super(out);
                                }

                                @Override
                                public void write(int b) throws IOException {
                                    out.write(b);
                                    bytesWritten += 1;
                                }

                                @Override
                                public void write(@NotNull byte[] b, int off, int len) throws IOException {
                                    out.write(b, off, len);
                                    bytesWritten += len;
                                }

                                @Override
                                public void flush() throws IOException {
                                    super.flush();
                                    synchronized(this) {
                                        // FilterOutputStream.close calls flush, so when closing
                                        // the gzip stream closes this counter, the final total is
                                        // recorded here.
                                        this.bytesFlushed = bytesWritten;
                                    }
                                }

                                public synchronized long getBytesSent() {
                                    return this.bytesFlushed;
                                }
                            }
                            final OutStreamCounter counter;
                            if(compressionMode == CompressionMode.compressToRam) {
                                // Starts the buffer at half the declared uncompressed size, e.g.
                                // 1,000,000 declared bytes reserves 500,000; ByteArrayOutputStream
                                // grows if the output is larger.
                                baos = new ByteArrayOutputStream((int) contentLength / 2); //alloc 1/2 the expected size of the output stream
                                tempFile = null;
                                counter = new OutStreamCounter(baos);
                                compressOut = new GZIPOutputStream(counter) {
                                    {
                                        // The instance initializer reaches the protected Deflater
                                        // to favour speed over ratio; the other two modes do the
                                        // same.
                                        def.setLevel(Deflater.BEST_SPEED);
                                    }
                                };
                                log.info("Pre-compressing to memory");
                            }
                            else if (compressionMode == CompressionMode.compressToFile) {
                                // The temp file is created in the JVM's default temp directory and
                                // is removed in the finally block of close.
                                tempFile = File.createTempFile("com.nortetix.GzipOutputFilter", ".gz");
                                baos = null;
                                counter = new OutStreamCounter(new FileOutputStream(tempFile));
                                compressOut = new GZIPOutputStream(counter, 8192) {
                                    {
                                        def.setLevel(Deflater.BEST_SPEED);
                                    }
                                    @Override
                                    public void close() throws IOException {
                                        super.close();
                                    }

                                };
                                log.info("Pre-compressing to file");
                            }
                            else {
                                    //contentLength is unknown or too large to store on disk
                                response.setContentLength(-1); //streaming response
                                tempFile = null;
                                baos = null;
                                // Writes through a 32 KiB buffer into the unwrapped response's
                                // stream, so closing compressOut also closes the client's stream.
                                counter = new OutStreamCounter(new BufferedOutputStream(response.getOutputStream(), 32768));
                                compressOut = new GZIPOutputStream(counter) {
                                    {
                                        def.setLevel(Deflater.BEST_SPEED);
                                    }
                                };
                                log.info("Streaming directly to client with no pre-compression and a length of -1");

                            }
                            /* The preceding logic has configured the following:
                            * compressionMode - how we plan to compress
                            * compressOut - the output stream we have to write our data into
                            * tempFile - the temp file where we are compressing to, or null if we're compressing to memory or streaming the output
                            * baos - if compressing to memory, the output stream containing the compressed data, otherwise null
                            * counter - the OutputStream that compressOut writes into -- counts the compressed bytes as they pass to their destination
                            */

                            httpResponse.setHeader("Content-Encoding", "gzip");
                            // The forwarded uncompressed length no longer fits the body.
                            httpResponse.setContentLengthLong(-1);
                            // Kept as the uncompressed size for the ratio logged at close.
                            final long originalSize = contentLength;
                            return outputStream = compressedStream[0] = new ServletOutputStream() {
                                @Override
                                public boolean isReady() {
                                    return true; // since we don't wrap the async requests....
                                }

                                @Override
                                public void setWriteListener(WriteListener writeListener) {
                                    throw new IllegalStateException("writeListeners are not supported by GzipOutputFilter");
                                }

                                @Override
                                public void write(int b) throws IOException {
                                    compressOut.write(b);
                                }

                                @Override
                                public void write(byte[] b) throws IOException {
                                    write(b, 0, b.length);
                                }

                                @Override
                                public void write(byte[] b, int off, int len) throws IOException {
                                    compressOut.write(b, off, len);
                                }

                                private boolean closed;

                                @Override
                                public void close() throws IOException {
                                    // Guarded so a second close, for example one from the servlet
                                    // and then one from doFilter, does not finish or send the body
                                    // twice.
                                    if(closed) {
                                        return;
                                    }
                                    closed = true;
                                    super.close();
                                    // Finishing the gzip stream writes its trailer and closes the
                                    // counter, whose flush on close fixes the byte count read
                                    // below.
                                    compressOut.close();
                                    try(DebugTimer dt = new DebugTimer("Flushing uncompressed data to compressed stream")) {
                                        flush();
                                        long newSize = counter.getBytesSent();
                                        // In file mode the counted bytes must match the file on
                                        // disk; a mismatch throws, and the finally block still
                                        // deletes the file.
                                        if(tempFile != null && tempFile.exists() && tempFile.length() != newSize)  {
                                            throw new IllegalArgumentException("tempFile.length() is " + tempFile.length() + ", but newSize is " + newSize);
                                        }
                                        // Fraction saved: 100,000 bytes compressed to 25,000 gives
                                        // 1 - 0.25 = 0.75, logged as 75%.
                                        float compression = (1f - ((float) newSize / (float) originalSize));
                                        NumberFormat intFormat = NumberFormat.getIntegerInstance();

                                        String message;
                                        if(compressionMode == CompressionMode.compressToFile) {
                                            message = "Compression to local file " + tempFile.getAbsolutePath() + " completed.";
                                        }
                                        else if (compressionMode == CompressionMode.compressToRam) {
                                            message = "Compression to RAM buffer completed.";
                                        }
                                        else {
                                            message = "Streaming compression completed.";
                                        }
                                        message = message + "File compressed from " + intFormat.format(originalSize) + " to " + intFormat.format(newSize) + " bytes (" + NumberFormat.getPercentInstance().format(compression) + " compression); will stream compressed bytes to client";
                                        log.info(message);
                                        // Buffered modes send now: the compressed length is set
                                        // and flushBuffer commits the headers before the body is
                                        // copied.
                                        if(compressionMode != CompressionMode.compressToStream) {
                                            String msg = "Writing compressed temp file to client...";
                                            dt.markTime(msg);
                                            log.info(msg);
                                            ServletUtil.setContentLength(httpResponse, newSize);
                                            httpResponse.flushBuffer();
                                            long bytesTransferred = 0;
                                            long start = System.currentTimeMillis();
                                            // Reads back whichever buffer was used: the byte array
                                            // in RAM mode, otherwise the temp file.
                                            try(ServletOutputStream out = response.getOutputStream();
                                                InputStream fis = baos == null ? new FileInputStream(tempFile) : new ByteArrayInputStream(baos.toByteArray());
                                            ) {
                                                byte buffer[] = new byte[1024 * 1024]; //1 mb
                                                int lastBytesRead;
                                                long progressInterval = 1024 * 1024 * 8; //log progress every 8 mb transferred
                                                long nextProgress = progressInterval;
                                                while ((lastBytesRead = fis.read(buffer)) != -1) {
                                                    // Process bytes on buffer's range [0, length)
                                                    int finalLastBytesRead = lastBytesRead;
                                                    // Each chunk gets up to three attempts; shouldRetry
                                                    // lets only the error with that exact message be
                                                    // retried and rethrows anything else.
                                                    new Retry(msg) {
                                                        @Override
                                                        protected void shouldRetry(@NotNull Exception e) throws Exception {
                                                            if("Error writing request body to server".equals(e.getMessage())) {
                                                                log.finer("Temporary network glitch, retry");
                                                            }
                                                            else {
                                                                throw e;
                                                            }
                                                        }
                                                    }.doTask(3, 100, IOException.class, (whichAttempt, maxAttempts) -> {
                                                        out.write(buffer, 0, finalLastBytesRead);
                                                        return null;
                                                    });
                                                    bytesTransferred += lastBytesRead;
                                                    // Logs every 8 MiB: with full 1 MiB reads, the
                                                    // eighth chunk brings the total to 8,388,608 and
                                                    // moves the next mark to 16 MiB.
                                                    if(bytesTransferred >= nextProgress) {
                                                        logDownloadProgress(bytesTransferred, start);
                                                        nextProgress += progressInterval;
                                                    }
                                                    out.flush();
                                                }
                                                // Final summary, however many progress marks were
                                                // passed.
                                                logDownloadProgress(bytesTransferred, start);
                                            }
                                            catch(IOException e) {
                                                // A copy failure is logged rather than thrown, so
                                                // close returns normally and the temp file is still
                                                // removed.
                                                log.log(Level.WARNING, "Sending compressed gzip stream failed", e);
                                            }
                                        }
                                        log.info("Finished sending compressed response");

                                    }
                                    finally {
                                        if (tempFile != null) {
                                            log.info("Deleting compressed temp file " + tempFile.getAbsolutePath());
                                            IOUtils.deleteRecursive(tempFile);
                                            log.info("Successfully deleted compressed temp file " + tempFile.getAbsolutePath());
                                        }
                                    }
                                }

                                private void logDownloadProgress(long bytesTransferred, long start) {
                                    // At least 1 ms, so the division never sees zero; 1,000,000
                                    // bytes in 500 ms gives 8,000,000 bits × 1000 / 500 =
                                    // 16,000,000 bits per second.
                                    long duration = Math.max(System.currentTimeMillis() - start, 1L);
                                    long bitsPerSecond = (bytesTransferred * 8 * 1000) / duration;
                                    NumberFormat format = new DecimalFormat("#,###");
                                    log.info("Sending compressed file to client. Sent " + format.format(bytesTransferred) + " bytes in " + duration + " milliseconds (" + format.format(bitsPerSecond) + " bits per second)");
                                }
                            };
                        }
                        else {
                            // Any failed condition (request not flagged by the server, length too
                            // short or unknown, content already compressed) leaves the body as it
                            // is.
                            return outputStream = super.getOutputStream(); // not compressed or compression not supported, send raw text.
                        }
                    }
                    catch(IOException e) {
                        // Setup failures such as temp-file creation happen before Content-Encoding
                        // is set, so the raw body is sent without a gzip header.
                        log.log(Level.WARNING, "Could not creation GZIP output stream", e);
                        return outputStream = super.getOutputStream(); //we had a problem gzipping it, send it raw
                    }
                }

            };
            request.setAttribute(WANTS_COMPRESSION,wantsCompression);
            chain.doFilter(request, wrapper);
            // Closing after the chain is what delivers buffered output; if the servlet already
            // closed the stream, the closed guard makes this call do nothing.
            if(compressedStream[0] != null) {
                compressedStream[0].close();
            }
        }
        else {
            request.setAttribute(WANTS_COMPRESSION,wantsCompression);
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        //nothing to do
    }
}
