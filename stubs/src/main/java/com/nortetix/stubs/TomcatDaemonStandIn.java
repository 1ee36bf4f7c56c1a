// Stand-in for the Tomcat daemon that AdminFrame controls over RMI (a separate program, not in this tree).
package com.nortetix.stubs;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.admin.ApplicationException;
import com.nortetix.servlet.admin.DaemonInfo;
import com.nortetix.servlet.admin.RemoteDaemon;
import com.nortetix.tomcat.TomcatStoppedException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Stand-in for the Tomcat daemon that AdminFrame controls over RMI; the daemon is a separate program that is not
 * part of this tree. It binds a {@link RemoteDaemon} under that interface's name in an RMI registry on the loopback
 * address, and keeps the folders of a web-app directory as its applications. Its server is a small HTTP server on the
 * loopback address that serves each running application's files under {@code /<name>/} and counts one session per
 * browser (cookie). Stopping the server closes it; while it is stopped, {@link #getApplications} throws
 * {@link TomcatStoppedException}.
 * <p>
 * Settings (system properties): {@code daemon.webapps} the web-app directory (required), {@code daemon.rmiPort} the
 * registry port (default 43434, the one AdminFrame looks at), {@code daemon.httpPort} the server's port (default 0,
 * any free port).
 */
public class TomcatDaemonStandIn implements RemoteDaemon {
    private static final Logger log = Logger.getLogger(TomcatDaemonStandIn.class.getName());
    private static final String SESSION_COOKIE = "STANDINSESSION";

    private final File webappsDir;
    private final int httpPort;
    private final Map<String, App> apps = new TreeMap<>();
    private final LoopbackSockets sockets = new LoopbackSockets();
    /** Null while the server is stopped. */
    private HttpServer server;
    private Registry registry;

    private static class App {
        final File dir;
        boolean running = true;
        final Set<String> sessions = new HashSet<>();

        App(File dir) {
            this.dir = dir;
        }
    }

    public static void main(String[] args) throws IOException {
        final String webapps = System.getProperty("daemon.webapps");
        if (webapps == null) {
            throw new IllegalArgumentException("Set -Ddaemon.webapps=<folder whose sub-folders are the web applications>");
        }
        final TomcatDaemonStandIn daemon = new TomcatDaemonStandIn(new File(webapps), Integer.getInteger("daemon.httpPort", 0));
        final int port = daemon.bind(Integer.getInteger("daemon.rmiPort", 43434));
        log.info("Daemon stand-in bound as " + RemoteDaemon.class.getName() + " in the registry at 127.0.0.1:" + port);
    }

    /**
     * Reads the applications and starts the server with all of them running.
     */
    public TomcatDaemonStandIn(File webappsDir, int httpPort) throws IOException {
        if (!webappsDir.isDirectory()) {
            throw new IOException("No web-app directory at " + webappsDir.getAbsolutePath());
        }
        this.webappsDir = webappsDir;
        this.httpPort = httpPort;
        rescan();
        startTomcat();
    }

    /**
     * Creates the registry on the loopback address and binds this daemon in it.
     * @param rmiPort the registry port, or 0 for any free port
     * @return the registry port
     */
    public synchronized int bind(int rmiPort) throws RemoteException {
        registry = LocateRegistry.createRegistry(rmiPort, sockets, sockets);
        final int port = sockets.lastPort;
        final RemoteDaemon stub = (RemoteDaemon) UnicastRemoteObject.exportObject(this, 0, sockets, sockets);
        registry.rebind(RemoteDaemon.class.getName(), stub);
        return port;
    }

    @Override
    public synchronized Map<String, AppInfo> getApplications(boolean rescan) throws TomcatStoppedException {
        checkRunning();
        if (rescan) {
            rescan();
        }
        final Map<String, AppInfo> result = new LinkedHashMap<>();
        for (String name : apps.keySet()) {
            result.put(name, info(name));
        }
        return result;
    }

    @Override
    public synchronized AppInfo startApplication(String name) throws ApplicationException, TomcatStoppedException {
        checkRunning();
        final App app = app(name);
        if (!app.running) {
            app.running = true;
            server.createContext("/" + name, exchange -> serve(app, name, exchange));
            log.info("Started " + name);
        }
        return info(name);
    }

    @Override
    public synchronized AppInfo stopApplication(String name) throws ApplicationException, TomcatStoppedException {
        checkRunning();
        final App app = app(name);
        if (app.running) {
            app.running = false;
            app.sessions.clear();
            server.removeContext("/" + name);
            log.info("Stopped " + name);
        }
        return info(name);
    }

    @Override
    public synchronized boolean undeployApplication(String name, boolean deleteFiles, Map<String, String> options) throws ApplicationException {
        final App app = app(name);
        if (server != null && app.running) {
            server.removeContext("/" + name);
        }
        apps.remove(name);
        log.info("Removed " + name + (options.isEmpty() ? "" : " with options " + options));
        if (deleteFiles) {
            try (Stream<java.nio.file.Path> files = Files.walk(app.dir.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                throw new ApplicationException("Could not delete " + app.dir + ": " + e);
            }
        }
        return apps.isEmpty();
    }

    @Override
    public synchronized void startTomcat() throws RemoteException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        } catch (IOException e) {
            throw new RemoteException("Could not start the server", e);
        }
        apps.forEach((name, app) -> {
            if (app.running) {
                server.createContext("/" + name, exchange -> serve(app, name, exchange));
            }
        });
        server.start();
        log.info("Server started at " + baseUrl());
    }

    @Override
    public synchronized void stopTomcat() {
        if (server != null) {
            server.stop(0);
            server = null;
            apps.values().forEach(app -> app.sessions.clear());
            log.info("Server stopped");
        }
    }

    @Override
    public DaemonInfo getInfo() {
        final DaemonInfo info = new DaemonInfo();
        info.dir360Works = webappsDir.getAbsoluteFile().getParentFile();
        return info;
    }

    @Override
    public synchronized void shutdown() {
        stopTomcat();
        try {
            if (registry != null) {
                registry.unbind(RemoteDaemon.class.getName());
                UnicastRemoteObject.unexportObject(registry, true);
            }
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NotBoundException | RemoteException e) {
            log.log(Level.WARNING, "Could not unbind the daemon", e);
        }
        log.info("Daemon shut down");
    }

    /** Adds the folders that are new and forgets the applications whose folder is gone. */
    private void rescan() {
        final File[] dirs = webappsDir.listFiles(file -> file.isDirectory() && !file.getName().startsWith("."));
        final Set<String> names = new HashSet<>();
        for (File dir : dirs == null ? new File[0] : dirs) {
            names.add(dir.getName());
            if (!apps.containsKey(dir.getName())) {
                apps.put(dir.getName(), new App(dir));
                if (server != null) {
                    final App app = apps.get(dir.getName());
                    server.createContext("/" + dir.getName(), exchange -> serve(app, dir.getName(), exchange));
                }
            }
        }
        apps.keySet().removeIf(name -> {
            if (names.contains(name)) {
                return false;
            }
            if (server != null && apps.get(name).running) {
                server.removeContext("/" + name);
            }
            return true;
        });
    }

    private AppInfo info(String name) {
        final App app = apps.get(name);
        final AppInfo info = new AppInfo();
        info.name = name;
        info.status = app.running ? AppInfo.Status.running : AppInfo.Status.stopped;
        info.sessionCount = app.sessions.size();
        info.url = server == null ? null : baseUrl() + "/" + name + "/";
        final File properties = new File(app.dir, "WEB-INF/classes/deployment.properties");
        if (properties.isFile()) {
            try (InputStream in = new FileInputStream(properties)) {
                info.deploymentInfo = new DeploymentInfo(in);
            } catch (IOException | RuntimeException e) {
                info.status = AppInfo.Status.error;
                info.warningMessage = "Unreadable " + properties.getName() + ": " + e.getMessage();
            }
        }
        return info;
    }

    private App app(String name) throws ApplicationException {
        final App app = apps.get(name);
        if (app == null) {
            throw new ApplicationException("No application named " + name);
        }
        return app;
    }

    private void checkRunning() throws TomcatStoppedException {
        if (server == null) {
            throw new TomcatStoppedException("The server is stopped");
        }
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves a file of the application's folder, index.html for a folder, and counts the browser's session. */
    private void serve(App app, String name, HttpExchange exchange) throws IOException {
        final String cookies = String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()));
        String session = null;
        for (String cookie : cookies.split(";")) {
            if (cookie.trim().startsWith(SESSION_COOKIE + "=")) {
                session = cookie.trim().substring(SESSION_COOKIE.length() + 1);
            }
        }
        // A request without a cookie this application knows opens and counts a new session, and
        // sessions never expire; stopping the application or the server clears them. Tomcat
        // instead creates a session only when the application asks for one, calls its cookie
        // JSESSIONID, and drops an idle session after a timeout (30 minutes by default).
        synchronized (this) {
            if (session == null || !app.sessions.contains(session)) {
                session = UUID.randomUUID().toString();
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/" + name);
                app.sessions.add(session);
            }
        }
        // Only the files in the application's folder are sent and nothing in the application is
        // run, whereas Tomcat would run its servlets and JSPs.
        final String relative = exchange.getRequestURI().getPath().substring(name.length() + 1);
        File file = new File(app.dir, relative);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        final boolean inside = file.getCanonicalPath().startsWith(app.dir.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile() || file.getPath().contains("WEB-INF")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** RMI sockets on the loopback address only; the client side connects there whatever host the stub names. */
    private static class LoopbackSockets implements RMIServerSocketFactory, RMIClientSocketFactory, Serializable {
        private static final long serialVersionUID = 1L;
        transient int lastPort;

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            lastPort = socket.getLocalPort();
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return new Socket(InetAddress.getLoopbackAddress(), port);
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj.getClass() == getClass();
        }

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }
    }
}
