/*
 * Runs the login form. login() checks the fields on the event thread, then a SwingWorker parses
 * the host and port, looks up the login object in the RMI registry and logs in, all off the event
 * thread. done() runs back on the event thread and either passes the error to handleLoginFailure
 * or calls loggedIn. loggedIn fills the static host, context and URL before it builds the model,
 * the Application and the configuration list, and only then closes this frame. When the saved
 * preferences can be read, they prefill the host and email and keep the machine id between runs.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.config.ConfigurationList;
import com.nortetix.mirror.model.MirrorConfigLogin;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.ObsoleteVersionException;
import com.nortetix.security.LoginFailedException;
import com.nortetix.shared.LaunchBrowser;
import com.nortetix.util.PropertiesHolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.Nullable;

/**
 * Logs in to the sync server over RMI and opens the configuration list. The server is looked up in the
 * RMI registry at the entered host, on {@link MirrorConfigLogin#DEFAULT_SERVER_PORT_NUMBER} unless the host
 * is given as host:port. After a successful login the host, the server's context name and the server's
 * URL are kept in statics, which the main window and the bug report read.
 */
public class LoginFrame extends JFrame {
    private static final Logger log = Logger.getLogger(LoginFrame.class.getName());

    /** The host the client is logged in to; null before the first login. */
    public static String serverHostname;
    /** The context name the server reported at login; null before the first login. */
    public static String contextName;
    /**
     * Written only by loggedIn and read through getServerUrl; it stays null until a login
     * succeeds.
     */
    private static URL serverUrl;

    /** Port of the sync server's web app, which the server URL names explicitly. */
    private static final int WEB_PORT = 80;

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
    /**
     * Null when the preferences could not be read, so every use checks it first and the frame then
     * works without remembered values.
     */
    @Nullable
    private final PropertiesHolder settings;

    /**
     * Package-private so that code in this package can reach the components; they are assigned in
     * initComponents, which the constructor runs before it reads settings into them.
     */
    JTextField hostField;
    JTextField emailField;
    JPasswordField passwordField;
    JButton loginButton;
    JLabel messageLabel;

    public LoginFrame() {
        settings = loadSettings();
        initComponents();
        if (settings != null) {
            // Falls back to localhost and an empty email when nothing was saved. The host is
            // restored as typed, so a saved "myhost:2000" comes back with its port.
            hostField.setText(settings.getProperty("serverHost", "localhost"));
            emailField.setText(settings.getProperty("email", ""));
        }
    }

    /**
     * @return The URL of the sync server's web app, for example http://host:80/context/, with an
     * explicit port and a trailing slash; null before the first login.
     */
    public static URL getServerUrl() {
        return serverUrl;
    }

    @Nullable
    private static PropertiesHolder loadSettings() {
        try {
            // Built on the Preferences node of this class's package, so every window in the
            // package shares the same stored values. Any failure here is logged and turned into
            // null instead of stopping the frame.
            return new PropertiesHolder(Preferences.userNodeForPackage(LoginFrame.class));
        } catch (BackingStoreException | RuntimeException e) {
            log.log(Level.WARNING, "Could not read the saved login settings", e);
            return null;
        }
    }

    /**
     * A random id made on the first login from this user account and kept in the preferences, so the
     * server sees the same machine every time.
     */
    private String getMachineId() {
        // Without preferences there is nowhere to keep a random id, so a name-based UUID is built
        // from the user name and home directory. It stays the same across runs on the same
        // account.
        if (settings == null) {
            return UUID.nameUUIDFromBytes((System.getProperty("user.name") + "@" + System.getProperty("user.home")).getBytes()).toString();
        }
        String machineId = settings.getProperty("machineId");
        // The first call stores a random UUID, and later logins read back that same value.
        if (machineId == null) {
            machineId = UUID.randomUUID().toString();
            settings.setProperty("machineId", machineId);
            settings.save(null);
        }
        return machineId;
    }

    private void login() {
        final String host = hostField.getText().trim();
        final String email = emailField.getText().trim();
        // Only host and email are required; an empty password is still sent to the server.
        final String password = new String(passwordField.getPassword());
        if (host.isEmpty() || email.isEmpty()) {
            showMessage(bundle.getString("LoginFrame.error.missingFields"));
            return;
        }
        // Fetched on the event thread before the worker starts, so the preference write happens
        // there and not in the background.
        final String machineId = getMachineId();
        // Stops a second login from starting while one is running; done() enables the button again
        // on every outcome.
        loginButton.setEnabled(false);
        // Gray marks a status line, and showMessage switches to red for errors.
        messageLabel.setForeground(Color.gray);
        messageLabel.setText(MessageFormat.format(bundle.getString("LoginFrame.status.connecting"), host));

        new SwingWorker<MirrorConfigServer, Void>() {
            // Written in doInBackground and read in done(), which runs after the background work
            // has finished.
            private String hostname;
            private String context;

            @Override
            protected MirrorConfigServer doInBackground() throws Exception {
                hostname = host;
                int port = MirrorConfigLogin.DEFAULT_SERVER_PORT_NUMBER;
                final int colon = host.lastIndexOf(':');
                // The host is split only when it has exactly one colon that is not the first
                // character. "myhost:2000" gives host "myhost" and port 2000. "::1" and ":2000"
                // are kept whole and use the default port. A port like "abc" throws
                // NumberFormatException, which reaches handleLoginFailure and shows the bad-port
                // message.
                if (colon > 0 && host.indexOf(':') == colon) {
                    hostname = host.substring(0, colon);
                    port = Integer.parseInt(host.substring(colon + 1).trim());
                }
                // The registry lookup and the login are network calls, which is why they run in
                // the worker and not on the event thread.
                final Registry registry = LocateRegistry.getRegistry(hostname, port);
                final MirrorConfigLogin loginServer = (MirrorConfigLogin) registry.lookup(MirrorConfigLogin.BINDING_NAME);
                final MirrorConfigServer server = loginServer.login(email, password, machineId);
                context = server.getContextName();
                return server;
            }

            @Override
            protected void done() {
                loginButton.setEnabled(true);
                final MirrorConfigServer server;
                try {
                    server = get();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves without a message.
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException e) {
                    // The cause is the exception that doInBackground threw, so the checks in
                    // handleLoginFailure see the real type.
                    handleLoginFailure(e.getCause());
                    return;
                }
                try {
                    loggedIn(server, hostname, context);
                } catch (MalformedURLException e) {
                    handleLoginFailure(e);
                }
                // Saves the host exactly as typed, including any port, and the email, so the next
                // start prefills them.
                if (settings != null) {
                    settings.setProperty("serverHost", host);
                    settings.setProperty("email", email);
                    settings.save(null);
                }
            }
        }.execute();
    }

    /**
     * Keeps the login data in the statics, then builds the main window the way it needs: the model,
     * the shared Application, and the configuration list, which reads the statics for its title.
     */
    private void loggedIn(final MirrorConfigServer server, final String hostname, final String context) throws MalformedURLException {
        serverHostname = hostname;
        contextName = context;
        serverUrl = new URL("http", hostname, WEB_PORT, "/" + context + "/");
        log.info("Logged in to " + hostname + " with context " + context);

        // The model is created and registered with Application before ConfigurationList is
        // constructed.
        final ServerMonitorModel model = new ServerMonitorModel(server, serverUrl, context);
        Application.create(model);
        final ConfigurationList list = new ConfigurationList(model);
        list.setVisible(true);
        // dispose() does not raise windowClosing, so the System.exit listener does not run and the
        // program stays open with the list.
        dispose();
    }

    private void handleLoginFailure(final Throwable t) {
        log.log(Level.INFO, "Login failed", t);
        // The checks run in order, from the specific server errors to a general fallback. A failed
        // login focuses the password and selects it, so typing again replaces the old entry.
        if (t instanceof LoginFailedException) {
            showMessage(MessageFormat.format(bundle.getString("LoginFrame.error.loginFailed"), t.getMessage()));
            passwordField.requestFocusInWindow();
            passwordField.selectAll();
        } else if (t instanceof ObsoleteVersionException) {
            final ObsoleteVersionException obsolete = (ObsoleteVersionException) t;
            final String message = MessageFormat.format(bundle.getString("LoginFrame.error.obsoleteVersion"), obsolete.getMessage(),
                    obsolete.getRequiredVersion() == null ? "?" : obsolete.getRequiredVersion());
            showMessage(message);
            final URL downloadUrl = obsolete.getDownloadUrl();
            // Offers the download only when the server sent a URL and the user answers Yes.
            if (downloadUrl != null && JOptionPane.showConfirmDialog(this, message + " " + bundle.getString("LoginFrame.obsoleteVersion.downloadPrompt"),
                    getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                new LaunchBrowser().launch(downloadUrl);
            }
        } else if (t instanceof FeedbackException) {
            showMessage(t.getMessage());
        } else if (t instanceof NotBoundException) {
            showMessage(bundle.getString("LoginFrame.error.notBound"));
        } else if (t instanceof NumberFormatException) {
            showMessage(bundle.getString("LoginFrame.error.badPort"));
        } else {
            final Throwable converted = Application.convertException(t);
            if (converted instanceof FeedbackException) {
                showMessage(converted.getMessage());
            } else {
                showMessage(MessageFormat.format(bundle.getString("LoginFrame.error.couldNotConnect"),
                        converted instanceof RemoteException || converted.getMessage() == null ? converted.toString() : converted.getMessage()));
            }
        }
    }

    private void showMessage(final String message) {
        messageLabel.setForeground(Color.red.darker());
        // The text is escaped so the html wrapper does not read the message as markup. "&" is
        // replaced first, because doing it after "<" would turn "&lt;" into "&amp;lt;".
        messageLabel.setText("<html>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</html>");
        // Repacks so the frame resizes to fit the new message.
        pack();
    }

    private void initComponents() {
        setTitle(bundle.getString("LoginFrame.this.title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Without a login no other window exists, so closing this one ends the program.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        final JPanel dialogPane = new JPanel(new BorderLayout(0, 12));
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));

        final JLabel header = new JLabel(bundle.getString("LoginFrame.header.text"));
        dialogPane.add(header, BorderLayout.NORTH);

        final JPanel fields = new JPanel(new GridBagLayout());
        hostField = new JTextField(24);
        emailField = new JTextField(24);
        passwordField = new JPasswordField(24);
        addRow(fields, 0, bundle.getString("LoginFrame.hostLabel.text"), hostField);
        addRow(fields, 1, bundle.getString("LoginFrame.emailLabel.text"), emailField);
        addRow(fields, 2, bundle.getString("LoginFrame.passwordLabel.text"), passwordField);
        messageLabel = new JLabel(" ");
        // The message row spans both columns. Its initial single space keeps the row's height in
        // place, so the form does not jump when the first message appears.
        fields.add(messageLabel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 0, 0, 0), 0, 0));
        dialogPane.add(fields, BorderLayout.CENTER);

        final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        final JButton quitButton = new JButton(bundle.getString("LoginFrame.quitButton.text"));
        quitButton.addActionListener(e -> System.exit(0));
        buttonBar.add(quitButton);
        loginButton = new JButton(bundle.getString("LoginFrame.loginButton.text"));
        loginButton.addActionListener(e -> login());
        buttonBar.add(loginButton);
        dialogPane.add(buttonBar, BorderLayout.SOUTH);

        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Pressing Enter in any field starts the login.
        getRootPane().setDefaultButton(loginButton);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Right-aligns the label in column 0. The field in column 1 has weight 1, so it takes the
     * extra width. Each row gets a 5-pixel gap below.
     */
    private static void addRow(final JPanel panel, final int row, final String label, final JTextField field) {
        panel.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    }
}
