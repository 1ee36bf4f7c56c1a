package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Utility methods for running HTTP clients.</p>
 */
public class HttpClientUtils
{
    private static final Logger log = Logger.getLogger(HttpClientUtils.class.getName());

    private static final SSLSocketFactory noCheckFactory;
    public static final SSLSocketFactory standardFactory;
    private static final HostnameVerifier nonVerifier;
    public static TrustManager[]         standardTrustManagers;
    public static final SSLContext       noCheckSslContext;

    /**
     * <p>Adds a Basic authorization header to the request.</p>
     *
     * @param request The request to add credentials to
     * @param username If you need blank credentials, you can just send "" instead of plain null
     * @param password If you need blank credentials, you can just send "" instead of plain null
     */
    public static void authenticateBasic(final HttpRequest.Builder request,
                                         final String username,
                                         final String password)
    {
        final var bytes = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
        var encodedAuth = Base64.getEncoder().encodeToString(bytes);
        encodedAuth = encodedAuth.replace("\n", "");
        request.header("Authorization", "Basic " + encodedAuth);
    }

    /**
     * This trust manager trusts _every_ SSL certificate.
     */
    public static class GullibleTrustManager extends X509ExtendedTrustManager
    {
        @Override
        public void checkClientTrusted(final X509Certificate[] chain,
                                       final String authType)
        {
            log.finest("Trust everything");
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain,
                                       final String authType)
        {
            log.finest("Trust everything");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain,
                                       final String authType,
                                       final SSLEngine engine)
        {
            log.finest("Trust everything ( client " + engine.getPeerHost() + " )");
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain,
                                       final String authType,
                                       final Socket socket)
        {
            log.finest("Trust everything");
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain,
                                       final String authType,
                                       final Socket socket)
        {
            log.finest("Trust everything");
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain,
                                       final String authType,
                                       final SSLEngine engine)
        {
            log.finest("Trust everything ( server " + engine.getPeerHost() + " )");
        }
    }

    /**
     * <p>Most efficient way to set trustSelfSignedCertificates</p>
     *
     * @param connection The connection to trust
     */
    public static void trustSelfSignedCertificates(final HttpsURLConnection connection)
    {
        connection.setSSLSocketFactory(noCheckFactory);
    }

    /**
     * <p>Most efficient way to set trustMismatchedHostname</p>
     *
     * @param connection The connection to trust
     */
    public static void trustMismatchedHostname(final HttpsURLConnection connection)
    {
        connection.setHostnameVerifier(nonVerifier);
    }

    /**
     * <p>If connection is null, the defaults for all HttpsURLConnections are changed instead.</p>
     *
     * <p><b>In Java 17, once trustMismatchedHostname has been set to true, it can't be set to false, because there is no default hostname verifier in Java 17</b></p>
     *
     * @param connection the URLConnection to change
     * @param trustMismatchedHostname if the hostname that we've loaded it from doesn't match the hostname in the certificate, do we trust it?
     * @param trustSelfSignedCertificates do we trust certificates that are not signed by any recognized authority?
     */
    public static void trustInvalidCertificates(@Nullable final URLConnection connection,
                                                final boolean trustMismatchedHostname,
                                                final boolean trustSelfSignedCertificates)
    {
        if (connection instanceof HttpsURLConnection || connection == null)
        {
            final HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            if (trustSelfSignedCertificates)
                if (sslConnection == null)
                    HttpsURLConnection.setDefaultSSLSocketFactory(noCheckFactory);
                else
                    sslConnection.setSSLSocketFactory(noCheckFactory);
            else
                if (sslConnection == null)
                    HttpsURLConnection.setDefaultSSLSocketFactory(standardFactory);
                else
                    sslConnection.setSSLSocketFactory(standardFactory);
            if (trustMismatchedHostname)
            {
                if (sslConnection == null)
                    HttpsURLConnection.setDefaultHostnameVerifier(nonVerifier);
                else
                    sslConnection.setHostnameVerifier(nonVerifier);
            }
            else
                log.warning("In Java 17, once the trustMismtachedHostname has been set to true, it can't be set to false, because there is no default hostname verifier in Java 17");
        }
    }

    public static Collection<String> getCertificateHostnames(final URL url) throws IOException
    {
        final var sslConnection = (HttpsURLConnection) url.openConnection();
        sslConnection.setUseCaches(false);

        trustInvalidCertificates(sslConnection, true, true);
        sslConnection.connect();

        try
        {
            final Set<String> sslNames = new HashSet<>();
            sslConnection.getResponseCode();
            final var certificates = (X509Certificate[]) sslConnection.getServerCertificates();
            for (final X509Certificate certificate : certificates)
            {
                try
                {
                    final var alternativeNames = certificate.getSubjectAlternativeNames();
                    if (alternativeNames == null) continue;
                    for (final List<?> alternativeNameObjects : alternativeNames)
                    {
                        for (final Object object : alternativeNameObjects)
                        {
                            if (object instanceof String hostname)
                            {
                                // Wildcards are always stored; other names are skipped when
                                // a matching wildcard is already stored
                                if (hostname.startsWith("*."))
                                {
                                    sslNames.add(hostname);
                                    continue;
                                }
                                final int dot = hostname.indexOf('.');
                                if (dot < 0 || ! sslNames.contains("*" + hostname.substring(dot)))
                                    sslNames.add(hostname);
                            }
                        }
                    }
                }
                catch (CertificateParsingException e)
                {
                    log.log(Level.WARNING, "Could not parse hostnames from SSL certificate for server " + url, e);
                }
            }
            return sslNames;
        }
        finally
        {
            sslConnection.disconnect();
        }
    }

    /**
     * @param connection The connection to read from
     * @return A Reader using the connection's character encoding
     * @throws IOException if the input stream can't be opened
     * @see #getContentEncoding(URLConnection)
     */
    public static Reader getReader(final URLConnection connection) throws IOException
    {
        return new InputStreamReader(connection.getInputStream(), getContentEncoding(connection));
    }

    @NotNull
    public static String getContentEncoding(final URLConnection connection)
    {
        String result = null;
        if (connection.getContentType() != null)
            result = StringUtils.textAfter(connection.getContentType(), "charset=")
                                .map(charset -> StringUtils.textBefore(charset, ";", true).replace("\"", "").trim())
                                .orElse(null);
        if (result == null)
            result = "UTF-8";
        return result;
    }

    /**
     * <p>Checks the status code and the MIME type of the response, and returns its body if both match.
     * The content type is not checked when expectedContentType is null, the status code is 204,
     * or the Content-Length is 0.</p>
     *
     * @param response The response
     * @param expectedContentType The required MIME type, or null
     * @param expectedStatusCode The status codes you expect
     * @return The same as body()
     * @param <T> The body type
     * @see HttpResponse#body()
     * @throws IOException if the content type or status code don't match
     */
    public static <T> T validateResponse(final HttpResponse<T> response,
                                         @Nullable String expectedContentType,
                                         final int ... expectedStatusCode) throws IOException
    {
        final var expectedStatusCodes = Arrays.stream(expectedStatusCode).boxed().toList();
        final var body = response.body();
        final String contentType;
        final boolean contentTypeMatches;
        final boolean statusCodeMatches = expectedStatusCodes.contains(response.statusCode());
        if (expectedContentType == null || response.statusCode() == HttpURLConnection.HTTP_NO_CONTENT || response.headers().firstValueAsLong("Content-Length").orElse(Long.MAX_VALUE) == 0L)
        {
            contentType = "<unknown>";
            contentTypeMatches = true; // no content type is required when there is no content
        }
        else
        {
            expectedContentType = StringUtils.textBefore(expectedContentType, ";", true);
            final var actualContentTypeUnstripped = response.headers().firstValue("content-type");
            contentType = actualContentTypeUnstripped.map(headerValue -> StringUtils.textBefore(headerValue, ";", true))
                                                             .orElseThrow(() -> new IOException("No content-type was returned from the request to " + response.uri()));
            contentTypeMatches = FileType.doesMimeTypeMatch(expectedContentType, contentType);
        }
        if (statusCodeMatches && contentTypeMatches)
            return body;
        final var bodyString = body instanceof InputStream bodyStream ? IOUtils.inputStreamAsString(bodyStream) : String.valueOf(body);
        if (! statusCodeMatches)
        {
            final var msg="Expected status code " + expectedStatusCodes + ", but actual status code was " + response.statusCode();
            log.info("Failing response body: " + bodyString);
            throw new HttpIOException(msg, response.uri().toURL(), bodyString, response.statusCode(), response.headers().map());
        }
        final var msg = "Expected content-type " + expectedContentType + ", but actual content-type was " + contentType;
        log.info("Failing response body: " + bodyString);
        throw new HttpIOException(msg, response.uri().toURL(), bodyString, response.statusCode(), response.headers().map());
    }

    // One-time initialization of the standard and no-check SSL socket factories
    static
    {
        SSLSocketFactory _standardFactory;
        try
        {
            final var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            standardTrustManagers = factory.getTrustManagers();
            final var context = SSLContext.getInstance("SSL");
            context.init(null, standardTrustManagers, null);
            _standardFactory = context.getSocketFactory();
        }
        catch (final Exception e)
        {
            log.log(Level.SEVERE, "Could not create a standard SSL socket factory; will use the default. This will have the side effect that if trustMismatchedHostnames is called " +
                                  "for a URL, it will be trusted for all other URLConnections to that same URL.", e);
            _standardFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        standardFactory = _standardFactory;

        try
        {
            noCheckSslContext = SSLContext.getInstance("SSL");
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        final TrustManager gullible = new GullibleTrustManager();
        try
        {
            noCheckSslContext.init(null, new TrustManager[] {gullible}, null);
        }
        catch (final KeyManagementException e)
        {
            throw new RuntimeException(e);
        }
        noCheckFactory = noCheckSslContext.getSocketFactory();
        nonVerifier = (hostname, session) -> true;
    }
}
