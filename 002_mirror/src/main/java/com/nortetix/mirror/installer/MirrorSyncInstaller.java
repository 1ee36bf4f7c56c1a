/*
 * Builds an installer for a web-application archive and runs it. main finds the war file, passes
 * the command-line arguments to the inherited processArgs, and then runs either a text-mode
 * HeadlessInstaller or a Swing InstallerGUI, depending on the headless flag. The install override
 * runs a fixed series of SyncAppInstallHelper steps before it hands deployment to
 * WebAppInstaller.install: licensing confirmation, choice of data directory, upgrade, admin
 * credentials, and keeping old data. On Linux it also changes group membership and folder
 * permissions through shell commands, and a failure there only produces a warning. On Windows it
 * copies an uninstaller after deployment.
 */
package com.nortetix.mirror.installer;

import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.model.InvalidDataException;
import com.nortetix.servlet.installer.HeadlessInstaller;
import com.nortetix.servlet.installer.InstallerAbortException;
import com.nortetix.servlet.installer.InstallerCallback;
import com.nortetix.servlet.installer.InstallerGUI;
import com.nortetix.servlet.installer.SyncAppInstallHelper;
import com.nortetix.servlet.installer.WebAppInstaller;
import com.nortetix.swing.SwingUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MirrorSyncInstaller extends WebAppInstaller {

    private static final Logger log = Logger.getLogger(MirrorSyncInstaller.class.getName());
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle( "com.nortetix.strings" );

    public static void main( String[] args ) throws Exception {

        // Uses the mirrorSyncWarPath system property, which defaults to "MirrorSync.war" relative
        // to the working directory. If that file does not exist, it uses MirrorSync.war inside
        // user.dir instead.
        final File mirrorSyncWarPath = Optional.of( new File( System.getProperty( "mirrorSyncWarPath", "MirrorSync.war" ) ) )
                .filter( File::exists )
                .orElse( new File( System.getProperty( "user.dir" ), "MirrorSync.war" ));
        try {
            final MirrorSyncInstaller mirrorSyncInstaller = new MirrorSyncInstaller( mirrorSyncWarPath );
            // The headless flag and installerArgs are inherited fields, and they are read below
            // only after processArgs has handled the arguments.
            mirrorSyncInstaller.processArgs( args );

            // If headless mode is specified run in TTY mode since no GUI will be available, otherwise assume GUI
            if (mirrorSyncInstaller.headless) {
                new HeadlessInstaller( mirrorSyncInstaller ).run( mirrorSyncInstaller.installerArgs);
            } else {
                // The chained join calls keep main waiting on the GUI run, instead of returning as
                // soon as that run has been scheduled.
                SwingUtils.invokeGUI( () -> new InstallerGUI( mirrorSyncInstaller ).run( mirrorSyncInstaller.installerArgs ) ).join().join();
            }
        } catch (Throwable e) {
            // Errors are caught too. Each failure is logged with the full argument list and then
            // rethrown. Rethrowing a Throwable fits the throws Exception clause because Java's
            // precise rethrow knows the try block throws only Exception or unchecked types.
            log.log( Level.SEVERE, "installer failed with args " + Arrays.asList( args ), e );
            throw e;
        }
    }

    /**
     * These strings are read from the bundle each time an installer is constructed, so a missing
     * key throws MissingResourceException during construction.
     */
    private final String installInstructions =  resourceBundle.getString( "installer.installInstructions.html" );
    private final String successMessage =  resourceBundle.getString( "installer.SuccessMessage.html" );
    private final String uninstallMessage =  resourceBundle.getString( "installer.UninstallMessage.html" );

    public MirrorSyncInstaller( File mirrorSyncWar ) throws IOException {
        super( mirrorSyncWar );
    }

    @Override
    public String getProductTitle() {
        return "360Works MirrorSync";
    }

    @Override
    public String getInstallInstructions() {
        return installInstructions;
    }

    @Override
    public String getSuccessMessage() {
        return successMessage;
    }

    @Override
    public String getUninstallMessage() {
        return uninstallMessage;
    }

    @Override
    protected void install( InstallerCallback callback ) throws IOException, InstallerAbortException, InterruptedException, CanceledException, InvalidDataException {
        final SyncAppInstallHelper syncAppInstallHelper = new SyncAppInstallHelper( this );
        // This Linux default is replaced by the directory that getCurrentInstallDirectory returns,
        // when that is non-null. On Linux, an explicit syncDataLocation argument can then replace
        // it again.
        File syncDataDirectory = new File( "/var/lib/360works" );

        // The licensing confirmation runs before any directory lookup or system change.
        syncAppInstallHelper.promptForConfirmationToProceedWithAnnualLicensing( callback );

        final File current360Dir = getCurrentInstallDirectory( callback );
        syncDataDirectory = current360Dir == null ? syncDataDirectory : current360Dir;

        if (Platform.isLin()) {
            // An explicitly supplied sync data location overrides the default; it must not be empty in silent mode
            if ("".equals(syncDataLocation) && silentMode) {
                throw new InvalidDataException( "If a Sync Data Location argument is included in a silent " +
                        "installation, it must not be empty and it must be a valid filepath. " +
                        "Example: --syncDataLocation \"/var/lib/360works\"", this, "syncDataLocation",
                        syncDataLocation);
            }
            // For example, passing --syncDataLocation "/data/sync" replaces whichever directory
            // was chosen above. Without the argument, that directory is kept.
            syncDataDirectory = syncDataLocation == null ? syncDataDirectory : (new File(syncDataLocation));
            syncAppInstallHelper.promptForSyncDataDirectory( callback, syncDataDirectory );

            // The tomcat user needs to be a part of the "fmsadmin" group so that downloading files works
            try {
                // The chmod is nested inside this try, so it runs only if usermod succeeds. If
                // usermod fails, only the group warning is shown. Both failures end as a callback
                // warning plus a log entry, and installation continues.
                ProcessUtils.doShellCommand( new String[]{"usermod", "-a", "-G", "fmsadmin", "tomcat"}, null, null );
                try {
                    // Group write permission on the Databases folder is needed to allow uploading files.
                    ProcessUtils.doShellCommand( new String[]{"chmod", "g+w", "/opt/FileMaker/FileMaker Server/Data/Databases"}, null, null );
                } catch (ProcessExecutionException e) {
                    String msg = "Could not modify FileMaker Server Databases folder to allow group write access; uploading files for server-to-server syncs will not work";
                    callback.showWarningMessage( msg );
                    log.log( Level.WARNING, msg, e );
                }
            } catch (ProcessExecutionException e) {
                String msg = "Could not add Tomcat to the fmsadmin group; download URLs will not work due to permission errors";
                callback.showWarningMessage( msg );
                log.log( Level.WARNING, msg, e);
            }
        }

        // These steps run in a set order: the upgrade prompt, then credentials, then keeping old
        // data. After that, on Linux, the data folder is taken over. All of this happens before
        // the base class deploys the web app.
        syncAppInstallHelper.promptForSyncDataUpgrade( callback );
        syncAppInstallHelper.promptForAdminCredentialsAndStats( callback, getDeploymentInfo() );
        syncAppInstallHelper.preserveOldSyncData( callback );

        if (Platform.isLin()) {
            syncAppInstallHelper.ownSyncDataFolder( callback );
        }
        // The base class deploys the archive. The Windows uninstaller copy below runs only after
        // deployment succeeds.
        super.install( callback );

        if (Platform.isWin()) {
            File uninstallerSource = new File( System.getProperty( "user.dir" ), "UninstallMirrorSync.exe" );
            if (uninstallerSource.exists()) {
                try {
                    // REPLACE_EXISTING overwrites an uninstaller left by an earlier installation.
                    // A failed copy is only logged and does not stop the install.
                    Files.copy( uninstallerSource.toPath(), new File( getDaemonInstallDir(), "UninstallMirrorSync.exe" ).toPath(), StandardCopyOption.REPLACE_EXISTING );
                } catch (IOException e) {
                    log.log( Level.WARNING, "Could not copy UninstallMirrorSync.exe to 360Works directory", e );
                }
            } else {
                log.warning( "Could not find UninstallMirrorSync.exe at " + uninstallerSource.getAbsolutePath()
                        + "; uninstaller will not be placed in the 360Works folder" );
            }
        }

    }
}
