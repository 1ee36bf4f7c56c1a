/*
 * Talks to the license server over HTTP with one shared HttpClient and holds what the server sends
 * back: the replacement key, the last response body and the heartbeat value. contactServer first
 * tries a cheap heartbeat GET when it is given a session. It falls back to a POSTed XML handshake
 * when there is no session, when the heartbeat fails, or when the server answers 410. The
 * LicenseSuccess or LicenseFailure header then decides between storing the results and throwing.
 * The session ID it returns must be passed to later calls and finally to close, which sends a
 * disconnect only after a successful registration.
 */
package com.nortetix.license.client.network;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.license.client.Registration;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Class that does the server communication for license checking.
 * <p>
 * In the spirit of MVC, this is <b>NOT</b> a View!  It is a model that will contain all of the server communication,
 * and state variables that it receives from the server,
 * e.g. {@link #_licenseKey} and {@link #_heartbeat}.
 */

public class OnlineModel {
    private static final Logger log = Logger.getLogger(OnlineModel.class.getName());
    private static final String ACTION_HANDSHAKE = "handshake";
    private static final String ACTION_HEARTBEAT = "heartbeat";
    private static final String ACTION_DISCONNECT = "disconnect";

    private final URL serverBaseUrl;

    private final LicenseParams params;
    /**
     * This default stays in place until a response carries a "heartbeat" header.
     */
    private int _heartbeat = 40000;
    /**
     * Written only from the replacementKey element of a successful handshake that was made without
     * a session.
     */
    public String _licenseKey;
    private String _lastResponse;
    private final HttpClient client = HttpClient.newBuilder().build();
    /**
     * Becomes true only when LicenseSuccess is seen. close reads it to decide whether a disconnect
     * request is needed.
     */
    private boolean connected;

    public OnlineModel(final LicenseParams params) {
        // the system property "com.nortetix.license.serverBaseUrl" points the check at another license server
        this(params, System.getProperty("com.nortetix.license.serverBaseUrl", "https://licensecheck.vendor.example/WSMRegister/LicenseCheck/"));
    }

    /**
     * The base URL is joined to the action by plain string concatenation in createHttpRequest, so
     * it must end with "/".
     */
    OnlineModel(final LicenseParams params, String serverBaseUrl) {
        this.params = params;
        this.serverBaseUrl = IOUtils.toUrl(serverBaseUrl);
    }

    /**
     * Check the current license by connecting to a URL.
     *
     * @param optionalSessionId If we have already shaken hands with the server and have have a session with it,
     *                  use that session to just send a heartbeat request, otherwise connect anew and do a LicenseCheck
     *                  handshake.
     *
     * @return session ID, which must be sent to server for all subsequent requests, including {@link #close}.
     */
    public String contactServer(@Nullable final String optionalSessionId)
            throws IOException, InvalidLicenseException, InterruptedException {
        boolean doHandshake = true;
        String response = null;
        HttpResponse<String> httpResponse = null;
        HttpRequest httpRequest = null;
        // The heartbeat uses a 6 000 timeout, against 46 000 for the handshake.
        if (optionalSessionId != null) {
            try {
                log.fine("Connecting to server for heartbeat request");
                httpResponse = client.send(
                                createHttpRequest(serverBaseUrl, ACTION_HEARTBEAT, 6_000, optionalSessionId, null,
                                        params.updateFromDatabaseOnEveryRequest),
                                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                response = HttpClientUtils.validateResponse(httpResponse, null, HttpURLConnection.HTTP_OK,
                        HttpURLConnection.HTTP_NO_CONTENT, HttpURLConnection.HTTP_GONE);
                // A 410 leaves doHandshake true, so the same call goes on to a fresh handshake
                // with the server.
                if (httpResponse.statusCode() == HttpURLConnection.HTTP_OK ||
                        httpResponse.statusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                    doHandshake = false;
                    // 200 = heartbeat successful, do nothing, keep going
                    // 204 = no heartbeat set; never means invalid session; keep going
                    // 410 = gone; handshake should be done
                }
            } catch (InterruptedException e) {
                throw new InterruptedException("Interrupted while waiting for response from license " +
                        "server");
            } catch (IOException e) {
                if (log.isLoggable(java.util.logging.Level.FINE)) {
                    log.log(java.util.logging.Level.FINE,
                            "Error sending heartbeat request; will switch to initial handshake", e);
                }
            }
        }
        if (doHandshake) {
            Registration reg = params.registration;
            // Values are inserted as they are. A null date or a null extraInfo or fmEnvironment
            // produces an empty element.
            String postArgs = "<LicenseCheck><RegisteredTo>" + reg.getCompanyName() + "</RegisteredTo>"
                    + "<LicenseKey>" + reg.getLicenseKey() + "</LicenseKey>"
                    + "<ProductCode>" + reg.getStoreNumber() + "</ProductCode>"
                    + "<MajorVersion>" + reg.getMajorVersion() + "</MajorVersion>"
                    + "<MinimumMajorVersion>" + reg.getMinimumMajorVersion() + "</MinimumMajorVersion>"
                    + "<BuildDate>" + (reg.getBuildDate() == null ? "" : reg.getBuildDate().getTime()) + "</BuildDate>"
                    + "<MajorReleaseDate>" + (reg.getMajorReleaseDate() == null ? "" : reg.getMajorReleaseDate().getTime()) +
                            "</MajorReleaseDate>"
                    + "<VersionString>" + reg.getVersionName() + "</VersionString>"
                    + "<ExtraInfo>" + (params.extraInfo == null ? "" : params.extraInfo) + "</ExtraInfo>"
                    + "<FmEnvironment>" + (params.fmEnvironment == null ? "" : params.fmEnvironment) + "</FmEnvironment>"
                    + "</LicenseCheck>";
            // optionalSessionId may still be set here after a failed heartbeat, and it is then
            // sent as the session header.
            httpRequest = createHttpRequest(serverBaseUrl, ACTION_HANDSHAKE, 46_000, optionalSessionId, postArgs,
                    params.updateFromDatabaseOnEveryRequest);
            try {
                httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
                log.fine("Connecting to server URL to send initial license check and validate license key");
                response = HttpClientUtils.validateResponse(httpResponse, "application/xml",
                        HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT);
            } catch (InterruptedException e) {
                // The interruption is rethrown as InterruptedIOException, an IOException subtype.
                throw new InterruptedIOException("Interrupted while waiting for response from license server");
            } catch (IOException e) {
                URI uri = httpRequest.uri();
                throw new IOException("Error while connecting to " + uri, e);
            }
        }
        // After a successful heartbeat, the headers are examined only when
        // updateFromDatabaseOnEveryRequest is set. On that heartbeat path httpRequest is null, so
        // a response with neither header raises nothing.
        if (doHandshake || params.updateFromDatabaseOnEveryRequest) {
            if (httpResponse.headers().firstValue("LicenseSuccess").isPresent()) {
                log.fine("Registered successfully with license server at " + serverBaseUrl);
                // The key is taken only when the caller had no session. For the body
                // "<replacementKey>ABC</replacementKey>", from is 0+16=16, to is 19, and the key
                // is "ABC".
                if (optionalSessionId == null) {
                    String startTag = "<replacementKey>";
                    String endTag = "</replacementKey>";
                    int from = response.indexOf(startTag) + startTag.length();
                    int to = response.indexOf(endTag, from);
                    if (to == -1) {
                        throw new IOException("Communication with the licensing server; " +
                                "got an unexpected responses: " + response);
                    }
                    String replacementLicenseKey = response.substring(from, to);
                    if (replacementLicenseKey.equals(params.registration.getLicenseKey())) {
                        log.info("Registration license key is " +
                                params.registration.getLicenseKey() + "; replacement license " +
                                "key is the same");
                    } else {
                        log.info("Registration license key is " +
                                params.registration.getLicenseKey() + "; replacement license " +
                                "key is " + replacementLicenseKey);
                    }
                    setLicenseKey(replacementLicenseKey);
                }
                // An empty body keeps the previous lastResponse.
                if (!response.isEmpty()) {
                    setLastResponse(response);
                } else {
                    log.fine("Received empty response from license server");
                }
                connected = true;
            } else {
                Optional<String> licenseFailure;
                if ((licenseFailure = httpResponse.headers().firstValue("LicenseFailure")).isPresent()) {
                    // Boolean.valueOf yields true only for the text "true" in any case. A missing
                    // LicenseExceeded header yields false.
                    handleLicenseFailure(response, licenseFailure.get(),
                            Boolean.valueOf(httpResponse.headers().firstValue("LicenseExceeded").orElse(null)));
                } else if (httpRequest != null) {
                    String message = "Response from license server did not contain either a LicenseSuccess or " +
                            "LicenseFailure header.\nRequest URI: " + httpRequest.uri() + "\nResponse body: " +
                            response;
                    throw new IOException(message);
                }
            }
        }
        String result;
        // A handshake must return a "session" header. A heartbeat simply reuses the session it was
        // given.
        if (doHandshake) {
            Optional<String> sessionOpt = httpResponse.headers().firstValue("session");
            if (sessionOpt.isEmpty()) {
                throw new IOException("License check was successful, but no sessionId was provided by the server");
            }
            result = sessionOpt.get();
            log.fine("Connected to license server with session ID " + result);
        } else {
            result = optionalSessionId;
            log.fine("Heartbeat successful to license server for session ID " + result);
        }
        // A non-numeric heartbeat header makes Integer.parseInt throw NumberFormatException out of
        // this method.
        httpResponse.headers().firstValue(ACTION_HEARTBEAT)
                .ifPresent(heartbeatString -> setHeartbeat(Integer.parseInt(heartbeatString)));
        return result;
    }

    public synchronized int getHeartbeat() {
        return _heartbeat;
    }

    private synchronized void setHeartbeat(int heartbeat) {
        _heartbeat = heartbeat;
    }

    public synchronized String getLicenseKey() {
        return _licenseKey;
    }

    private void setLicenseKey(String licenseKey) {
        _licenseKey = licenseKey;
    }

    private synchronized void setLastResponse(String lastResponse) {
        _lastResponse = lastResponse;
    }

    public synchronized String getLastResponse() {
        return _lastResponse;
    }

    /**
     * Always ends in an exception. LicenseExceeded picks LicenseExceededException carrying the
     * license object, and otherwise InvalidLicenseException carries the key. contactServer calls
     * it only when the LicenseFailure header is present, so the null branch matters only to other
     * callers.
     */
    private void handleLicenseFailure(final String responseBody, final String failureMessage,
                                      final Boolean licenseExceeded)
            throws IOException, InvalidLicenseException {
        if (failureMessage == null) {
            throw new IOException("Unknown response from License server. Make sure the registration " +
                    "server is running at " + serverBaseUrl + "\n" + responseBody);
        }
        if (Boolean.TRUE.equals(licenseExceeded)) {
            throw new LicenseExceededException("INVALID - " + failureMessage,
                    params.registration.getLicense(false));
        } else {
            throw new InvalidLicenseException("INVALID - " + failureMessage,
                    params.registration.getLicenseKey());
        }
    }

    /**
     * Sent as a GET with a 300 timeout and the body discarded. Failures are logged at WARNING and
     * never thrown, so closing always completes.
     */
    void sendServerDisconnect(@Nullable final String sessionId) {
        try {
            HttpRequest request = createHttpRequest(serverBaseUrl, ACTION_DISCONNECT, 300, sessionId, null,
                    false);
            log.config("Closing connection to license server at " + request.uri());
            client.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            log.log(Level.WARNING, "Error occurred while sending disconnect message to LicenseServer: " + e, e);
        }
    }

    void close(@Nullable String sessionId) {
        log.info("Closing online model");
        // Clearing the flag afterwards means a second close sends nothing.
        if (connected) {
            sendServerDisconnect(sessionId);
            connected = false;
        } else {
            log.config("OnlineModel is not connected, no need to send server disconnect message");
        }
        log.info("Online model has been closed");
    }

    /**
     * Builds the request URL as baseUrl + action + a query with commitDate and productCode. For
     * example, "heartbeat?commitDate=Unknown&productCode=Unknown". readTimeout becomes the overall
     * request timeout. A null postArgs gives a GET. A non-null postArgs gives a POST with the body
     * labelled text/plain.
     */
    private static HttpRequest createHttpRequest(URL baseUrl, final String action, int readTimeout,
                                                 @Nullable String optionalSessionId, final String postArgs,
                                                 boolean updateFromDatabaseOnEveryRequest)
            throws IOException {
        String path = action;

        String productCode = "Unknown";
        String commitDate;
        try {
            // If getApplicationInstance fails, the outer catch silently sets both values to
            // "Unknown". If only the date fails, a product code already read is kept and the
            // failure is logged.
            DeploymentInfo  deploymentInfo = DeploymentInfo.getApplicationInstance();
            try {
                productCode = deploymentInfo.getProductCode();
                commitDate = new SimpleDateFormat("yyyy-MM-dd").format(deploymentInfo.getCommitDate());
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not get commit date (or could not format it)", e);
                commitDate = "Unknown";
            }

        } catch (Exception e) {
            commitDate = "Unknown";
        }

        path += "?commitDate=" + commitDate + "&productCode=" + productCode;
        URI uri = URI.create(baseUrl + path);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(readTimeout));
        if (postArgs == null) {
            request.GET();
        } else {
            request.POST(HttpRequest.BodyPublishers.ofString(postArgs, StandardCharsets.UTF_8));
            request.header("content-type", "text/plain");
        }
        if (updateFromDatabaseOnEveryRequest) {
            // The readFromDatabase header is sent only when the flag is set.
            request.header("readFromDatabase", "1");
        }
        if (optionalSessionId != null) {
            request.header("session", optionalSessionId);
        }
        return request.build();
    }
}
