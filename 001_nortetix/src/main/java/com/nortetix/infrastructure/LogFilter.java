package com.nortetix.infrastructure;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class LogFilter implements Filter
{
    private final static Logger log = Logger.getLogger(LogFilter.class.getName());

    // Holds current request reference in a thread-local
    public final static ThreadLocal<ServletRequest> currentRequest = new ThreadLocal<>();

    /**
     * Filter init method called by servlet container at start up.
     * Nothing needs to be done here.
     *
     * @param config
     */
    @Override
    public void init(FilterConfig config) throws ServletException
    {}

    /**
     * Filter doFilter method called by servlet container when a new
     * request arrives.  We store the current request in a thread local
     * reference, so that other classes can use it as needed.
     * 
     * Then, any exception that occurs during processing will be caught
     * in this filter and logged.  For HTTP responses the exception message
     * is sent back with status 500; otherwise the exception is rethrown.
     *
     * @param request the ServletRequest
     * @param response the ServletResponse
     * @param chain the FilterChain
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        try
        {
            // Set before the chain runs so code further down, including getRequestInfo(), sees
            // this request on the same thread.
            currentRequest.set(request);
            chain.doFilter(request, response);
        }
        catch (Throwable t)
        {
            // Matched by class name so no container-specific class is needed at compile time. The
            // client is gone, so nothing is logged or written; the finally block still clears
            // currentRequest.
            if (t.getClass().getName().endsWith("ClientAbortException"))
            {
                // the client went away before the response was complete; ignore this.
                return;
            }

            HttpServletRequest hReq = (HttpServletRequest) request;
            // The '?' is added only when a query string exists, e.g. "/app/page" plus "id=3" gives
            // "/app/page?id=3".
            String fullPath = hReq.getRequestURI() + ((hReq.getQueryString() == null) ? "" : ("?" + hReq.getQueryString()));
            String logMessage = "An error occurred while handling request " + fullPath;
            // An empty message falls back to toString(), which at least carries the exception
            // class name, so neither the log nor the response body is blank.
            String exceptionMessage = StringUtils.isEmpty(t.getMessage()) ? t.toString() : t.getMessage();
            logMessage = logMessage + "\n" + exceptionMessage;

            String referer = hReq.getHeader("referer");
            if (referer != null)
            {
                logMessage += "\nReferer: " + referer;
            }

            log.log(Level.SEVERE, logMessage, t);

            // For HTTP the exception is not rethrown: the container sees a normal return, and the
            // client gets status 500 with the message as plain text.
            if (response instanceof HttpServletResponse httpResponse)
            {
                httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/plain;charset=UTF-8");
                try
                {
                    // 응답 스트림에 예외 메시지를 출력합니다. throws IllegalStateException
                    // if the getWriter method has already been called for this response object.
                    response.getOutputStream().write(exceptionMessage.getBytes(StandardCharsets.UTF_8));
                }
                catch (IllegalStateException e)
                {
                    // ignore this exception because it means it's too late
                    // to send a message back to the user but we've already
                    // logged the error, so that's enough
                }
            }
            else
            {
                // 예외를 로깅한 후, 해당 예외를 타입에 맞게 다시 발생시킵니다.
                if (t instanceof ServletException)
                {
                    // Rethrown with their own types so the container's usual handling for them
                    // applies after logging.
                    throw (ServletException) t;
                }

                if (t instanceof IOException)
                {
                    throw (IOException) t;
                }

                if (t instanceof Error)
                {
                    throw (Error) t;
                }

                throw (RuntimeException) t;
            }
        }
        finally
        {
            // Cleared in every case because container threads are reused; a leftover request would
            // make getRequestInfo() on a later request from the same thread report the wrong one.
            currentRequest.remove();
        }
    }

    @Override
    public void destroy()
    {}

    /**
     * Describes the request bound to the calling thread; returns an empty string outside a
     * request, so callers can append it unconditionally.
     */
    @NotNull
    public static String getRequestInfo()
    {
        ServletRequest request = LogFilter.currentRequest.get();
        if (request == null)
        {
            // no request is being handled on this thread
            return "";
        }

        StringBuilder result = new StringBuilder();
        result.append("Request locale: ").append(request.getLocale());
        result.append("\nRequest parameters: ").append(request.getParameterMap());
        result.append("\nRemote host: ").append(request.getRemoteHost());
        result.append("\nServer host: ").append(request.getServerName());
        result.append("\nRequest content type: ").append(request.getContentType());

        if (request instanceof HttpServletRequest httpRequest)
        {
            Cookie[] cookies = httpRequest.getCookies();
            StringBuilder sb = new StringBuilder();
            if (cookies != null)
            {
                String delim = "";
                for (Cookie cookie : cookies)
                {
                    sb.append(delim).append(cookie.getName()).append("=").append(cookie.getValue());
                    delim = "; ";
                }
                // The Cookies line is left out when the request has no cookies; absent headers
                // below print as "null".
                result.append("\nCookies: ").append(sb.toString());
            }

            result.append("\nUser-agent: ").append(httpRequest.getHeader("user-agent"));
            result.append("\nReferrer: ").append(httpRequest.getHeader("referer"));

            result.append("\nMethod: ").append(httpRequest.getMethod());
            result.append("\nRequest URL: ").append(httpRequest.getRequestURL());
            result.append("\nContext path: ").append(httpRequest.getContextPath());
            result.append("\nServlet path: ").append(httpRequest.getServletPath());
        }

        return result.toString();
    }
}
