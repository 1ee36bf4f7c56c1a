package com.nortetix.servlet.installer;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The steps a sync web app's install adds around {@link WebAppInstaller#install(InstallerCallback)}: the user's
 * answers are recorded in the installer's settings, which the install writes beside the web app.
 */
public class SyncAppInstallHelper {

    private static final Logger log = Logger.getLogger( SyncAppInstallHelper.class.getName() );

    /** The user the server's Tomcat runs as. */
    private static final String TOMCAT_USER = "tomcat";
    private static final int PASSWORD_HASH_ITERATIONS = 210000;

    private final WebAppInstaller installer;
    /** The sync data folder chosen in {@link #promptForSyncDataDirectory}; null until then. */
    private File syncDataDirectory;

    public SyncAppInstallHelper( WebAppInstaller installer ) {
        this.installer = installer;
    }

    /**
     * @throws InstallerAbortException if the user does not accept annual licensing
     */
    public void promptForConfirmationToProceedWithAnnualLicensing( InstallerCallback callback ) throws InstallerAbortException {
        if (!callback.confirm( "This version of " + installer.getProductTitle() + " is licensed annually: the licence "
                + "has to be renewed every year.\nDo you want to proceed with the installation?", true )) {
            throw new InstallerAbortException( "Installation canceled: annual licensing was not accepted" );
        }
    }

    /**
     * Asks where the sync data goes, offering the given folder, and creates the folder chosen.
     */
    public void promptForSyncDataDirectory( InstallerCallback callback, File defaultDirectory ) throws IOException {
        syncDataDirectory = new File( callback.ask( "Folder for the sync data", defaultDirectory.getPath() ) );
        Files.createDirectories( syncDataDirectory.toPath() );
        installer.settings.setProperty( WebAppInstaller.SYNC_DATA_DIRECTORY_KEY, syncDataDirectory.getAbsolutePath() );
    }

    /**
     * When another version was installed before, asks whether its sync data may be upgraded to this version.
     *
     * @throws InstallerAbortException if the user declines
     */
    public void promptForSyncDataUpgrade( InstallerCallback callback ) throws InstallerAbortException {
        final String previousVersion = installer.previousSettings.getProperty( WebAppInstaller.VERSION_KEY );
        final String version = installer.getDeploymentInfo().getVersion();
        if (previousVersion != null && !previousVersion.equals( version )
                && !callback.confirm( "The sync data of version " + previousVersion + " will be upgraded to version "
                + version + " and can't be used by the older version afterwards.\nContinue?", true )) {
            throw new InstallerAbortException( "Installation canceled: the sync data upgrade was declined" );
        }
    }

    /**
     * Asks for the administrator's login and whether usage statistics may be sent. The password is recorded as
     * its salted PBKDF2 (HMAC-SHA256) hash; with no password given the earlier one (if any) stays.
     */
    public void promptForAdminCredentialsAndStats( InstallerCallback callback, DeploymentInfo deploymentInfo ) {
        final String title = installer.getProductTitle() + " " + deploymentInfo.getVersion();
        final String username = callback.ask( "Administrator user name for " + title,
                installer.settings.getProperty( "adminUsername", "admin" ) );
        installer.settings.setProperty( "adminUsername", username );
        final String password = callback.askPassword( "Administrator password for " + title );
        if (password.isEmpty()) {
            if (installer.settings.getProperty( "adminPasswordSha256" ) == null) {
                callback.showWarningMessage( "No administrator password was set" );
            }
        } else {
            installer.settings.setProperty( "adminPasswordSha256", passwordHash( password ) );
        }
        final boolean sendStats = callback.confirm( "Send anonymous usage statistics to help improve " + title + "?",
                Boolean.parseBoolean( installer.settings.getProperty( "sendUsageStats", "false" ) ) );
        installer.settings.setProperty( "sendUsageStats", String.valueOf( sendStats ) );
    }

    /**
     * When the sync data folder was moved, copies the data of the earlier folder into the new one; files already
     * in the new folder are kept.
     */
    public void preserveOldSyncData( InstallerCallback callback ) throws IOException {
        final String previous = installer.previousSettings.getProperty( WebAppInstaller.SYNC_DATA_DIRECTORY_KEY );
        if (previous == null || syncDataDirectory == null) {
            return;
        }
        final Path from = new File( previous ).toPath();
        final Path to = syncDataDirectory.toPath().toAbsolutePath();
        if (!Files.isDirectory( from ) || from.toAbsolutePath().equals( to )) {
            return;
        }
        callback.showMessage( "Copying the sync data from " + from + " to " + to );
        final List<Path> paths;
        try (Stream<Path> walk = Files.walk( from )) {
            paths = walk.toList();
        }
        for (Path path : paths) {
            final Path target = to.resolve( from.relativize( path ).toString() );
            if (Files.isDirectory( path )) {
                Files.createDirectories( target );
            } else if (!Files.exists( target )) {
                Files.copy( path, target );
            }
        }
    }

    /**
     * Makes the Tomcat user the owner of the sync data folder; failing that, warns.
     */
    public void ownSyncDataFolder( InstallerCallback callback ) throws IOException, CanceledException {
        if (syncDataDirectory == null) {
            return;
        }
        try {
            ProcessUtils.doShellCommand( new String[]{"chown", "-R", TOMCAT_USER, syncDataDirectory.getAbsolutePath()}, null, null );
        } catch (ProcessExecutionException e) {
            final String msg = "Could not make " + TOMCAT_USER + " the owner of " + syncDataDirectory.getAbsolutePath()
                    + "; the web app may not be able to write its sync data";
            callback.showWarningMessage( msg );
            log.log( Level.WARNING, msg, e );
        }
    }

    /**
     * @return "pbkdf2-sha256:iterations:salt:hash", the salt and hash in hex; each call draws a new random salt.
     */
    private static String passwordHash( String password ) {
        final byte[] salt = new byte[16];
        new SecureRandom().nextBytes( salt );
        try {
            final byte[] hash = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" )
                    .generateSecret( new PBEKeySpec( password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS, 256 ) ).getEncoded();
            return "pbkdf2-sha256:" + PASSWORD_HASH_ITERATIONS + ":" + HexFormat.of().formatHex( salt ) + ":" + HexFormat.of().formatHex( hash );
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException( e );
        }
    }
}
