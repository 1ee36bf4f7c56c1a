package com.nortetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * STAND-IN for the vendor's license server (the host OnlineModel names), which cannot be had here. It is a small
 * HTTP server on this machine (loopback only) that answers the three actions of the license client:
 * <ul>
 * <li>{@code handshake} (POST, a {@code <LicenseCheck>} document): always refused, with a {@code LicenseFailure}
 * header naming the key and product it was sent. This server knows no licenses and grants no sessions.</li>
 * <li>{@code heartbeat} (GET with a {@code session} header): 410 Gone, since no session it was sent can exist.</li>
 * <li>{@code disconnect} (GET): 204, nothing to close.</li>
 * </ul>
 * Point the client at it with {@code -Dcom.nortetix.license.serverBaseUrl=<getBaseUrl()>}.
 * Run alone: {@code java com.nortetix.stubs.LicenseServerStandIn [port]}.
 */
public class LicenseServerStandIn implements Closeable {
	private static final Logger log = Logger.getLogger(LicenseServerStandIn.class.getName());
	private static final String PATH = "/WSMRegister/LicenseCheck/";

	private final HttpServer server;

	/**
	 * @param port the port to listen on; 0 picks a free one
	 */
	public LicenseServerStandIn(final int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/**
	 * @return the base URL (ending in '/') the license client appends its actions to
	 */
	public String getBaseUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try (exchange) {
			final String action = exchange.getRequestURI().getPath().substring(PATH.length());
			final String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			log.info("License check request: " + action + " " + exchange.getRequestURI().getQuery());
			switch (action) {
				case "handshake":
					if (!"POST".equals(exchange.getRequestMethod())) {
						exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
						return;
					}
					final String key = element(body, "LicenseKey");
					final String message = key.isEmpty() || "null".equals(key)
							? "No license key was sent"
							: "License key '" + key + "' for product " + element(body, "ProductCode") + " is not registered";
					final byte[] reply = ("<LicenseCheck><result>refused</result><message>" + message
							+ "</message></LicenseCheck>").getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().add("Content-Type", "application/xml");
					exchange.getResponseHeaders().add("LicenseFailure", message);
					exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, reply.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(reply);
					}
					return;
				case "heartbeat":
					// no session was ever granted, so the one sent is unknown
					exchange.sendResponseHeaders(HttpURLConnection.HTTP_GONE, -1);
					return;
				case "disconnect":
					exchange.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1);
					return;
				default:
					exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			}
		}
	}

	private static String element(final String xml, final String name) {
		final int start = xml.indexOf("<" + name + ">");
		final int end = xml.indexOf("</" + name + ">");
		return start < 0 || end < start ? "" : xml.substring(start + name.length() + 2, end);
	}

	public static void main(final String[] args) throws IOException {
		final LicenseServerStandIn standIn = new LicenseServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("License server stand-in at " + standIn.getBaseUrl());
	}
}
