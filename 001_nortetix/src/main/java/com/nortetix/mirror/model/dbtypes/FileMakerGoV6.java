/*
 * Defines a second FileMaker client database type that shares its "FileMaker Pro/Go" display name
 * and constructor settings with FileMakerGo. That text alone does not tell the two apart; only the
 * class names returned here and the properties type differ. The class names are plain strings for
 * the V6 database, server-info and config-panel classes. The server-info name is the same one
 * FileMakerServerV6 returns. Both timestamps can be detected, and multi-spoke and custom
 * qualifiers are not supported.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType2;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;

@SuppressWarnings("UnusedDeclaration")
public class FileMakerGoV6 extends DatabaseType2 {

    private static final long serialVersionUID = 1L;

    public FileMakerGoV6() {
        super("FileMaker Pro/Go", DatabaseClassification.fmClient, false, false, null, false, false, false, true, true, true, false);
    }

    @Override
    public String getDatabaseClassName() {

        return "com.nortetix.mirror.config.server.http.FileMakerGoDatabaseV6";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.http.FileMakerServerInfoV6";
    }

    @Override
    public String getDatabaseConfigPanelClassName() {

        return "com.nortetix.mirror.config.client.FMGoConfigPanelV6";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.fmClient;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Each call returns a fresh FileMakerGoPropertiesV6, kept separate from the settings class
        // FileMakerGo uses.
        return new FileMakerGoPropertiesV6();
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

    @Override
    public boolean supportsCustomQualifier(DatabaseProperties properties) {
        return false;
    }
}
