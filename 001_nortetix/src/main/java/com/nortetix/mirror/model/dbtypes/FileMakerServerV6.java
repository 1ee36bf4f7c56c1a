/*
 * Defines a second "FileMaker Server" type on SQLDB, whose description says it uses the Data API
 * and needs layouts holding every synced field. Its constructor's last argument is false where
 * FileMakerServer passes true. It names the V6 database, server-info and config-panel classes as
 * strings and reports that both kinds of timestamp can be detected. Unlike FileMakerServer, it
 * answers false for custom qualifiers whatever properties are given.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;

import java.util.UUID;

@SuppressWarnings("UnusedDeclaration")
public class FileMakerServerV6 extends SQLDB {
    
    private final static long serialVersionUID = 1L;

    public FileMakerServerV6() {
        super("FileMaker Server", DatabaseClassification.fmServer,
                false, false, "This communicates with the FileMaker Web Publishing using the Data API. It is layout-based, which means that you must create layouts with all of the fields that you wish to sync.",
                true, false, true, false);
    }

    @Override
    public String getDatabaseClassName() {
        return "com.nortetix.mirror.config.server.http.FileMakerServerDatabaseV6";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.http.FileMakerServerInfoV6";
    }

    @Override
    public String getDatabaseConfigPanelClassName() {
        return "com.nortetix.mirror.config.client.FMServerConfigPanelV6";
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Only a new random UUID is passed here; unlike FileMakerServer, the type itself is not
        // handed to the properties.
        return new FMServerPropertiesV6(UUID.randomUUID());
    }

	@Override
	public DatabaseClassification getDatabaseClassification() {
		return DatabaseClassification.fmServer;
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
    public boolean supportsCustomQualifier(DatabaseProperties properties) {
        return false;
    }
}
