package com.nortetix.servlet.installer;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.Platform;
import com.nortetix.model.InvalidDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs a web app's war into the web-app folder of the Tomcat install that lives in the daemon's install
 * folder, and removes it again. The install folder is the system property {@value #INSTALL_ROOT_PROPERTY}, or
 * the platform's default folder when that is not set. Its layout is {@code tomcat/webapps} for the wars; the
 * answers given during an install are kept beside it in {@code <web app>.properties}.
 * <p>
 * Subclasses supply the texts and add their own steps around {@link #install(InstallerCallback)}; the front-ends
 * {@link HeadlessInstaller} and {@link InstallerGUI} drive it.
 */
public abstract class WebAppInstaller {

    private static final Logger log = Logger.getLogger( WebAppInstaller.class.getName() );

    /** System property naming the install folder (the one holding the Tomcat install). */
    public static final String INSTALL_ROOT_PROPERTY = "installer.installRoot";

    /** Settings key of the sync data folder chosen at install. */
    static final String SYNC_DATA_DIRECTORY_KEY = "syncDataDirectory";
    /** Settings key of the version installed. */
    static final String VERSION_KEY = "version";

    private final File war;
    private final DeploymentInfo deploymentInfo;
    /** What the last install recorded; empty when there was none. */
    final Properties previousSettings = new Properties();
    /** What this install records; starts as a copy of the previous settings. */
    final Properties settings = new Properties();

    /** Run in text mode instead of showing a window ({@code --headless}). */
    protected boolean headless;
    /** Ask nothing, take the default answers ({@code --silent}). */
    protected boolean silentMode;
    /** The {@code --syncDataLocation} value; null when not given, empty when given empty. */
    protected String syncDataLocation;
    /** The arguments left after the options above; {@code uninstall} among them asks for the uninstall. */
    protected String[] installerArgs = new String[0];

    /**
     * @param war the web app to install; its {@code WEB-INF/classes/deployment.properties} names and versions it
     * @throws IOException if the war can't be read or has no deployment information
     */
    public WebAppInstaller( File war ) throws IOException {
        this.war = war;
        try (ZipFile zip = new ZipFile( war )) {
            final ZipEntry entry = zip.getEntry( "WEB-INF/classes/deployment.properties" );
            if (entry == null) {
                throw new IOException( war + " has no WEB-INF/classes/deployment.properties" );
            }
            deploymentInfo = new DeploymentInfo( zip.getInputStream( entry ) );
        }
        final File settingsFile = getSettingsFile();
        if (settingsFile.isFile()) {
            try (InputStream in = new FileInputStream( settingsFile )) {
                previousSettings.load( in );
            }
        }
        settings.putAll( previousSettings );
    }

    public abstract String getProductTitle();

    /** HTML shown before installing. */
    public abstract String getInstallInstructions();

    /** HTML shown after a successful install. */
    public abstract String getSuccessMessage();

    /** HTML shown after an uninstall. */
    public abstract String getUninstallMessage();

    /**
     * Reads {@code --headless}, {@code --silent} and {@code --syncDataLocation <path>}; the other arguments are
     * kept in {@link #installerArgs}.
     */
    public void processArgs( String[] args ) {
        final List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--headless":
                    headless = true;
                    break;
                case "--silent":
                    silentMode = true;
                    break;
                case "--syncDataLocation":
                    // Given without a value counts as given empty.
                    syncDataLocation = i + 1 < args.length ? args[++i] : "";
                    break;
                default:
                    rest.add( args[i] );
            }
        }
        installerArgs = rest.toArray( new String[0] );
    }

    /**
     * The folder the daemon and its Tomcat are installed in.
     */
    public File getDaemonInstallDir() {
        final String root = System.getProperty( INSTALL_ROOT_PROPERTY );
        if (root != null) {
            return new File( root );
        }
        if (Platform.isWin()) {
            return new File( System.getenv().getOrDefault( "ProgramFiles", "C:\\Program Files" ), "360Works" );
        } else if (Platform.isMac()) {
            return new File( "/Library/360Works" );
        } else {
            return new File( "/opt/360Works" );
        }
    }

    /** The web-app folder of the Tomcat install. */
    public File getWebAppsDir() {
        return new File( new File( getDaemonInstallDir(), "tomcat" ), "webapps" );
    }

    /** The name the web app is deployed under: the war's file name without {@code .war}. */
    public String getContextName() {
        return war.getName().replaceFirst( "(?i)\\.war$", "" );
    }

    File getSettingsFile() {
        return new File( getDaemonInstallDir(), getContextName() + ".properties" );
    }

    public DeploymentInfo getDeploymentInfo() {
        return deploymentInfo;
    }

    /**
     * The sync data folder an earlier install of this web app recorded, or null if there was no earlier install.
     */
    public File getCurrentInstallDirectory( InstallerCallback callback ) {
        final String dir = previousSettings.getProperty( SYNC_DATA_DIRECTORY_KEY );
        if (dir == null) {
            return null;
        }
        callback.showMessage( "Found an earlier installation using " + dir );
        return new File( dir );
    }

    /**
     * Copies the war into the Tomcat web-app folder, replacing an earlier copy, and records the settings.
     *
     * @throws InstallerAbortException if there is no Tomcat web-app folder in the install folder
     */
    protected void install( InstallerCallback callback ) throws IOException, InstallerAbortException, InterruptedException, CanceledException, InvalidDataException {
        final File webAppsDir = getWebAppsDir();
        if (!webAppsDir.isDirectory()) {
            throw new InstallerAbortException( "There is no Tomcat web-app folder at " + webAppsDir.getAbsolutePath()
                    + "; set -D" + INSTALL_ROOT_PROPERTY + " to the folder that holds tomcat/webapps" );
        }
        final File target = new File( webAppsDir, war.getName() );
        callback.showMessage( "Copying " + war.getName() + " to " + webAppsDir.getAbsolutePath() );
        Files.copy( war.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
        settings.setProperty( VERSION_KEY, deploymentInfo.getVersion() );
        try (OutputStream out = new FileOutputStream( getSettingsFile() )) {
            settings.store( out, getProductTitle() );
        }
        log.info( "Installed " + war + " as " + target );
    }

    /**
     * Removes the war, the folder Tomcat unpacked it into and the recorded settings. The sync data is left alone.
     */
    protected void uninstall( InstallerCallback callback ) throws IOException {
        final File webAppsDir = getWebAppsDir();
        callback.showMessage( "Removing " + getContextName() + " from " + webAppsDir.getAbsolutePath() );
        Files.deleteIfExists( new File( webAppsDir, war.getName() ).toPath() );
        final Path unpacked = new File( webAppsDir, getContextName() ).toPath();
        if (Files.isDirectory( unpacked )) {
            try (Stream<Path> paths = Files.walk( unpacked )) {
                for (Path path : (Iterable<Path>) paths.sorted( Comparator.reverseOrder() )::iterator) {
                    Files.delete( path );
                }
            }
        }
        Files.deleteIfExists( getSettingsFile().toPath() );
        log.info( "Uninstalled " + getContextName() + " from " + webAppsDir );
    }
}
