package com.nortetix.examples;

import com.nortetix.data.Credentials;
import com.nortetix.infrastructure.JDBCConnectionFilter;
import com.nortetix.servlet.ServletUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Starts embedded Tomcat 9 on 127.0.0.1 with the library's filters and servlets registered the way a web.xml would
 * (context "/app", JNDI DataSource "jdbc/SiteDatabase" on an in-memory H2 database). Besides them it has only the small
 * pages a web app would supply for the filters to act on:
 * <ul>
 * <li>/app/page?size=N - a page of N bytes (default 20,000) that declares its length and asks for compression (GzipOutputFilter)</li>
 * <li>/app/page?unclosed - the same page written through two getOutputStream() calls, its stream left open</li>
 * <li>/app/perf - PerformanceMonitor; /app/perf?reset clears it</li>
 * <li>/app/fail - throws, so LogFilter answers 500 with the message</li>
 * <li>/app/dump/echo - echoes the posted body (a GET's query, through the writer), logged by DumpFilter at INFO</li>
 * <li>/app/a/b/c - StripLastPath forwards to /a/b/ with "c" as lastPathPortion</li>
 * <li>/app/timeout?duration=N - TimeoutTestServlet</li>
 * <li>/app/db - takes the request's connection from JDBCConnectionFilter and says how many are open</li>
 * <li>/app/whoami - the Basic credentials as read by ServletUtil</li>
 * </ul>
 * Usage: WebFiltersExample [port] (default 8080; 0 picks a free one).
 */
public class WebFiltersExample {
    public static final String CONTEXT = "/app";

    public static void main(String[] args) throws Exception {
        // The port comes from the first argument or defaults to 8080; a non-numeric argument
        // throws NumberFormatException.
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // A negative local port means the connector never bound; Tomcat only logs that, so the
        // server is torn down and an exception raised here.
        if (tomcat.getConnector().getLocalPort() < 0) {
            tomcat.stop();
            tomcat.destroy();
            throw new IllegalStateException("The connector did not start; see the log above");
        }
        System.out.println("Listening on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + CONTEXT + "/  (Ctrl-C stops)");
        // Blocks until the server receives its shutdown command.
        tomcat.getServer().await();
    }

    public static Tomcat start(int port) throws LifecycleException, IOException {
        File base = Files.createTempDirectory("webfilters").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.getEngine().setName("Catalina"); // the engine name of a standard server.xml
        // Naming must be enabled, or the JNDI resource below cannot be looked up.
        tomcat.enableNaming();

        Context ctx = tomcat.addContext(CONTEXT, base.getAbsolutePath());
        ctx.setDisplayName("Web filters example"); // not the path, which ServletEnvironmentFilter names the context by

        // <Resource name="jdbc/SiteDatabase" type="org.h2.jdbcx.JdbcDataSource" factory="org.h2.jdbcx.JdbcDataSourceFactory" .../>
        ContextResource resource = new ContextResource();
        resource.setName("jdbc/SiteDatabase");
        resource.setType("org.h2.jdbcx.JdbcDataSource");
        resource.setProperty("factory", "org.h2.jdbcx.JdbcDataSourceFactory");
        // DB_CLOSE_DELAY=-1 keeps the in-memory site database alive between requests.
        resource.setProperty("url", "jdbc:h2:mem:site;DB_CLOSE_DELAY=-1");
        resource.setProperty("user", "sa");
        resource.setProperty("password", "");
        resource.setProperty("description", "site database");
        resource.setProperty("loginTimeout", "0");
        ctx.getNamingResources().addResource(resource);

        // Filter maps are applied in the order they are added, so ServletEnvironmentFilter is
        // outermost and LogFilter wraps everything after it, including the failing servlet.
        filter(ctx, "com.nortetix.infrastructure.ServletEnvironmentFilter", Map.of(), "/*");
        filter(ctx, "com.nortetix.infrastructure.LogFilter", Map.of(), "/*");
        filter(ctx, "com.nortetix.infrastructure.PerformanceFilter", Map.of(), "/*");
        filter(ctx, "com.nortetix.infrastructure.CharacterEncodingFilter", Map.of(), "/*");
        filter(ctx, "com.nortetix.infrastructure.GzipOutputFilter", Map.of(), "/*");
        // The init parameter names the JNDI resource registered above.
        filter(ctx, "com.nortetix.infrastructure.JDBCConnectionFilter", Map.of("com.nortetix.jdbc.resourceName", "jdbc/SiteDatabase"), "/*");
        filter(ctx, "com.nortetix.infrastructure.DumpFilter", Map.of("logLevel", "INFO"), "/dump/*");
        filter(ctx, "com.nortetix.servlet.StripLastPath", Map.of(), "/a/*");

        servlet(ctx, "com.nortetix.infrastructure.PerformanceMonitor", "/perf");
        servlet(ctx, "com.nortetix.infrastructure.TimeoutTestServlet", "/timeout");
        servlet(ctx, PageServlet.class.getName(), "/page");
        servlet(ctx, FailServlet.class.getName(), "/fail");
        servlet(ctx, EchoServlet.class.getName(), "/dump/echo");
        servlet(ctx, DbServlet.class.getName(), "/db");
        servlet(ctx, WhoAmIServlet.class.getName(), "/whoami");
        // Mapped to "/", this is the default servlet, which picks up paths such as the /a/b/ that
        // StripLastPath forwards to.
        servlet(ctx, PathServlet.class.getName(), "/");

        tomcat.start();
        return tomcat;
    }

    /**
     * The class name doubles as the filter name. Mapping only the REQUEST dispatcher means
     * forwarded or included requests do not pass through the filter again.
     */
    private static void filter(Context ctx, String className, Map<String, String> params, String pattern) {
        FilterDef def = new FilterDef();
        def.setFilterName(className);
        def.setFilterClass(className);
        params.forEach(def::addInitParameter);
        ctx.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(className);
        map.addURLPattern(pattern);
        map.setDispatcher(DispatcherType.REQUEST.name());
        ctx.addFilterMap(map);
    }

    private static void servlet(Context ctx, String className, String pattern) {
        Wrapper wrapper = ctx.createWrapper();
        wrapper.setName(className);
        wrapper.setServletClass(className);
        // Loading on startup makes each servlet initialise when Tomcat starts, so a bad class
        // fails then and not on the first request.
        wrapper.setLoadOnStartup(1);
        ctx.addChild(wrapper);
        ctx.addServletMappingDecoded(pattern, className);
    }

    public static class PageServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String size = req.getParameter("size");
            // The size defaults to 20000, and a non-numeric size throws NumberFormatException;
            // each "x" is one byte, so the page is exactly size bytes long.
            byte[] page = "x".repeat(size == null ? 20000 : Integer.parseInt(size)).getBytes();
            req.setAttribute("compression-eligible", Boolean.TRUE);
            resp.setContentType("text/plain");
            // The declared length is that of the uncompressed page.
            resp.setContentLength(page.length);
            // The "unclosed" variant writes the first byte and the rest through two separate
            // getOutputStream calls, then returns without closing the stream.
            if (req.getParameter("unclosed") != null) {
                resp.getOutputStream().write(page, 0, 1);
                resp.getOutputStream().write(page, 1, page.length - 1);
                return;
            }
            // The normal path closes the stream after one write.
            try (OutputStream out = resp.getOutputStream()) {
                out.write(page);
            }
        }
    }

    public static class FailServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            // The exception is not caught here, so it travels back through the filter chain.
            throw new IllegalStateException("The page failed on purpose");
        }
    }

    public static class EchoServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The whole body is read before responding and decoded as UTF-8.
            String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
            resp.setContentType("text/plain");
            resp.getOutputStream().print("echo: " + body);
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            // A GET answers through the writer instead of the stream; with no query string it
            // prints "echo: null".
            resp.getWriter().write("echo: " + req.getQueryString());
        }
    }

    public static class PathServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            // lastPathPortion is null unless StripLastPath forwarded the request.
            resp.getWriter().write("servletPath=" + req.getServletPath() + " lastPathPortion=" + req.getAttribute("lastPathPortion"));
        }
    }

    public static class DbServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            try {
                // The connection comes from JDBCConnectionFilter; this servlet closes only its
                // Statement and ResultSet.
                Connection connection = JDBCConnectionFilter.connectionForRequest(req);
                try (Statement st = connection.createStatement();
                     ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
                    rs.next();
                    resp.setContentType("text/plain");
                    resp.getWriter().write("open connections: " + rs.getInt(1));
                }
            }
            catch (SQLException e) {
                // Wrapping the SQLException lets it propagate as a servlet failure.
                throw new ServletException(e);
            }
        }
    }

    public static class WhoAmIServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // "guest" and an empty string are passed as the extra arguments; only the username is
            // written out.
            Credentials credentials = ServletUtil.credentialsForRequest(req, "guest", "");
            resp.setContentType("text/plain");
            resp.getWriter().write("user=" + credentials.username());
        }
    }
}
