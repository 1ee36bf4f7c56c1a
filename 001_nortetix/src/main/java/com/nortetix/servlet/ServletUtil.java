/*
 * Static helpers shared by servlets and filters. They read configuration from environment
 * variables, system properties, context init parameters or JNDI, parse Basic credentials and send
 * challenges, and build CORS, content-length and download responses. They also format requests,
 * headers and parameters as log text, derive the client IP, host and base URL from forwarding
 * headers, and reach into logging and Tomcat internals through reflection. Shared state is the
 * tomcat8OrLater flag, used by getContentLength and setContentLength, and the reassignable
 * ACCESS_CONTROL_EXPOSE_HEADERS read by setAccessControlHeaders. getOrCreateSession relies on
 * getRequestIpAddress, and dumpRequest combines dumpRequestParameters with dumpRequestHeaders.
 */
package com.nortetix.servlet;

import com.nortetix.data.Credentials;
import com.nortetix.io.IOUtils;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Server;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ServletUtil {
    private static final Logger log = Logger.getLogger(ServletUtil.class.getName());

    /**
     * Prepended by headWithTitle to every generated page head.
     */
    public static final String DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">";
    /**
     * Not final, so reassigning it changes the Access-Control-Expose-Headers value on every later
     * call to setAccessControlHeaders.
     */
    public static String ACCESS_CONTROL_EXPOSE_HEADERS = "ETag,NortetixError,NortetixWarning,Set-Cookie";

    /**
     * Starts true and is set to false the first time a long-valued content-length method raises
     * NoSuchMethodError; nothing sets it back, so later calls go straight to the int methods.
     */
    private static boolean tomcat8OrLater = true;

    /**
     * Private so the class, which holds only static members, cannot be instantiated.
     */
    private ServletUtil() {
    }

    /**
     * Treats "/" in either part as empty: context "/" with servlet "/api" gives "/api", "/app"
     * with "/" gives "/app", "/app" with "/api" gives "/app/api", and "/" with "/" gives "".
     */
    public static String contextAndServletNameNoTrailingSlash(final HttpServletRequest request) {
        final String contextPath = request.getContextPath();
        final String servletPath = request.getServletPath();
        if (contextPath.equals("/")) {
            if (servletPath.equals("/")) {
                return "";
            } else {
                return servletPath;
            }
        } else if (servletPath.equals("/")) {
            return contextPath;
        } else {
            return contextPath + servletPath;
        }
    }

    /**
     * Keeps everything before the last slash and appends one back, so "/a/b/c" and "/a/b/" both
     * give "/a/b/"; input without any slash makes lastIndexOf return -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String parentPath(final String pathInfo) {
        return pathInfo.substring(0, pathInfo.lastIndexOf('/')) + "/";
    }

    public static String configValueForKey(final ServletContext context, final String key) {
        return configValueForKey(context, key, null);
    }

    public static String configValueForKey(final ServletContext context, final String key, @Nullable final String defaultValue) {
        return configValueForKey(context, key, defaultValue, false);
    }

    /**
     * Earlier sources win: environment, then system property, then context init parameter, then
     * defaultValue. An empty string stops the search unless treatEmptyAsDefault is true; e.g. env
     * KEY="" returns "" by default, but with the flag set the lookup moves on to -DKEY, the init
     * parameter and finally the default.
     */
    public static String configValueForKey(final ServletContext context, final String key, @Nullable final String defaultValue, final boolean treatEmptyAsDefault) {
        // Look in environment first
        String result = System.getenv(key);
        if (result == null || (treatEmptyAsDefault && result.isEmpty())) {
            // Then look in JVM params
            result = System.getProperty(key);
            if (result == null || (treatEmptyAsDefault && result.isEmpty())) {
                result = context.getInitParameter(key);
                if (result == null || (treatEmptyAsDefault && result.isEmpty())) {
                    result = defaultValue;
                }
            }
        }
        return result;
    }

    /**
     * Returns a Credentials that may hold null fields when no header, parameter or default
     * supplies a value; a present header is parsed strictly and throws rather than falling back.
     */
    @NotNull
    public static Credentials credentialsForRequest(final HttpServletRequest request, @Nullable final String defaultUsername, @Nullable final String defaultPassword) throws UnsupportedAuthenticationException {
        String username;
        String password;
        final String authEncoded = request.getHeader("Authorization");
        if (authEncoded == null) {
            log.info("no auth provided, use defaults");
            // Parameters and defaults are resolved independently, so a request can carry a
            // username parameter while the password comes from defaultPassword.
            username = request.getParameter("username");
            if (username == null) {
                username = defaultUsername;
            }
            password = request.getParameter("password");
            if (password == null) {
                password = defaultPassword;
            }
        } else {
            // The scheme test is case-insensitive, so "Basic" and "BASIC" pass, while "Bearer ..."
            // throws with the full header echoed in the message.
            if (!authEncoded.toLowerCase().startsWith("basic")) {
                throw new UnsupportedAuthenticationException("Only basic authentication is supported. Received this authentication header: (" + authEncoded + ") with this user-agent: (" + request.getHeader("User-Agent") + ")");
            }
            // Skips the six characters of "basic" plus the following separator, then trims
            // surrounding spaces from the encoded part.
            final String base64 = authEncoded.substring(6).trim();
            // The decoded bytes become a String using the platform default charset.
            final String authDecoded = new String(IOUtils.base64Decode(base64));
            // Splits at the first colon only, so a password may contain colons: decoded "u:p:q"
            // gives username "u" and password "p:q".
            final int index = authDecoded.indexOf(':');
            if (index < 0) {
                throw new UnsupportedAuthenticationException("Basic authentication credentials are missing the ':' separator");
            }
            username = authDecoded.substring(0, index);
            password = authDecoded.substring(index + 1);
            log.config("Using username (" + username + ") and password from request");
        }
        return new Credentials(username, password);
    }

    public static void sendCredentialsRequest(HttpServletResponse response, String realm, String userMessage) throws IOException {
        // Answers 401 with a Basic challenge; the realm is URL-encoded so a space becomes '+' and
        // a double quote becomes %22, keeping the quoted header value intact. Without a
        // userMessage the body stays empty.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        realm = URLEncoder.encode(realm, StandardCharsets.UTF_8);
        response.setHeader("WWW-Authenticate", "basic realm=\"" + realm + "\"");
        response.setContentType("text/plain;charset=UTF-8");
        if (userMessage != null) {
            response.getWriter().write(userMessage);
        }
    }

    /**
     * Emits only the doctype, the opening HTML tag and a complete HEAD; the caller writes BODY and
     * the closing tags. The title is inserted without escaping.
     */
    public static String headWithTitle(String title) {
        return (ServletUtil.DOCTYPE + "\n" +
                "<HTML>\n" +
                "<HEAD><TITLE>" + title + "</TITLE></HEAD>\n");
    }

    /**
     * Scans the root logger's handlers and returns the first file that matches, or null. For a
     * FileHandler it reads the private "files" array and tests the first file's name prefix. Any
     * other handler must expose "directory" and "prefix" fields, with the prefix equal to
     * prefixToMatch. Handlers lacking those fields, or whose fields cannot be opened, are skipped.
     */
    public static File locateLogFile(final String prefixToMatch) {
        File result = null;

        // Will take the first matching file handler, and will not attempt to handle multiple files that have the same prefix.
        final Handler[] handlers = LogManager.getLogManager().getLogger("").getHandlers();

        try {
            for (final Handler handler : handlers) {

                try {

                    final Class<? extends Handler> handlerClass = handler.getClass();

                    if (handler instanceof FileHandler) {
                        final Field filesField = handlerClass.getDeclaredField("files");
                        filesField.setAccessible(true);
                        final File[] files = (File[]) filesField.get(handler);
                        if (files[0].getName().startsWith(prefixToMatch)) {
                            result = files[0];
                            break;
                        }
                    } else {

                        final Field directoryField = handlerClass.getDeclaredField("directory");
                        final Field prefixField = handlerClass.getDeclaredField("prefix");

                        directoryField.setAccessible(true);
                        prefixField.setAccessible(true);

                        final String directory = (String) directoryField.get(handler);
                        if (prefixToMatch.equals(prefixField.get(handler))) {

                            final File logDirectory = new File(directory);
                            if (logDirectory.exists() && logDirectory.isDirectory()) {

                                final File[] logFiles = logDirectory.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File pathname) {
                                        return pathname.getName().startsWith(prefixToMatch);
                                    }
                                });

                                if (logFiles != null && logFiles.length != 0) {
                                    // Sorting by path and taking the last entry picks the name
                                    // that sorts highest, which is the newest file only when
                                    // suffixes sort in creation order.
                                    Arrays.sort(logFiles);

                                    result = logFiles[logFiles.length - 1];
                                    break;
                                }
                            } else {
                                log.log(Level.WARNING, "Log directory " + directory + " does not exist, or is not a directory");
                            }
                        }
                    }
                } catch (NoSuchFieldException | InaccessibleObjectException ignored) {
                    // Handler doesn't have any accessible fields of interest
                }
            }
        } catch (IllegalAccessException ex) {
            // An IllegalAccessException ends the scan of all remaining handlers, and the method
            // returns null.
            log.log(Level.WARNING, "Couldn't get log file", ex);
        }

        return result;
    }

    // CORS support
    public static void setAccessControlHeaders(final HttpServletRequest req, final HttpServletResponse resp, String allowOrigin) {
        // Allow-Origin takes the caller's value; Allow-Headers and Allow-Methods echo what the
        // preflight request asked for.
        resp.setHeader("Access-Control-Allow-Origin", allowOrigin);
        resp.setHeader("Access-Control-Allow-Headers", req.getHeader("Access-Control-Request-Headers"));
        resp.setHeader("Access-Control-Allow-Methods", req.getHeader("Access-Control-Request-Method"));
        resp.setHeader("Access-Control-Expose-Headers", ACCESS_CONTROL_EXPOSE_HEADERS);
        // Browsers refuse credentialed responses when the allowed origin is the "*" wildcard, so
        // credentials are only advertised for a specific origin.
        if (!"*".equals(allowOrigin)) {
            resp.setHeader("Access-Control-Allow-Credentials", "true");
        } else {
            log.log(Level.WARNING, "Cannot set Access-Control-Allow-Credentials when Access-Control-Allow-Origin is " + allowOrigin);
        }
    }

    /**
     * Writes one name=value per init parameter, separated by StringUtils.CR. A parameter's value
     * is replaced by "<masked>" when its name contains any mask string, ignoring case; e.g. mask
     * "pass" hides "dbPassword". With no masks every value appears.
     */
    public static String dumpConfigValues(ServletContext context, String... maskParams) {
        StringBuilder sb = new StringBuilder();
        String delimiter = "";
        Enumeration<String> names = context.getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = context.getInitParameter(name);
            for (String maskParam : maskParams) {
                if (name.toLowerCase().contains(maskParam.toLowerCase())) {
                    value = "<masked>";
                    break;
                }
            }
            sb.append(delimiter).append(name).append('=').append(value);
            delimiter = StringUtils.CR;
        }
        return sb.toString();
    }

    /**
     * Looks the name up under java:comp/env/. A NamingException is logged as SEVERE and rethrown
     * unchecked, so callers never see a null for a missing entry.
     */
    public static Object getEnvironmentProperty(String propertyName) {
        try {
            InitialContext context = new InitialContext();
            return context.lookup("java:comp/env/" + propertyName);
        } catch (NamingException e) {
            String message = "Unable to retrieve property named " + propertyName;
            log.log(Level.SEVERE, message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * This and the two getters below cast the raw JNDI value, throwing ClassCastException when the
     * entry has another type, such as an Integer for the Long getter.
     */
    public static Long getEnvironmentPropertyLong(String propertyName) {
        return (Long) getEnvironmentProperty(propertyName);
    }

    public static Boolean getEnvironmentPropertyBoolean(String propertyName) {
        return (Boolean) getEnvironmentProperty(propertyName);
    }

    public static String getEnvironmentPropertyString(String propertyName) {
        return (String) getEnvironmentProperty(propertyName);
    }

    /**
     * Each map value must be an array, as with getParameterMap's String[], or the cast throws
     * ClassCastException. Output rows look like "key: v1, v2" and are separated by StringUtils.CR.
     */
    public static String dumpRequestParameters(Map<?,?> map) {

        StringBuilder sb = new StringBuilder();

        String rowDelim = "";
        for(Map.Entry<?, ?> entry : map.entrySet()) {
            String columnDelim = "";
            final String key = String.valueOf(entry.getKey());
            sb.append(rowDelim).append(key).append(": ");

            // Each key may have multiple values
            final Object[] value = (Object[]) entry.getValue();
            for (Object o : value) {
                sb.append(columnDelim).append(o);
                columnDelim = ", ";
            }
            rowDelim = StringUtils.CR;
        }
        return sb.toString();
    }

    public static String dumpRequest(@Nullable HttpServletRequest req) {
        if (req == null) {
            return "<No request info>";
        }
        // Builds a single summary from URL parts, protocol, client, content type, length (-1 when
        // unknown), parameters and, after a newline, the headers.
        return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + " " + req.getProtocol() + " from " + req.getRemoteAddr() + " / " + req.getRemoteHost() +
            " with content type '" + req.getContentType() + "' / length: " + req.getContentLengthLong() + " and parameters '" + dumpRequestParameters(req.getParameterMap()) +
            "' and headers:\n" + dumpRequestHeaders(req);
    }

    public static String dumpRequestHeaders(@NotNull HttpServletRequest httpReq) {
        Enumeration<String> headerNames = httpReq.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            headerNames.nextElement();
        }

        StringBuilder sb = new StringBuilder();

        String rowDelim = "";
        // A fresh enumeration is taken here; each header yields one row, and repeated values are
        // joined with ", ".
        for (Enumeration<String> en = httpReq.getHeaderNames(); en.hasMoreElements();) {
            String headerName = en.nextElement();
            sb.append( rowDelim ).append( headerName).append(": ");

            String columnDelim = "";
            for (Enumeration<String> valueEn = httpReq.getHeaders(headerName); valueEn.hasMoreElements();) {
                sb.append(columnDelim).append(valueEn.nextElement());
                columnDelim = ", ";
            }
            rowDelim = StringUtils.CR;
        }

        return sb.toString();
    }

    /**
     * Unlike the request dump, every value of a repeated header gets its own "name: value" line,
     * and lines are separated by "\n".
     */
    public static String dumpResponseHeaders(HttpServletResponse response) {
        StringBuilder sb = new StringBuilder();
        String delim = "";
        Collection<String> headerNames = response.getHeaderNames();
        for (String headerName : headerNames) {
            for (String value : response.getHeaders(headerName)) {
                sb.append(delim).append(headerName).append(": ").append(value);
                delim = "\n";
            }
        }
        return sb.toString();
    }

    public static void writeInputStreamInfo(InputStreamInfo info, final HttpServletResponse response) throws IOException {
        // Status and headers are set before the output stream is opened, since data written to it
        // can commit the response. Try-with-resources closes both the input and the response
        // stream, including when the copy fails.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setHeader("Content-Disposition", "filename=" + info.getName());
        setContentLength(response, info.getLength());
        response.setContentType(info.getContentType());
        try (InputStream in = info.getStream();
             OutputStream out = response.getOutputStream()) {

            IOUtils.writeInputToOutput(in, out, 8192);
        }
    }

    /**
     * Uses the long-valued getter while the flag allows. On a container without it, the
     * NoSuchMethodError clears the flag and the int getter is used from then on.
     */
    public static long getContentLength(ServletRequest request) {
        if (tomcat8OrLater) {
            try {
                return request.getContentLengthLong();
            } catch (NoSuchMethodError e) {
                tomcat8OrLater = false;
                log.log(Level.INFO, "Tomcat version is prior to 8; content length will be limited to int (2 gigabyte)");
            }
        }
        return request.getContentLength();
    }

    /**
     * After falling back to the int setter, lengths above Integer.MAX_VALUE (2147483647) throw
     * instead of being cast; 3000000000 cast to int would become negative.
     */
    public static void setContentLength(ServletResponse response, long length) {
        if (tomcat8OrLater) {
            try {
                response.setContentLengthLong(length);
                return;
            } catch (NoSuchMethodError e) {
                tomcat8OrLater = false;
                log.log(Level.INFO, "Tomcat version is prior to 8; content length will be limited to int (2 gigabyte)");
            }
        }
        if (length > Integer.MAX_VALUE) {
            throw new IllegalStateException("This version of Tomcat does not support content lengths over 2 gigabytes. Requested content length: " + length);
        }
        response.setContentLength((int) length);
    }

    /**
     * An existing session is returned untouched. Only a newly created one gets RequestIp and, when
     * description is non-null, SessionDescription; if getRequestIpAddress throws, the new session
     * exists without those attributes.
     */
    public static HttpSession getOrCreateSession(HttpServletRequest req, @Nullable String description) {
        return getExistingSession(req).orElseGet(() -> {
            HttpSession result = req.getSession(true);
            if (description != null) {
                result.setAttribute("SessionDescription", description);
            }
            result.setAttribute("RequestIp", getRequestIpAddress(req));
            return result;
        });
    }

    public static Optional<HttpSession> getExistingSession(HttpServletRequest req) {
        return Optional.ofNullable(req.getSession(false));
    }

    /**
     * Falls back in order: getContextPath, then reflection into a field named "context" and its
     * getContextPath, then the "contextName" init parameter, then defaultContextName. One leading
     * slash is removed, so "/shop" becomes "shop"; a null default reaching that step throws
     * NullPointerException.
     */
    public static String getContextName(ServletContext context, String defaultContextName) {
        String contextName;

        try {
            contextName = context.getContextPath();
        } catch (Throwable t) {
            // Fall back to reading the context path from the wrapped context via reflection
            try {
                Field contextField = context.getClass().getDeclaredField("context");
                contextField.setAccessible(true);
                Object contextObject = contextField.get(context);
                @SuppressWarnings("rawtypes") Class contextClass = contextObject.getClass();
                Method contextPathMethod = contextClass.getDeclaredMethod("getContextPath");
                contextName = (String) contextPathMethod.invoke(contextObject);
            } catch (Throwable t1) {
                log.log(Level.INFO, "Could not get context name using reflection", t1);
                contextName = context.getInitParameter("contextName");

                if (contextName != null) {
                    log.info("Could not dynamically determine contextName, but it was read successfully from init parameter: " + contextName);
                } else {
                    contextName = defaultContextName;
                    log.warning("Could not get context path because of this error (" + t + "). Will use default name " + contextName);
                }
            }
        }

        if (contextName.startsWith("/")) {
            contextName = contextName.substring(1);
        }

        return contextName;
    }

    public static String getRequestIpAddress(HttpServletRequest request) {
        if ("localhost".equals(request.getHeader("host"))) {
            return "127.0.0.1";
        }

        return Optional.ofNullable(request.getHeader("x-real-ip"))
                       .or(() -> Optional.ofNullable(request.getHeader("X-Forwarded-For"))
                                         .map(forwardedString -> {
                                             String result = processIpAddressString(forwardedString);
                                             int separator = result.indexOf(',');
                                             if (separator != -1) {
                                                 log.info("IP address contains commas; will strip out all but the first address: " + result);
                                                 return result.substring(0, separator);
                                             }
                                             return result;
                                         }))
                       .or(() -> Optional.ofNullable(request.getRemoteAddr()))
                       .orElseThrow(() -> new RuntimeException("Request IP address could not be obtained for request: " + dumpRequest(request)));
    }

    /**
     * X-Forwarded-Host is preferred over Host; "example.com:8443" becomes "example.com", but
     * "localhost:8080" has no dot and keeps its port. With neither header present,
     * processIpAddressString throws NullPointerException.
     */
    public static String getRequestedHost(HttpServletRequest request) {
        String hostHeader = request.getHeader("X-Forwarded-Host");
        if (hostHeader == null) {
            hostHeader = request.getHeader("Host");
        }
        return processIpAddressString(hostHeader);
    }

    /**
     * Any value starting with "::", such as "::1", maps to 127.0.0.1. A value holding both a dot
     * and a colon is cut at the first colon. Anything else, including dotless hosts with ports, is
     * returned unchanged.
     */
    private static String processIpAddressString(String hostHeader) {
        if (hostHeader.startsWith("::")) {
            hostHeader = "127.0.0.1";
        } else if (hostHeader.contains(".") && hostHeader.contains(":")) {
            // Strip the port suffix
            hostHeader = hostHeader.substring(0, hostHeader.indexOf(':'));
        }
        return hostHeader;
    }

    // Tries JMX first, then falls back to the legacy ServerFactory class
    public static Server getServerFactory() {
        // Takes the first registered MBeanServer and reads managedResource from
        // Catalina:type=Server. Any Throwable, including an empty server list, falls back to a
        // static ServerFactory.getServer found by reflection; if that also fails, a
        // RuntimeException is thrown.
        try {
            MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
            ObjectName name = new ObjectName("Catalina", "type", "Server");
            return (Server) mBeanServer.getAttribute(name, "managedResource");
        } catch (Throwable t) {
            try {
                return (Server) Class.forName("org.apache.catalina.ServerFactory").getMethod("getServer").invoke(null);
            } catch (Exception e) {
                throw new RuntimeException("Could not get ServerFactory get Server object", e);
            }
        }
    }

    public static Optional<Cookie> cookie(HttpServletRequest req, String cookieName) {
        // getCookies returns null when the request has no cookies, so that case is answered before
        // iterating. The first cookie whose name matches exactly, including case, wins.
        if (req.getCookies() == null) {
            return Optional.empty();
        }

        for (Cookie cookie : req.getCookies()) {
            if (cookieName.equals(cookie.getName())) {
                return Optional.of(cookie);
            }
        }
        return Optional.empty();
    }

    public static Map<String, String> parameterMapSingleValues(Map<String, String[]> parameterMap) {
        // Keeps only the first value of each parameter; an empty value array would throw
        // ArrayIndexOutOfBoundsException.
        return parameterMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, stringEntry -> stringEntry.getValue()[0]));
    }

    public static URL getBaseUrlIncludingServlet(HttpServletRequest request) {
        try {
            String forwardedPath;
            URL result;
            if ((forwardedPath = request.getHeader("x-forwarded-path")) == null) {
                String pathPortion = request.getContextPath() + request.getServletPath();
                String requestUrl = request.getRequestURL().toString();
                int pathStart = requestUrl.indexOf('/', requestUrl.indexOf("://") + 3);
                result = new URL(requestUrl.substring(0, pathStart + pathPortion.length()));
            } else {
                String uri = request.getRequestURI();
                int n;
                // Counts characters shared at the end of the request URI and the forwarded path,
                // then removes them from the forwarded path. Example: URI "/app/api/items" and
                // forwarded "/proxy/api/items" share "/api/items" (n=10), leaving "/proxy" as the
                // URL path.
                for (n = 0; n < uri.length() && n < forwardedPath.length(); n++) {
                    if (uri.charAt(uri.length() - n - 1) != forwardedPath.charAt(forwardedPath.length() - n - 1)) {
                        // End of matching string
                        break;
                    }
                }
                String pathPortion = forwardedPath.substring(0, forwardedPath.length() - n);
                result = new URL(request.getScheme(), request.getServerName(), request.getServerPort(), pathPortion);
            }

            return Optional.ofNullable(request.getHeader("forwarded")).map(header -> {
                Map<String, String> forwarded = Arrays.stream(header.split(",")[0].split(";")).map(entry -> entry.trim().split("=", 2))
                        .collect(Collectors.toMap(keyValue -> keyValue[0], keyValue -> keyValue[1].replace("\"", "")));
                try {
                    String host = forwarded.get("host");
                    String proto = forwarded.getOrDefault("proto", result.getProtocol());
                    return host == null ? new URL(proto, result.getHost(), result.getPort(), result.getFile()) : new URL(proto, host, result.getFile());
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }).orElse(result);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

}
