/*
 * Defines the "FileMaker Pro/Go" database type as a DatabaseType2 with fixed constructor settings.
 * Its overrides return the database, server-info and config-panel class names as plain strings, so
 * this class holds no compile-time reference to those classes. The remaining overrides give fixed
 * capability answers: both kinds of timestamp can be detected, and multi-spoke and custom
 * qualifiers are not supported. Settings for this type are held in FileMakerGoProperties.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType2;
import com.nortetix.mirror.model.FileMakerGoProperties;

@SuppressWarnings("UnusedDeclaration")
public class FileMakerGo extends DatabaseType2 {

    private static final long serialVersionUID = 1L;

    public FileMakerGo() {
        super("FileMaker Pro/Go", DatabaseClassification.fmClient, false, false, null, false, false, false, true, true, true, false);
    }

    @Override
    public String getDatabaseClassName() {

        return "com.nortetix.mirror.config.server.http.FileMakerGoDatabase";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.FileMakerServerInfo";
    }

    @Override
    public String getDatabaseConfigPanelClassName() {

        return "com.nortetix.mirror.config.client.FMGoConfigPanel";
    }

    /**
     * This returns the same classification that the constructor passes to the superclass.
     */
    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.fmClient;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Each call creates a new properties object; nothing is cached here.
        return new FileMakerGoProperties();
    }

    @Override
    public boolean canDetectCreationTimestamp() {
        return true;
    }

    @Override
    public boolean canDetectModificationTimestamp() {
        return true;
    }

    @Override
    public boolean supportsMultiSpoke() {
        return false;
    }

    /**
     * The answer is false whatever properties are passed. FileMakerServer, by contrast, decides
     * from its properties.
     */
    @Override
    public boolean supportsCustomQualifier(DatabaseProperties properties) {
        return false;
    }
}
