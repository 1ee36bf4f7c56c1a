/*
 * Tests the network license client, whose LicensePluginModel and OnlineModel reach a license
 * server through a base URL taken from a system property or a constructor argument. One test uses
 * a local license server that refuses unknown keys. Another uses a JDK HttpServer that records the
 * handshake body and delays the disconnect. The last runs in demo mode with no server. The
 * property is cleared after each test so it cannot leak into the next.
 */
package com.nortetix.license.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.stubs.LicenseServerStandIn;
import com.nortetix.util.PropertiesHolder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicensePluginModelTest {
	/**
	 * System property from which the license client reads the server's base URL.
	 */
	private static final String SERVER_PROPERTY = "com.nortetix.license.serverBaseUrl";

	@TempDir
	File dir;

	@AfterEach
	void clearServer() {
		System.clearProperty(SERVER_PROPERTY);
	}

	/**
	 * Only the registration varies between tests; every other argument stays the same.
	 */
	private static LicenseParams params(Registration registration) {
		return new LicenseParams(registration, null, true, null, 7, false, true, true);
	}

	private static Registration registration() {
		return new Registration((byte) 6, (byte) 6, "6.5", (short) Registration.MIRRORSYNC_PRODUCT_ID, new Date(), null);
	}

	@Test
	void keyIsRefusedByTheModelAndByTheServer() throws Exception {
		try (LicenseServerStandIn server = new LicenseServerStandIn(0)) {
			System.setProperty(SERVER_PROPERTY, server.getBaseUrl());
			Registration registration = registration();
			registration.setInfo("Acme Ltd", "AAAA-BBBB-CCCC");
			LicenseParams params = params(registration);
			// The model keeps its settings in a properties file inside the temporary directory.
			LicensePluginModel model = LicensePluginModel.getLicensePluginModel(params, new PropertiesHolder(new File(dir, "license.properties"), false));
			assertThrows(InvalidLicenseException.class, model::checkLicense);
			model.close(1000);

			OnlineModel online = new OnlineModel(params);
			// Without a session id the client starts with a handshake, and the server's refusal
			// comes back as an InvalidLicenseException carrying the server's message.
			InvalidLicenseException refused = assertThrows(InvalidLicenseException.class, () -> online.contactServer(null));
			assertEquals("INVALID - License key 'AAAA-BBBB-CCCC' for product 57 is not registered", refused.getMessage());
			// a heartbeat for a session the server does not know falls back to a handshake
			assertThrows(InvalidLicenseException.class, () -> online.contactServer("old-session"));
		}
	}

	@Test
	void handshakeSendsTheMajorReleaseDate_andDisconnectKeepsItsReadTimeout() throws Exception {
		AtomicReference<String> handshake = new AtomicReference<>();
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ExecutorService threads = Executors.newCachedThreadPool();
		server.setExecutor(threads);
		// Records the handshake body and answers 500, so the client raises an IOException after
		// sending it.
		server.createContext("/handshake", x -> {
			handshake.set(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(500, -1);
			x.close();
		});
		// The disconnect handler blocks for up to five seconds on the latch; the cached thread
		// pool lets it wait without holding up other exchanges.
		server.createContext("/disconnect", x -> {
			try {
				release.await(5, TimeUnit.SECONDS); // a slow server
			} catch (InterruptedException ignored) {
			}
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		try {
			Registration registration = registration();
			OnlineModel online = new OnlineModel(params(registration), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			assertThrows(IOException.class, () -> online.contactServer(null));
			// The handshake XML must carry the registration's major release date as epoch
			// milliseconds.
			assertTrue(handshake.get().contains("<MajorReleaseDate>" + registration.getMajorReleaseDate().getTime() + "</MajorReleaseDate>"), handshake.get());
			long start = System.nanoTime();
			// The disconnect must return within three seconds even though the server would hold
			// the reply for five.
			online.sendServerDisconnect("session");
			assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(3), "the 300 ms disconnect waited for the slow server");
		} finally {
			// Releases the blocked handler before stopping the server and its pool.
			release.countDown();
			server.stop(0);
			threads.shutdownNow();
		}
	}

	@Test
	void demoRunsWithoutTheServer() throws Exception {
		Registration registration = registration();
		// The local check puts the registration into demo mode, and the model then reports "demo"
		// without any server property set.
		registration.checkLicense();
		LicensePluginModel model = LicensePluginModel.getLicensePluginModel(params(registration), new PropertiesHolder(new File(dir, "license.properties"), false));
		assertEquals("demo", model.checkLicense());
		model.close(1000);
	}
}
