/*
 * Integration tests that start the example web application once on an embedded Tomcat and drive it
 * with the JDK HTTP client. Each test sends requests through the filter chain and checks headers,
 * bodies, status codes, DumpFilter's log output and PerformanceFilter's static counters. All tests
 * share one server, so performance data also includes requests from other tests unless it is reset
 * first.
 */
package com.nortetix.infrastructure;

import com.nortetix.examples.WebFiltersExample;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WebFiltersTest {
    private static Tomcat tomcat;
    private static String base;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets Tomcat choose a free port; the actual port is read back from the connector
        // to build the base URL.
        tomcat = WebFiltersExample.start(0);
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + WebFiltersExample.CONTEXT;
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Headers are alternating name and value strings; the builder call is skipped when none are
     * given, because HttpRequest.Builder.headers rejects an empty list. Bodies are kept as raw
     * bytes so compressed responses can be inspected.
     */
    private static HttpResponse<byte[]> get(String path, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String text(HttpResponse<byte[]> response) {
        // Decodes with the platform default charset.
        return new String(response.body());
    }

    @Test
    void filtersAndServletsServeTheApp() throws Exception {
        // A 20000-byte page requested with gzip accepted comes back gzip-encoded in under 1000
        // bytes and decompresses to the full 20000 bytes.
        HttpResponse<byte[]> zipped = get("/page", "Accept-Encoding", "gzip, deflate");
        assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(null));
        assertTrue(zipped.body().length < 1000);
        assertEquals(20000, new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes().length);
        // The unclosed variant must also decompress to all 20000 bytes.
        HttpResponse<byte[]> unclosed = get("/page?unclosed", "Accept-Encoding", "gzip");
        assertEquals(20000, new GZIPInputStream(new ByteArrayInputStream(unclosed.body())).readAllBytes().length);
        HttpResponse<byte[]> plain = get("/page");
        assertTrue(plain.headers().firstValue("Content-Encoding").isEmpty());
        assertEquals(20000, plain.body().length);

        // A failing servlet yields a 500 whose body is the failure message.
        HttpResponse<byte[]> failed = get("/fail");
        assertEquals(500, failed.statusCode());
        assertEquals("The page failed on purpose", text(failed));

        String monitor = text(get("/perf"));
        // The count is scraped from the HTML cell after "Total requests" and must cover at least
        // the three page requests above.
        Matcher total = Pattern.compile("Total requests</td><td>(\\d+)").matcher(monitor);
        assertTrue(total.find() && Integer.parseInt(total.group(1)) >= 3, monitor);
        // The slowest-requests list shows each request with a timing in ms and a path under the
        // /app context.
        assertTrue(monitor.matches("(?s).*<li title=\"RequestInfo.*ms: /app/.*"), monitor);
        // A reset answers with a 302, and afterwards the counters hold at most one request.
        assertEquals(302, get("/perf?reset").statusCode());
        assertTrue(PerformanceFilter.getPerformanceData().getTotalRequests() <= 1);

        // The servlet path runs up to and including the last slash, and the last portion is
        // whatever follows it.
        assertEquals("servletPath=/a/b/ lastPathPortion=c", text(get("/a/b/c")));

        // each request's connection is closed by the filter, so H2 never sees more than the current one
        assertEquals("open connections: 1", text(get("/db")));
        assertEquals("open connections: 1", text(get("/db")));

        // The user name comes from Basic credentials in the Authorization header; without the
        // header the user is guest.
        assertEquals("user=alice", text(get("/whoami", "Authorization", "Basic YWxpY2U6c2VjcmV0")));
        assertEquals("user=guest", text(get("/whoami")));

        // A handler attached to DumpFilter's logger captures the dump, which holds the request
        // body and then the response status, method, path and body; the handler is removed in
        // finally so later tests start without it.
        StringLogHandler dumped = new StringLogHandler();
        Logger.getLogger(DumpFilter.class.getName()).addHandler(dumped);
        try {
            HttpResponse<String> echo = client.send(HttpRequest.newBuilder(URI.create(base + "/dump/echo"))
                .POST(HttpRequest.BodyPublishers.ofString("hello body")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("echo: hello body", echo.body());
            assertTrue(dumped.getLogOutput().contains("CONTENT on thread"));
            assertTrue(dumped.getLogOutput().contains("hello body"));
            assertTrue(dumped.getLogOutput().contains("200 POST /app/dump/echo\necho: hello body"));
        } finally {
            Logger.getLogger(DumpFilter.class.getName()).removeHandler(dumped);
        }
    }

    @Test
    void writerDumpSlowestListAndContextLookup() throws Exception {
        StringLogHandler dumped = new StringLogHandler();
        Logger.getLogger(DumpFilter.class.getName()).addHandler(dumped);
        try {
            assertEquals("echo: written", text(get("/dump/echo?written")));
            assertTrue(dumped.getLogOutput().contains("\necho: written"), dumped.getLogOutput());
        } finally {
            Logger.getLogger(DumpFilter.class.getName()).removeHandler(dumped);
        }

        get("/perf?reset");
        // After a reset, five identical requests; the slowest list must hold as many entries as
        // requests were counted, so equal durations are not collapsed.
        for (int i = 0; i < 5; i++) {
            get("/a/b/c");
        }
        PerformanceFilter.PerformanceSnapshot data = PerformanceFilter.getPerformanceData();
        assertEquals(data.getTotalRequests(), data.getSlowestRequests().size(), "requests of equal duration are all listed");

        // The context registered under the name "app" carries the application's context path.
        assertEquals(WebFiltersExample.CONTEXT, ServletEnvironmentFilter.getContext("app").getContextPath());
        // Outside a request, a thread other than the one that started the filter finds the same context.
        assertSame(ServletEnvironmentFilter.getContext("app"), java.util.concurrent.CompletableFuture.supplyAsync(ServletEnvironmentFilter::getContext).get());
    }

    @Test
    void gzipNeedsAcceptEncodingAndAtLeast4096Bytes() throws Exception {
        // 4095 bytes stays uncompressed and 4096 is compressed, while accepting deflate alone does
        // not trigger gzip.
        assertTrue(get("/page?size=4095", "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding").isEmpty());
        assertEquals("gzip", get("/page?size=4096", "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding").orElse(null));
        assertTrue(get("/page?size=4096", "Accept-Encoding", "deflate").headers().firstValue("Content-Encoding").isEmpty());
    }

    @Test
    void onlyBasicCredentialsAreRead() throws Exception {
        // Any scheme other than Basic makes the request fail with a 500 and an explanatory
        // message.
        HttpResponse<byte[]> bearer = get("/whoami", "Authorization", "Bearer abc");
        assertEquals(500, bearer.statusCode());
        assertTrue(text(bearer).startsWith("Only basic authentication is supported"));
    }

    @Test
    void corsHeadersOnlyForTheVendorsOrigins() throws Exception {
        // Only the listed origin is echoed in Access-Control-Allow-Origin; a host that merely
        // begins with the same name gets no CORS header.
        assertEquals("https://www.vendorsite.example",
            get("/a/b/c", "Origin", "https://www.vendorsite.example").headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(get("/a/b/c", "Origin", "https://vendorsite.example.test").headers().firstValue("Access-Control-Allow-Origin").isEmpty());
    }
}
