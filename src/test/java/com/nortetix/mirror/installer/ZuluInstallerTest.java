/*
 * Runs ZuluInstaller.main on the fixture from MirrorSyncInstallerTest.prepare. A first run with
 * --headless and --silent must place zulu.war and create the recorded sync data folder. Two
 * further headless runs then read the same scripted answers from System.in, and the
 * adminPasswordSha256 each writes to zulu.properties is collected for comparison. System.in and
 * both system properties are process-wide, so the finally block restores them even when an
 * assertion fails.
 */
package com.nortetix.mirror.installer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZuluInstallerTest {

    @TempDir
    Path dir;

    @Test
    void headlessInstallsPlaceTheWarAndSaltThePassword() throws Exception {
        final File war = MirrorSyncInstallerTest.prepare( dir, "zulu.war" );
        System.setProperty( "zuluWarPath", war.getPath() );
        // An earlier install recorded its sync data folder, so the default /var/lib/360works is not used.
        Files.writeString( dir.resolve( "root/zulu.properties" ), "syncDataDirectory=" + dir.resolve( "data" ).toString().replace( "\\", "/" ) + "\n" );
        final List<String> passwordHashes = new ArrayList<>();
        final InputStream stdin = System.in;
        try {
            ZuluInstaller.main( new String[]{"--headless", "--silent"} );
            assertTrue( Files.isRegularFile( dir.resolve( "root/tomcat/webapps/zulu.war" ) ) );
            assertTrue( Files.isDirectory( dir.resolve( "data" ) ) );

            // Two installs that answer the same administrator password record it with different salts.
            for (int install = 0; install < 2; install++) {
                // Each install gets a fresh stream with the same answers, with secret on the
                // fourth line, so any difference in the stored hash cannot come from the input.
                System.setIn( new ByteArrayInputStream( "\n\n\nsecret\n\n".getBytes( StandardCharsets.UTF_8 ) ) );
                ZuluInstaller.main( new String[]{"--headless"} );
                final Properties settings = new Properties();
                // The file is reread after each install so the value comes from what that run
                // wrote.
                try (Reader reader = Files.newBufferedReader( dir.resolve( "root/zulu.properties" ) )) {
                    settings.load( reader );
                }
                passwordHashes.add( settings.getProperty( "adminPasswordSha256" ) );
            }
        } finally {
            System.setIn( stdin );
            System.clearProperty( "zuluWarPath" );
            System.clearProperty( "installer.installRoot" );
        }
        assertNotNull( passwordHashes.get( 0 ) );
        // Equal input giving unequal hashes shows each install mixes in its own salt.
        assertNotEquals( passwordHashes.get( 0 ), passwordHashes.get( 1 ) );
    }
}
