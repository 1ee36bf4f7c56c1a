/*
 * Launches and runs the installer for the zulu.war archive, using the same main pattern as
 * MirrorSyncInstaller: find the war, parse the arguments, then run headless or with the GUI. Its
 * install sequence is shorter. There is no licensing confirmation, no check of syncDataLocation,
 * no group or permission shell commands, and no uninstaller copy. It still picks a data directory,
 * asks for upgrade and admin credentials, keeps old data, and on Linux takes ownership of the data
 * folder before WebAppInstaller.install deploys the app.
 */
package com.nortetix.mirror.installer;

import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.Platform;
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
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZuluInstaller extends WebAppInstaller {

    private static final Logger log = Logger.getLogger(ZuluInstaller.class.getName());
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle( "com.nortetix.strings" );

    public static void main( String[] args ) throws Exception {

        // Uses the zuluWarPath system property, which defaults to "zulu.war" relative to the
        // working directory. If that file does not exist, it uses zulu.war inside user.dir.
        final File zuluWarPath = Optional.of( new File( System.getProperty( "zuluWarPath", "zulu.war" ) ) )
                .filter( File::exists )
                .orElse( new File( System.getProperty( "user.dir" ), "zulu.war" ));
        try {
            final ZuluInstaller zuluInstaller = new ZuluInstaller( zuluWarPath );
            // processArgs must run first, because headless and installerArgs are read right after
            // it.
            zuluInstaller.processArgs( args );

            // If headless mode is specified run in TTY mode since no GUI will be available, otherwise assume GUI
            if (zuluInstaller.headless) {
                new HeadlessInstaller( zuluInstaller ).run( zuluInstaller.installerArgs);
            } else {
                // The two join calls keep main waiting for the GUI run to finish instead of
                // returning at once.
                SwingUtils.invokeGUI( () -> new InstallerGUI(zuluInstaller ).run( zuluInstaller.installerArgs ) ).join().join();
            }
        } catch (Throwable e) {
            // Every Throwable is logged with the arguments and rethrown, so the launch still fails
            // visibly.
            log.log( Level.SEVERE, "installer failed with args " + Arrays.asList( args ), e );
            throw e;
        }
    }

    /**
     * The bundle keys are the same ones MirrorSyncInstaller uses, so both installers show the same
     * instruction, success and uninstall texts.
     */
    private final String installInstructions =  resourceBundle.getString( "installer.installInstructions.html" );
    private final String successMessage =  resourceBundle.getString( "installer.SuccessMessage.html" );
    private final String uninstallMessage =  resourceBundle.getString( "installer.UninstallMessage.html" );

    public ZuluInstaller(File zuluWar) throws IOException, InstallerAbortException {
        super(zuluWar);
    }

    @Override
    public String getProductTitle() {
        return "360Works Zulu";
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
    protected void install( InstallerCallback callback ) throws IOException, CanceledException, InstallerAbortException, InterruptedException, InvalidDataException {
        final SyncAppInstallHelper syncAppInstallHelper = new SyncAppInstallHelper( this );
        File syncDataDirectory = new File( "/var/lib/360works" );

        // The default data directory is kept only when getCurrentInstallDirectory returns null.
        final File current360Dir = getCurrentInstallDirectory( callback );
        syncDataDirectory = current360Dir == null ? syncDataDirectory : current360Dir;

        if (Platform.isLin()) {
            // The directory prompt runs only on Linux. Here the syncDataLocation argument is not
            // consulted; the prompt starts from the directory chosen above.
            syncAppInstallHelper.promptForSyncDataDirectory( callback, syncDataDirectory );
        }

        // The order matters. Old data is kept only after the upgrade choice and credentials are in
        // hand, and all of it happens before the base class deploys the archive.
        syncAppInstallHelper.promptForSyncDataUpgrade( callback );
        syncAppInstallHelper.promptForAdminCredentialsAndStats( callback, getDeploymentInfo() );
        syncAppInstallHelper.preserveOldSyncData( callback );

        if (Platform.isLin()) {
            syncAppInstallHelper.ownSyncDataFolder( callback );
        }

        super.install( callback );
    }
}
