package com.nortetix.io;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * <p>An IOException carrying the status code of an HTTP request.  This may or
 * may not actually be an error status code specifically - in the case of a request
 * that is intentionally aborted by us, the status code may be 0 to indicate that
 * there is no real response code.</p>
 *
 * <p>It also carries the request URL, the response headers and the string content
 * of the response, if available.</p>
 */
public class HttpIOException extends IOException
{
    private static final long serialVersionUID = 5141008280309147154L;

    private final URL requestUrl;

    /**
     * <p>This can be null if there is no error string returned by the server.</p>
     */
    @Nullable
    private final String errorString;

    /**
     * <p>You can pass 0 to indicate that there is no actual HTTP code, or you
     * may pass actual status codes.</p>
     */
    private final int responseCode;

    /**
     * <p>A copy of the headers passed in; empty if the caller passed none.</p>
     */
    @Nullable
    private final Map<String, List<String>> headers;

    public URL getRequestUrl()
    {
        return requestUrl;
    }

    @Nullable
    public String getErrorString()
    {
        return errorString;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    @Nullable
    public Map<String, List<String>> getHeaders()
    {
        return headers;
    }

    public HttpIOException(@Nullable final URL requestUrl,
                           final String errorString,
                           final int responseCode,
                           final Map<String, List<String>> headers)
    {
        this((String)null, requestUrl, errorString, responseCode, headers);
    }

    public HttpIOException(final String message,
                           final URL requestUrl,
                           @Nullable final String errorString,
                           final int responseCode,
                           @Nullable final Map<String, List<String>> headers)
    {
        super(message);
        this.requestUrl = requestUrl;
        this.errorString = errorString;
        this.responseCode = responseCode;
        this.headers = (headers == null ? new HashMap<>() : new HashMap<>(headers));
    }

    public HttpIOException(final Throwable cause,
                           final URL requestUrl,
                           @Nullable final String errorString,
                           final int responseCode,
                           @Nullable final Map<String, List<String>> headers)
    {
        this("HTTP " + responseCode + ": " + cause.getMessage(), cause, requestUrl, errorString, responseCode, headers);
    }

    public HttpIOException(final String message,
                           final Throwable cause,
                           final URL requestUrl,
                           @Nullable final String errorString,
                           final int responseCode,
                           @Nullable final Map<String, List<String>> headers)
    {
        super(message, cause);
        this.requestUrl = requestUrl;
        this.errorString = errorString;
        this.responseCode = responseCode;
        this.headers = (headers == null ? new HashMap<>() : new HashMap<>(headers));
    }
}
