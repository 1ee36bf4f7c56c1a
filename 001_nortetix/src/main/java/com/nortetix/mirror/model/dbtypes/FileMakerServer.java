/*
 * Defines the "FileMaker Server" database type on top of SQLDB, whose description says it talks
 * XML to Web Publishing and needs layouts holding every synced field. It supplies class names for
 * the database, server-info and config-panel classes as strings. It creates FMServerProperties
 * bound to this type and reports that both kinds of timestamp can be detected. Whether custom
 * qualifiers are supported is read from the properties object instead of being fixed.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;

import java.util.UUID;

@SuppressWarnings("UnusedDeclaration")
public class FileMakerServer extends SQLDB {
    
    private final static long serialVersionUID = 1L;

    public FileMakerServer() {
        super("FileMaker Server", DatabaseClassification.fmServer, false, false, "This communicates with the FileMaker Web Publishing using XML. It is layout-based, which means that you must create layouts with all of the fields that you wish to sync.",
                true, false, true, true);
    }

    @Override
    public String getDatabaseClassName() {
        return "com.nortetix.mirror.config.server.http.FileMakerServerDatabase";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.FileMakerServerInfo";
    }

    @Override
    public String getDatabaseConfigPanelClassName() {
        return "com.nortetix.mirror.config.client.FMServerConfigPanel";
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Passes this type and a new random UUID, so no two created properties objects share an
        // id.
        return new FMServerProperties(this, UUID.randomUUID());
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
        // The cast is unchecked, so properties of any other class throw ClassCastException;
        // otherwise the answer follows the properties' isJdbc flag.
        return ((FMServerProperties) properties).isJdbc();
    }
}
