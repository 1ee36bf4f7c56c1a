/*
 * Deploys a freshly built web app to a running Tomcat manager through TomcatDeployer and checks it
 * is running and serving its page. The test builds a war directory and a properties file naming
 * the path, manager URL, credentials and webapp directory, runs the deployer's main with that
 * file, and verifies the result over HTTP. It then repeats the deployment with a wrong password,
 * which must fail with IOException. The web app is undeployed in a finally block whatever happens,
 * and the whole test is skipped when the manager cannot be reached.
 */
package com.nortetix.deploy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Runs against a Tomcat manager on this machine (.ci/tomcat starts one); skipped when none answers. The manager URL,
 * user and password come from TOMCAT_MANAGER_URL, TOMCAT_MANAGER_USER and TOMCAT_MANAGER_PASSWORD, with the defaults
 * .ci/tomcat uses.
 */
class TomcatDeployerTest {
    private static final String URL = env("TOMCAT_MANAGER_URL", "http://127.0.0.1:18080/manager/text");
    private static final String USER = env("TOMCAT_MANAGER_USER", "deployer");
    private static final String PASSWORD = env("TOMCAT_MANAGER_PASSWORD", "deployer-pw");
    /**
     * The three-second connect timeout lets managerAnswers fail fast when nothing listens, so the
     * test is skipped quickly instead of hanging.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    @Test
    void deploysAWarFromAConfigFileAndRefusesAWrongPassword(@TempDir Path dir) throws Exception {
        assumeTrue(managerAnswers(), "No Tomcat manager answers at " + URL);
        // A nanoTime stamp makes the page unique to this run, so a web app left over from an
        // earlier run cannot pass the content check.
        final String page = "deployed at " + System.nanoTime();
        Files.createDirectory(dir.resolve("war"));
        // The war file is written inside the "war" directory, and the webapp property names that
        // directory, not the file.
        try (JarOutputStream war = new JarOutputStream(Files.newOutputStream(dir.resolve("war/deployertest.war")))) {
            war.putNextEntry(new ZipEntry("index.html"));
            war.write(page.getBytes(StandardCharsets.UTF_8));
        }
        final Properties props = new Properties();
        props.setProperty("path", "/deployertest");
        props.setProperty("url", URL);
        props.setProperty("username", USER);
        props.setProperty("password", PASSWORD);
        props.setProperty("webapp", dir.resolve("war").toString());
        final Path configFile = dir.resolve("tomcat.properties");
        try (OutputStream out = Files.newOutputStream(configFile)) {
            props.store(out, null);
        }
        // Whether the deployment succeeds or an assertion fails, the finally block asks the
        // manager to undeploy /deployertest.
        try {
            TomcatDeployer.main(new String[] {"-configFile", configFile.toString()});

            // The text manager's list has a line of the form "/path:running:..." for each started
            // application.
            assertTrue(get(URL + "/list", true).body().contains("/deployertest:running:"));
            assertEquals(page, get(URI.create(URL).resolve("/deployertest/index.html").toString(), false).body());

            props.setProperty("password", PASSWORD + "-wrong");
            assertThrows(IOException.class, () -> TomcatDeployer.deployFromProperties(props));
        } finally {
            get(URL + "/undeploy?path=/deployertest", true);
        }
    }

    private static boolean managerAnswers() {
        try {
            return get(URL + "/list", true).statusCode() == 200;
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            return false;
        }
    }

    private static HttpResponse<String> get(String uri, boolean authenticated) throws IOException, InterruptedException {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).timeout(Duration.ofSeconds(10));
        if (authenticated) {
            // Basic authentication sends "user:password" Base64-encoded in UTF-8.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String env(String name, String defaultValue) {
        final String value = System.getenv(name);
        // An empty variable counts as unset, so the default is used.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
