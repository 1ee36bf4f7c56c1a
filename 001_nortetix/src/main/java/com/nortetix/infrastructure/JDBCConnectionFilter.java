/*
 * Registers JNDI data sources by name in a map shared by every filter instance and by static
 * callers, and closes per-request connections after each request. init resolves one or more
 * comma-separated resource names and looks each one up under java:comp/env. Code running inside
 * the request gets a connection through connectionForRequest, which opens one from the named
 * source on first use and stores it as a request attribute under that name. Later calls in the
 * same request reuse it, and doFilter closes every such attribute once the chain returns or
 * throws.
 */
package com.nortetix.infrastructure;

import com.nortetix.shared.PerformanceInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;

/**
 * Looks up the configured JNDI data sources and closes any connections opened for a request once the request completes.
 */
@SuppressWarnings({"NonJREEmulationClassesInClientCode", "PmailLogAppendedToException"})
public class JDBCConnectionFilter implements Filter {
    private static final Logger log = Logger.getLogger(JDBCConnectionFilter.class.getName());

    // Holds the last source that init processed; a non-null value makes later init calls on this
    // instance do nothing.
    private DataSource ds;
    // Static, so sources registered by one filter instance are visible to all of them; its keys
    // are also the request-attribute keys for connections.
    private static ConcurrentHashMap<String, DataSource> dataSourcesByName = new ConcurrentHashMap<>();

    public void init(final FilterConfig filterConfig) throws ServletException {
        if (ds == null) {
            try {
                Context initCtx = new InitialContext();
                Context envCtx = (Context) initCtx.lookup("java:comp/env");
                // Name lookup order: this filter's init parameter, then the context parameter of
                // the same name, then jdbc/SiteDatabase.
                String objectName = filterConfig.getInitParameter("com.nortetix.jdbc.resourceName"); //use the JNDI reference name, eg: jdbc/SiteDatabase

                if (objectName == null) {
                    objectName = filterConfig.getServletContext().getInitParameter("com.nortetix.jdbc.resourceName");
                }

                if(objectName == null) {
                    objectName = "jdbc/SiteDatabase";
                }

                // Splits on commas and drops the whitespace around them, so " jdbc/A , jdbc/B "
                // becomes jdbc/A and jdbc/B.
                for(String s : objectName.trim().split("\\s*,\\s*")) {
                    ds = dataSourcesByName.get(s.trim());
                    if (ds == null) {
                        log.log(Level.INFO, "Creating dataSource " + s);
                        ds = (DataSource) envCtx.lookup(s);
                        dataSourcesByName.put(s, ds);
                    }
                    else {
                        // A name already in the map, whether from this list or from another
                        // instance, keeps its existing source.
                        log.log(Level.WARNING, "Duplicate dataSource name " + s);
                    }
                }
            } catch (NamingException e) {
                // A lookup failure ends the loop, so names after the failing one are not
                // registered, but the filter itself still starts.
                log.log(Level.SEVERE, "Could not set up InitialContext, the app will not work.", e);
            }
        }
    }

    public static DataSource firstDataSource() {
        // Throws NoSuchElementException when nothing is registered. ConcurrentHashMap iteration
        // order does not follow configuration order, so with several sources the one returned is
        // not tied to their order in the list.
        return dataSourcesByName.values().iterator().next();
    }

    public static DataSource dataSourceWithName(String name) {
        return dataSourcesByName.get(name);
    }

    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        boolean chainCompleted = false;
        try {
            filterChain.doFilter(servletRequest, servletResponse);
            chainCompleted = true;
        } finally {
            // Runs even when the chain throws. It closes every connection stored under a
            // data-source name for this request. The first close failure becomes a ServletException
            // when the chain completed normally, and is logged otherwise.
            ServletException closeFailure = null;
            for(String eachName : dataSourcesByName.keySet()) {
                // The attribute key is the data-source name, the same key _connectionForDataSource
                // stores under.
                Connection connection = (Connection) servletRequest.getAttribute(eachName);
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        if (closeFailure == null) {
                            closeFailure = new ServletException("Failed to close " + connection, e);
                        } else {
                            log.log(Level.WARNING, "Failed to close " + connection, e);
                        }
                    }
                }
            }
            if (closeFailure != null) {
                if (chainCompleted) {
                    throw closeFailure;
                }
                log.log(Level.WARNING, closeFailure.getMessage(), closeFailure);
            }
        }
    }

    public void destroy() {

    }

    public static @NotNull Connection connectionForRequest(@NotNull ServletRequest request) throws SQLException, ServletException {
        // With several sources the choice would be ambiguous, so callers must name one; an empty
        // map also fails here.
        if(dataSourcesByName.size() != 1) {
            throw new IllegalStateException("dataSourcesByName contains " + dataSourcesByName.size() + " values, connectionForRequest only works if there is exactly one. Specify an objectName instead.");
        }
        Map.Entry<String, DataSource> firstEntry = dataSourcesByName.entrySet().iterator().next();
        return _connectionForDataSource(request, firstEntry.getValue(), firstEntry.getKey());
    }

    public static @NotNull Connection connectionForRequest(@NotNull ServletRequest request, @NotNull String objectName) throws SQLException, ServletException {
        DataSource ds = dataSourcesByName.get(objectName);
        if(ds == null) {
            throw new IllegalArgumentException("Unknown dataSource name '" + objectName + "', choose from " + dataSourcesByName.keySet() + " or add this to the web.xml com.nortetix.jdbc.resourceName attributes for JDBCConnectionFilter");
        }
        else {
            return _connectionForDataSource(request, ds, objectName);
        }
    }

    private static Connection _connectionForDataSource(@NotNull ServletRequest request, DataSource ds, String objectName) throws ServletException, SQLException {
        // Reuses the connection already opened for this request, so all calls within one request
        // share one connection per source.
        Connection result = (Connection) request.getAttribute(objectName);
        if(result == null) {
            if(ds == null) {
                throw new ServletException(JDBCConnectionFilter.class.getName() + " is not part of the filter chain, check your assembly descriptor and try again.");
            }
            else {
                long start = System.currentTimeMillis();
                result = ds.getConnection();
                // Records how long obtaining the connection took as a performance sample.
                PerformanceInfo.addSample("JDBCConnectionFilter#connectionForRequest()", System.currentTimeMillis() - start);
                request.setAttribute(objectName, result);
            }
        }
        return result;
    }

    public static DataSource dataSource() {
        return firstDataSource();
    }

    public static Collection<String> dataSourceNames() {
        // A live view of the map's keys, not a copy.
        return dataSourcesByName.keySet();
    }
}
