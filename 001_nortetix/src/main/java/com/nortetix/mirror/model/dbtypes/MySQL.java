/*
 * Defines the "MySQL" type on SQLDB, naming its database and server-info classes as strings. Its
 * answers on timestamp detection differ for the two kinds of stamp.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;

@SuppressWarnings("UnusedDeclaration")
public class MySQL extends SQLDB {
    
    private static final long serialVersionUID = 1L;

    public MySQL() {
        super("MySQL", DatabaseClassification.jdbc, false, true, null, true, false, true, true);
    }

    @Override
    public String getDatabaseClassName() {
        return "com.nortetix.mirror.config.server.MySQLDatabase";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.MySQLServerInfo";
    }

    /**
     * Creation timestamps are reported as not detectable, while the override below reports that
     * modification timestamps are.
     */
    @Override
    public boolean canDetectCreationTimestamp() {
        return false;
    }

    @Override
    public boolean canDetectModificationTimestamp() {
        return true;
    }
}
