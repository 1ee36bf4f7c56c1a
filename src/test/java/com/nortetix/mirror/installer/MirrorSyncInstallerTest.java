/*
 * Checks that MirrorSyncInstaller.main, run with --headless and --silent, copies a war into
 * tomcat/webapps under the install root and creates the sync data folder. It also checks that an
 * empty sync data location fails with InvalidDataException before any war is placed. prepare
 * builds the war and the folder layout and sets installer.installRoot, and each test passes the
 * war through mirrorSyncWarPath. Both are JVM-wide system properties, so clearProperties removes
 * them after every test.
 */
package com.nortetix.mirror.installer;

import com.nortetix.model.InvalidDataException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MirrorSyncInstallerTest {

    @TempDir
    Path dir;

    /** Makes a small war and an install root with an empty Tomcat web-app folder. */
    static File prepare( Path dir, String warName ) throws IOException {
        Files.createDirectories( dir.resolve( "root/tomcat/webapps" ) );
        // JVM-wide setting that the installer reads as its install root; ZuluInstallerTest reuses
        // this helper and clears the property itself.
        System.setProperty( "installer.installRoot", dir.resolve( "root" ).toString() );
        final File war = dir.resolve( warName ).toFile();
        // The war is a plain zip with two entries, a deployment.properties under WEB-INF/classes
        // and an index page.
        try (ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( war ) )) {
            zip.putNextEntry( new ZipEntry( "WEB-INF/classes/deployment.properties" ) );
            zip.write( "name=Test\nversion=1.0\n".getBytes( StandardCharsets.UTF_8 ) );
            zip.putNextEntry( new ZipEntry( "index.html" ) );
            zip.write( "<html>hi</html>".getBytes( StandardCharsets.UTF_8 ) );
        }
        return war;
    }

    @AfterEach
    void clearProperties() {
        System.clearProperty( "installer.installRoot" );
        System.clearProperty( "mirrorSyncWarPath" );
    }

    @Test
    void headlessSilentInstallPlacesTheWar() throws Exception {
        final File war = prepare( dir, "MirrorSync.war" );
        System.setProperty( "mirrorSyncWarPath", war.getPath() );
        MirrorSyncInstaller.main( new String[]{"--headless", "--silent", "--syncDataLocation", dir.resolve( "data" ).toString()} );
        // A byte-for-byte comparison proves the war was copied unchanged, not just created.
        assertArrayEquals( Files.readAllBytes( war.toPath() ), Files.readAllBytes( dir.resolve( "root/tomcat/webapps/MirrorSync.war" ) ) );
        assertTrue( Files.isDirectory( dir.resolve( "data" ) ) );
    }

    @Test
    void emptySyncDataLocationIsRefusedInSilentMode() throws Exception {
        final File war = prepare( dir, "MirrorSync.war" );
        System.setProperty( "mirrorSyncWarPath", war.getPath() );
        assertThrows( InvalidDataException.class,
                () -> MirrorSyncInstaller.main( new String[]{"--headless", "--silent", "--syncDataLocation", ""} ) );
        // The refusal must come before the copy step, so no war may be left behind.
        assertFalse( Files.exists( dir.resolve( "root/tomcat/webapps/MirrorSync.war" ) ) );
    }
}
