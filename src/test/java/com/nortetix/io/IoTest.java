/*
 * Tests the I/O helpers against real files in a JUnit temporary directory, in-memory streams, a
 * local shell and a local HTTP server. Zip tests create archives with ZipCreator and read them
 * back with ZipExtractor. The scanning, type-detection and stream-wrapper tests check the order
 * and content that each helper yields. The HTTP test runs a JDK HttpServer on a free loopback port
 * and checks HttpClientUtils and InputStreamInfo against the headers it sends.
 */
package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class IoTest {
    /**
     * Each test gets a fresh directory, and write places its files under it.
     */
    @TempDir File dir;

    /**
     * Creates any missing parent directories first; Files.writeString then writes the text as
     * UTF-8.
     */
    File write(String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    void zipRoundTripAndScan() throws Exception {
        write("src/a.txt", "alpha");
        write("src/sub/b.txt", "beta");
        File zip = new File(dir, "out/src.zip");
        // The archive keeps the source folder's own name as its top directory, which is why the
        // file is extracted under x/src.
        new ZipCreator().createZip(new File(dir, "src"), zip);
        // Two files were zipped, and exactly two extracted files must be returned.
        File[] files = new ZipExtractor().extractZip(new ZipInputStream(new FileInputStream(zip)), new File(dir, "x"));
        assertEquals(2, files.length);
        assertEquals("beta", Files.readString(new File(dir, "x/src/sub/b.txt").toPath()));

        List<String> seen = new ArrayList<>();
        // With null as the second argument every entry is visited; the order check shows that a
        // directory comes before its contents.
        new RecursiveDirectoryScanner(new File(dir, "x"), null).forEachRemaining(f -> seen.add(f.getName()));
        assertTrue(seen.indexOf("sub") < seen.indexOf("b.txt") && seen.containsAll(List.of("src", "a.txt")), seen.toString());
        // A root that does not exist is rejected when the scanner is built.
        assertThrows(IllegalArgumentException.class, () -> new RecursiveDirectoryScanner(new File(dir, "none"), null));

        // A source directory given relative to the working directory must still be zipped under
        // its own name; it lies outside the temporary directory, so it is removed in finally.
        File relative = Files.createTempDirectory(Path.of(""), "zip").toFile();
        try {
            Files.writeString(new File(relative, "c.txt").toPath(), "gamma");
            new ZipCreator().createZip(relative, new File(dir, "relative.zip"));
            new ZipExtractor().extractZip(new ZipInputStream(new FileInputStream(new File(dir, "relative.zip"))), new File(dir, "y"));
            assertEquals("gamma", Files.readString(new File(dir, "y/" + relative.getName() + "/c.txt").toPath()));
        } finally {
            IOUtils.deleteRecursive(relative);
        }
    }

    @Test
    void zipRules() throws Exception {
        write("big/a.txt", "0123456789");
        write("big/b.txt", "0123456789");
        ZipCreator c = new ZipCreator();
        // The limit is 15 bytes while the two files hold 20, so creation must fail with
        // ZipException.
        c.setMaximumZipSize(15);
        assertThrows(ZipException.class, () -> c.createZip(new File(dir, "big"), new File(dir, "big.zip")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An entry name with a parent-directory step would resolve outside the target folder, and
        // extraction must refuse it with IOException.
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("../evil.txt"));
            z.write(1);
        }
        assertThrows(IOException.class, () -> new ZipExtractor().extractZip(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())), new File(dir, "safe")));
    }

    @Test
    void fileTypes() throws Exception {
        // File extensions match regardless of case.
        assertEquals(FileType.fileTypeForFileName("Fliers.DOCX"), FileType.docx);
        // A name ending in a slash maps to binary even though its last part ends in .png.
        assertEquals(FileType.binary, FileType.fileTypeForFileName("folder.png/"));
        // A blank MIME type maps to unknown.
        assertEquals(FileType.unknown, FileType.fileTypeForMimeType(" "));
        assertEquals(FileType.ico, FileType.fileTypeForMimeType("image/x-icon"));
        // Matching ignores case and any parameters after the semicolon.
        assertTrue(FileType.doesMimeTypeMatch("TEXT/HTML", "text/html; charset=UTF-8"));
        byte[] pdf = "%PDF-1.4".getBytes(StandardCharsets.US_ASCII);
        // Detection reads the leading bytes, and the PDF signature text alone is enough.
        assertEquals(FileType.pdf, FileType.guessTypeFromHeader(new BufferedInputStream(new ByteArrayInputStream(pdf))));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // The leading bytes only reveal a zip, so header detection throws FullScanNeededException
        // and content detection has to open the archive and find the workbook path in its
        // content-types part.
        try (ZipOutputStream z = new ZipOutputStream(xlsx)) {
            z.putNextEntry(new ZipEntry("[Content_Types].xml"));
            z.write("<Override PartName=\"/xl/workbook.xml\"/>".getBytes(StandardCharsets.UTF_8));
        }
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(xlsx.toByteArray()));
        assertTrue(assertThrows(FullScanNeededException.class, () -> FileType.guessTypeFromHeader(in)).getMessage().startsWith("The content is zip"));
        // The same stream is reused, which works only because the header check reset it.
        assertEquals(FileType.xlsx, FileType.guessTypeFromContents(in), "the header check resets the stream");
    }

    @Test
    void streamInfoAndRangeModel() throws Exception {
        byte[] data = "hello world".getBytes(StandardCharsets.UTF_8);
        // The length is known and the last-modified time is -1; a plain stream can be read only
        // once, so the info is not repeatable.
        InputStreamInfo info = new InputStreamInfo(new ByteArrayInputStream(data), "h.txt", data.length, "text/plain", -1);
        assertFalse(info.isRepeatable());
        // With a limit of 100, the 11 bytes fit in memory.
        InputStreamInfo mem = info.repeatableStreamInfo(100);
        assertArrayEquals(data, mem.getStream().readAllBytes());
        assertArrayEquals(data, mem.getStream().readAllBytes(), "a repeatable info gives a fresh stream each time");
        // A limit of 4 is smaller than the 11 bytes, so the data is buffered in a temporary file
        // that getFile exposes.
        InputStreamInfo disk = new InputStreamInfo(new ByteArrayInputStream(data), "h.txt", data.length, -1).repeatableStreamInfo(4);
        File buffer = disk.getFile();
        assertEquals(data.length, disk.getLength());
        disk.close();
        assertFalse(buffer.exists(), "the temp buffer is deleted on close");
        // renameTo yields an info with the new name.
        assertEquals("h2.txt", mem.renameTo("h2.txt").getName());
        assertEquals('h', mem.getReader().read(), "a byte-backed info reads through its own stream");

        // The model's value follows the bytes read from the wrapped stream, ends at the full
        // length and notifies its listeners along the way.
        InputStreamRangeModel model = new InputStreamRangeModel(new ByteArrayInputStream(data), data.length);
        int[] changes = {0};
        model.addChangeListener(e -> changes[0]++);
        model.readAllBytes();
        assertEquals(data.length, model.getValue());
        assertTrue(changes[0] > 0);
    }

    @Test
    void tokenScanning() throws Exception {
        // Each read stops right after a "||" token, token included. nextChunk moves to the next
        // section and returns false once the stream is used up; a single "|" is not a token.
        TokenScanningInputStream in = new TokenScanningInputStream(new BufferedInputStream(new ByteArrayInputStream("one||two|three".getBytes())), "||".getBytes());
        assertEquals("one||", new String(in.readAllBytes()));
        assertTrue(in.nextChunk());
        assertEquals("two|three", new String(in.readAllBytes()));
        assertFalse(in.nextChunk());
        TokenScanningInputStream again = new TokenScanningInputStream(new BufferedInputStream(new ByteArrayInputStream("xaab-rest".getBytes())), "ab".getBytes());
        assertEquals("xaab", new String(again.readAllBytes()), "a token preceded by its own first byte is still found");
        // In "xaaab", a match started at the first "a" fails on the third byte, so the scan must
        // resume and find the match that starts at the second "a".
        TokenScanningInputStream overlap = new TokenScanningInputStream(new BufferedInputStream(new ByteArrayInputStream("xaaab|yy".getBytes())), "aab".getBytes());
        assertEquals("xaaab", new String(overlap.readAllBytes()), "a token whose start repeats inside it is still found");
    }

    @Test
    void processesAndHostname() throws Exception {
        // The command runs in the given directory, and its standard output comes back as bytes.
        assertEquals("hi\n", new String(ProcessUtils.doShellCommand(new String[]{"sh", "-c", "echo hi"}, null, dir)));
        // A non-zero exit raises ProcessExecutionException, with the process's standard error text
        // in the message.
        ProcessExecutionException e = assertThrows(ProcessExecutionException.class, () -> ProcessUtils.doShellCommand(new String[]{"sh", "-c", "echo bad >&2; exit 3"}, null, null));
        assertTrue(e.getMessage().contains("bad"), e.getMessage());
        assertFalse(Hostname.getPublicHostname().isBlank());
    }

    @Test
    void httpBasicAuthAndValidation() throws Exception {
        // Port 0 on loopback picks a free port; the root handler echoes the Authorization header
        // as the body and answers /missing with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // String.valueOf turns an absent header into the text "null" instead of failing.
            byte[] body = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).getBytes();
            x.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        // /latin sends ISO-8859-1 bytes; with a query string the charset is quoted and followed by
        // another parameter, so the content-type parsing has to handle both forms.
        server.createContext("/latin", x -> {
            byte[] body = "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
            x.getResponseHeaders().add("Content-Type", x.getRequestURI().getQuery() == null ? "text/plain; charset=ISO-8859-1" : "text/plain; charset=\"ISO-8859-1\"; format=flowed");
            x.getResponseHeaders().add("Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
            x.getResponseHeaders().add("Content-Encoding", "identity");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            HttpClient client = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + "/ok"));
            // Adds a Basic Authorization header to the builder; validateResponse returns the body
            // when both the content type and the status match.
            HttpClientUtils.authenticateBasic(req, "u", "p");
            HttpResponse<String> ok = client.send(req.build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("Basic dTpw", HttpClientUtils.validateResponse(ok, "text/plain", 200));
            // A wrong content type fails even though the status is acceptable.
            assertThrows(HttpIOException.class, () -> HttpClientUtils.validateResponse(ok, "application/json", 200));
            HttpResponse<String> missing = client.send(HttpRequest.newBuilder(URI.create(base + "/missing")).build(), HttpResponse.BodyHandlers.ofString());
            // A 404 fails even with no type required and both 200 and 204 allowed.
            assertThrows(HttpIOException.class, () -> HttpClientUtils.validateResponse(missing, null, 200, 204));
            try (BufferedReader latin = new BufferedReader(HttpClientUtils.getReader(URI.create(base + "/latin").toURL().openConnection()))) {
                assertEquals("caf\u00e9", latin.readLine(), "the charset comes from the content type, not the content encoding");
            }
            try (BufferedReader flowed = new BufferedReader(HttpClientUtils.getReader(URI.create(base + "/latin?flowed").toURL().openConnection()))) {
                assertEquals("caf\u00e9", flowed.readLine());
            }
            Locale locale = Locale.getDefault();
            // The Last-Modified header is English text and must still parse to the expected epoch
            // milliseconds under a German default locale; the previous locale is restored in
            // finally.
            Locale.setDefault(Locale.GERMANY);
            try (InputStreamInfo info = new InputStreamInfo(URI.create(base + "/latin").toURL().openConnection())) {
                assertEquals(784887151000L, info.getLastModified());
            } finally {
                Locale.setDefault(locale);
            }
        } finally {
            // Stops with no delay so the port is released.
            server.stop(0);
        }
    }
}
