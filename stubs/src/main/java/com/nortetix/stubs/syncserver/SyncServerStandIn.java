package com.nortetix.stubs.syncserver;

import com.nortetix.core.FeedbackException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.mirror.model.MirrorConfigLogin;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.ObsoleteVersionException;
import com.nortetix.security.LoginFailedException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * STAND-IN for the sync server that the configuration client logs in to, which cannot be had here. It runs
 * an RMI registry on this machine with a {@link MirrorConfigLogin} bound under
 * {@link MirrorConfigLogin#BINDING_NAME}. The login accepts one account, named by the settings, and hands
 * out {@link SyncServerSession}s, which keep configurations, schedules and download links in memory
 * ({@link SyncServerStore}). It records sync requests and shows them as server status, but moves no data.
 * <p>
 * Settings come from a properties file ({@code --settings file}), then from {@code --name value} arguments:
 * {@code port} (default 3608, 0 picks a free one), {@code bind} (the address it listens on and names in its
 * stubs, default 127.0.0.1), {@code email} and {@code password} (the account; both required),
 * {@code context} (the context name, default "sync"), {@code downloadFolder} (the files served as the
 * database download), {@code syncSeconds} (how long a recorded sync stays "running", default 3),
 * {@code pollSeconds} (how long a status request waits for a change, default 2) and
 * {@code requiredClientVersion} (if set to anything but this build's version, logins are refused as an
 * obsolete client).
 * <p>
 * Run: {@code java com.nortetix.stubs.syncserver.SyncServerStandIn --email admin@example.com --password secret}
 */
public class SyncServerStandIn implements Closeable {
    private static final Logger log = Logger.getLogger(SyncServerStandIn.class.getName());

    private final Properties settings;
    private final SyncServerStore store;
    private final LoopbackSocketFactory socketFactory;
    private final Registry registry;
    private final Login login;
    private final int port;

    public SyncServerStandIn(final Properties settings) throws IOException {
        this.settings = settings;
        if (settings.getProperty("email") == null || settings.getProperty("password") == null) {
            throw new IllegalArgumentException("The stand-in needs an account: give email and password");
        }
        final String bind = settings.getProperty("bind", "127.0.0.1");
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", bind);
        }
        store = new SyncServerStore(settings);
        socketFactory = new LoopbackSocketFactory(InetAddress.getByName(bind));
        registry = LocateRegistry.createRegistry(Integer.parseInt(settings.getProperty("port", String.valueOf(MirrorConfigLogin.DEFAULT_SERVER_PORT_NUMBER))), null, socketFactory);
        port = socketFactory.firstPort;
        login = new Login();
        registry.rebind(MirrorConfigLogin.BINDING_NAME, UnicastRemoteObject.exportObject(login, port, null, socketFactory));
        log.info("Sync server stand-in listening on " + bind + ":" + port + " with context " + store.getContextName());
    }

    /**
     * @return The port of the RMI registry, which is also the port of the exported objects.
     */
    public int getPort() {
        return port;
    }

    public SyncServerStore getStore() {
        return store;
    }

    @Override
    public void close() throws NoSuchObjectException {
        store.shutdown();
        for (final SyncServerSession session : login.sessions) {
            UnicastRemoteObject.unexportObject(session, true);
        }
        UnicastRemoteObject.unexportObject(login, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    public static void main(final String[] args) throws IOException {
        final Properties settings = new Properties();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Expected --name value, found " + args[i]);
            }
            final String name = args[i].substring(2);
            if (name.equals("settings")) {
                try (InputStream in = new FileInputStream(new File(args[i + 1]))) {
                    final Properties fromFile = new Properties();
                    fromFile.load(in);
                    fromFile.forEach(settings::putIfAbsent);
                }
            } else {
                settings.setProperty(name, args[i + 1]);
            }
        }
        final SyncServerStandIn standIn = new SyncServerStandIn(settings);
        System.out.println("Sync server stand-in ready on port " + standIn.getPort() + " (context " + standIn.store.getContextName() + ")");
    }

    /**
     * Accepts the one configured account and exports a new session for each login.
     */
    private class Login implements MirrorConfigLogin {
        private final List<SyncServerSession> sessions = new ArrayList<>();

        @Override
        public MirrorConfigServer login(final String email, final String password, final String machineId)
                throws RemoteException, LoginFailedException, FeedbackException, ObsoleteVersionException {
            final String requiredVersion = settings.getProperty("requiredClientVersion");
            final String version = DeploymentInfo.getApplicationInstance().getVersion();
            if (requiredVersion != null && !requiredVersion.equals(version)) {
                throw new ObsoleteVersionException("This server needs configuration client version " + requiredVersion + "; this client is version " + version, requiredVersion);
            }
            if (!settings.getProperty("email").equalsIgnoreCase(email == null ? "" : email.trim()) || !settings.getProperty("password").equals(password)) {
                log.info("Refused login for " + email);
                throw new LoginFailedException("Wrong e-mail address or password.");
            }
            String clientHost;
            try {
                clientHost = RemoteServer.getClientHost();
            } catch (ServerNotActiveException e) {
                clientHost = "local";
            }
            store.deviceLoggedIn(machineId, email, clientHost);
            final SyncServerSession session = new SyncServerSession(store, email);
            UnicastRemoteObject.exportObject(session, port, null, socketFactory);
            synchronized (sessions) {
                sessions.add(session);
            }
            log.info("Logged in " + email + " from " + clientHost + " (machine " + machineId + ")");
            return session;
        }
    }

    /**
     * Listens only on the given address and remembers the port of the first socket, the registry's.
     * One instance serves the registry and every exported object, so RMI shares one port among them;
     * another stand-in in the same JVM has its own instance and so its own port.
     */
    private static class LoopbackSocketFactory implements RMIServerSocketFactory {
        private final InetAddress address;
        private int firstPort = -1;

        LoopbackSocketFactory(final InetAddress address) {
            this.address = address;
        }

        @Override
        public ServerSocket createServerSocket(final int port) throws IOException {
            final ServerSocket socket = new ServerSocket(port, 50, address);
            if (firstPort == -1) {
                firstPort = socket.getLocalPort();
            }
            return socket;
        }
    }
}
