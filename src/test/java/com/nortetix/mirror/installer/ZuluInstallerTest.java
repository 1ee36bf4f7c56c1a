package com.nortetix.mirror.installer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ZuluInstallerTest {

    @TempDir
    Path dir;

    @Test
    void headlessSilentInstallPlacesTheWar() throws Exception {
        final File war = MirrorSyncInstallerTest.prepare( dir, "zulu.war" );
        System.setProperty( "zuluWarPath", war.getPath() );
        // An earlier install recorded its sync data folder, so the default /var/lib/360works is not used.
        Files.writeString( dir.resolve( "root/zulu.properties" ), "syncDataDirectory=" + dir.resolve( "data" ).toString().replace( "\\", "/" ) + "\n" );
        try {
            ZuluInstaller.main( new String[]{"--headless", "--silent"} );
        } finally {
            System.clearProperty( "zuluWarPath" );
            System.clearProperty( "installer.installRoot" );
        }
        assertTrue( Files.isRegularFile( dir.resolve( "root/tomcat/webapps/zulu.war" ) ) );
        assertTrue( Files.isDirectory( dir.resolve( "data" ) ) );
    }
}
