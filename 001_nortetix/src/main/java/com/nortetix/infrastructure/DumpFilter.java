/*
 * A servlet filter that writes each HTTP request and its response to a java.util.logging logger at
 * a configurable level. doFilter numbers the exchange, logs the request line and headers at once,
 * then wraps the request and/or response so body bytes are copied into in-memory buffers as the
 * application reads or writes them. Once the chain returns, the request body (logged at most once,
 * possibly earlier when its stream ends) and the response status, headers and body are logged.
 * Both wrappers cap their buffers through storeBytes and maxSize. init must run before doFilter,
 * since it sets the flags and level.
 */
package com.nortetix.infrastructure;

import com.nortetix.servlet.ServletUtil;
import com.nortetix.shared.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;

/**
 * Used to dump all HTTP requests and responses to the log, for debugging purposes.
 * <p>Init config params:</p>
 * <ul>
 * <li>dumpRequest - Whether to dump the full request to the log, or not</li>
 *   <li>dumpResponse - Whether to dump the full response to the log, or not</li>
 *   <li>dumpMaxSize - Maximum length of request or response logged</li>
 *   <li>logLevel - Log level at which to log the request and response.  Defaults to FINE. See the Java Level class for further details
 * </ul>
 *
 */
public class DumpFilter implements Filter {
  private static final Logger log = Logger.getLogger(DumpFilter.class.getName());
  private boolean dumpRequest;
  private boolean dumpResponse;
  private Level logLevel;

  /**
   * Static, so numbering is shared by every instance of this filter; getAndIncrement gives each
   * concurrent request a distinct number.
   */
  private static final AtomicInteger nextSequenceNumber = new AtomicInteger(0);
  /**
   * Null means no cap on captured bytes or parameter lengths.
   */
  private Integer maxSize = null;

  public DumpFilter() {
  }

  public void destroy() {

  }

  /**
   * Defaults are set first, so each parameter that is absent keeps its default.
   * Boolean.parseBoolean yields false for any text other than "true" in any case, and
   * Integer.valueOf throws NumberFormatException on non-numeric dumpMaxSize.
   */
  public void init(FilterConfig config) {
    dumpRequest = true;
    dumpResponse = true;
    logLevel = Level.FINE;
    String dumpRequestParam = config.getInitParameter("dumpRequest");
    if(dumpRequestParam != null) dumpRequest = Boolean.parseBoolean(dumpRequestParam);
    String dumpResponseParam = config.getInitParameter("dumpResponse");
    if(dumpResponseParam != null) dumpResponse = Boolean.parseBoolean(dumpResponseParam);
    String maxSizeParam = config.getInitParameter("dumpMaxSize");
    if(maxSizeParam != null) maxSize = Integer.valueOf(maxSizeParam);
    String levelParam = config.getInitParameter("logLevel");
    if(levelParam != null) {
      try {
        // Level.parse accepts a level name such as "INFO" or a numeric value; on failure the FINE
        // default set above is kept.
        logLevel = Level.parse(levelParam);
      }
      catch(IllegalArgumentException e) {
        log.warning("Could not parse value for log level (" + levelParam + "); defaulting to " + logLevel);
      }
    }
  }

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException
  {
    // Taken before the header dump, so the reported logging latency includes the time spent
    // building that dump.
    long requestReceivedTime=System.currentTimeMillis();
    // When the logger would drop messages at logLevel, or the exchange is not HTTP, nothing is
    // wrapped and the checks after the chain find no wrappers, so the filter only passes the call
    // through.
    if(log.isLoggable(logLevel) && servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
      int thisSequence = nextSequenceNumber.getAndIncrement();
      // Stored on the request so code further down the chain can tie its own log lines to this
      // dump.
      servletRequest.setAttribute("requestSequenceNumber", thisSequence);
      HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
      // For example "GET /orders?id=7"; the "?" is added only when a query string exists.
      String requestDescription = httpRequest.getMethod() + " " + httpRequest.getRequestURI() + (httpRequest.getQueryString() == null ? "" : "?" + httpRequest.getQueryString());
      if(dumpRequest) {
        StringBuilder requestDump = new StringBuilder();
        requestDump.append(requestDescription);
        for(Enumeration<?> en = (httpRequest).getHeaderNames(); en.hasMoreElements(); ) {
          String whichHeader = (String) en.nextElement();
          requestDump.append("\n" + whichHeader + ": " + httpRequest.getHeader(whichHeader));
        }
        // Subclasses can override this hook to rewrite the header dump before it is logged; the
        // default returns it unchanged.
        String requestDumpString = processRequestString(requestDump.toString(), httpRequest);
        String remoteAddress = ServletUtil.getRequestIpAddress(httpRequest);
        log.log(logLevel, "\n\n---> REQUEST #" + thisSequence + " on thread " + Thread.currentThread().getName() + ": " + requestDumpString + "\n" + "From IP address " + remoteAddress + " / logging latency: " + (System.currentTimeMillis() - requestReceivedTime) + "\n");
        // The body is captured only when dumpRequest is set, because only this wrapper copies it.
        servletRequest = new RequestWrapper(httpRequest, thisSequence, requestReceivedTime);
      }

      if(dumpResponse) {
        // The response can be wrapped even when request dumping is off; thisSequence pairs the
        // RESPONSE line with its REQUEST line.
        servletResponse = new MyResponseWrapper((HttpServletResponse) servletResponse, thisSequence, requestDescription);
      }
    }

    // The chain gets the wrappers, so every read and write by later filters and the servlet passes
    // through the copying streams.
    chain.doFilter(servletRequest, servletResponse);

    // logRequest returns early if the input stream already logged the body when it finished,
    // closed or failed.
    if(servletRequest instanceof RequestWrapper) {
      ((RequestWrapper) servletRequest).logRequest();
    }
    if(servletResponse instanceof MyResponseWrapper) {
      ((MyResponseWrapper) servletResponse).logResponse();
    }
  }

  protected String processRequestString(String request, HttpServletRequest httpRequest)
  {
    return request;
  }

  /**
   * Hook applied to the captured body text in logRequest; the default returns it unchanged.
   */
  protected String processRequestContent(String request, HttpServletRequest httpRequest)
  {
    return request;
  }

  /**
   * Private, so subclasses cannot change it; the response text is logged as captured.
   */
  private String processResponseString(String response, ServletResponse httpResponse)
  {
    return response;
  }

  /**
   * Copies only the room left under maxSize. Example: maxSize 100, 90 bytes stored, len 25, so
   * 10 bytes are kept. Once the buffer is full the length is zero or negative and nothing is
   * written.
   */
  protected void storeBytes(@NotNull byte[] b, int off, int len, ByteArrayOutputStream baos) {
    int length = len;
    if(maxSize != null) {
      length = Math.min(length, maxSize - baos.size());
    }

    if(length > 0) {
      baos.write(b, off, length);
    }
  }

  /**
   * Collects the request body bytes the application reads, plus form parameters the container
   * parsed, into baos, and logs them once through logRequest.
   */
  private class RequestWrapper extends HttpServletRequestWrapper
  {
    private final HttpServletRequest httpRequest;
    private final long requestReceivedTimestamp;
    private final String contentType;
    private final int thisSequence;
    private final ByteArrayOutputStream baos;
    private final int contentLength;
    /**
     * Running total across all reads, compared with contentLength to detect the end of the body.
     */
    private long totalBytesRead = 0;
    private boolean didLogRequest = false;
    private boolean didAppendParams = false;

    public RequestWrapper(HttpServletRequest request, int thisSequence, long requestReceivedTimestamp)
    {
      super(request);
      httpRequest = request;
      this.requestReceivedTimestamp = requestReceivedTimestamp;
      this.contentType = httpRequest.getContentType();
      this.thisSequence = thisSequence;
      // A length of -1 means the client sent none (for example a chunked body), so a default-sized
      // buffer that grows is used.
      this.contentLength = getRequest().getContentLength();
      if(contentLength == -1) {
        baos = new ByteArrayOutputStream();
      }
      else {
        // With contentLength 1000 and no maxSize the buffer starts at 1100 bytes; with maxSize 500
        // it starts at min(1000, 500) = 500.
        int bufferSize = (int) (contentLength * 1.1);
        if(maxSize != null) {
          bufferSize = Math.min(contentLength, maxSize);
        }
        baos = new ByteArrayOutputStream(bufferSize);
      }
    }

    public ServletInputStream getInputStream() throws IOException
    {
      // Each call returns a new wrapper over the container stream, but baos and totalBytesRead
      // belong to RequestWrapper, so all wrappers add to the same capture.
      final ServletInputStream originalStream = getRequest().getInputStream();
      return new ServletInputStream()
      {
        boolean isFinished = false;


        @Override
        public boolean isFinished()
        {
          return isFinished;
        }

        // Finishing the body logs it right away, so the content appears before the servlet's
        // response is complete.
        private void setFinished(boolean finished) {
          isFinished = finished;
          if(isFinished) {
            logRequest();
          }
        }

        @Override
        public boolean isReady()
        {
          return originalStream.isReady();
        }

        @Override
        public void setReadListener(ReadListener readListener)
        {
          originalStream.setReadListener(readListener);
        }

        // On an IOException the captured part is logged before rethrowing; otherwise read bytes
        // are copied under the maxSize cap.
        public int read(@NotNull byte[] b, int off, int len) throws IOException {
          int result;
          try {
            result = originalStream.read(b, off, len);
          }
          catch(IOException e) {
            logRequest(); // So for errors, at least, the request will be logged
            throw e;
          }

          if (result == -1) {
            // Done streaming
            setFinished(true);
          }
          else {
            storeBytes(b, off, result, baos);

            // The body counts as finished only on an exact match: contentLength 200 read as 128
            // then 72 reaches 200. With contentLength -1 the total never matches, so only a -1
            // result or close ends it.
            if ((totalBytesRead += result) == contentLength) {
              setFinished(true);
            }
          }

          return result;
        }

        public int read() throws IOException
        {
          int result;
          try {
            result = originalStream.read();
          }
          catch(IOException e) {
            logRequest(); // So for errors, at least, the request will be logged

            throw e;
          }
          if(result == -1) {
            // Done streaming
            setFinished(true);
          }
          else {
            // The single-byte path applies the same cap inline rather than through storeBytes.
            if(maxSize == null || baos.size() < maxSize) {
              baos.write(result);
            }
            if((totalBytesRead+=1) == contentLength) {
              setFinished(true);
            }
          }
          return result;
        }

        @Override
        public void close() throws IOException
        {
          originalStream.close();
          // Closing the stream also logs, covering readers that stop before reaching the end of
          // the body.
          logRequest();
        }

        @Override
        public int available() throws IOException
        {
          return originalStream.available();
        }

        @Override
        public void mark(int readlimit)
        {
          originalStream.mark(readlimit);
        }

        @Override
        public void reset() throws IOException
        {
          originalStream.reset();
        }

        @Override
        public boolean markSupported()
        {
          return originalStream.markSupported();
        }

        // Lines read this way are captured and counted just like bulk reads.
        public int readLine(byte[] b, int off, int len) throws IOException {
          int result;
          try {
            result = originalStream.readLine(b, off, len);
          }
          catch(IOException e) {
            logRequest(); // So for errors, at least, the request will be logged
            throw e;
          }
          if (result == -1) {
            // Done streaming
            setFinished(true);
          }
          else {
            storeBytes(b, off, result, baos);

            if ((totalBytesRead += result) == contentLength) {
              setFinished(true);
            }
          }
          return result;
        }

        @Override
        public int read(@NotNull byte[] b) throws IOException
        {
          int result;
          try {
            result = originalStream.read(b);
          }
          catch(IOException e) {
            logRequest(); // So for errors, at least, the request will be logged
            throw e;
          }
          if (result == -1) {
            // Done streaming
            setFinished(true);
          }
          else {
            // Offset 0 because the whole array was the target of the read.
            storeBytes(b, 0, result, baos);

            if ((totalBytesRead += result) == contentLength) {
              setFinished(true);
            }
          }
          return result;
        }

        @Override
        public long skip(long n) throws IOException
        {
          // Skipped bytes are neither copied nor added to totalBytesRead.
          return originalStream.skip(n);
        }
      };
    }

    /**
     * Each parameter accessor delegates first and then calls appendParams, so form data the
     * container parsed appears in the dump even if the application never reads the stream.
     */
    @Override
    public String getParameter(String name)
    {
      String result = super.getParameter(name);
      appendParams();
      return result;
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
      Map<String, String[]> result = super.getParameterMap();
      appendParams();
      return result;
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
      Enumeration<String> result = super.getParameterNames();
      appendParams();
      return result;
    }

    @Override
    public String[] getParameterValues(String name) {
      String[] result = super.getParameterValues(name);
      appendParams();
      return result;
    }

    @Override
    public BufferedReader getReader() throws IOException
    {
      // Built on this wrapper's getInputStream, so characters read through the reader are captured
      // too; decoding is always UTF-8.
      return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    private void appendParams() {
      try  {
        if(!didAppendParams) {
          // GET requests and bodies declared as zero length add nothing; a missing length (-1)
          // still passes this check.
          if(!"GET".equals(httpRequest.getMethod()) && httpRequest.getContentLength() != 0) {
            OutputStreamWriter writer = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
            Map<?, ?> params = httpRequest.getParameterMap();
            String delim = "";
            for(Map.Entry<?, ?> entry : params.entrySet()) {
              String[] values = (String[]) entry.getValue();
              for(String value : values) {
                // With maxSize 5 the value "abcdefgh" becomes "abcde<truncated...>".
                if(maxSize != null && value.length() > maxSize) {
                  value = value.substring(0, maxSize) + "<truncated...>";
                }
                // Lines have the form "key: value"; this text goes straight into baos, not through
                // storeBytes, so it is not counted against maxSize.
                writer.write(delim + entry.getKey() + ": " + value);
                delim = "\n";
              }
            }
            writer.write(delim);
            // Closing the writer flushes its encoded bytes into baos; closing a
            // ByteArrayOutputStream has no effect, so baos stays usable.
            writer.close();
            // Set only after parameters were written, so a GET request repeats the method check on
            // each call but never writes.
            didAppendParams = true;
          }
        }
      } catch(IOException e) {
        // The parameter accessors cannot throw IOException, so the failure is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }

    private void logRequest() {
      if(didLogRequest) {
        return;
      }
      // Content is logged only when a body is indicated: a positive length, a POST or PUT, or
      // chunked transfer encoding.
      if(getContentLength() > 0 || "POST".equals(getMethod()) || "PUT".equals(getMethod()) || "chunked".equalsIgnoreCase(getHeader("Transfer-Encoding"))) {
        String dumpString;
        // Octet-stream and image bodies are summarised by byte count rather than decoded as text.
        if("application/octet-stream".equals(contentType) || (contentType != null && contentType.startsWith("image/"))) {
          dumpString = "[" + baos.size() + " bytes of query data and binary data]";
        }
        else {
          dumpString = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
        dumpString = processRequestContent(dumpString, httpRequest);
        dumpString = StringUtils.convertLineEndings(dumpString);

        // Truncate the input log if inputLogMaxSize is set
        try {
          // A session attribute inputLogMaxSize, if present, truncates this one dump and is then
          // removed, so it applies to a single request. No session is created here.
          Optional<HttpSession> sessionOptional =  ServletUtil.getExistingSession(this);
          if(sessionOptional.isPresent()) {
            HttpSession session = sessionOptional.get();
            Integer inputLogMaxSize = (Integer) session.getAttribute("inputLogMaxSize");
            if (inputLogMaxSize != null) {
              dumpString = StringUtils.truncate(dumpString, inputLogMaxSize);
              session.removeAttribute("inputLogMaxSize");
            }
          }
        }
        catch (Exception e) {
          // Any failure here is logged and the dump goes out untruncated.
          log.log(Level.WARNING, "Could not determine inputLogMaxSize", e);
        }

        log.log(logLevel, "\n\n---> REQUEST #" + thisSequence + " CONTENT on thread " + Thread.currentThread().getName() + "; logging latency " + (System.currentTimeMillis()-requestReceivedTimestamp)+ ": " + dumpString);
      }
      // Set even when nothing was logged, so later calls from the stream, close or doFilter return
      // at once.
      didLogRequest = true;
    }
  }


  /**
   * Sends all output to the real response and copies it into responseBuffer, from which
   * logResponse builds the dump.
   */
  class MyResponseWrapper extends HttpServletResponseWrapper
  {
    private final ServletResponse httpResponse;
    private final int thisSequence;
    private final String requestDescription;
    /**
     * Stays -1 unless the application sets a length; it only sizes the capture buffer when the
     * output stream is first requested.
     */
    private int contentLength = -1;
    private ByteArrayOutputStream responseBuffer;
    private ServletOutputStream wrappedOutput;
    private PrintWriter pw;
    private final long startTime;

    public MyResponseWrapper(HttpServletResponse response, int thisSequence, String requestDescription)
    {
      super(response);
      httpResponse = response;
      startTime = System.currentTimeMillis();
      this.thisSequence = thisSequence;
      this.requestDescription = requestDescription;
    }

    @Override
    public void setContentLength(int len)
    {
      contentLength = len;
      super.setContentLength(len);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
      // Created lazily once. If the application never asks for the stream or writer,
      // responseBuffer stays null and logResponse logs an empty body.
      if(wrappedOutput == null) {
        if(contentLength == -1) {
          responseBuffer = new ByteArrayOutputStream();
        }
        else {
          int length = contentLength;
          // With contentLength 10000 and maxSize 4096 the buffer starts at 4096 bytes.
          if(maxSize != null && maxSize < contentLength) {
            length = maxSize;
          }
          responseBuffer = new ByteArrayOutputStream(length);
        }

        final ServletOutputStream realStream = httpResponse.getOutputStream();
        wrappedOutput = new ServletOutputStream()
        {
          @Override
          public boolean isReady()
          {
            return realStream.isReady();
          }

          @Override
          public void setWriteListener(WriteListener writeListener)
          {
            realStream.setWriteListener(writeListener);
          }

          @Override
          public void write(int b) throws IOException
          {
            // The real stream is written first, so the client receives every byte even after the
            // capture cap is reached.
            realStream.write(b);
            if(maxSize == null || responseBuffer.size() < maxSize) {
              responseBuffer.write(b);
            }
          }

          @Override
          public void write(@NotNull byte[] b, int off, int len) throws IOException
          {
            realStream.write(b, off, len);
            storeBytes(b, off, len, responseBuffer);
          }

          @Override
          public void print(String s) throws IOException
          {
            realStream.print(s);
            // The copy is captured as UTF-8 bytes of the string.
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            storeBytes(bytes, 0, bytes.length, responseBuffer);
          }

          @Override
          public void close() throws IOException
          {
            // Close and flush pass through only; responseBuffer remains readable for logResponse
            // after the servlet closes the stream.
            realStream.close();
          }

          @Override
          public void flush() throws IOException
          {
            realStream.flush();
          }
        };
      }
      return wrappedOutput;
    }

    @Override
    public PrintWriter getWriter() throws IOException
    {
      if(pw == null) {
        // Wrapping getOutputStream means text written through the writer is captured as UTF-8
        // bytes as well.
        pw = new PrintWriter(new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8), false);
      }
      return pw;
    }

    public void logResponse()
    {
      if(pw != null) pw.flush(); // the servlet need not flush the writer; this sends and captures what it holds
      long duration = System.currentTimeMillis() - startTime;
      StringBuilder responseDump = new StringBuilder();
      // The first line pairs status and request, such as "200 GET /orders", followed by one line
      // per header value.
      responseDump.append(getStatus() + " " + requestDescription);

      Collection<String> headerNames = getHeaderNames();
      for(String headerName : headerNames) {
        for(String value : getHeaders(headerName)) {
          responseDump.append("\n" + headerName + ": " + value);
        }
      }

      String responseString = new String(responseBuffer != null ? responseBuffer.toByteArray() : new byte[0], StandardCharsets.UTF_8);
      responseString = processResponseString(responseString, httpResponse);
      responseString = responseString.replaceAll("\r(?!\n)", "\n");   // Replace every carriage return that is not followed by a line feed with a line feed
      responseDump.append("\n" + responseString);
      log.log(logLevel, "\n\n<--- RESPONSE #" + thisSequence + " (duration " + duration + " ms): " + responseDump + "\n");
    }
  }
}
